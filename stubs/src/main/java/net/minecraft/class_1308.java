// Stand-in for Minecraft's a mob (intermediary class_1308): TODO.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
}
