// Stand-in for Minecraft's a world (intermediary class_1937): TODO.
package net.minecraft;

public abstract class class_1937 implements class_1936 {
}
