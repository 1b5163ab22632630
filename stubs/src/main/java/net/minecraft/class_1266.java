// Stand-in for Minecraft's the local difficulty at a spot (intermediary class_1266): TODO.
package net.minecraft;

public class class_1266 {
}
