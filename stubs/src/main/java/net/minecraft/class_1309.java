// Stand-in for Minecraft's a living entity (intermediary class_1309): TODO.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
}
