// Stand-in for Minecraft's a player (intermediary class_1657): TODO.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
}
