// Stand-in for Minecraft's the game rules (intermediary class_1928): TODO.
package net.minecraft;

public class class_1928 {
}
