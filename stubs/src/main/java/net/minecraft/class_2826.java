// Stand-in for Minecraft's a 16x16x16 section of blocks and biomes (intermediary class_2826): TODO.
package net.minecraft;

public class class_2826 {
}
