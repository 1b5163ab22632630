// Stand-in for Minecraft's a world preset (intermediary class_7145): TODO.
package net.minecraft;

public final class class_7145 {
}
