// Stand-in for Minecraft's a player's inventory (intermediary class_1661): TODO.
package net.minecraft;

public class class_1661 {
}
