package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.LordaLixMod;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.class_1923;
import net.minecraft.class_2804;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Hands JourneyMap chunks built from the cube columns' own data, so its
 * map can color the Earth world.
 *
 * <p>All of it is reflective. The handles are looked up once; when
 * JourneyMap changed shape, a warning is logged once, every call answers
 * {@code null} and the map stays blank in the Earth world.
 */
public final class JourneyMapCompat {
    private static final String SNAPSHOT = "journeymap.common.chunk.JMChunkSnapshot";
    private static final String SNAPSHOT_CHUNK = "journeymap.client.model.chunk.SnapshotChunkMD";

    /**
     * Written without a lock: two threads may both do the lookup, and the later write wins with
     * equal handles.
     */
    @Nullable private static volatile Handles handles;
    private static volatile boolean failed;

    private JourneyMapCompat() {}

    private record Handles(
            Constructor<?> snapshot,
            MethodHandle chunkMd,
            MethodHandle snapshotOf,
            MethodHandle minBuild,
            MethodHandle levelChunk
    ) {}

    @Nullable
    private static Handles handles() {
        Handles found = handles;
        // A failure after the handles were found sets failed but keeps them, so later calls still
        // use them; fail then only keeps the warning from repeating.
        if (found != null || failed) return found;
        try {
            ClassLoader loader = JourneyMapCompat.class.getClassLoader();
            // Loaded with initialize false, so JourneyMap's static initializers don't run here.
            Class<?> snapshot = Class.forName(SNAPSHOT, false, loader);
            Class<?> chunkMd = Class.forName(SNAPSHOT_CHUNK, false, loader);
            Constructor<?> make = snapshot.getDeclaredConstructor(
                    class_1923.class, class_2826[].class, int.class, int.class, int.class,
                    Map.class, class_2804[].class);
            // The constructor may not be public; the rest go through publicLookup, so those
            // members must be public.
            make.setAccessible(true);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // getSnapshot and getChunk are looked up on SnapshotChunkMD's superclass, where they
            // are declared.
            return handles = new Handles(
                    make,
                    lookup.findConstructor(chunkMd, MethodType.methodType(void.class,
                            class_638.class, snapshot, boolean.class)),
                    lookup.findVirtual(chunkMd.getSuperclass(), "getSnapshot",
                            MethodType.methodType(snapshot)),
                    lookup.findVirtual(snapshot, "getMinBuildHeight",
                            MethodType.methodType(int.class)),
                    lookup.findVirtual(chunkMd.getSuperclass(), "getChunk",
                            MethodType.methodType(class_2818.class))
            );
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Not tried again; the map just stays blank in the Earth world.
            failed = true;
            LordaLixMod.LOGGER.warn("JourneyMap changed in a way the Earth map support does not know; "
                    + "its map stays blank in the Earth world", e);
            return null;
        }
    }

    /** A new JourneyMap snapshot of a cube column, or {@code null} when there is none to make. */
    @Nullable
    public static Object snapshot(@Nullable CubicMaps.Column column) {
        // A null column skips the class lookup entirely.
        Handles h = column == null ? null : handles();
        if (h == null) return null;
        try {
            // The column keeps one height array, so both heightmap types share it; the trailing
            // class_2804 array argument is always null.
            Map<class_2902.class_2903, int[]> heights = new EnumMap<>(class_2902.class_2903.class);
            heights.put(class_2902.class_2903.field_13202, column.heights);
            heights.put(class_2902.class_2903.field_13197, column.heights);
            return h.snapshot.newInstance(column.pos, column.sections, column.minSectionY,
                    column.minY(), column.maxY(), heights, null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return null;
        }
    }

    /**
     * The chunk JourneyMap colors for a column, built once and then kept
     * on the column. {@code null} when the column, the client level or
     * JourneyMap's classes aren't there.
     */
    @Nullable
    public static Object chunk(int chunkX, int chunkZ) {
        CubicMaps.Column column = CubicMaps.column(chunkX, chunkZ);
        if (column == null) return null;
        // A column caches its map chunk; a column that is replaced starts without one.
        Object cached = column.mapObject;
        if (cached != null) return cached;
        Handles h = handles();
        class_638 level = class_310.method_1551().field_1687;
        // snapshot calls handles() itself; it runs before the null checks below.
        Object snapshot = snapshot(column);
        if (h == null || level == null || snapshot == null) return null;
        try {
            // invoke, not invokeExact, so the level, snapshot and boolean are adapted to the
            // handle's type.
            Object made = h.chunkMd.invoke(level, snapshot, false);
            // If getChunk throws, mapObject stays unset and the next call builds again.
            column.mapAnchor = h.levelChunk.invoke(made);
            return column.mapObject = made;
        } catch (Throwable e) {
            fail(e);
            return null;
        }
    }

    /** The min build height of a chunk's snapshot, or {@code null} when it can't be read. */
    @Nullable
    public static Integer minY(Object chunkMd) {
        Handles h = handles();
        if (h == null) return null;
        try {
            Object snapshot = h.snapshotOf.invoke(chunkMd);
            // Failures here are not logged and do not set failed.
            return snapshot == null ? null : (int) h.minBuild.invoke(snapshot);
        } catch (Throwable e) {
            return null;
        }
    }

    private static void fail(Throwable e) {
        // Only the first failure is logged.
        if (failed) return;
        failed = true;
        LordaLixMod.LOGGER.warn("JourneyMap could not take Earth terrain; its map stays blank in the Earth world", e);
    }
}
