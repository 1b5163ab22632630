// Stand-in for Minecraft's light source view of a chunk (intermediary class_8527): reads block states.
package net.minecraft;

public interface class_8527 extends class_1922 {
}
