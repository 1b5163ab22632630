// Stand-in for Minecraft's a boat (intermediary class_1690): TODO.
package net.minecraft;

public class class_1690 extends class_1297 {
}
