// Stand-in for Minecraft's ChunkNibbleArray (intermediary class_2804): 4096 light values of 4 bits.
package net.minecraft;

public class class_2804 {
    private final byte[] bytes = new byte[2048];
}
