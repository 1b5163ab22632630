package io.lordalix.minecraft.cubic.client;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2841;

/**
 * Detects cubes buried in solid rock: the cube and its six face neighbours hold only stone and deepslate,
 * and no column top in the cube's column lies below the cube's top block.
 */
final class CubeInterior {

    /** Indices of the centre section and its six face neighbours in the 3x3x3 section array. */
    private static final int[] REQUIRED = { 13, 4, 22, 10, 16, 12, 14 };

    private CubeInterior() {}

    /** Whether the cube at section height {@code cy} is enclosed in stone, judged from the sections and column tops. */
    static boolean enclosedStone(final class_2841<class_2680>[] states, final int[][] tops, final int cy) {
        // Exactly 27 sections and nine column-top arrays are expected. Only the centre column's
        // 256 tops are read.
        if (states == null || states.length != 27 || tops == null || tops.length != 9 || tops[4] == null || tops[4].length != 256) {
            return false; // incomplete data
        }
        // a column top below the cube's top block
        for (final int top : tops[4]) {
            // (cy << 4) + 15 is the cube's top block: cy 2 gives 47, so a top of 46 fails.
            if (top < (cy << 4) + 15) {
                return false;
            }
        }
        // the cube and its six face neighbours must hold only stone
        for (final int index : REQUIRED) {
            // 13 is the centre of the 3x3x3 array; the other six indices sit ±1, ±3 and ±9 from
            // it, one pair per axis.
            final class_2841<class_2680> section = states[index];
            // A missing section counts as not enclosed.
            if (section == null || section.method_19526(state -> !stone(state))) {
                return false;
            }
        }

        return true;
    }

    private static boolean stone(final class_2680 state) {
        return state.method_27852(class_2246.field_10340) || state.method_27852(class_2246.field_28888);
    }
}
