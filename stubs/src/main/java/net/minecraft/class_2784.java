// Stand-in for Minecraft's the world border (intermediary class_2784): TODO.
package net.minecraft;

public class class_2784 {
}
