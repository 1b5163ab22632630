package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.far.Far;

import java.util.Arrays;

/**
 * Per-level fade lengths in ticks that ease toward a speed-based target instead of jumping.
 */
final class FarFade {
    static final int MAX_TICKS = 300;
    // Largest change of a level's fade per tick() call.
    static final float STEP = 5f;

    private final float[] ticks = new float[10];

    FarFade() {
        Arrays.fill(ticks, 60f);
    }

    // Fade length in ticks for a level, derived from how long crossing one
    // cell of that level takes at the given speed.
    static float target(int level, double horizontalSpeed) {
        if (horizontalSpeed <= 0) return 60f;
        // Width 2 at speed 1 gives 200, so the fade lasts 200 ticks.
        double block = Far.width(level) / horizontalSpeed * 100;

        // Slow crossings follow the crossing time up to MAX_TICKS, then fall
        // back linearly to 60 ticks at twice MAX_TICKS.
        if (block <= 60) return 60f;
        if (block <= MAX_TICKS) return (float) block;
        if (block >= MAX_TICKS * 2) return 60f;
        // A crossing of 450 gives 300 - 150 / 300 * 240 = 180 ticks.
        return (float) (MAX_TICKS - (block - MAX_TICKS) / MAX_TICKS * (MAX_TICKS - 60));
    }

    /** Move every level's fade toward its target by at most STEP. */
    void tick(double horizontalSpeed) {
        for (int level = 0; level < ticks.length; level++) {
            // Levels above 8 share level 8's target.
            float target = target(Math.min(level, 8), horizontalSpeed);
            // Going from 60 to a target of 200 takes 28 calls.
            ticks[level] += Math.clamp(target - ticks[level], -STEP, STEP);
        }
    }

    int ticks(int level) {
        // Out-of-range levels use the nearest end of the table.
        return Math.round(ticks[Math.clamp(level, 0, ticks.length - 1)]);
    }

    /**
     * A rounded copy, so callers cannot change the internal state.
     */
    float[] table() {
        float[] copy = new float[ticks.length];
        for (int level = 0; level < copy.length; level++) copy[level] = ticks(level);
        return copy;
    }
}
