// Stand-in for Minecraft's a chunk being generated (intermediary class_2839): TODO.
package net.minecraft;

public class class_2839 extends class_2791 {
}
