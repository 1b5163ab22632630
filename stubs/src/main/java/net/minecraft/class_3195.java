// Stand-in for Minecraft's a structure (intermediary class_3195): TODO.
package net.minecraft;

public abstract class class_3195 {
}
