package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.play.EarthConfig;

import net.minecraft.class_156;
import net.minecraft.class_310;

/**
 * Sharpness governor: measures the frame rate over fixed windows and adds a
 * sharpness step when it stays below the target, or removes one after it has
 * stayed above the target long enough. The wait before removing a step
 * doubles (bounded) whenever a removal had to be undone before the trial
 * period passed.
 */
final class FarGovernor {
    static final int WINDOW = 2000;
    static final int SETTLE = 6000;
    static final int FIRST_WAIT = 20000;
    static final int LONGEST_WAIT = 320000;
    static final int TRIAL = 30000;
    static final double SLOW = 0.9;
    static final double HELD = 0.97;
    static final double HEADROOM = 1.15;

    /**
     * Long.MIN_VALUE means not started or not set.
     */
    private long windowStart = Long.MIN_VALUE;
    private long quietUntil = Long.MIN_VALUE;
    private long raisedAt = Long.MIN_VALUE;
    private int frames;
    private int slow, fast;
    private int wait = FIRST_WAIT;

    void reset() {
        windowStart = Long.MIN_VALUE;
        fast = 0;
        slow = 0;
    }

    /** Count one frame at {@code now} (ms) and return the steps to use; acts once per window. */
    int frame(long now, int target, boolean capped, int steps, int most) {
        // The first frame after a reset only opens a window and is not counted.
        if (windowStart == Long.MIN_VALUE) {
            windowStart = now;
            frames = 0;
            return steps;
        }
        frames++;
        long elapsed = now - windowStart;
        if (elapsed < WINDOW) return steps;
        // 100 frames over 2000 ms gives 50 fps.
        double rate = frames * 1000.0 / elapsed;
        windowStart = now;
        frames = 0;

        // After a change, windows still roll over but are not judged for SETTLE ms.
        if (now < quietUntil) return steps;
        // A removed step that held for the whole trial resets the backoff.
        if (raisedAt != Long.MIN_VALUE && now - raisedAt >= TRIAL) {
            raisedAt = Long.MIN_VALUE;
            wait = FIRST_WAIT;
        }
        // Two slow windows in a row add a step, unless steps is already at most.
        if (rate < SLOW * target) {
            fast = 0;
            if (++slow >= 2 && steps < most) {
                slow = 0;
                if (raisedAt != Long.MIN_VALUE) {
                    // The last removal did not hold; wait longer before the next one.
                    raisedAt = Long.MIN_VALUE;
                    // The wait goes 20000, 40000 and so on up to 320000 ms.
                    wait = Math.min(wait * 2, LONGEST_WAIT);
                }
                quietUntil = now + SETTLE;
                return steps + 1;
            }
            return steps;
        }
        slow = 0;
        if (rate >= (capped ? HELD : HEADROOM) * target) {
            // At FIRST_WAIT this takes 10 fast windows in a row; at LONGEST_WAIT it takes 160.
            if (++fast * WINDOW >= wait && steps > 0) {
                fast = 0;
                raisedAt = now;
                quietUntil = now + SETTLE;
                return steps - 1;
            }
            return steps;
        }
        fast = 0;
        return steps;
    }

    private static final FarGovernor INSTANCE = new FarGovernor();
    private static int lastTarget;
    private static EarthConfig.Sharpness lastChoice;

    static void drawn() {
        int target = EarthConfig.FAR_TARGET_FPS.get();
        EarthConfig.Sharpness choice = EarthConfig.FAR_SHARPNESS.get();
        // A new target or choice restarts measurement and the backoff; a target of 0 or less turns
        // the governor off and clears the steps.
        if (target != lastTarget || choice != lastChoice) {
            lastTarget = target;
            lastChoice = choice;
            INSTANCE.reset();
            INSTANCE.wait = FIRST_WAIT;
            INSTANCE.raisedAt = Long.MIN_VALUE;
            if (target <= 0) EarthConfig.sharpnessSteps(0);
        }
        if (target <= 0) return;
        class_310 minecraft = class_310.method_1551();
        // Outside this state the window is reset, so the time spent there never counts as slow
        // frames.
        if (!minecraft.method_1493() && minecraft.method_1569()) {
            int limit = minecraft.method_22683().method_16000();
            // A frame rate held down by vsync or the frame limit only needs to stay near the target.
            boolean capped = minecraft.field_1690.method_42433().method_41753() || limit <= HEADROOM * target;
            long now = class_156.method_658();
            EarthConfig.sharpnessSteps(INSTANCE.frame(now, target, capped, EarthConfig.sharpnessSteps(),
                    EarthConfig.mostSharpnessSteps()));
            return;
        }
        INSTANCE.reset();
    }

    /**
     * Leaving restores the full initial state and drops all added steps.
     */
    static void left() {
        INSTANCE.reset();
        INSTANCE.wait = FIRST_WAIT;
        INSTANCE.raisedAt = Long.MIN_VALUE;
        EarthConfig.sharpnessSteps(0);
    }
}
