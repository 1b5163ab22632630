// Stand-in for Minecraft's a chunk (intermediary class_2791): TODO.
package net.minecraft;

public abstract class class_2791 implements class_1922 {
}
