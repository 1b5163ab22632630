package io.lordalix.minecraft.cubic.jet;

/**
 * The last eight ticks of a glider's horizontal position, used to tell how hard it
 * crashed.
 */
public final class GliderTrack {
    /**
     * This is a ring buffer: the entry for tick t sits in slot t mod 8.
     */
    private static final int SIZE = 8;

    private final double[] xs = new double[SIZE];
    private final double[] zs = new double[SIZE];
    private long tick;
    private int count;

    /** Forgets the track, so the next positions start a new one. */
    public void reset() {
        count = 0;
    }

    /**
     * Records the position at a tick. A short gap is filled with this position; a gap
     * too long, going back in time or a jump too far to have been flown starts the
     * track over.
     *
     * @param now the tick the position belongs to
     */
    public void at(long now, double x, double z) {
        if (count > 0 && now == tick) {
            set(now, x, z);
            return;
        }
        long gap = now - tick;
        if (count == 0 || gap < 0 || gap > SIZE || Math.hypot(x - xs[slot(tick)], z - zs[slot(tick)]) > JetStream.MAX_STEP * gap) {
            count = 0;
            // Starts over with a single entry for now.
            gap = 1;
        }
        // Ticks skipped in the gap take this position. For example, with the last tick at 10 and
        // now at 13, slots 11, 12 and 13 are filled.
        for (long earlier = now - gap + 1; earlier <= now; earlier++) {
            set(earlier, x, z);
        }
        count = (int) Math.min(SIZE, count + gap);
        tick = now;
    }

    /**
     * How hard the glider hit, from the drop in its horizontal speed over the last
     * ticks; 0 while too few ticks are tracked, and below zero when it barely slowed.
     */
    public float crash() {
        // crash() reads back to tick - 6, so it needs seven tracked ticks.
        if (count < 7) {
            return 0;
        }
        // Compares the average step per tick over ticks -6..-4 with that over -2..0. Going from
        // 2.0 to 0.5 gives 1.5 × 10 - 3 = 12.
        return JetStream.crash(distance(tick - 6, tick - 4) / 2, distance(tick - 2, tick) / 2);
    }

    private double distance(long from, long to) {
        return Math.hypot(xs[slot(to)] - xs[slot(from)], zs[slot(to)] - zs[slot(from)]);
    }

    private void set(long t, double x, double z) {
        xs[slot(t)] = x;
        zs[slot(t)] = z;
    }

    private static int slot(long t) {
        // floorMod keeps negative ticks inside 0..7.
        return (int) Math.floorMod(t, (long) SIZE);
    }
}
