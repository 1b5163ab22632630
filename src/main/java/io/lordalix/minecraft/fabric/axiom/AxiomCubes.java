/*
 * Each static asks cubic() whether its level, chunk or height accessor belongs to a cubic world,
 * then either answers from cube data or calls the original method. Cubic worlds report one fixed
 * range of 2048 sections, so build heights run from -16384 to 16384. getSection and setBlockState
 * share state. getSection records which cube backs each section it returns, or remembers the last
 * empty position on the current thread. setBlockState reads this back to route writes and collects
 * changed cubes in WRITTEN, which flush drains for one side at a time.
 */
package io.lordalix.minecraft.fabric.axiom;

import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.fabric.axiom.mixin.HeightmapAccess;
import io.lordalix.minecraft.fabric.axiom.mixin.LightEngineAccess;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2902;
import net.minecraft.class_3568;
import net.minecraft.class_4076;
import net.minecraft.class_5539;
import net.minecraft.class_7924;
import net.minecraft.class_8528;

/**
 * Replacements for the Minecraft calls Axiom makes on chunks, heights, sections, heightmaps
 * and light. In cubic worlds they resolve against cubes; everywhere else they pass the call
 * through unchanged. The call sites are rewritten to these statics by {@link AxiomMixins}.
 */
public final class AxiomCubes {
    private AxiomCubes() {}

    /**
     * Fixed section bounds for every cubic world, with MAX_SECTION used as the exclusive end:
     * sectionsCount is 2048 and height is 2048 * 16 = 32768 blocks.
     */
    private static final int MIN_SECTION = -1024;
    private static final int MAX_SECTION = 1024;

    @Nullable
    private static CubeWorld cubic(Object level) {
        if (level instanceof class_1937 clc) return CubicLevel.of(clc);
        if (level instanceof class_2818 c) return CubicLevel.of(c.method_12200());
        return null;
    }

    public static int minBuildHeight(class_5539 level) {
        return cubic(level) != null ? MIN_SECTION * 16 : level.method_31607();
    }

    public static int maxBuildHeight(class_5539 level) {
        return cubic(level) != null ? MAX_SECTION * 16 : level.method_31600();
    }

    public static int height(class_5539 level) {
        return cubic(level) != null ? (MAX_SECTION - MIN_SECTION) * 16 : level.method_31605();
    }

    public static int minSection(class_5539 level) {
        return cubic(level) != null ? MIN_SECTION : level.method_32891();
    }

    public static int maxSection(class_5539 level) {
        return cubic(level) != null ? MAX_SECTION : level.method_31597();
    }

    public static int sectionsCount(class_5539 level) {
        return cubic(level) != null ? MAX_SECTION - MIN_SECTION : level.method_32890();
    }

    public static int sectionIndex(class_5539 level, int y) {
        // y >> 4 is an arithmetic shift, so negative Y rounds down: y = -1 gives section -1 and
        // index 1023, and y = 0 gives index 1024.
        return cubic(level) != null ? (y >> 4) - MIN_SECTION : level.method_31602(y);
    }

    public static int sectionIndexFromSectionY(class_5539 level, int sectionY) {
        return cubic(level) != null ? sectionY - MIN_SECTION : level.method_31603(sectionY);
    }

    public static int sectionYFromSectionIndex(class_5539 level, int index) {
        return cubic(level) != null ? index + MIN_SECTION : level.method_31604(index);
    }

    public static boolean isOutsideBuildHeight(class_5539 level, class_2338 pos) {
        // Outside-height checks for cubic worlds use CubeWorld.inRange rather than the section
        // bounds above.
        return cubic(level) != null ? !CubeWorld.inRange(pos.method_10264()) : level.method_31606(pos);
    }

    public static boolean isOutsideBuildHeight(class_5539 level, int y) {
        return cubic(level) != null ? !CubeWorld.inRange(y) : level.method_31601(y);
    }

    /** The cube's section in cubic worlds, a shared empty section where no cube is loaded, else the chunk's own. */
    public static class_2826 getSection(class_2791 chunk, int index) {
        var cubes = cubic(chunk);
        if (cubes == null) return chunk.method_38259(index);

        // The index is turned back into a section Y with the fixed offset, so index 1024 in chunk
        // column (3, 5) looks up the cube at (3, 0, 5).
        int cx = chunk.method_12004().field_9181;
        int sy = index + MIN_SECTION;
        int cz = chunk.method_12004().field_9180;
        var cube = cubes.cube(CubeKey.pack(cx, sy, cz));
        if (cube != null) {
            // Binds the section to its cube and world so that a later setBlockState on it finds
            // its owner; WeakHashMap keys are weak, so the entry can go once the section is no
            // longer referenced.
            OWNERS.put(cube.section, new Owner(new WeakReference<>(cubes), new WeakReference<>(cube)));
            return cube.section;
        }
        // Remembers the requested position per thread, so that a write that follows to the shared
        // empty section can load the cube at that position.
        LAST_EMPTY.set(new long[]{cx, sy, cz});
        LAST_EMPTY_WORLD.set(cubes);
        // One empty section is created per level on first need and registered in EMPTIES so writes
        // to it can be recognised; the cast relies on cubic() having matched its chunk branch.
        return EMPTY.computeIfAbsent(((class_2818) chunk).method_12200(),
            level -> {
                var section = new class_2826(level.method_30349().method_30530(class_7924.field_41236));
                EMPTIES.add(section);
                return section;
            });
    }

    /** Routes writes of cube-backed sections to their cube and records the cube as written. */
    public static class_2680 setBlockState(class_2826 section, int x, int y, int z, class_2680 state, boolean lock) {
        var owner = OWNERS.get(section);
        // A write to the shared empty section goes to the cube last resolved as empty on this
        // thread, loaded now on the server; otherwise the write is dropped.
        if (owner == null && EMPTIES.contains(section)) {
            long[] last = LAST_EMPTY.get();
            // Only a server cube world can load a cube; with no remembered position or on a client
            // world, the write is dropped and a default block state is returned as the previous
            // state.
            if (last == null || !(LAST_EMPTY_WORLD.get() instanceof ServerCubeWorld cubes))
                return class_2246.field_10124.method_9564();
            var cube = cubes.loadNow((int) last[0], (int) last[1], (int) last[2]);
            if (cube == null) return class_2246.field_10124.method_9564();
            owner = new Owner(new WeakReference<>(cubes), new WeakReference<>(cube));
            // Once the loaded cube's section is bound here, later writes to it resolve directly
            // through OWNERS; this write goes to the cube's own section below, not the shared
            // empty one.
            OWNERS.put(cube.section, owner);
        }
        if (owner == null) return section.method_12256(x, y, z, state, lock);
        var ownerCube = owner.cube.get();
        var ownerCubes = owner.cubes.get();
        // If the cube or its world has been collected, the write falls back to the section itself
        // and is not tracked.
        if (ownerCube == null || ownerCubes == null) return section.method_12256(x, y, z, state, lock);
        var old = ownerCube.section.method_12256(x, y, z, state, lock);
        // This is an identity comparison: a write that returns the same state instance is not
        // recorded and triggers no rewrite report.
        if (old != state) {
            // WRITTEN is a plain WeakHashMap, so every access to it holds its monitor.
            synchronized (WRITTEN) {
                WRITTEN.computeIfAbsent(ownerCubes, w -> new LinkedHashSet<>()).add(ownerCube);
            }
        }
        return old;
    }

    /** Reports the cubes written on this side since the last flush to their world, if still loaded. */
    public static void flush(boolean client) {
        // Entries for the requested side are moved out while the lock is held, and the reports run
        // after it is released, so rewritten() is never called while WRITTEN is locked.
        Map<CubeWorld, Set<Cube>> due = new IdentityHashMap<>();
        synchronized (WRITTEN) {
            WRITTEN.entrySet().removeIf(entry -> {
                // The level's boolean field_9236 is matched against the client flag; entries for
                // the other side stay queued for that side's flush.
                if (entry.getKey().level().field_9236 != client) return false;
                due.put(entry.getKey(), entry.getValue());
                return true;
            });
        }
        due.forEach((cubes, written) -> {
            for (Cube cube : written)
                if (cubes.cube(cube.key) == cube) cubes.rewritten(cube);
        });
    }

    public static class_2680 chunkBlockState(class_2818 chunk, class_2338 pos) {
        var cubes = cubic(chunk);
        return cubes != null ? cubes.getBlockState(pos) : chunk.method_8320(pos);
    }

    @Nullable
    public static class_2586 chunkBlockEntity(class_2818 chunk, class_2338 pos, class_2818.class_2819 type) {
        var cubes = cubic(chunk);
        // The cube world receives only whether the type equals field_12860, not the type itself.
        return cubes != null
            ? cubes.getBlockEntity(pos, type == class_2818.class_2819.field_12860)
            : chunk.method_12201(pos, type);
    }

    public static void removeBlockEntity(class_2818 chunk, class_2338 pos) {
        var cubes = cubic(chunk);
        if (cubes != null) cubes.removeBlockEntity(pos);
        else chunk.method_12041(pos);
    }

    public static void setBlockEntity(class_2818 chunk, class_2586 entity) {
        var cubes = cubic(chunk);
        if (cubes != null) cubes.setBlockEntity(entity);
        else chunk.method_12007(entity);
    }

    public static void addAndRegisterBlockEntity(class_2818 chunk, class_2586 entity) {
        var cubes = cubic(chunk);
        if (cubes != null) cubes.addAndRegisterBlockEntity(entity);
        else chunk.method_12216(entity);
    }

    public static boolean updateHeightmap(class_2902 map, int x, int y, int z, class_2680 state) {
        // Evaluation stops early, so heightmaps of cubic chunks are never updated and report
        // false.
        return cubic(((HeightmapAccess) map).lordalix$chunk()) == null && map.method_12597(x, y, z, state);
    }

    public static boolean updateSkyLightSources(class_8528 sources, class_1922 level, int x, int y, int z) {
        // For cubic levels, sky light sources are not updated and false is returned.
        return cubic(level) == null && sources.method_51536(level, x, y, z);
    }

    // Axiom's hook is called on an untyped receiver, so it is bound lazily by method handle.
    private static volatile MethodHandle pendingLightUpdates;

    public static short[] pendingLightUpdates(Object level, int cx, int y, int cz) throws Throwable {
        // Cubic levels get a fresh all-zero array of 256 entries, and Axiom's hook is not called.
        if (cubic(level) != null) return new short[16 * 16];

        // The field is read once into a local; first calls that race may each perform the lookup,
        // and each stores an equivalent handle.
        MethodHandle handle = pendingLightUpdates;
        if (handle == null) {
            // Looked up through the level's own class loader on first use.
            pendingLightUpdates = handle = MethodHandles.publicLookup()
                .findVirtual(Class.forName("com.moulberry.axiom.hooks.ServerLevelExt", false, level.getClass().getClassLoader()),
                    "axiom$getPendingLightUpdates", MethodType.methodType(short[].class, int.class, int.class, int.class))
                .asType(MethodType.methodType(short[].class, Object.class, int.class, int.class, int.class));
        }
        // invokeExact needs the call-site type to match the adapted handle exactly: an Object
        // receiver, three ints and a short[] result, which the arguments and the cast provide.
        return (short[]) handle.invokeExact(level, cx, y, cz);
    }

    public static void updateSectionStatus(class_3568 engine, class_4076 pos, boolean status) {
        // The engine's height accessor decides cubic membership; section status changes are
        // skipped for cubic worlds.
        if (cubic(((LightEngineAccess) engine).lordalix$heightAccessor()) == null)
            engine.method_15551(pos, status);
    }

    /** A cube-backed section and the cube it is bound to, both held weakly so the section's entry can be cleared. */
    private record Owner(WeakReference<CubeWorld> cubes, WeakReference<Cube> cube) {}

    /**
     * Maps each cube-backed section returned by getSection to its owner, with the section as a
     * weak key.
     */
    private static final Map<class_2826, Owner> OWNERS =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<class_1937, class_2826> EMPTY =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Compared by identity, so only the shared empty instances themselves match, never a section
     * that merely looks the same.
     */
    private static final Set<class_2826> EMPTIES =
        Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    // The cube last resolved as empty on this thread, read back by a following setBlockState.
    private static final ThreadLocal<long[]> LAST_EMPTY = new ThreadLocal<>();
    /**
     * The world paired with LAST_EMPTY, read together with it by setBlockState.
     */
    private static final ThreadLocal<CubeWorld> LAST_EMPTY_WORLD = new ThreadLocal<>();
    /**
     * Cubes written since the last flush, per world, kept in write order without duplicates;
     * guarded by its own monitor.
     */
    private static final Map<CubeWorld, Set<Cube>> WRITTEN = new WeakHashMap<>();
}
