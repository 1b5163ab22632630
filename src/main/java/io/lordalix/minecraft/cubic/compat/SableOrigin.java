package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.LordaLixMod;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.class_4076;

/**
 * Per-scene origin for Sable's physics: coordinates are shifted by a
 * whole number of chunks so the physics works near zero.
 */
public final class SableOrigin {
    /** The body id that stands for the world in {@link #constraintAdded}. */
    public static final int WORLD = -1;

    /** One origin per scene, by scene id. */
    private static final Long2ObjectMap<SableOrigin> SCENES =
            Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());

    /** The scene's chunks, kept through {@link #chunkAdded} and {@link #chunkRemoved}. */
    private final LongOpenHashSet chunks = new LongOpenHashSet();

    /**
     * Which ends of each constraint are anchored in the world, by its
     * handle: bit 0 when body A is the world, bit 1 when body B is.
     */
    private final Long2IntOpenHashMap worldFrames = new Long2IntOpenHashMap();

    /** Motor shifts, by constraint handle. */
    private final Long2ObjectOpenHashMap<double[]> motorShifts = new Long2ObjectOpenHashMap<>();

    /**
     * Once true, it never goes back to false.
     */
    private boolean set;
    /** The origin, in chunk coordinates. */
    private int ox, oz;
    /** Bodies currently added; while any bodies or chunks remain, the origin stays. */
    private int live;

    /** The origin for a scene, created on first use. */
    public static SableOrigin of(long scene) {
        // get and put as one step, so two callers never make two origins for a scene.
        synchronized (SCENES) {
            SableOrigin origin = SCENES.get(scene);
            if (origin == null) SCENES.put(scene, origin = new SableOrigin());
            return origin;
        }
    }

    /** The origin for a scene, or {@code null} when none was made. */
    @Nullable
    public static SableOrigin find(long scene) {
        return SCENES.get(scene);
    }

    /** Forgets a scene. */
    public static void drop(long scene) {
        SCENES.remove(scene);
    }

    private SableOrigin() {}

    /**
     * Sets the origin to the given chunk, unless one is set and bodies
     * or chunks still depend on it.
     */
    private void pick(int chunkX, int chunkZ) {
        // A new origin is picked only before the first, or once no bodies or chunks remain.
        if (set && (live > 0 || !chunks.isEmpty())) return;
        set = true;
        ox = chunkX;
        oz = chunkZ;
        // What was recorded under the old origin no longer applies.
        worldFrames.clear();
        motorShifts.clear();
        LordaLixMod.LOGGER.info(
                "Sable physics origin set to block ({}, {})", chunkX << 4, chunkZ << 4);
    }

    private static int chunkOf(double blocks) {
        // Floor before the shift: x = -0.5 gives chunk -1, where the cast alone would give 0.
        return (int) Math.floor(blocks) >> 4;
    }

    public synchronized int blockX() {
        // 0 while unset, so the shifts below leave coordinates unchanged.
        return set ? ox << 4 : 0;
    }

    public synchronized int blockZ() {
        return set ? oz << 4 : 0;
    }

    public synchronized boolean isSet() {
        return set;
    }

    /** A body arrived at a world position; it may pick the origin and
     * is counted, but adds no chunk. */
    public synchronized void bodyAdded(double x, double z) {
        pick(chunkOf(x), chunkOf(z));
        // Counted after pick, so the first body's own position can set the origin.
        live++;
    }

    public synchronized void bodyRemoved() {
        // Clamped, so extra removals never make live negative.
        live = Math.max(0, live - 1);
    }

    /** A chunk arrived; it may pick the origin and is remembered. */
    public synchronized void chunkAdded(int x, int y, int z) {
        pick(x, z);
        // Keyed by section, y included; chunkRemoved must get the same x, y and z.
        chunks.add(class_4076.method_18685(x, y, z));
    }

    public synchronized void chunkRemoved(int x, int y, int z) {
        chunks.remove(class_4076.method_18685(x, y, z));
    }

    /** A chunk coordinate relative to the origin; unchanged while no origin is set. */
    public synchronized int chunkX(int x) {
        return set ? x - ox : x;
    }

    public synchronized int chunkZ(int z) {
        return set ? z - oz : z;
    }

    /** Shifts the first {@code count} x/y/z triples from world to physics coordinates. */
    public synchronized void toPhysics(double[] triples, int count) {
        for (int i = 0; i < count; i++) {
            // Only x and z move. Origin chunk (100, -3) gives blockX 1600 and blockZ -48, so x
            // 1605.5 becomes 5.5.
            triples[i * 3] -= blockX();
            triples[i * 3 + 2] -= blockZ();
        }
    }

    public synchronized void fromPhysics(double[] triples) {
        // Only whole triples; one or two trailing values are left as they are.
        for (int i = 0; i + 2 < triples.length; i += 3) {
            triples[i] += blockX();
            triples[i + 2] += blockZ();
        }
    }

    /** A constraint arrived; remembers which of its ends are {@link #WORLD}. */
    public synchronized void constraintAdded(long handle, int bodyA, int bodyB) {
        int mask = (bodyA == WORLD ? 1 : 0)
                | (bodyB == WORLD ? 2 : 0);
        // Constraints with neither end in the world are not stored.
        if (mask != 0) worldFrames.put(handle, mask);
    }

    public synchronized void constraintRemoved(long handle) {
        worldFrames.remove(handle);
        motorShifts.remove(handle);
    }

    /** Remembers a motor shift for a constraint handle. */
    public synchronized void motorShift(long handle, double[] shift) {
        // The array itself is stored, so later changes to it by the caller show here.
        motorShifts.put(handle, shift);
    }

    /** The motor shift remembered for a handle, if any. */
    @Nullable
    public synchronized double[] motorShift(long handle) {
        return motorShifts.get(handle);
    }

    /**
     * Whether the given end (0 or 1) of a constraint is anchored in the
     * world, while an origin is set.
     */
    public synchronized boolean worldFrame(long handle, int frame) {
        // An unknown handle reads as 0, so false; frame 0 tests bit 0 (body A), frame 1 bit 1
        // (body B).
        return set && (worldFrames.get(handle) & (1 << frame)) != 0;
    }
}
