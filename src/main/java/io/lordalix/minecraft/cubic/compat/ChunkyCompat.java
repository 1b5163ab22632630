/*
 * Lets Chunky pregenerate cubic server levels: generated reports no column as done, and generate
 * queues pregenerate on a shared worker pool. pregenerate prepares the generator the first time a
 * 2048-block cell is reached, then pregenerates the requested column. Both public methods return
 * null when the level is not a ServerCubeWorld. Runtime failures are counted and logged at most
 * once per 30 seconds.
 */
package io.lordalix.minecraft.cubic.compat;

import io.lordalix.geography.globe.NamedThreads;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.gen.CubeGenerator;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.class_3218;

/**
 * Lets Chunky pre-generate the Earth world: the generator is prepared once per
 * cell, then each requested column is pregenerated on a small worker pool.
 */
public final class ChunkyCompat {
    /** The size of a prepared cell, in blocks. */
    static final int CELL = 2048;

    /**
     * The pool has the processor count minus two workers, clamped to between 1 and 4; for example,
     * 8 processors give 4 workers and 2 processors give 1.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 2)),
            NamedThreads.numbered("Earth Chunky worker", 1));

    /**
     * Holds packed cell keys from cell(). The set is concurrent, so when several workers enter the
     * same cell only the one whose add succeeds prepares it.
     */
    private static final Set<Long> CELLS = ConcurrentHashMap.newKeySet();

    private static final AtomicInteger FAILURES = new AtomicInteger();

    private static final AtomicLong LAST_WARNING = new AtomicLong();

    private ChunkyCompat() {}

    @Nullable
    static ServerCubeWorld cubes(class_3218 level) {
        return CubicLevel.of(level) instanceof ServerCubeWorld cubes ? cubes : null;
    }

    @Nullable
    public static CompletableFuture<Boolean> generated(class_3218 level) {
        if (cubes(level) == null) {
            return null;
        }
        // Nothing counts as already generated.
        return CompletableFuture.completedFuture(false);
    }

    @Nullable
    public static CompletableFuture<Void> generate(class_3218 level, int chunkX, int chunkZ) {
        ServerCubeWorld cubes = cubes(level);
        if (cubes == null) {
            return null;
        }
        // Failures are caught in pregenerate, so the future always completes.
        return CompletableFuture.runAsync(() -> pregenerate(cubes, chunkX, chunkZ), WORKERS);
    }

    static void pregenerate(ServerCubeWorld cubes, int x, int z) {
        // Converts the chunk to the block at its centre; for example, chunk 3 gives 3*16+8 = 56.
        int cx = (x << 4) + 8;
        int cz = (z << 4) + 8;
        try {
            CubeGenerator generator = cubes.generator();
            // The generator is prepared once per cell, at the cell's centre.
            if (CELLS.add(cell(cx, cz))) {
                // The cell's centre block: cx 56 gives 0*2048+1024 = 1024, and cx -8 floors to
                // cell -1, giving -1024.
                generator.prepare(
                        Math.floorDiv(cx, CELL) * CELL + CELL / 2,
                        Math.floorDiv(cz, CELL) * CELL + CELL / 2);
            }
            cubes.pregenerate(x, z);
        } catch (RuntimeException failure) {
            int failures = FAILURES.incrementAndGet();
            long now = System.currentTimeMillis();
            long last = LAST_WARNING.get();
            // compareAndSet lets only one of several threads that fail together write the warning.
            if (now - last > 30_000L && LAST_WARNING.compareAndSet(last, now)) {
                LordaLixMod.LOGGER.warn(
                        "Chunky: could not generate Earth chunk {}, {}"
                                + " ({} chunks so far); those places generate when visited",
                        x, z, failures, failure);
            }
        }
    }

    private static long cell(int x, int z) {
        // Puts the cell x in the high 32 bits and z in the low 32. The mask stops a negative z
        // from sign-extending over x.
        return (long) Math.floorDiv(x, CELL) << 32 | Math.floorDiv(z, CELL) & 0xFFFFFFFFL;
    }
}
