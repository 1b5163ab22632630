// Stand-in for Minecraft's something that holds blocks (intermediary class_1922): TODO.
package net.minecraft;

public interface class_1922 extends class_5539 {
}
