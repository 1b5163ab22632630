// Stand-in for Minecraft's a chunk generation status (intermediary class_2806): TODO.
package net.minecraft;

public class class_2806 {
}
