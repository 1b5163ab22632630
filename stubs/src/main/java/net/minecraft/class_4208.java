// Stand-in for Minecraft's a dimension and block position (intermediary class_4208): TODO.
package net.minecraft;

public final class class_4208 {
}
