/*
 * Checks the packed cube key: the signed range and bit layout of each coordinate, the mapping from
 * blocks to cubes, and the separate two-int column key.
 */
package io.lordalix.minecraft.cubic;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Cube keys are a save format: the region files and the builds name cubes by them. */
class CubeKeyTest {

    @Test
    void packKeepsSignedCoordinatesToTheEdgesOfTheirBits() {
        // The limits are 22 bits for x and z and 20 bits for y, and each edge of those signed
        // ranges must come back unchanged.
        int[][] cubes = {{0, 0, 0}, {1, -1, 1}, {-1, 1, -1}, {-123_456, -54_321, 98_765},
                {(1 << 21) - 1, (1 << 19) - 1, -(1 << 21)}, {-(1 << 21), -(1 << 19), (1 << 21) - 1}};
        for (int[] cube : cubes) {
            long key = CubeKey.pack(cube[0], cube[1], cube[2]);
            assertEquals(cube[0], CubeKey.x(key), CubeKey.toString(key));
            assertEquals(cube[1], CubeKey.y(key), CubeKey.toString(key));
            assertEquals(cube[2], CubeKey.z(key), CubeKey.toString(key));
        }
    }

    @Test
    void theLayoutIsXThenZThenY() {
        // Saved worlds hold these numbers, so a layout that merely round trips is not enough.
        assertEquals(1L << 42 | 3L << 20 | 2L, CubeKey.pack(1, 2, 3));
        // In pack(1, 2, 3), x lands at bit 42, z at bit 20 and y in the low bits. All -1 sets
        // every bit, so each field is two's complement cut to its width.
        assertEquals(-1L, CubeKey.pack(-1, -1, -1));
    }

    @Test
    void blocksFallInTheCubeBelowAndWestOfThem() {
        // Block to cube is floor division by 16: -1 and -16 give -1, 15 gives 0, -17 gives -2, and
        // 16 gives 1.
        assertEquals(CubeKey.pack(-1, -1, 0), CubeKey.ofBlock(-1, -16, 15));
        assertEquals(CubeKey.pack(-2, 1, -1), CubeKey.ofBlock(-17, 16, -16));
    }

    @Test
    void columnKeysKeepBothHalvesSigned() {
        int[][] columns = {{-5, -7}, {3, -1}, {-1, 3}, {Integer.MIN_VALUE, Integer.MAX_VALUE}};
        for (int[] column : columns) {
            long key = CubeKey.column(column[0], column[1]);
            assertEquals(column[0], CubeKey.columnX(key));
            assertEquals(column[1], CubeKey.columnZ(key));
        }
    }
}
