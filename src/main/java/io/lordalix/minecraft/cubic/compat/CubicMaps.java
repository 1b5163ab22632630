package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.platform.Loader;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7924;

/**
 * Making Xaero's Minimap and World Map _and_ JourneyMap work in the Earth world.
 *
 * <p>For Xaero's maps, an empty stand-in chunk is kept for each column with
 * known tops (see {@link #standIn}); its clean flags are cleared when the
 * column changes so Xaero reads it again.</p>
 *
 * <p>For JourneyMap, column snapshots are built near the player from the loaded
 * cubes, a limited number per tick.</p>
 */
public final class CubicMaps {
    /** Sections kept below the lowest surface and below the player. */
    private static final int BELOW_SURFACE = 2;

    /** Sections kept around the player. */
    private static final int AROUND_PLAYER = 2;

    /** The most sections a snapshot holds. */
    private static final int MAX_SECTIONS = 24;

    /** Maximum snapshots built per tick. */
    private static final int REBUILDS_PER_TICK = 48;

    /**
     * Mod presence is checked once, when the class loads.
     */
    private static final boolean XAERO = loaded("xaerominimap") || loaded("xaeroworldmap");

    private static final boolean SNAPSHOTS = loaded("journeymap");

    private static final boolean ANY = XAERO || SNAPSHOTS;

    /** Xaero's clean flags on a chunk, when present. */
    @Nullable
    private static final Field MINIMAP_CLEAN = cleanField("xaero_chunkClean");
    @Nullable
    private static final Field WORLDMAP_CLEAN = cleanField("xaero_wm_chunkClean");

    /**
     * Keyed by packed chunk position. Cleared whenever the client level changes.
     */
    private static final Map<Long, Column> COLUMNS = new ConcurrentHashMap<>();

    /**
     * Insertion-ordered and free of duplicates, so a column queued twice is rebuilt once, oldest
     * first.
     */
    private static final LongLinkedOpenHashSet DIRTY = new LongLinkedOpenHashSet();

    /**
     * Valid only for standInLevel. It is cleared when the level changes.
     */
    private static final Long2ObjectOpenHashMap<class_2818> STAND_INS =
            new Long2ObjectOpenHashMap<>();

    @Nullable
    private static class_638 standInLevel;

    @Nullable
    private static class_638 snapshotLevel;

    /**
     * The cube y the current snapshots were spanned around. It starts at 0.
     */
    private static int playerCubeY;

    /** A column's copied sections and surface heights. */
    public static final class Column {
        public final class_1923 pos;
        public final int minSectionY;
        public final class_2826[] sections;

        /** The 16x16 surface heights, one above each top block. */
        public final int[] heights;

        public volatile Object mapObject;

        public volatile Object mapAnchor;

        Column(class_1923 pos, int minSectionY, class_2826[] sections, int[] heights) {
            this.pos = pos;
            this.minSectionY = minSectionY;
            this.sections = sections;
            this.heights = heights;
        }

        public int minY() {
            return minSectionY << 4;
        }

        public int maxY() {
            // Exclusive. For example, minSectionY 2 with 3 sections covers y 32 up to 80.
            return (minSectionY + sections.length) << 4;
        }
    }

    private CubicMaps() {}

    static boolean loaded(String mod) {
        return Loader.INSTANCE.isModLoaded(mod);
    }

    /**
     * The client cube world of a cubic dimension, on its owner thread;
     * {@code null} otherwise.
     */
    @Nullable
    public static ClientCubeWorld cubes(@Nullable class_1937 level) {
        if (level == null || !level.field_9236 || !Cubic.isCubic(level.method_27983())) {
            return null;
        }
        // Calls from any other thread get null.
        return CubicLevel.of(level) instanceof ClientCubeWorld world
                && world.isOwnerThread() ? world : null;
    }

    @Nullable
    public static ClientCubeWorld cubes(@Nullable class_2791 chunk) {
        return chunk instanceof class_2818 level ? cubes(level.method_12200()) : null;
    }

    /** The lowest y the maps look at: six cubes below the player. */
    public static int bottom(ClientCubeWorld world) {
        class_746 player = class_310.method_1551().field_1724;
        // Example: a player at y 100 is in cube 6, giving a bottom of 0. The result is never below
        // -16384.
        int cubeY = player == null ? 0 : player.method_31478() >> 4;
        return Math.max(-(1 << 14), (cubeY - 6) << 4);
    }

    /** The highest y the maps look at. */
    public static int top() {
        return 1 << 14;
    }

    /** The surface height at a chunk-local position: one above the top block. */
    public static int height(ClientCubeWorld world, class_2791 chunk, int x, int z) {
        class_1923 pos = chunk.method_12004();
        // The & 15 wraps x and z into 0..15, so world coordinates give the same column.
        return world.skyTop((pos.field_9181 << 4) + (x & 15), (pos.field_9180 << 4) + (z & 15)) + 1;
    }

    /** The block state at a chunk-local position, read from the cube world. */
    public static class_2680 state(ClientCubeWorld world, class_2791 chunk, class_2338 local) {
        class_1923 pos = chunk.method_12004();
        return world.getBlockState(new class_2338(
                (pos.field_9181 << 4) + (local.method_10263() & 15), local.method_10264(),
                (pos.field_9180 << 4) + (local.method_10260() & 15)));
    }

    /**
     * The empty stand-in chunk for a column, cached per client level;
     * {@code null} while the column's tops are unknown.
     */
    @Nullable
    public static class_2818 standIn(ClientCubeWorld world, int chunkX, int chunkZ) {
        class_638 level = world.client();
        if (standInLevel != level) {
            STAND_INS.clear();
            standInLevel = level;
        }
        long key = class_1923.method_8331(chunkX, chunkZ);
        class_2818 chunk = STAND_INS.get(key);
        if (chunk != null) {
            return chunk;
        }
        // Not cached when the tops are unknown, so the next call checks again.
        if (world.columnTops(chunkX, chunkZ) == null) {
            return null;
        }
        chunk = new class_2818(level, new class_1923(chunkX, chunkZ));
        STAND_INS.put(key, chunk);
        return chunk;
    }

    /** The stand-in for a column whose surface cube is loaded, {@code null} otherwise. */
    @Nullable
    public static class_2818 mapChunk(ClientCubeWorld world, int chunkX, int chunkZ) {
        return surfaceLoaded(world, chunkX, chunkZ) ? standIn(world, chunkX, chunkZ) : null;
    }

    /**
     * Recovers a height stored in 12 bits as the value nearest to {@code near};
     * {@code 0x7FFF} and heights outside a cubic world pass through.
     */
    public static int unwrapHeight(int stored, int near) {
        if (stored == 0x7FFF || !inCubicWorld()) {
            return stored;
        }
        // Returns the value within -2048..2047 of near that matches stored modulo 4096. For
        // example, stored 900 near 5000 gives 4996.
        return near - (((near - stored + (1 << 11)) & ((1 << 12) - 1)) - (1 << 11));
    }

    /** Whether the cube holding the surface at the column's centre is loaded. */
    public static boolean surfaceLoaded(ClientCubeWorld world, int chunkX, int chunkZ) {
        int x = (chunkX << 4) + 8;
        int z = (chunkZ << 4) + 8;
        int top = world.skyTop(x, z);
        // -16384 means no surface is known.
        return top > -(1 << 14)
                && world.cube(CubeKey.pack(chunkX, top >> 4, chunkZ)) != null;
    }

    /**
     * A column's blocks changed: clear Xaero's clean flags on its stand-in and
     * queue its snapshot for a rebuild.
     */
    public static void columnChanged(class_638 level, int chunkX, int chunkZ) {
        if (!ANY) {
            return;
        }
        if (XAERO) {
            class_2818 chunk = standInLevel == level
                    ? STAND_INS.get(class_1923.method_8331(chunkX, chunkZ)) : null;
            if (chunk != null) {
                clear(chunk, MINIMAP_CLEAN);
                clear(chunk, WORLDMAP_CLEAN);
            }
        }
        if (SNAPSHOTS) {
            DIRTY.add(class_1923.method_8331(chunkX, chunkZ));
        }
    }

    /** Evicts far stand-ins and rebuilds dirty snapshots near the player. */
    public static void tick(ClientCubeWorld world) {
        if (XAERO && STAND_INS.size() > 8192) {
            class_746 player = class_310.method_1551().field_1724;
            if (player != null) {
                int px = player.method_31477() >> 4;
                int pz = player.method_31479() >> 4;
                STAND_INS.keySet().removeIf(key ->
                        Math.abs(class_1923.method_8325(key) - px) > 48
                                || Math.abs(class_1923.method_8332(key) - pz) > 48);
            }
        }
        if (!SNAPSHOTS) {
            return;
        }
        class_638 level = world.client();
        if (snapshotLevel != level) {
            COLUMNS.clear();
            snapshotLevel = level;
        }

        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            return;
        }
        int cubeY = player.method_31478() >> 4;
        // Two cubes, or 32 blocks, of vertical movement are needed before snapshots are
        // re-spanned.
        if (Math.abs(cubeY - playerCubeY) >= 2) {
            playerCubeY = cubeY;
            // The player moved vertically: every snapshot's span is stale.
            for (Long key : COLUMNS.keySet()) {
                DIRTY.add(key);
            }
        }

        // The render distance is capped at 12, plus a margin of 2. A render distance of 32 gives
        // 14.
        int radius = Math.min(12, class_310.method_1551().field_1690.method_38521()) + 2;
        int px = player.method_31477() >> 4;
        int pz = player.method_31479() >> 4;
        for (int done = 0; done < REBUILDS_PER_TICK && !DIRTY.isEmpty(); done++) {
            // A key taken here leaves the queue even when it is skipped as too far away. It comes
            // back only if its column changes again.
            long key = DIRTY.removeFirstLong();
            int x = class_1923.method_8325(key);
            int z = class_1923.method_8332(key);
            // Only columns within the radius are built.
            if (Math.abs(x - px) > radius || Math.abs(z - pz) > radius) {
                continue;
            }
            Column column = build(world, x, z, cubeY);
            // A failed build keeps any older snapshot for that column.
            if (column != null) {
                COLUMNS.put(key, column);
            }
        }
        // Drop far columns once there are too many.
        if (COLUMNS.size() > 4 * (2 * radius + 1) * (2 * radius + 1)) {
            COLUMNS.keySet().removeIf(key -> Math.abs(class_1923.method_8325(key) - px) > 2 * radius
                    || Math.abs(class_1923.method_8332(key) - pz) > 2 * radius);
        }
    }

    /** Drops all stand-ins and snapshots. */
    public static void leave() {
        STAND_INS.clear();
        standInLevel = null;
        COLUMNS.clear();
        DIRTY.clear();
        snapshotLevel = null;
    }

    /** @return the Earth column's snapshot, or {@code null}. */
    @Nullable
    public static Column column(int chunkX, int chunkZ) {
        return COLUMNS.get(class_1923.method_8331(chunkX, chunkZ));
    }

    public static boolean inCubicWorld() {
        class_638 level = class_310.method_1551().field_1687;
        return level != null && Cubic.isCubic(level.method_27983());
    }

    @Nullable
    private static Column build(ClientCubeWorld world, int chunkX, int chunkZ, int playerCubeY) {
        int[] tops = world.columnTops(chunkX, chunkZ);
        if (tops == null) {
            return null;
        }
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int top : tops) {
            low = Math.min(low, top);
            high = Math.max(high, top);
        }
        // Every top at or below -16384 means the column has no surface.
        if (high <= -(1 << 14)) {
            return null;
        }
        // From below the lowest surface and the player up to the highest surface
        // and above the player, capped to MAX_SECTIONS from the top.
        int from = Math.min((low >> 4) - BELOW_SURFACE, playerCubeY - BELOW_SURFACE);
        int to = Math.max(high >> 4, playerCubeY + BELOW_SURFACE);
        if (to - from + 1 > MAX_SECTIONS) {
            // Past the cap, the top is kept and the bottom is raised. Sections 0..30 become 7..30.
            from = to - MAX_SECTIONS + 1;
        }
        class_2378<class_1959> biomes = world.client().method_30349()
                .method_30530(class_7924.field_41236);
        class_2826[] sections = new class_2826[to - from + 1];
        boolean any = false;
        class_2826 empty = null;
        for (int y = from; y <= to; y++) {
            Cube cube = world.cube(CubeKey.pack(chunkX, y, chunkZ));
            if (cube != null) {
                // A copy of the block states, so later changes to the cube don't show.
                sections[y - from] = new class_2826(
                        cube.section.method_12265().method_39957(), cube.section.method_38294());
                any = true;
            } else {
                // Missing cubes share one empty section.
                if (empty == null) {
                    empty = new class_2826(biomes);
                }
                sections[y - from] = empty;
            }
        }
        // A column with no loaded cube in its span yields no snapshot.
        if (!any) {
            return null;
        }
        // One height per block of the 16x16 column. tops must hold at least 256 entries.
        int[] heights = new int[256];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = tops[i] + 1;
        }
        return new Column(new class_1923(chunkX, chunkZ), from, sections, heights);
    }

    @Nullable
    private static Field cleanField(String name) {
        // Without Xaero's maps, no reflection is attempted.
        if (!XAERO) {
            return null;
        }
        try {
            Field field = class_2818.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A missing or inaccessible field gives null, and clear() then does nothing.
            return null;
        }
    }

    private static void clear(class_2818 chunk, @Nullable Field field) {
        if (field == null) {
            return;
        }
        try {
            field.setBoolean(chunk, false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LordaLixMod.LOGGER.debug("cubic maps: cannot mark chunk dirty for {}",
                    field.getName(), e);
        }
    }
}
