// Stand-in for Minecraft's ChunkNibbleArray (intermediary class_2804): 4096 light values of 4 bits.
package net.minecraft;

public class class_2804 {
    private final byte[] bytes = new byte[2048];

    public int method_12139(int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return bytes[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void method_12145(int x, int y, int z, int value) {
        int index = y << 8 | z << 4 | x;
        int shift = (index & 1) << 2;
        bytes[index >> 1] = (byte) (bytes[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }
}
