// Stand-in for Minecraft's biome coordinate helpers (intermediary class_5742): TODO.
package net.minecraft;

public final class class_5742 {
}
