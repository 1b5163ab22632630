// Stand-in for Minecraft's a water creature (intermediary class_1480): TODO.
package net.minecraft;

public abstract class class_1480 extends class_1308 {
}
