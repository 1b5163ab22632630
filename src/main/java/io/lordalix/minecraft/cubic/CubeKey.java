/*
 * Packs cube coordinates into a long and unpacks them with sign-preserving shifts, and separately
 * packs column coordinates as two 32-bit halves. Block positions map to cubes by an arithmetic
 * shift by 4.
 */
package io.lordalix.minecraft.cubic;

import net.minecraft.class_2338;

/**
 * Cube positions packed into one long: 22 signed bits of x at the top, then 22 of z, then 20 of y.
 * The decimal key is a save format (the region files and the builds), so the layout never changes.
 * Column keys are a key space of their own: 32 bits of x above 32 bits of z.
 */
public final class CubeKey {

    private static final int XZ_BITS = 22;
    private static final int Y_BITS = 20;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;

    private CubeKey() {}

    public static long pack(int cx, int cy, int cz) {
        // Each coordinate keeps only its low bits, so x and z range over -2^21 to 2^21 - 1 and y
        // over -2^19 to 2^19 - 1; values outside those ranges wrap. For example, pack(-1, 0, 0)
        // sets the top 22 bits, so the key is negative.
        return (cx & XZ_MASK) << (XZ_BITS + Y_BITS) | (cz & XZ_MASK) << Y_BITS | (cy & Y_MASK);
    }

    public static int x(long key) {
        // x occupies the top bits, so an arithmetic shift brings its sign back directly.
        return (int) (key >> (XZ_BITS + Y_BITS));
    }

    public static int y(long key) {
        // Shifted up to the sign bit and back, so negative y comes back negative.
        return (int) (key << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int z(long key) {
        // z is first shifted up to the sign bit and then back down arithmetically, which drops x
        // and restores z's sign.
        return (int) (key << XZ_BITS >> (64 - XZ_BITS));
    }

    /** The key of the cube holding a block. */
    public static long ofBlock(int x, int y, int z) {
        // The arithmetic shift floors, so block -1 lies in cube -1 and block 16 in cube 1.
        return pack(x >> 4, y >> 4, z >> 4);
    }

    public static long ofBlock(class_2338 pos) {
        return ofBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /** The key of a column of cubes. */
    public static long column(int cx, int cz) {
        // cz is masked so its sign bits don't spill into the upper half, which holds cx.
        return (long) cx << 32 | (cz & 0xFFFFFFFFL);
    }

    public static int columnX(long column) {
        return (int) (column >> 32);
    }

    public static int columnZ(long column) {
        return (int) column;
    }

    public static String toString(long key) {
        return "cube " + x(key) + ", " + y(key) + ", " + z(key);
    }
}
