// Stand-in for Minecraft's biome tags (intermediary class_6908): TODO.
package net.minecraft;

public final class class_6908 {
}
