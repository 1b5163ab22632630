// Stand-in for Minecraft's an item stack (intermediary class_1799): TODO.
package net.minecraft;

public final class class_1799 {
}
