/*
 * Connects WorldEdit edits to the cube world: it finds the cube world behind a column (loading the
 * cube on demand on the owning thread), writes single blocks, hands out live sections for biome
 * writes, and runs //regen by generating the selected cubes in parallel and then writing each
 * position back through WorldEdit's extent. Block writes decide whether to run block updates from
 * the session's side effect set, which is looked up reflectively once and cached in static fields
 * shared by all callers. Regen resolves WorldEdit's classes from the region's classloader on every
 * call instead of caching them.
 */
package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.class_156;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.minecraft.class_6880;

/**
 * Routes WorldEdit's block writes, biome writes and {@code //regen} into the cube world.
 */
public final class WorldEditCompat {
    /**
     * Written last in reflect, after the cached handles, so any thread that reads true also sees
     * those handles.
     */
    private static volatile boolean reflected;
    /**
     * These stay null when the lookup failed; placeUpdates then always returns true.
     */
    @Nullable private static Field sideEffects;
    @Nullable private static Method shouldApply;
    @Nullable private static Object update;

    private WorldEditCompat() {
    }

    /** The cube world backing a column; on the owning thread, loads the cube at pos first if it isn't loaded. */
    @Nullable
    public static CubeWorld cubes(class_1937 level, class_2338 pos) {
        CubeWorld cubes = CubicLevel.at(level, pos.method_10263(), pos.method_10260());
        // The range check runs before isLoaded, and the shift by 4 floors toward negative
        // infinity, so block y -1 maps to cube -1, not 0.
        if (cubes instanceof ServerCubeWorld server && CubeWorld.inRange(pos.method_10264()) && !server.isLoaded(pos) && server.isOwnerThread()) {
            // Only the owning thread loads the cube on demand.
            server.loadNow(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
        }
        return cubes;
    }

    /**
     * Writes one block, returning the replaced state, or null when the position is outside
     * the cube range. Block updates follow the session's side effects.
     */
    @Nullable
    public static class_2680 write(CubeWorld cubes, class_2338 pos, class_2680 state, Object access) {
        // Out-of-range heights are refused here rather than passed on, and the caller gets null
        // instead of a replaced state.
        if (!CubeWorld.inRange(pos.method_10264())) {
            return null;
        }
        return cubes.setBlockState(pos, state, false, placeUpdates(access));
    }

    /**
     * The live section of the cube holding the position, marked as rewritten; null when no
     * cube is there.
     */
    @Nullable
    public static class_2826 biomeSection(CubeWorld cubes, class_2338 pos) {
        Cube cube = cubes.cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (cube == null) {
            return null;
        }
        // The cube is marked rewritten before the caller gets its section, because biome writes go
        // straight into the live section and never pass through setBlockState.
        cubes.rewritten(cube);
        return cube.section;
    }

    /**
     * Runs a {@code //regen}: writes freshly generated terrain, per cube, over the selection
     * through WorldEdit's extent ({@code setBlock}/{@code setBiome}), so the edit's history
     * records the replaced blocks. Biomes are written too when {@code options} asks for it.
     * The WorldEdit classes resolve from the region's classloader.
     */
    public static void regenerate(class_3218 level, Object region, Object extent, Object options) {
        if (!(CubicLevel.of(level) instanceof ServerCubeWorld cubes)) {
            throw new IllegalStateException("not a cubic level");
        }
        // WorldEdit's classes are loaded with initialization off from the region's loader, since
        // they need not be visible to this class's own loader.
        ClassLoader loader = region.getClass().getClassLoader();
        try {
            Class<?> adapter = Class.forName("com.sk89q.worldedit.neoforge.NeoForgeAdapter", false, loader);
            Class<?> vector = Class.forName("com.sk89q.worldedit.math.BlockVector3", false, loader);
            Class<?> holder = Class.forName("com.sk89q.worldedit.world.block.BlockStateHolder", false, loader);
            Class<?> biomeType = Class.forName("com.sk89q.worldedit.world.biome.BiomeType", false, loader);
            Method toBlockPos = adapter.getMethod("toBlockPos", vector);
            Method adaptState = adapter.getMethod("adapt", class_2680.class);
            Method adaptBiome = adapter.getMethod("adapt", class_1959.class);
            Method setBlock = Class.forName("com.sk89q.worldedit.extent.OutputExtent", false, loader)
                .getMethod("setBlock", vector, holder);
            Method setBiome = Class.forName("com.sk89q.worldedit.extent.OutputExtent", false, loader)
                .getMethod("setBiome", vector, biomeType);
            boolean biomes = (boolean) options.getClass().getMethod("shouldRegenBiomes").invoke(options);
            Method x = vector.getMethod("x");
            Method y = vector.getMethod("y");
            Method z = vector.getMethod("z");
            Object min = region.getClass().getMethod("getMinimumPoint").invoke(region);
            Object max = region.getClass().getMethod("getMaximumPoint").invoke(region);
            // Generate every cube of the selection in parallel first, then write one
            // setBlock per position.
            int minY = Math.max((int) y.invoke(min), -1 << 14) >> 4;
            // Heights are clamped to -16384..16383 before the shift, giving cube rows -1024..1023;
            // a minimum y of -20000 clamps to -16384 and becomes -1024.
            int maxY = Math.min((int) y.invoke(max), (1 << 14) - 1) >> 4;
            Map<Long, CompletableFuture<class_2826>> pending = new HashMap<>();
            for (int cx = (int) x.invoke(min) >> 4; cx <= (int) x.invoke(max) >> 4; cx++) {
                for (int cz = (int) z.invoke(min) >> 4; cz <= (int) z.invoke(max) >> 4; cz++) {
                    for (int cy = minY; cy <= maxY; cy++) {
                        final int gx = cx;
                        final int gy = cy;
                        final int gz = cz;
                        // Each cube of the bounding box is queued on the game's background
                        // executor, keyed by its packed cube key, with fresh empty lists for the
                        // generator.
                        pending.put(
                            CubeKey.pack(cx, cy, cz),
                            CompletableFuture.supplyAsync(() -> cubes.generator().generate(gx, gy, gz, new ArrayList<>(), new ArrayList<>()), class_156.method_18349())
                        );
                    }
                }
            }
            Map<Long, class_2826> generated = new HashMap<>();
            for (Map.Entry<Long, CompletableFuture<class_2826>> pair : pending.entrySet()) {
                // join blocks until each cube is done; a generator failure arrives as a
                // CompletionException, which none of the catch clauses below handle, so it
                // propagates unchanged.
                generated.put(pair.getKey(), pair.getValue().join());
            }
            for (Object at : (Iterable<?>) region) {
                class_2338 pos = (class_2338) toBlockPos.invoke(null, at);
                if (!CubeWorld.inRange(pos.method_10264())) {
                    continue;
                }
                int cx = pos.method_10263() >> 4;
                int cy = pos.method_10264() >> 4;
                int cz = pos.method_10260() >> 4;
                // Any cube not generated up front is generated here, synchronously on the calling
                // thread.
                class_2826 section = generated.computeIfAbsent(
                    CubeKey.pack(cx, cy, cz),
                    key -> cubes.generator().generate(cx, cy, cz, new ArrayList<>(), new ArrayList<>())
                );
                // The mask gives the position inside its 16-block cube, also for negatives: x = -1
                // gives 15.
                setBlock.invoke(extent, at, adaptState.invoke(null, section.method_12254(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15)));
                if (biomes) {
                    // Biomes are stored per 4x4x4 cell, so the local coordinate is shifted down by
                    // 2: local 13 gives cell 3.
                    class_6880<class_1959> biome = section.method_38293((pos.method_10263() & 15) >> 2, (pos.method_10264() & 15) >> 2, (pos.method_10260() & 15) >> 2);
                    setBiome.invoke(extent, at, adaptBiome.invoke(null, biome.comp_349()));
                }
            }
        } catch (InvocationTargetException invocationTargetException) {
            // Reflection wraps whatever the WorldEdit call threw; unchecked causes are rethrown as
            // they were and checked ones are wrapped.
            throw invocationTargetException.getCause() instanceof RuntimeException unchecked
                ? unchecked
                : new IllegalStateException("Regen failed", invocationTargetException.getCause());
        } catch (ReflectiveOperationException | LinkageError reflectiveError) {
            // A missing class, method or signature means this WorldEdit build doesn't match the
            // names looked up above.
            throw new IllegalStateException("This WorldEdit version's //regen can't be run in the Earth world", reflectiveError);
        }
    }

    /**
     * Whether the session's side effect set asks for block updates, read reflectively on
     * first use; true whenever it can't be read.
     */
    private static boolean placeUpdates(Object access) {
        // Only the first caller's access class is inspected; later calls reuse the cached handles
        // whatever their class.
        if (!reflected) {
            reflect(access.getClass());
        }
        if (sideEffects == null || shouldApply == null || update == null) {
            return true;
        }
        try {
            Object set = sideEffects.get(access);
            // A null side effect set counts as asking for updates.
            return set == null || (boolean) shouldApply.invoke(set, update);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Falls back to running block updates.
            return true;
        }
    }

    /**
     * Synchronized, with reflected checked again inside, so concurrent first calls perform the
     * lookup only once.
     */
    private static synchronized void reflect(Class<?> accessClass) {
        if (reflected) {
            return;
        }
        try {
            // The field is not public, so it is opened with setAccessible before its value can be
            // read.
            Field field = accessClass.getDeclaredField("sideEffectSet");
            field.setAccessible(true);
            Class<?> effect = Class.forName("com.sk89q.worldedit.util.SideEffect", false, accessClass.getClassLoader());
            Object value = null;
            // If no constant is named UPDATE, value stays null and placeUpdates falls back to
            // true.
            for (Object constant : effect.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals("UPDATE")) {
                    value = constant;
                }
            }
            // shouldApply is looked up on the field's declared type, not on the runtime class of
            // its value.
            Method method = field.getType().getMethod("shouldApply", effect);
            // Assigned only after every lookup succeeded, so a failure partway leaves all three
            // null.
            sideEffects = field;
            shouldApply = method;
            update = value;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            LordaLixMod.LOGGER.warn(
                "WorldEdit side effects not found; its edits in the Earth world will always run block updates", missing
            );
        }
        // Set on failure too, so the lookup is never retried and the warning is logged at most
        // once.
        reflected = true;
    }
}
