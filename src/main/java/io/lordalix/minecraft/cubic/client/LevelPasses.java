package io.lordalix.minecraft.cubic.client;

/**
 * Counts level render passes, overall and within the current frame.
 */
public final class LevelPasses {
    /** Passes per frame tracked separately; beyond this the last slot is reused. */
    public static final int TRACKED = 8;
    private static int pass;
    private static int inFrame;
    private static boolean drawn;

    private LevelPasses() {
    }

    /** Starts a new frame, which also starts a new pass. */
    public static void beginFrame() {
        // The counter rises here and on each begin after the frame's first.
        pass++;
        inFrame = 0;
        drawn = false;
        FarLod.beginPass();
    }

    public static void begin() {
        if (!drawn) {
            // The frame's first level render is not a new pass.
            drawn = true;
            return;
        }
        pass++;
        inFrame++;
        FarLod.beginPass();
    }

    /** Pass counter, increased with every pass. */
    public static int current() {
        return pass;
    }

    /** Index of the pass within the frame, capped below {@link #TRACKED}. */
    public static int inFrame() {
        // Passes beyond the cap share the last index.
        return Math.clamp(inFrame, 0, TRACKED - 1);
    }
}
