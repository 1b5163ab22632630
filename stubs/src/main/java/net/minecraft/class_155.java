// Stand-in for Minecraft's the game's shared constants (intermediary class_155): TODO.
package net.minecraft;

public final class class_155 {
}
