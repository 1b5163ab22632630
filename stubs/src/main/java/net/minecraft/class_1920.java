// Stand-in for Minecraft's a block view with light and colours (intermediary class_1920): TODO.
package net.minecraft;

public interface class_1920 extends class_1922 {
}
