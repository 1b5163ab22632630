package io.lordalix.geography.globe;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

/**
 * Watches the heap and signals when memory is short.
 *
 * <p>When memory becomes short, the registered release hooks are run and caches keep a smaller share
 * ({@link #scaled}) until pressure clears. While free heap is below its reserve, heavy passes
 * ({@link #runHeavy}) are limited in number.
 */
public final class MemoryPressure {
    // Share of the long-lived pools above which a look counts as high, and below which pressure may clear.
    static final double HIGH = 0.80;
    /**
     * Set below HIGH so pressure does not flap: it is raised above 80% of the long-lived pools and
     * cleared only under 65%.
     */
    static final double LOW = 0.65;
    /**
     * Example: scaled(64) = 16 while high; scaled(5) = max(2, 1) = 2.
     */
    static final double SHORT_SHARE = 0.25;
    /**
     * 30 seconds.
     */
    static final long HOLD_NANOS = 30_000_000_000L;

    /** How often the watcher looks at the heap. */
    private static final long LOOK_MS = 500;

    /** How many high looks in a row count as short. */
    static final int LOOKS_HIGH = 2;

    /** How many threads may be at once in a heavy pass while memory is tight. */
    static final int HEAVY_WHEN_TIGHT = 4;

    /** How long a heavy pass waits while memory is tight before it may be released one at a time. */
    private static final long HEAVY_WAIT_NANOS = 5_000_000_000L;

    /** The least spacing between heavy passes released after the wait. */
    private static final long DRIP_NANOS = 200_000_000L;

    /**
     * How long the heap may sit tight with no collection before the tightness counts as sustained.
     */
    static final long TIGHT_WITHOUT_GC_NANOS = 2_000_000_000L;

    /**
     * Read without the class monitor by high() and scaled(). Written only under it, in looked and
     * reset.
     */
    private static volatile boolean high;
    /**
     * Guarded by the class monitor.
     */
    private static long lastShort;
    private static final AtomicBoolean everShort = new AtomicBoolean();
    /**
     * Set on the first shortage and consumed once by firstShortage().
     */
    private static final AtomicBoolean untold = new AtomicBoolean();
    private static final AtomicBoolean started = new AtomicBoolean();
    private static volatile long usedMib;
    private static volatile long mostMib;

    // Test seams: `-1` means the real heap is read; anything else stands in for it.
    private static volatile long overrideUsed = -1;
    private static volatile long overrideMax = -1;
    private static volatile boolean testWatching;

    /** How many threads currently hold a heavy pass, bounded against {@link #HEAVY_WHEN_TIGHT} while memory
     is tight. */
    private static final AtomicInteger heavy = new AtomicInteger();

    /** The earliest (in {@link System#nanoTime}) the next released heavy pass may begin. */
    private static final AtomicLong nextDrip = new AtomicLong();

    /** Nesting depth of heavy passes on this thread; only the outermost takes a slot. */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /** The things to run on pressure, held weakly so a hook goes away with the cache that holds it. */
    private static final List<WeakReference<Hook>> hooks = new ArrayList<>();

    private MemoryPressure() {}

    /** One release action run when memory becomes short. Created by {@link #keep} and kept alive only by
     whatever holds it. */
    public static final class Hook {
        private final Runnable action;

        private Hook(Runnable action) { this.action = action; }

        void run() { action.run(); }
    }

    /** Registers a release hook and returns its handle, the handle is the only thing keeping it alive. */
    public static Hook keep(Runnable shed) {
        Hook hook = new Hook(shed);
        synchronized (hooks) { hooks.add(new WeakReference<>(hook)); }
        return hook;
    }

    /** Whether memory is currently short. */
    public static boolean high() { return high; }

    /**
     * Whether the free heap (max minus used) is below {@link #reserve}. Always {@code false} while the
     * heap is not being watched.
     */
    public static boolean tight() {
        if (!watching()) return false;
        long max = maxBytes();
        // Example: a 2 GiB heap reserves 512 MiB, since its eighth (256 MiB) is smaller, and an 8
        // GiB heap reserves 1 GiB. A heap under 512 MiB is always tight.
        return max - usedBytes() < reserve(max);
    }

    /** The free heap wanted for heavy work: an eighth of the maximum, at least 512 MiB. */
    static long reserve(long max) { return Math.max(512L << 20, max / 8); }

    /** Whether a bounded heap has less than its reserve free. */
    static boolean liveSetShort(long used, long max) {
        // A ceiling of 0 or less never counts as short.
        return max > 0 && max - used < reserve(max);
    }

    /**
     * Tracks how long the heap has stayed tight.
     */
    static final class TightSpan {
        private long collectionsAtStart = -1;
        private long since;

        /**
         * True once the heap has stayed tight past a collection or for
         * {@link #TIGHT_WITHOUT_GC_NANOS}; any sample that is not tight restarts the span.
         */
        boolean update(boolean tight, long collections, long now) {
            if (!tight) {
                collectionsAtStart = -1;
                return false;
            }
            // The first tight sample only opens the span and is never sustained by itself.
            if (collectionsAtStart < 0) {
                collectionsAtStart = collections;
                since = now;
                return false;
            }
            // Example: tight from t = 0 with no collection becomes sustained at t = 2 s. Any
            // collection of any kind after t = 0 makes it sustained at once.
            return collections > collectionsAtStart || now - since >= TIGHT_WITHOUT_GC_NANOS;
        }
    }

    /**
     * The capacity a cache should keep: a quarter of {@code most} (at least 2) while memory is high,
     * otherwise {@code most}.
     */
    public static int scaled(int most) { return high ? Math.max(2, (int) (most * SHORT_SHARE)) : most; }

    /**
     * Returns {@code true} once after the first shortage has been reported.
     */
    public static boolean firstShortage() { return untold.compareAndSet(true, false); }

    /** The heap in use at the last look, in MiB. */
    public static long usedMib() { return usedMib; }

    /** The heap ceiling at the last look, in MiB. */
    public static long mostMib() { return mostMib; }

    /**
     * Runs {@code work} as a heavy pass, admitted against {@link #HEAVY_WHEN_TIGHT} only while memory is tight.
     */
    public static void runHeavy(Runnable work) {
        enterHeavy();
        try {
            work.run();
        } finally {
            exitHeavy();
        }
    }

    /**
     * Takes a heavy-pass slot, returned by {@link #exitHeavy}. The caller must pair it with
     * {@link #exitHeavy} on the same thread, in a {@code finally}. A nested call on a thread that
     * already holds a slot takes none.
     */
    public static void enterHeavy() {
        int depth = DEPTH.get();
        DEPTH.set(depth + 1);
        // Inner calls only deepen the count, and exitHeavy undoes them without touching the slot
        // count.
        if (depth > 0) return; // a sub-build of a pass already holding a slot
        // An interrupted wait still takes a slot and restores the interrupt flag, so the caller's
        // exitHeavy stays balanced.
        try {
            long start = System.nanoTime();
            while (true) {
                // A pass started while calm still counts, so its exitHeavy decrement stays
                // balanced and later tight checks see it.
                if (!tight()) { heavy.incrementAndGet(); return; }          // calm, straight through
                int running = heavy.get();
                // compareAndSet keeps two waiters from both taking the last of the four slots. On
                // a lost race the loop retries.
                if (running < HEAVY_WHEN_TIGHT && heavy.compareAndSet(running, running + 1)) return;
                // After 5 s of waiting, one waiter per 200 ms gets through even with four or more
                // running, so no pass waits forever.
                if (System.nanoTime() - start >= HEAVY_WAIT_NANOS && drip()) return; // waited long enough; release one slowly
                // Polls every 20 ms, rechecking tightness each time.
                Thread.sleep(20);
            }
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); heavy.incrementAndGet(); } // an interrupted wait still proceeds
    }

    /**
     * Returns the heavy-pass slot {@link #enterHeavy} took, once per {@code enterHeavy}, on the same
     * thread.
     */
    public static void exitHeavy() {
        int depth = DEPTH.get();
        if (depth > 1) { DEPTH.set(depth - 1); return; }
        // At depth 0 an unmatched exit changes nothing.
        if (depth == 1) { DEPTH.set(0); heavy.decrementAndGet(); }
    }

    /** Whether one more heavy pass may be released now, and books it. At most one per
     {@link #DRIP_NANOS}. */
    private static boolean drip() {
        long now = System.nanoTime();
        long next = nextDrip.get();
        // nextDrip starts at 0, so the first release is immediate. Of several waiters, only the
        // one whose compareAndSet wins books the next 200 ms window.
        if (now < next || !nextDrip.compareAndSet(next, now + DRIP_NANOS)) return false;
        heavy.incrementAndGet();
        return true;
    }

    /**
     * Starts watching the heap in the background, once.
     *
     * @param log where the line on the first shortage goes
     */
    public static void watch(Consumer<String> log) {
        // Claimed before starting so concurrent callers start one watcher. Cleared on failure so a
        // later call may try again.
        if (!started.compareAndSet(false, true)) return;
        try {
            Watcher.start(log);
        } catch (Throwable missing) {
            // No JMX, or a runtime shaped unlike HotSpot: memory is not watched.
            started.set(false);
            log.accept("Earth Platform cannot watch memory here (" + missing + ")");
        }
    }

    /** Records one look at the heap and raises or clears pressure. Memory is short after a whole-heap
     collection, after {@link #LOOKS_HIGH} high looks in a row, or when the heap has stayed tight;
     it clears once none of these holds, the share is below {@link #LOW} and {@link #HOLD_NANOS} have
     passed since the last shortage. Raising pressure runs the release hooks. */
    static void looked(long used, long most, int overage, boolean wholeHeapCollection, boolean sustainedTight,
            long now, Consumer<String> log) {
        boolean shed = false;
        synchronized (MemoryPressure.class) {
            // >> 20 converts bytes to MiB, rounding down.
            usedMib = used >> 20;
            mostMib = most >> 20;
            // A ceiling of 0 or less reads as share 0, which lets pressure clear.
            double share = most <= 0 ? 0 : used / (double) most;
            boolean shortNow = wholeHeapCollection || overage >= LOOKS_HIGH || sustainedTight;
            // lastShort also moves while pressure is high and the share is still at or above LOW,
            // so the 30 s hold counts from the last such look. Example: short at 0 s, last at or
            // above LOW at 10 s: pressure clears on the first look at or after 40 s.
            if (shortNow || (high && share >= LOW)) lastShort = now;
            if (!high && shortNow) {
                high = true;
                shed = true;
                // everShort is cleared only by reset, so the log line appears once per process.
                if (everShort.compareAndSet(false, true)) {
                    untold.set(true); // only on the first shortage ever
                    // True when only the tight heap, not a full collection or the high looks,
                    // raised this shortage.
                    boolean liveSet = sustainedTight && !wholeHeapCollection && overage < LOOKS_HIGH;
                    String why = wholeHeapCollection ? ", after a whole-heap collection"
                            : liveSet ? ", with little heap free" : "";
                    String kind = liveSet ? "in use" : "in long-lived use";
                    log.accept(String.format(Locale.ROOT, "Memory is short (%d of %d MB %s%s): Earth keeps " +
                            "less in memory and makes far terrain more slowly until it frees up",
                            usedMib, mostMib, kind, why));
                }
            } else if (high && !shortNow && share < LOW && now - lastShort >= HOLD_NANOS) {
                high = false;
            }
        }
        // The shedding does not happen under the monitor. A release hook may take its own lock, and
        // nothing here is allowed to hold this one while it acquires another.
        if (shed) shrinkNow();
    }

    /** Runs every live release hook. A hook whose cache was collected away has nothing left to free. */
    static void shrinkNow() {
        // Hooks are copied under the list lock and run after it is released, so a hook taking its
        // own lock never holds both.
        List<Hook> live = new ArrayList<>();
        synchronized (hooks) {
            for (Iterator<WeakReference<Hook>> it = hooks.iterator(); it.hasNext();) {
                Hook hook = it.next().get();
                // A hook whose holder was collected is pruned here.
                if (hook == null) { it.remove(); continue; }
                live.add(hook);
            }
        }
        // Hooks run on the calling thread: the watch thread or a collector notification thread.
        for (Hook hook : live) try {
            hook.run();
        } catch (RuntimeException e) {
            // One cache with a bug in its trim must not stop the others from letting go.
        }
    }

    /** Forgets everything a test may have taught the gate. */
    static synchronized void reset() {
        high = false;
        lastShort = 0;
        everShort.set(false);
        untold.set(false);
        overrideUsed = -1;
        overrideMax = -1;
        testWatching = false;
        heavy.set(0);
        nextDrip.set(0);
        synchronized (hooks) { hooks.clear(); }
    }

    /**
     * Makes the gate read the given heap figures instead of the real heap, and treat the heap as watched.
     */
    static void simulate(long used, long max) {
        overrideUsed = used;
        overrideMax = max;
        testWatching = true;
    }

    private static boolean watching() { return started.get() || testWatching; }

    private static long maxBytes() {
        return overrideMax >= 0 ? overrideMax : Runtime.getRuntime().maxMemory();
    }

    private static long usedBytes() {
        if (overrideUsed >= 0) return overrideUsed;
        Runtime runtime = Runtime.getRuntime();
        // The two readings are taken separately; the clamp keeps the figure from going negative.
        return Math.max(0, runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * The background watch thread and the collection listener that feed {@link #looked}.
     */
    static final class Watcher {
        private Watcher() {}

        static void start(Consumer<String> log) {
            // The long-lived pools are watched, so young-generation churn does not read as pressure.
            List<MemoryPoolMXBean> pools = longLived(ManagementFactory.getMemoryPoolMXBeans());
            // With no heap pools no thread starts, yet started stays set, so watch() will not
            // retry.
            if (pools.isEmpty()) return; // no heap pools to watch

            List<MemoryPoolMXBean> heap = heap(ManagementFactory.getMemoryPoolMXBeans());
            List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
            List<GarbageCollectorMXBean> whole = wholeHeap(collectors);
            // The ceiling for both the 80% share and the collection listener.
            long most = Runtime.getRuntime().maxMemory();
            listen(collectors, heap, most, log);

            Thread watcher = new Thread(() -> {
                // Consecutive looks above HIGH; any look at or below it resets the run.
                int above = 0;
                long wholeBefore = collections(whole);
                TightSpan span = new TightSpan();
                while (!Thread.currentThread().isInterrupted()) {
                    long used = 0;
                    for (MemoryPoolMXBean pool : pools) {
                        try {
                            used += pool.getUsage().getUsed();
                        } catch (RuntimeException gone) {
                            // A pool that cannot be read contributes nothing.
                        }
                    }
                    long wholeNow = collections(whole);
                    // With LOOKS_HIGH = 2 and a look every 500 ms, about one second above 80%
                    // counts as short.
                    above = used / (double) most > HIGH ? above + 1 : 0;
                    long now = System.nanoTime();
                    // Counts every collector, young ones included, so any collection during a
                    // tight span makes it sustained.
                    boolean sustained = span.update(tight(), collections(collectors), now);
                    // Once the heap has stayed tight (see TightSpan), the whole-heap figures are reported
                    // instead of the long-lived pools.
                    long reportedUsed = sustained ? usedBytes() : used;
                    long reportedMax = sustained ? maxBytes() : most;
                    // A whole-heap collection since the previous look counts as short at once.
                    looked(reportedUsed, reportedMax, above, wholeNow > wholeBefore, sustained, now, log);
                    wholeBefore = wholeNow;
                    try {
                        Thread.sleep(MemoryPressure.LOOK_MS);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }, "Earth memory watch");
            // Daemon so the watch never keeps the JVM alive; lowest priority so looking takes
            // little from the work.
            watcher.setDaemon(true);
            watcher.setPriority(Thread.MIN_PRIORITY);
            watcher.start();
        }

        /**
         * Listens, through the HotSpot {@code com.sun.management} API where present, for each collection
         * and reports a shortage when the heap left after it is short of its reserve.
         */
        private static void listen(List<GarbageCollectorMXBean> collectors, List<MemoryPoolMXBean> heap, long most,
                                   Consumer<String> log) {
            try {
                // Reached by reflection so the class still loads on runtimes without
                // com.sun.management.
                Class<?> type = Class.forName("com.sun.management.GarbageCollectionNotificationInfo");
                Method from = type.getMethod("from", CompositeData.class);
                Method getGcInfo = type.getMethod("getGcInfo");
                Method getAfter = Class.forName("com.sun.management.GcInfo").getMethod("getMemoryUsageAfterGc");
                String note = (String) type.getField("GARBAGE_COLLECTION_NOTIFICATION").get(null);
                for (GarbageCollectorMXBean collector : collectors) {
                    // Only collectors that emit notifications can be listened to.
                    if (!(collector instanceof NotificationEmitter emitter)) continue;
                    emitter.addNotificationListener((notification, handback) -> {
                        if (!note.equals(notification.getType())) return;
                        try {
                            Object info = from.invoke(null, notification.getUserData());
                            Object gcInfo = getGcInfo.invoke(info);
                            @SuppressWarnings("unchecked")
                            Map<String, MemoryUsage> after =
                                    (Map<String, MemoryUsage>) getAfter.invoke(gcInfo);
                            long used = 0;
                            for (MemoryPoolMXBean pool : heap) {
                                MemoryUsage usage = after.get(pool.getName());
                                if (usage != null) used += usage.getUsed();
                            }
                            // What survived the collection is live; too little left free is a shortage.
                            if (liveSetShort(used, most))
                                looked(used, most, 0, false, true, System.nanoTime(), log);
                        } catch (Throwable vanished) {
                            // The notification could not be read; the watch thread still looks.
                        }
                    }, null, null);
                }
            } catch (Throwable unavailable) {
                // The com.sun.management API is absent; the watch thread covers for it alone.
            }
        }

        /**
         * Every heap pool.
         */
        private static List<MemoryPoolMXBean> heap(List<MemoryPoolMXBean> all) {
            List<MemoryPoolMXBean> heap = new ArrayList<>();
            for (MemoryPoolMXBean pool : all)
                if (pool.getType() == MemoryType.HEAP) heap.add(pool);
            return heap;
        }

        /**
         * The heap pools whose names do not mark them as young (eden, survivor, young, nursery), or every
         * heap pool if none is left.
         */
        static List<MemoryPoolMXBean> longLived(List<MemoryPoolMXBean> all) {
            List<MemoryPoolMXBean> heap = new ArrayList<>();
            List<MemoryPoolMXBean> old = new ArrayList<>();
            for (MemoryPoolMXBean pool : all) {
                if (pool.getType() != MemoryType.HEAP) continue;
                heap.add(pool);
                String name = pool.getName().toLowerCase(Locale.ROOT);
                // Young-generation pool names; a pool matching none is treated as long-lived.
                if (name.contains("eden") || name.contains("survivor") || name.contains("young")
                        || name.contains("nursery")) continue;
                old.add(pool);
            }
            // If every heap pool looks young, all heap pools are watched rather than none.
            return old.isEmpty() ? heap : old;
        }

        /**
         * The collectors whose runs are whole-heap collections, by their HotSpot names.
         */
        static List<GarbageCollectorMXBean> wholeHeap(List<GarbageCollectorMXBean> all) {
            List<GarbageCollectorMXBean> whole = new ArrayList<>();
            for (GarbageCollectorMXBean collector : all) {
                String name = collector.getName();
                // Collectors not named here, such as ZGC or Shenandoah, leave the list empty. A
                // whole-heap collection is then never reported, and only the other triggers raise
                // pressure.
                if (name.equals("G1 Old Generation") // G1 full collection
                        || name.equals("PS MarkSweep") // parallel full collection
                        || name.equals("MarkSweepCompact")) whole.add(collector); // serial full collection
            }
            return whole;
        }

        private static long collections(List<GarbageCollectorMXBean> collectors) {
            long count = 0;
            for (GarbageCollectorMXBean collector : collectors)
                count += Math.max(0, collector.getCollectionCount());
            return count;
        }
    }
}
