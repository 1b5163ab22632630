/*
 * Checks enclosedStone on a 3 by 3 by 3 block of sections around cube y 2 and a 3 by 3 grid of
 * column tops. The cube counts as enclosed only when it and its six face neighbours hold the stone
 * the sections were filled with, every section and top is present, and no column top is below the
 * cube's top block.
 */
package io.lordalix.minecraft.cubic.client;

import java.util.Arrays;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2841;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CubeInteriorTest {
    /** Stone in cube y 2 and its face neighbours (deepslate above), nothing in the edge and corner cubes. */
    @SuppressWarnings("unchecked")
    static class_2841<class_2680>[] buried() {
        // Slot 13 is the cube, 4 and 22 the cubes below and above, and 10, 12, 14 and 16 its
        // sides. The edge and corner slots stay null, which shows they are not needed.
        class_2841<class_2680>[] states = new class_2841[27];
        for (int i : new int[] {13, 4, 10, 16, 12, 14, 22}) {
            class_2248 block = i == 22 ? class_2246.field_28888 : class_2246.field_10340;
            states[i] = new class_2841<>(class_2248.field_10651, block.method_9564(), class_2841.class_6563.field_34569);
        }
        return states;
    }

    static int[][] tops(int top) {
        int[][] tops = new int[9][];
        // Only the centre column holds heights, one for each block of the cube's 16 by 16
        // footprint.
        tops[4] = new int[256];
        Arrays.fill(tops[4], top);
        return tops;
    }

    @Test
    void rockAllRoundUnderTheGroundIsEnclosed() {
        // Cube y 2 spans blocks 32 to 47; a column top at its top block still buries it.
        assertTrue(CubeInterior.enclosedStone(buried(), tops(47), 2));
    }

    @Test
    void openSkyAFaceNeighbourOrMissingDataIsNotEnclosed() {
        int[][] low = tops(47);
        // One column's top at 46 leaves the cube's top block, 47, under open sky.
        low[4][200] = 46;
        assertFalse(CubeInterior.enclosedStone(buried(), low, 2));
        for (int face : new int[] {13, 4, 22, 10, 16, 12, 14}) {
            class_2841<class_2680>[] states = buried();
            // One differing block in a face neighbour is enough to fail, and so is a missing
            // section.
            states[face].method_35321(7, 7, 7, class_2246.field_10566.method_9564());
            assertFalse(CubeInterior.enclosedStone(states, tops(47), 2), "dirt in " + face);
            states[face] = null;
            assertFalse(CubeInterior.enclosedStone(states, tops(47), 2), "no section " + face);
        }
        // Only 26 slots, and then no column tops at all, both count as missing data.
        assertFalse(CubeInterior.enclosedStone(Arrays.copyOf(buried(), 26), tops(47), 2));
        assertFalse(CubeInterior.enclosedStone(buried(), new int[9][], 2));
    }
}
