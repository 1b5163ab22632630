package io.lordalix.minecraft.cubic.client;

import javax.annotation.Nullable;

/**
 * How far ahead of a fast-moving player the far terrain is built.
 */
final class FarLead {
    /** How many seconds' worth of travel the build point is moved ahead. */
    static final double SECONDS = 3.0;

    private FarLead() {}

    /**
     * The player's block position moved ahead along his horizontal velocity, or null when he moves
     * slower than 200 blocks a second.
     */
    static @Nullable int[] at(int bx, int bz, double blocksPerSecondX, double blocksPerSecondZ) {
        // The threshold is on horizontal speed. For example, (120, 160) blocks a second is exactly
        // 200, so it gets a lead.
        if (Math.hypot(blocksPerSecondX, blocksPerSecondZ) < 200.0) {
            return null;
        }
        // At (120, 160) blocks a second the point moves 360 blocks on x and 480 on z.
        return new int[] {
            bx + (int) Math.round(blocksPerSecondX * SECONDS), bz + (int) Math.round(blocksPerSecondZ * SECONDS)
        };
    }
}
