// Stand-in for Minecraft's Perlin noise (intermediary class_3756): TODO.
package net.minecraft;

public class class_3756 {
}
