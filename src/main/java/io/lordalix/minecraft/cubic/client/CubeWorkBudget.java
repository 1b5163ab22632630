package io.lordalix.minecraft.cubic.client;

final class CubeWorkBudget {
    /** Meshing time per window; also the divisor that scales the in-flight count. */
    static final long MESH_NANOS = 5_000_000L;

    /** Bounds of the number of meshing tasks in flight. */
    static final int MIN_IN_FLIGHT = 48;
    static final int MAX_IN_FLIGHT = 512;

    private final long start;
    private final long nanos;
    private final int maximum;
    private int started;

    CubeWorkBudget(final long start, final long nanos, final int maximum) {
        this.start = start;
        this.nanos = nanos;
        this.maximum = maximum;
    }

    /** The first start ignores the time limit; every start respects the maximum. */
    boolean take(final long now) {
        // && binds before ||, so the time limit applies only after the first start.
        if (this.started >= this.maximum || this.started > 0 && now - this.start >= this.nanos) {
            return false;
        }
        ++this.started;
        return true;
    }

    /** The smaller of the last two measured durations. */
    static long pace(final long lastNanos, final long previousNanos) {
        // Taking the smaller value keeps one slow measurement from inflating every budget.
        return Math.min(lastNanos, previousNanos);
    }

    /** Scales with pace and worker count, clamped to the in-flight bounds. */
    static int inFlight(final long paceNanos, final int workers) {
        // Computed in long. A 40 ms pace with 16 workers gives 128, while 10 ms with 8 workers
        // gives 16, which is raised to 48.
        return Math.clamp(paceNanos * workers / MESH_NANOS, MIN_IN_FLIGHT, MAX_IN_FLIGHT);
    }

    /** An eighth of the pace. */
    static long uploadNanos(final long paceNanos) {
        // For example, a 16 ms pace allows 2 ms of uploads and 1 ms of snapshots.
        return paceNanos / 8L;
    }

    /** A sixteenth of the pace. */
    static long snapshotNanos(final long paceNanos) {
        return paceNanos / 16L;
    }
}
