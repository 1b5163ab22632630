package io.lordalix.geography.globe;

/**
 * Lets the tick thread announce that it is running, so other threads can briefly give way to it.
 */
public final class TickShare {
    /** How long after {@link #late()} the tick counts as running. */
    private static final long LATE_NANOS = 400_000_000L;

    /** The longest another thread waits for the tick before going ahead anyway. */
    private static final long MOST_WAIT_NANOS = 250_000_000L;
    private static final long STEP_NANOS = 10_000_000L;

    /**
     * Both fields are volatile because they are written by the tick thread and read by others.
     */
    private static volatile long lateUntil;
    private static volatile Thread tick;

    private TickShare() {}

    /** Announces that the tick has started, on the thread that is running it. */
    public static void late() {
        tick = Thread.currentThread();
        // Each tick must call this again; otherwise the running state lapses 400 ms after the last
        // call.
        lateUntil = System.nanoTime() + LATE_NANOS;
    }

    /** Whether a tick is believed to be running. */
    public static boolean holding() {
        // Comparing the difference rather than the raw values keeps this right across
        // System.nanoTime overflow.
        return lateUntil - System.nanoTime() > 0;
    }

    /**
     * Waits, up to a bounded time, while a tick is running. The tick thread itself never waits, and an interrupt ends the wait
     * with the interrupt flag kept.
     */
    public static void giveWay() {
        if (!holding() || Thread.currentThread() == tick) return;
        long end = System.nanoTime() + MOST_WAIT_NANOS;
        while (holding() && end - System.nanoTime() > 0) {
            // This checks every 10 ms, so at most about 25 checks within the 250 ms limit.
            java.util.concurrent.locks.LockSupport.parkNanos(STEP_NANOS);
            // Thread.interrupted clears the flag, so it is set again before returning.
            if (Thread.interrupted()) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
