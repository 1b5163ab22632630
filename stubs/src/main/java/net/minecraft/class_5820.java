// Stand-in for Minecraft's a checked random (intermediary class_5820): TODO.
package net.minecraft;

public class class_5820 implements class_5819 {
}
