/*
 * Builds cubes of terrain from per-column profiles that subclasses supply: ground and water
 * heights from ground, covering and biome from surface, and optional strata from layers. Heights,
 * water and covers are cached per 16x16 column together with a one-block ring, so slopes can read
 * their neighbours. generate runs terrain (topsoil, stone, water and caves through Underground,
 * then vegetation), then bees, then the vanilla structures once attach has set them, and finally
 * drops block-entity tags that no longer fit their block. Far levels sample one column per 2^level
 * blocks and produce either dense sections or run-length packets, with canopy and tree voxels
 * approximated. Every cache is a concurrent map that is cleared whole when it outgrows a
 * memory-scaled bound or when the memory-pressure hook fires.
 */
package io.lordalix.minecraft.cubic.gen;

import com.mojang.datafixers.util.Pair;

import io.lordalix.geography.globe.MemoryPressure;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2359;
import net.minecraft.class_2378;
import net.minecraft.class_2381;
import net.minecraft.class_2397;
import net.minecraft.class_2404;
import net.minecraft.class_2465;
import net.minecraft.class_2487;
import net.minecraft.class_2488;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2794;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3449;
import net.minecraft.class_3481;
import net.minecraft.class_3541;
import net.minecraft.class_4076;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_6908;
import net.minecraft.class_7923;

/**
 * Shared body of the column-backed generators: builds each cube from a
 * provider's ground and water heights into stone, topsoil, water and air,
 * then scatters vegetation over the top.
 */
public abstract class SurfaceGenerator implements CubeGenerator {

    /** Water-level marker for a column without water. */
    public static final int DRY = Integer.MIN_VALUE;

    /** Tree kinds a cover can grow. */
    public enum Tree { OAK, BIRCH, SPRUCE, JUNGLE, ACACIA, MANGROVE, DARK_OAK, CHERRY, AZALEA, SEQUOIA }

    /**
     * A land column's look: its biome, the topsoil blocks and the weights of
     * its vegetation.
     */
    public record Surface(
            class_6880<class_1959> biome, class_2680 top, class_2680 under,
            int trees, int spruce, int birch, int grass, int flowers, boolean ferns,
            Tree broadleaf
    ) {
        /**
         * Shorter form for covers without a broadleaf choice: the broadleaf kind is filled in as
         * OAK.
         */
        public Surface(
                class_6880<class_1959> biome, class_2680 top, class_2680 under,
                int trees, int spruce, int birch, int grass, int flowers, boolean ferns
        ) {
            this(biome, top, under, trees, spruce, birch, grass, flowers, ferns, Tree.OAK);
        }

        /** The kind a tree attempt rolling {@code pick} of 10 grows into. */
        public Tree tree(int pick) {
            // Weights are cumulative. With spruce 3 and birch 2, picks 0–2 give SPRUCE, 3–4 give
            // BIRCH and 5–9 give the broadleaf kind. If the weights sum to 10 or more, the
            // broadleaf kind is never picked. canopy passes a floorMod by 10, so pick stays in
            // 0..9 there.
            if (pick < spruce) return Tree.SPRUCE;
            if (pick < spruce + birch) return Tree.BIRCH;
            return broadleaf;
        }
    }

    /** Block states used by the generators. */
    protected static final class_2680
            AIR = class_2246.field_10124.method_9564(), STONE = class_2246.field_10340.method_9564(),
            DEEPSLATE = class_2246.field_28888.method_9564(),
            DIRT = class_2246.field_10566.method_9564(), GRASS = class_2246.field_10219.method_9564(),
            SAND = class_2246.field_10102.method_9564(), GRAVEL = class_2246.field_10255.method_9564(),
            WATER = class_2246.field_10382.method_9564(),
            FALLING_WATER = class_2246.field_10382.method_9564().method_11657(class_2404.field_11278, 8),
            SNOW_BLOCK = class_2246.field_10491.method_9564(),
            SNOW = class_2246.field_10477.method_9564().method_11657(class_2488.field_11518, 1),
            LAVA = class_2246.field_10164.method_9564(), MUD = class_2246.field_37576.method_9564();

    /**
     * Feeds mix, Underground and VanillaStructures, so every hashed choice depends on it.
     */
    protected final long seed;
    /**
     * Id map used to build the biome containers of sections and to materialize far packets.
     */
    protected final class_2359<class_6880<class_1959>> biomeIds;
    private final class_2378<class_1959> biomeRegistry;
    /**
     * Cave layer; it supplies cave floors, roofs, deep rock, cavities and cave biomes.
     */
    private final Underground below;

    /** Generated base terrain handed to the structure placers. */
    private final ConcurrentHashMap<Long, class_2826> bases = new ConcurrentHashMap<>();

    // Per-column memory: a column's ground and surface are queried from every
    // cube in it, so compute them once, bounded and memory-only.
    private record Column(
            int[] height, int[] water, Surface[] surface, Strata.Layers[] layers, int min, int max, int maxWater
    ) {}

    /**
     * Keyed by columnKey(cx, cz). A Column stores height and water as 18x18 grids that include the
     * ring, but surface and layers as 16x16 arrays. So index (dz+1)*18+(dx+1) reads the former and
     * dz*16+dx reads the latter.
     */
    private final ConcurrentHashMap<Long, Column> columns = new ConcurrentHashMap<>();
    /**
     * Marks a slot of grounds that has not been sampled yet. A column whose packed value happens
     * to equal it is simply sampled again on each read.
     */
    private static final long UNKNOWN = Long.MIN_VALUE;
    /**
     * Far voxel size at which a canopy goes into a separate crown voxel above the ground. Also
     * used as the preview headroom and as the canopy sampling cell.
     */
    private static final int CROWN = 8;
    private final Vegetation vegetation = new Vegetation(this);
    /**
     * Per-column arrays of 256 packed ground/water values, filled one block at a time by groundOf.
     * They serve point lookups without building a full Column.
     */
    private final ConcurrentHashMap<Long, AtomicLongArray> grounds = new ConcurrentHashMap<>();
    /**
     * shedCaches is handed to MemoryPressure.keep as the callback.
     */
    private final MemoryPressure.Hook pressure = MemoryPressure.keep(this::shedCaches);
    /**
     * volatile so that a value set by attach is visible to generating threads. Every reader copies
     * it to a local once, so the null check and the call use the same reference.
     */
    @Nullable private volatile VanillaStructures vanilla;
    /**
     * Stays null until enableTerrainSlabs; while it is null, terrain skips slab decoration.
     */
    @Nullable private TerrainSlabs terrainSlabs;

    public static final String VANILLA_CAVES = "vanilla-1.21";

    protected SurfaceGenerator(long seed, class_2378<class_1959> biomes, class_5819 random) {
        this.seed = seed;
        this.biomeIds = biomes.method_40295();
        this.biomeRegistry = biomes;
        // below is assigned last, after seed and both registry fields, and receives this
        // generator.
        this.below = new Underground(this, seed, biomes, random);
    }

    /** The cave layer below the terrain. */
    Underground underground() {
        return below;
    }

    public final void legacyCaves() {
        // Delegates to the cave layer with false; it has no other effect here.
        below.vanillaCaves(false);
    }

    public final void enableTerrainSlabs() {
        // terrain checks the field each time it builds a cube, so cubes generated before this call
        // get no slabs.
        terrainSlabs = TerrainSlabs.load();
    }

    protected static class_6880<class_1959> holder(class_2378<class_1959> registry, class_5321<class_1959> key) {
        return registry.method_40290(key);
    }

    /** Fractal noise: octaves of halving amplitude at roughly doubling frequency, normalized. */
    protected static double fbm(class_3541 noise, double x, double z, int octaves) {
        // Returns the amplitude-weighted mean of the octaves. With 3 octaves the amplitudes are 1,
        // 0.5 and 0.25, so norm is 1.75. octaves must be at least 1: with 0, sum and norm are both
        // 0 and the result is NaN.
        double sum = 0.0, amplitude = 1.0, norm = 0.0;

        for (int i = 0; i < octaves; i++) {
            sum += noise.method_15433(x, z) * amplitude;
            norm += amplitude;
            amplitude *= 0.5;
            // Each octave samples at 2.03 times the previous coordinates.
            x *= 2.03;
            z *= 2.03;
        }

        return sum / norm;
    }

    /**
     * Ground profile at one column: writes the solid surface y to {@code out[0]}
     * and the water surface y to {@code out[1]}.
     */
    protected abstract void ground(int x, int z, int[] out);

    /**
     * The same profile for a sample of a far level, stepping {@code 1 << level}
     * blocks between samples. Defaults to {@link #ground}.
     */
    protected void farGround(int level, int x, int z, int[] out) {
        // Samples only the point (x, z), ignoring level.
        ground(x, z, out);
    }

    /**
     * Covering and biome at one column, given its solid and water height and
     * the slope sum {@code |E-W| + |N-S|} around it.
     */
    protected abstract Surface surface(int x, int z, int ground, int water, int slope);

    /**
     * Covering and biome for a far {@code 1 << level}-block column, given its
     * center. Defaults to {@link #surface}.
     */
    protected Surface farSurface(int level, int x, int z, int ground, int water, int slope) {
        return surface(x, z, ground, water, slope);
    }

    /** Height of the shoreline. */
    protected abstract int shoreLevel();

    protected abstract boolean emeralds(int x);

    /** Whether giant trees grow around {@code (x, z)}. */
    protected boolean giants(int x, int z) {
        return false;
    }

    protected int canopy(int x, int z) {
        return -1;
    }

    protected int giantForm(int x, int z) {
        return -1;
    }

    protected boolean cappedCrowns() {
        return false;
    }

    /** Whether cacti may grow at {@code (x, z)}. */
    protected boolean cacti(int x, int z) {
        return true;
    }

    /** Whether the water over the column freezes; cold biomes by default. */
    protected boolean iced(Surface surface, int x, int z) {
        // Compares the biome's temperature value against 0.15. Within this class it is consulted
        // only for flooded far cells.
        return surface.biome().comp_349().method_8712() < 0.15f;
    }

    /** Colored strata of the column, or null for the smooth plan. */
    protected Strata.Layers layers(int x, int z) {
        return null;
    }

    /** Whether a neighboring column's water reaches {@code low}. */
    private static boolean falls(int[] water, int i, int low) {
        // The offsets ±1 and ±18 are the four neighbours in the 18-wide grid, so i must be an
        // inner cell. A dry neighbour holds Integer.MIN_VALUE, which never reaches low. Example: a
        // neighbour with water 70 and low 69 gives true, so the air at y 69 becomes falling water.
        return water[i - 1] >= low || water[i + 1] >= low
                || water[i - 18] >= low || water[i + 18] >= low;
    }

    /** Under blocks that stand in for stone all the way down. */
    private static boolean bedrock(class_2680 state) {
        // True for two specific blocks or any block in one tag. Such under blocks take stone's
        // place on exposed faces and in buried far voxels.
        return state.method_27852(class_2246.field_9979)
                || state.method_27852(class_2246.field_10344)
                || state.method_26164(class_3481.field_36265);
    }

    private static long columnKey(int cx, int cz) {
        // cx fills the high 32 bits and cz the masked low 32 bits, so a negative cz cannot smear
        // its sign over cx. HashCommon.mix is invertible, so distinct columns keep distinct keys.
        return HashCommon.mix((long) cx << 32 | cz & 0xFFFFFFFFL);
    }

    /** Sheds the caches under high memory pressure. */
    private void shedCaches() {
        // Does nothing unless pressure is high, and then clears only the maps that exceed their
        // scaled bounds (8192, 8192 and 4096 entries).
        if (!MemoryPressure.high()) return;
        if (columns.size() > MemoryPressure.scaled(8192)) columns.clear();
        if (grounds.size() > MemoryPressure.scaled(8192)) grounds.clear();
        if (bases.size() > MemoryPressure.scaled(4096)) bases.clear();
    }

    private Column column(int cx, int cz) {
        // Lookup and build are not locked together, so two threads may build the same column.
        // putIfAbsent keeps the first entry stored, and the losing thread returns its own copy.
        long key = columnKey(cx, cz);
        Column known = columns.get(key);
        if (known != null) return known;

        // A ring of samples beyond the footprint: the slope reads one block out.
        int[] h = new int[18 * 18], w = new int[18 * 18];
        // One two-slot buffer is reused by every ground call: slot 0 is ground, slot 1 is water.
        int[] sample = new int[2];
        int x0 = cx << 4, z0 = cz << 4;

        // dz and dx run from -1 to 16, giving 18 samples per axis. Block (x0, z0) lands at index
        // 19.
        for (int dz = -1; dz <= 16; dz++) {
            for (int dx = -1; dx <= 16; dx++) {
                ground(x0 + dx, z0 + dz, sample);
                h[(dz + 1) * 18 + (dx + 1)] = sample[0];
                w[(dz + 1) * 18 + (dx + 1)] = sample[1];
            }
        }

        Surface[] surface = new Surface[16 * 16];
        Strata.Layers[] layers = new Strata.Layers[16 * 16];
        // The extremes cover only the inner 16x16, not the ring. maxWater stays Integer.MIN_VALUE
        // when every block is dry.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, maxWater = Integer.MIN_VALUE;

        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int i = (dz + 1) * 18 + (dx + 1);
                int y = h[i];
                min = Math.min(min, y);
                max = Math.max(max, y);
                maxWater = Math.max(maxWater, w[i]);
                // Central differences across two blocks. Example: east 70, west 66, south 68,
                // north 68 give slope 4.
                int slope = Math.abs(h[i + 1] - h[i - 1]) + Math.abs(h[i + 18] - h[i - 18]);
                surface[dz * 16 + dx] = surface(x0 + dx, z0 + dz, y, w[i], slope);
                layers[dz * 16 + dx] = layers(x0 + dx, z0 + dz);
            }
        }

        Column made = new Column(h, w, surface, layers, min, max, maxWater);
        // An oversized cache is dropped whole rather than trimmed; later reads rebuild columns on
        // demand.
        if (columns.size() > MemoryPressure.scaled(8192)) columns.clear();
        columns.putIfAbsent(key, made);
        return made;
    }

    @Override
    public final int lowestGround(int cubeX, int cubeZ) {
        return column(cubeX, cubeZ).min;
    }

    @Override
    public final int lowestSurface(int cubeX, int cubeZ) {
        Column column = column(cubeX, cubeZ);
        int low = Integer.MAX_VALUE;

        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int i = (dz + 1) * 18 + (dx + 1);
                // Per block, the higher of ground and water counts (dry water never wins); the
                // result is the minimum over the 256 blocks.
                low = Math.min(low, Math.max(column.height[i], column.water[i]));
            }
        }

        return low;
    }

    @Override
    public final int highestSurface(int cubeX, int cubeZ) {
        Column column = column(cubeX, cubeZ);
        // Ring samples are excluded, so this is the top of the cube's own footprint.
        return Math.max(column.max, column.maxWater);
    }

    @Override
    public final int surfaceY(int x, int z) {
        // Reads a cached Column but never builds one. Otherwise groundOf samples only this block,
        // which avoids 324 ground and 256 surface calls for a single point.
        Column cached = columns.get(columnKey(x >> 4, z >> 4));
        if (cached != null) {
            // >> 4 and & 15 agree for negative coordinates in two's complement: x = -1 lies in
            // column -1 at local x 15.
            return cached.height[((z & 15) + 1) * 18 + (x & 15) + 1];
        }
        // The high 32 bits hold the ground.
        return (int) (groundOf(x, z) >> 32);
    }

    /** Ground and water at one column packed as {@code (ground << 32) | water}, cached per column. */
    private long groundOf(int x, int z) {
        int cx = x >> 4, cz = z >> 4;
        long key = columnKey(cx, cz);
        // This map is separate from columns, so a block can be known here while its Column is not.
        AtomicLongArray known = grounds.get(key);

        if (known == null) {
            // Filled with UNKNOWN before it is published, so no thread can read an unset zero as a
            // real height. If another thread publishes first, its array is used.
            AtomicLongArray fresh = new AtomicLongArray(16 * 16);
            for (int i = 0; i < fresh.length(); i++) fresh.set(i, UNKNOWN);
            if (grounds.size() > MemoryPressure.scaled(8192)) grounds.clear();
            known = grounds.putIfAbsent(key, fresh);
            if (known == null) known = fresh;
        }

        // z-major 16x16 layout, unlike the 18-wide grid of Column.
        int i = (z & 15) << 4 | (x & 15);
        long packed = known.get(i);

        // Two threads may sample the same slot at once. Both store a value from ground, and the
        // last write wins.
        if (packed == UNKNOWN) {
            int[] sample = new int[2];
            ground(x, z, sample);
            // Water is masked so that a negative value such as DRY cannot overwrite the ground
            // bits. Ground 64 with DRY water packs to 0x00000040_80000000; (int) gives back DRY
            // and >> 32 gives 64.
            packed = (long) sample[0] << 32 | sample[1] & 0xFFFFFFFFL;
            known.set(i, packed);
        }

        return packed;
    }

    final Surface coverAt(int x, int z, int ground, int water) {
        Column cached = columns.get(columnKey(x >> 4, z >> 4));
        // Reuses the slope-aware cover of a cached column when one exists.
        if (cached != null) return cached.surface[(z & 15) * 16 + (x & 15)];

        // Outside a cached column the slope comes from the neighboring heights.
        int slope = Math.abs(surfaceY(x + 1, z) - surfaceY(x - 1, z))
                + Math.abs(surfaceY(x, z + 1) - surfaceY(x, z - 1));
        // Builds the same two-block central-difference slope as column, but each neighbour goes
        // through surfaceY.
        return surface(x, z, ground, water, slope);
    }

    /** Whether {@code (x, z)} is dry, wooded ground. */
    public final boolean wooded(int x, int z) {
        int ground = surfaceY(x, z), water = waterY(x, z);
        // Flooded ground is never wooded; DRY water is below any ground.
        if (water >= ground) return false;

        Surface surface = coverAt(x, z, ground, water);
        // Needs a positive tree weight and a top block of grass, mud, or one other listed block.
        return surface.trees() > 0
                && (surface.top() == GRASS || surface.top() == MUD
                || surface.top().method_27852(class_2246.field_10520));
    }

    @Override
    public final int waterY(int x, int z) {
        Column cached = columns.get(columnKey(x >> 4, z >> 4));
        if (cached != null) {
            // Uses the same 18-wide ring index as surfaceY.
            return cached.water[((z & 15) + 1) * 18 + (x & 15) + 1];
        }
        // The low 32 bits hold the water level.
        return (int) groundOf(x, z);
    }

    @Override
    public void farColumn(int level, int columnX, int columnZ, FarColumn out) {
        // Flag order is packets, materialize, dense, preview. Here the packet path is off, so the
        // column is always built dense.
        farColumn(level, columnX, columnZ, out, false, true, true, false);
    }

    @Override
    public void farColumnCompact(int level, int columnX, int columnZ, FarColumn out) {
        // Packets on and materialize off: when the packet path applies, only out.packet is filled
        // and no sections are added. Otherwise dense sections are built.
        farColumn(level, columnX, columnZ, out, true, false, true, false);
    }

    final void farColumn(int level, int columnX, int columnZ, FarColumn out, boolean packets) {
        // Chooses packets freely and materializes any packet into sections.
        farColumn(level, columnX, columnZ, out, packets, true, true, false);
    }

    @Nullable public final FarSurfacePacket surfacePacket(int level, int columnX, int columnZ) {
        // Allows levels 1 through 8 only. Dense building is off, so the result is null whenever
        // the packet path does not apply, as for levels 1 and 2, where v is below 8.
        if (level < 1 || level > 8) throw new IllegalArgumentException("Unsupported far level");

        var out = new FarColumn();
        farColumn(level, columnX, columnZ, out, true, false, false, false);
        return out.packet;
    }

    @Override
    public void farPreview(int level, int columnX, int columnZ, FarColumn out) {
        // The finally block always calls previewing(0), even if building throws, so the hook is
        // left in every case.
        previewing(level);

        try {
            farColumn(level, columnX, columnZ, out, false, true, true, true);
        } finally {
            previewing(0);
        }
    }

    /** Scoping hook for {@link #farPreview} — enter (level > 0) or leave. */
    protected void previewing(int level) {}

    protected void previewGround(int level, int x, int z, int[] out) {
        farGround(level, x, z, out);
    }

    protected Surface previewSurface(int level, int x, int z, int ground, int water, int slope) {
        return farSurface(level, x, z, ground, water, slope);
    }

    private void farColumn(
            int level, int columnX, int columnZ, FarColumn out,
            boolean packets, boolean materialize, boolean dense, boolean preview
    ) {
        // Only out.packet is reset. sections are appended to, and drops is written for all 256
        // cells below.
        out.packet = null;
        // v is the edge of one far voxel in blocks, width the footprint of 16 voxels, and half the
        // offset to a voxel's centre. At level 3: v 8, width 128, half 4; column 2 starts at x 256
        // and samples x 260, 268 and so on.
        int v = 1 << level;
        int width = 16 * v;
        int x0 = columnX * width, z0 = columnZ * width;
        int half = v >> 1;

        // The footprint grid plus a ring: a cell's slope reads its neighbors
        // one column step away.
        int[] ground = new int[18 * 18], water = new int[18 * 18];
        int[] sample = new int[2];

        // i and j run from 0 to 17, and the -1 offset places the ring one voxel step outside the
        // footprint.
        for (int j = 0; j < 18; j++) {
            for (int i = 0; i < 18; i++) {
                if (preview) previewGround(level, x0 + (i - 1) * v + half, z0 + (j - 1) * v + half, sample);
                else farGround(level, x0 + (i - 1) * v + half, z0 + (j - 1) * v + half, sample);
                // Ground under water sits at most one column width below it.
                int floor = sample[1] == Integer.MIN_VALUE ? Integer.MIN_VALUE : sample[1] - width;
                // Example at level 3: water 62 and a sampled ground of -200 store ground -66. Dry
                // samples keep their ground.
                ground[j * 18 + i] = Math.max(sample[0], floor);
                water[j * 18 + i] = sample[1];
            }
        }

        @SuppressWarnings("unchecked")
        class_6880<class_1959>[] biome = new class_6880[256];
        var top = new class_2680[256];
        var under = new class_2680[256];
        var crown = new class_2680[256];
        var ice = new boolean[256];
        var rock = new Strata.Layers[256];
        int[] pours = new int[256];
        Arrays.fill(pours, Integer.MIN_VALUE); // water spilling in from a higher neighbor
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;

        for (int cz = 0; cz < 16; cz++) {
            for (int cx = 0; cx < 16; cx++) {
                int g = (cz + 1) * 18 + (cx + 1);
                int h = ground[g];
                int cell = cz * 16 + cx;
                int wx = x0 + cx * v + half, wz = z0 + cz * v + half;
                // The difference spans 2v blocks, and dividing by v puts it on the two-block scale
                // of column slopes. With v 8, an east-west gap of 16 gives 2.
                int slope = (Math.abs(ground[g + 1] - ground[g - 1])
                        + Math.abs(ground[g + 18] - ground[g - 18])) / v;
                var place = preview
                        ? previewSurface(level, wx, wz, h, water[g], slope)
                        : farSurface(level, wx, wz, h, water[g], slope);
                biome[cell] = place.biome();

                top[cell] = place.top();
                // Only flooded cells can freeze.
                ice[cell] = water[g] > h && iced(place, wx, wz);
                // Dry cells under a snowy cover get a snow-block top, except where the top is one
                // of three listed blocks.
                if (water[g] <= h
                        && Trees.snowy(place)
                        && !top[cell].method_27852(class_2246.field_10295)
                        && !top[cell].method_27852(class_2246.field_10225)
                        && !top[cell].method_27852(class_2246.field_27879)) {
                    top[cell] = SNOW_BLOCK;
                }

                // At v 1 and 2 the cover's under block is kept. From v 4 up it becomes stone
                // unless it is a bedrock-style block.
                under[cell] = v > 2 && !bedrock(place.under()) ? STONE : place.under();
                // Strata are never sampled in preview, so preview voxels use only stone and under
                // blocks.
                rock[cell] = preview ? null : layers(wx, wz);

                // At exactly CROWN the canopy sits in the air voxel above the ground. At coarser
                // levels it replaces the top block itself.
                if (v >= 8) {
                    // Flooded cells cast no crown.
                    class_2680 leaves = water[g] > h ? null : canopy(place, wx, wz, v);

                    if (leaves != null && v == CROWN) {
                        crown[cell] = leaves;
                    } else if (leaves != null) {
                        top[cell] = leaves;
                    }
                } else if (preview && water[g] <= h) {
                    // The preview samples the canopy at the center of the 8-block cell.
                    crown[cell] = canopy(place, (wx & ~7) + 4, (wz & ~7) + 4, CROWN);
                }

                min = Math.min(min, h);
                // max includes water so that sections reach the water surface.
                max = Math.max(max, Math.max(h, water[g]));

                // The highest water among the four neighbours. Dry neighbours hold
                // Integer.MIN_VALUE.
                int beside = Math.max(
                        Math.max(water[g - 1], water[g + 1]),
                        Math.max(water[g - 18], water[g + 18])
                );
                if (beside != Integer.MIN_VALUE && beside > Math.max(h, water[g])) {
                    // Rounded down to a voxel multiple. Neighbour water 70 with v 8 gives 64, so
                    // air voxels starting at or below 64 become water.
                    pours[cell] = Math.floorDiv(beside, v) * v;
                    max = Math.max(max, beside);
                }
            }
        }

        // Headroom above the ground for the crowns: giant trees need far more.
        boolean giants = !preview && v <= 16 && giants(x0 + width / 2, z0 + width / 2);
        // Adds headroom: 99 blocks for giants, 35 for fine levels (or CROWN in preview), one voxel
        // at level 3, and nothing for coarser levels.
        if (giants) {
            max += 99;
        } else if (v <= 4) {
            max += preview ? CROWN : 35;
        } else if (v == CROWN) {
            max += v;
        }

        // Parses as (min - v) >> (level + 4), a shift by log2(width), leaving one voxel of margin
        // below. At level 3: min 40 gives 32 >> 7 = 0, and min -10 gives -18 >> 7 = -1.
        int bottom = min - v >> level + 4;
        int top_ = max >> level + 4;

        // At most 64 sections, trimmed from the bottom.
        bottom = Math.max(bottom, top_ - 64 + 1);

        // base is the world y of the lowest voxel row.
        int sections = top_ - bottom + 1;
        int base = bottom * width;

        out.bottom = bottom;
        for (int cz = 0; cz < 16; cz++) {
            for (int cx = 0; cx < 16; cx++) {
                int g = (cz + 1) * 18 + (cx + 1);
                // The sub-voxel offset of the real surface for each cell, written in both paths.
                out.drops[cz * 16 + cx] = drop(ground[g], water[g], base, v);
            }
        }

        // Columns without strata or giants ship as run-length packets.
        if (packets && v >= CROWN && !giants && Arrays.stream(rock).allMatch(Objects::isNull)) {
            // Runs: per cell, start offsets into one long[] of packed
            // (end row << 32 | state id). Cuts fall around the ground, water
            // and pour heights, where a cell's state can change.
            int[] runOffsets = new int[256 + 1];
            // Grown by doubling whenever one cell's runs would overflow it.
            long[] packedRuns = new long[1024];
            int totalRuns = 0, rows = sections * 16;
            // Two fixed ends plus seven cuts (−3..+3 rows) around each of three thresholds.
            int[] cuts = new int[3 * 7 + 2];
            int[] runEnds = new int[cuts.length];
            class_2680[] runStates = new class_2680[cuts.length];

            for (int cell = 0; cell < 256; cell++) {
                int g = ((cell >> 4) + 1) * 18 + (cell & 15) + 1;
                // Slots 0 and 1 hold the bounds 0 and rows.
                int count = 2;
                cuts[0] = 0;
                cuts[1] = rows;
                for (int k = 0; k < 3; k++) {
                    int threshold = k == 0 ? ground[g] : k == 1 ? water[g] : pours[cell];
                    // Computed in long, so Integer.MIN_VALUE thresholds (dry water, no pour)
                    // cannot overflow; clamp then pins them to row 0.
                    long row = Math.floorDiv((long) threshold, v) - bottom * 16L;
                    for (int delta = -3; delta <= 3; delta++) {
                        cuts[count++] = Math.clamp(row + delta, 0, rows);
                    }
                }
                // Duplicate cuts are skipped below because their interval is empty.
                Arrays.sort(cuts, 0, count);

                int from = 0, runCount = 0;
                for (int ci = 0; ci < count; ci++) {
                    int to = cuts[ci];
                    if (to <= from) continue;
                    // Each interval takes the state of its lowest voxel. If ground is at row 10
                    // and water and pour sit at 0, the cuts give one run over rows 0–6, single
                    // rows 7–12, and one run from 13 to the top.
                    int y0 = base + from * v;
                    class_2680 state = voxel(ground[g], water[g], y0, v, top[cell], under[cell]);
                    // These overrides repeat the dense path's rules; there are no strata here, and
                    // crowns only reach one voxel above the ground.
                    if (state == WATER && ice[cell] && y0 + v > water[g]) {
                        state = class_2246.field_10295.method_9564();
                    }
                    if (ground[g] >= y0 + v && state != WATER && state == STONE && bedrock(under[cell])) {
                        state = under[cell];
                    }
                    if (state == AIR && crown[cell] != null
                            && ground[g] < y0 && ground[g] >= y0 - v) {
                        state = crown[cell];
                    }
                    if (state == AIR && y0 <= pours[cell]) state = WATER;
                    // A state equal to the previous run's extends that run, so the run count stays
                    // at or below the cut count.
                    if (runCount == 0 || runStates[runCount - 1] != state) {
                        runStates[runCount++] = state;
                    }
                    runEnds[runCount - 1] = to;
                    from = to;
                }

                if (totalRuns + runCount > packedRuns.length) {
                    packedRuns = Arrays.copyOf(packedRuns, packedRuns.length * 2);
                }
                for (int i = 0; i < runCount; i++) {
                    // Each run packs the exclusive end row into the high 32 bits and the
                    // block-state id into the low 32 bits.
                    packedRuns[totalRuns++] = (long) runEnds[i] << 32
                            | class_2248.method_9507(runStates[i]) & 0xFFFFFFFFL;
                }
                // A cell's runs lie in [runOffsets[cell], runOffsets[cell + 1]); runOffsets[0]
                // stays 0.
                runOffsets[cell + 1] = totalRuns;
            }

            List<class_6880<class_1959>> quarts = new ArrayList<>(16);

            for (int qz = 0; qz < 4; qz++) {
                for (int qx = 0; qx < 4; qx++) {
                    // One biome per 4x4 group of cells, taken at offset 1 within the group,
                    // z-major. qz 1, qx 2 read cell 5*16 + 9 = 89.
                    quarts.add(biome[(qz * 4 + 1) * 16 + qx * 4 + 1]);
                }
            }

            // Cell 136, the (8, 8) centre, supplies the default biome.
            out.packet = FarSurfacePacket.generated(
                    level, bottom, rows, out.drops,
                    biome[8 * 16 + 8], quarts, runOffsets, packedRuns
            );
            if (materialize) out.sections.addAll(out.packet.materialize(biomeIds));
            return;
        }

        // With dense off and no packet built, out.sections stays empty.
        if (!dense) return;

        class_2826[] stack = new class_2826[sections];
        for (int si = 0; si < sections; si++) {
            // Each section starts as all air, with quarter biomes from farBiomes.
            var section = new class_2826(
                    new class_2841<>(class_2248.field_10651, AIR, class_2841.class_6563.field_34569),
                    farBiomes(biome)
            );
            int sectionY = (bottom + si) * width;

            for (int vy = 0; vy < 16; vy++) {
                int y0 = sectionY + vy * v;

                for (int cz = 0; cz < 16; cz++) {
                    for (int cx = 0; cx < 16; cx++) {
                        int g = (cz + 1) * 18 + (cx + 1);
                        class_2680 state = voxel(ground[g], water[g], y0, v, top[cz * 16 + cx], under[cz * 16 + cx]);

                        if (state == WATER && ice[cz * 16 + cx] && y0 + v > water[g]) {
                            state = class_2246.field_10295.method_9564();
                        }

                        // For a fully buried voxel, strata, sampled at the voxel's mid-height,
                        // override the state. Without strata, a bedrock-style under block replaces
                        // stone.
                        if (ground[g] >= y0 + v && state != WATER) {
                            if (rock[cz * 16 + cx] != null) {
                                state = rock[cz * 16 + cx].at(y0 + (v >> 1));
                            } else if (state == STONE && bedrock(under[cz * 16 + cx])) {
                                state = under[cz * 16 + cx];
                            }
                        }

                        // Crowns fill up to max(v, CROWN) blocks above the ground. At v 2 in
                        // preview that is 4 voxels; at v 8 it is the single voxel above.
                        if (state == AIR && crown[cz * 16 + cx] != null
                                && ground[g] < y0 && ground[g] >= y0 - Math.max(v, CROWN)) {
                            state = crown[cz * 16 + cx];
                        }

                        if (state == AIR && y0 <= pours[cz * 16 + cx]) state = WATER;
                        // Sections start as air, so only other states are written.
                        if (state != AIR) section.method_12256(cx, vy, cz, state, false);
                    }
                }
            }

            stack[si] = section;
        }

        // Trees are placed only outside preview, for v up to 4 or for giants. The giants flag
        // reaches farTrees only when v is above 4.
        if (!preview && (v <= 4 || giants)) {
            farTrees(level, x0, z0, bottom, stack, v > 4);
        }

        // Sections left empty are sent as null.
        for (var section : stack) {
            section.method_12253();
            out.sections.add(section.method_38292() ? null : section);
        }
    }

    /** The state of one far voxel of height {@code v} starting at {@code y0}. */
    private static class_2680 voxel(int h, int water, int y0, int v, class_2680 top, class_2680 under) {
        // With water over the ground, the ceiling is the water level rounded down to v. The voxel
        // starting exactly there is water and voxels above are air. Water 63 with v 8 gives
        // ceiling 56.
        int ceiling = Integer.MAX_VALUE;
        if (water != Integer.MIN_VALUE && water > h) {
            ceiling = Math.floorDiv(water, v) * v;
            if (y0 >= ceiling) {
                return y0 == ceiling ? WATER : AIR;
            }
        }
        if (h < y0) {
            return ceiling == Integer.MAX_VALUE ? AIR : WATER;
        }
        // Voxels two or more deep are stone, one deep are under, and the top voxel gets top. A
        // voxel whose top meets the ceiling also counts as the top. With ground 60, water 63 and v
        // 8, the voxel at 48 shows top and the one at 56 shows water.
        if (h >= y0 + v && y0 + v != ceiling) {
            return h >= y0 + 2 * v && y0 + 2 * v != ceiling ? STONE : under;
        }
        return top;
    }

    /** How far the true surface lies below the top of its voxel, in 1/256 blocks. */
    private static short drop(int h, int water, int base, int v) {
        // The surface height above base: the water level plus 0.8888889 when flooded, otherwise
        // the ground plus 1. Ground 61, base 0, v 8: surface 62, row 7, voxel top 64, drop 2
        // blocks, stored as 512.
        double surface = (water != Integer.MIN_VALUE && water > h ? water + 0.8888889F : h + 1) - base;
        int row = (int) Math.ceil(surface / v) - 1;
        double drop = (double) (row + 1) * v - surface;
        return (short) Math.clamp(Math.round(drop * 256.0), 0, v * 256 - 1);
    }

    private class_2841<class_6880<class_1959>> farBiomes(class_6880<class_1959>[] biome) {
        // biome[136] is the (8, 8) cell, used as the container's default.
        class_2841<class_6880<class_1959>> container = new class_2841<>(biomeIds, biome[136],
                class_2841.class_6563.field_34570);
        for (int qz = 0; qz < 4; qz++) {
            for (int qx = 0; qx < 4; qx++) {
                class_6880<class_1959> b = biome[(qz * 4 + 1) * 16 + qx * 4 + 1];
                for (int qy = 0; qy < 4; qy++) {
                    container.method_35321(qx, qy, qz, b);
                }
            }
        }
        return container;
    }

    /**
     * Places the scattered trees into the far sections, one voxel per
     * {@code v^3} blocks, picking leaves, logs or snow by how much of each
     * the voxel holds.
     */
    private void farTrees(int level, int x0, int z0, int bottom, class_2826[] stack, boolean giants) {
        // Voxels are indexed (vy*16 + vz)*16 + vx over 16x16 voxels and the stack's full height.
        int v = 1 << level;
        int width = 16 * v;
        int height = stack.length * 16;
        int baseY = bottom * width;

        // Per voxel: leaf/log/snow block counts and the last kind seen.
        int[] leafCount = new int[16 * 16 * height];
        int[] logCount = new int[leafCount.length];
        int[] snowCount = new int[leafCount.length];
        class_2680[] leafKind = new class_2680[leafCount.length];
        class_2680[] logKind = new class_2680[logCount.length];

        TreeShape.Sink sink = (tx, ty, tz, state, part) -> {
            // Blocks reported with part 0 are ignored, as is anything outside the footprint or the
            // stack.
            if (part == 0) return;
            int vx = (tx - x0) >> level, vz = (tz - z0) >> level, vy = (ty - baseY) >> level;
            if (vx < 0 || vz < 0 || vx > 15 || vz > 15 || vy < 0 || vy >= height) return;
            int index = (vy * 16 + vz) * 16 + vx;
            class_2248 block = state.method_26204();

            // Two block classes count as leaves, and one class counts as logs except for one
            // listed block. One block counts toward snow. For leaves and logs, the last state seen
            // in a voxel is kept.
            if (block instanceof class_2397 || block instanceof class_2381) {
                leafCount[index]++;
                leafKind[index] = state;
            } else if (block instanceof class_2465
                    && block != class_2246.field_37547) {
                logCount[index]++;
                logKind[index] = state;
            } else if (block == class_2246.field_10477) {
                snowCount[index]++;
            }
        };
        // The query box spans the whole footprint and every section of the stack.
        vegetation.trees(x0, baseY, z0, x0 + width - 1, baseY + height * v - 1, z0 + width - 1, giants, sink);

        // A voxel fills once a quarter (an eighth for giants) of it is wood or leaves.
        int quarter = Math.max(1, (v * v * v) / (giants ? 8 : 4));
        int loose = giants ? (v * v * v) / 24 : Integer.MAX_VALUE;

        for (int i = 0; i < leafCount.length; i++) {
            if (leafCount[i] + logCount[i] < quarter && leafCount[i] < loose) continue;

            int vx = i & 15, vz = (i >> 4) & 15, vy = i >> 8;
            class_2826 section = stack[vy >> 4];
            if (!section.method_12254(vx, vy & 15, vz).method_26215()) continue; // terrain wins

            // Mostly trunk reads as log, or as sequoia leaves for the giants.
            class_2680 state = leafCount[i] < loose && leafCount[i] * 4 < logCount[i]
                    ? logCount[i] < quarter ? null : giants ? Vegetation.leaves(Tree.SEQUOIA) : logKind[i]
                    : leafKind[i];

            // Uncovered leaves under enough snow turn to snow blocks.
            boolean above = i + 16 * 16 < snowCount.length;
            int snow = snowCount[i] + (above ? snowCount[i + 16 * 16] : 0);
            boolean covered = above && (leafCount[i + 16 * 16] >= quarter
                    || logCount[i + 16 * 16] >= quarter);
            // Snow counts from this voxel and the one above must reach v*v/4: 4 snow blocks at v
            // 4.
            if (state == leafKind[i] && !covered && snow > 0 && snow * 4 >= v * v) {
                state = SNOW_BLOCK;
            }
            if (state == null) continue;

            stack[vy >> 4].method_12256(vx, vy & 15, vz, state, false);
        }
    }

    /** A far cell's canopy block, or null where no crown covers it. */
    private class_2680 canopy(Surface place, int wx, int wz, int v) {
        if ((place.top() != GRASS && place.top() != MUD && !place.top().method_27852(class_2246.field_10520))
                || place.trees() <= 0) {
            return null;
        }

        // One position hash drives three choices through different bit ranges: bits from 24 pick
        // the kind, the low part rolls the stand, and bits from 40 choose snow.
        long r = mix(wx, v, wz);
        Tree kind = place.tree(Math.floorMod(r >>> 24, 10));

        // The stand is per mille. At CROWN it is 3/4 of the attempts. Otherwise it is 1000·(1 −
        // e^(−attempts·80/25600)), so 320 attempts give about 632. The 950 cap leaves at least 5%
        // of cells open.
        int attempts = place.trees() * Trees.full(kind), stand;
        if (v == CROWN) stand = attempts * 3 / 4;
        else {
            stand = (int) (1000.0 * (1.0 - Math.exp(-attempts / 25_600.0 * 80.0)));
        }

        if (Math.floorMod(r, 1000) >= Math.min(950, stand)) return null;
        // On snowy covers, two hash values in three give a snow block instead of leaves.
        return Trees.snowy(place) && Math.floorMod(r >>> 40, 3) != 0
                ? SNOW_BLOCK : Vegetation.leaves(kind);
    }

    @Override
    public class_2826 generate(int cx, int cy, int cz) {
        // The block-entity and entity lists are fresh and discarded.
        return generate(cx, cy, cz, new ArrayList<>(), new ArrayList<>());
    }

    @Override
    public void attach(class_3218 level) {
        // Until this runs, structure queries return null, empty or "", and generate places no
        // structures.
        vanilla = new VanillaStructures(level, new StructureHost(), seed);
    }

    @Override
    public class_2826 generate(
            int cx, int cy, int cz, List<class_2487> blockEntities, List<class_2487> entities
    ) {
        // The order matters: terrain, then bees, then structures, and only after them the tag
        // filter, so tags are checked against the final blocks.
        class_2826 section = terrain(cx, cy, cz, blockEntities, entities);

        Vegetation.bees(section, cx << 4, cy << 4, cz << 4, blockEntities);

        VanillaStructures structures = vanilla;
        if (structures != null) {
            structures.place(section, cx, cy, cz, blockEntities, entities);
            section.method_12253();
        }
        dropStrayBlockEntities(section, cx, cy, cz, blockEntities);

        return section;
    }

    // Every block entity in this cube must stand in a block that takes it.
    private static void dropStrayBlockEntities(
            class_2826 section, int cx, int cy, int cz, List<class_2487> blockEntities
    ) {
        // Only tags whose coordinates fall in this cube are checked; all others are kept. A tag is
        // removed when its id does not parse, its type is not registered, or its type rejects the
        // block state now in place.
        blockEntities.removeIf(tag -> {
            if (tag.method_10550("x") >> 4 == cx
                    && tag.method_10550("y") >> 4 == cy
                    && tag.method_10550("z") >> 4 == cz) {
                class_2960 id = class_2960.method_12829(tag.method_10558("id"));
                class_2591<?> type = id == null ? null : class_7923.field_41181.method_10223(id);
                class_2680 state = section.method_12254(
                        tag.method_10550("x") & 15, tag.method_10550("y") & 15, tag.method_10550("z") & 15
                );
                return type == null || !type.method_20526(state);
            }
            return false;
        });
    }

    @Override
    @Nullable
    public class_2338 locate(Predicate<class_3195> structure, int x, int z, int radius) {
        VanillaStructures structures = vanilla;
        return structures == null ? null : structures.locate(structure, x, z, radius);
    }

    @Override
    public List<class_3449> structureStarts(int chunkX, int chunkZ) {
        VanillaStructures structures = vanilla;
        // An empty list, not null, when structures are not attached.
        return structures == null ? List.of() : structures.startsAt(chunkX, chunkZ);
    }

    @Override
    @Nullable
    public class_3449 structureStart(class_3195 structure, int chunkX, int chunkZ) {
        VanillaStructures structures = vanilla;
        return structures == null ? null : structures.startOf(structure, chunkX, chunkZ);
    }

    @Override
    @Nullable
    public class_3449 placedStructure(class_3195 structure, int chunkX, int chunkZ) {
        VanillaStructures structures = vanilla;
        return structures == null
                ? null : structures.placed(structure, new class_1923(chunkX, chunkZ));
    }

    @Override
    @Nullable
    public class_2794 structureView() {
        VanillaStructures structures = vanilla;
        return structures == null ? null : structures.view();
    }

    /** Whether a structure clears the column at {@code (x, z)}. */
    boolean cleared(int x, int z) {
        VanillaStructures structures = vanilla;
        return structures != null && structures.clears(x, z);
    }

    @Override
    public String structuresAt(int x, int y, int z) {
        VanillaStructures structures = vanilla;
        return structures == null ? "" : structures.describe(x, y, z);
    }

    /**
     * A spiral search checking the covering biome at each step; when a cave
     * biome is sought, it also samples down the column every 32 blocks.
     */
    @Override
    @Nullable
    public Pair<class_2338, class_6880<class_1959>> findBiome(
            Predicate<class_6880<class_1959>> biomes, class_2338 from, int radius, int step
    ) {
        int[] sample = new int[2];
        // Search underground only if one of the cave biomes matches.
        boolean caves = false;

        // Cave depths are sampled only if some cave kind's biome matches; kinds without a biome
        // are skipped.
        for (Underground.Kind kind : Underground.Kind.values()) {
            class_6880<class_1959> cave = below.biome(kind);
            caves |= cave != null && biomes.test(cave);
        }

        // The origin plus floorDiv(radius, step) steps; each offset is scaled by step below.
        for (class_2338.class_2339 at : class_2338.method_30512(
                class_2338.field_10980, Math.floorDiv(radius, step), class_2350.field_11034, class_2350.field_11035
        )) {
            int x = from.method_10263() + at.method_10263() * step;
            int z = from.method_10260() + at.method_10260() * step;
            // Calls ground directly, bypassing both caches.
            ground(x, z, sample);
            int ground = sample[0], water = sample[1];

            class_6880<class_1959> top = coverAt(x, z, ground, water).biome();
            if (biomes.test(top)) {
                // The returned y is one above the higher of ground and water.
                return Pair.of(new class_2338(x, Math.max(ground, water) + 1, z), top);
            }
            if (!caves) continue;

            int floor = below.floor(x, z);
            // Samples from 32 below the ground down to 128 below the cave floor, every 32 blocks.
            // Ground 70 with floor 0 tries 38, 6, -26 and so on down to -122.
            for (int y = ground - 32; y >= floor - 128; y -= 32) {
                class_6880<class_1959> cave = below.biome(below.kind(x >> 4, y >> 4, z >> 4));
                if (cave != null && biomes.test(cave)) {
                    return Pair.of(new class_2338(x, y, z), cave);
                }
            }
        }

        return null;
    }

    /** The biome of one voxel from the cached column: the cave biome well below the ground, else the cover's. */
    class_6880<class_1959> biomeAt(int x, int y, int z) {
        Column col = column(x >> 4, z >> 4);
        int cy = y >> 4;
        // The same underground test terrain uses: the cube's top must be more than 6 below the
        // column's lowest ground. With min 40 that holds for cubes up to cy 1.
        if ((cy << 4) + 15 < col.min - 6) {
            class_6880<class_1959> cave = below.biome(below.kind(x >> 4, cy, z >> 4));
            if (cave != null) return cave;
        }
        // Without a cave biome, the cover's biome applies even deep down.
        return col.surface[(z & 15) * 16 + (x & 15)].biome();
    }

    /**
     * The biome of one voxel: the cave biome where the cube lies well below
     * the surrounding ground, else the cover's biome.
     */
    @Override
    public class_6880<class_1959> biome(int x, int y, int z) {
        int[] sample = new int[2];
        // Samples five points afresh, with no caching. The underground test uses the lowest of the
        // five, and the slope uses the same central differences.
        ground(x + 1, z, sample);
        int east = sample[0];
        ground(x - 1, z, sample);
        int west = sample[0];
        ground(x, z + 1, sample);
        int south = sample[0];
        ground(x, z - 1, sample);
        int north = sample[0];
        ground(x, z, sample);
        int cy = y >> 4;
        if ((cy << 4) + 15 < Math.min(Math.min(east, west), Math.min(Math.min(south, north), sample[0])) - 6) {
            class_6880<class_1959> cave = below.biome(below.kind(x >> 4, cy, z >> 4));
            if (cave != null) return cave;
        }
        return surface(x, z, sample[0], sample[1], Math.abs(east - west) + Math.abs(south - north)).biome();
    }

    // -- vanilla structures host --------------------------------------------

    /**
     * The generator's picture of the terrain for the vanilla placers: ground,
     * water and biomes from the column memory, and base cubes cached apart
     * from the generated ones.
     */
    private final class StructureHost implements VanillaStructures.Host {
        @Override
        public int ground(int x, int z) {
            return surfaceY(x, z);
        }

        @Override
        public int water(int x, int z) {
            return waterY(x, z);
        }

        @Override
        public class_6880<class_1959> biome(int x, int y, int z) {
            return biomeAt(x, y, z);
        }

        @Override
        public int floor(int x, int z) {
            return below.floor(x, z);
        }

        @Override
        public int seaLevel() {
            // One above the generator's seaLevel.
            return SurfaceGenerator.this.seaLevel() + 1;
        }

        @Override
        public Stream<class_6880<class_1959>> possibleBiomes() {
            // Registry holders filtered by one tag; map(h -> h) only widens the stream's element
            // type.
            return biomeRegistry.method_40270().filter(h -> h.method_40220(class_6908.field_37393)).map(h -> h);
        }

        @Override
        public class_2680 fill(int x, int y, int z, int depth) {
            Surface surface = column(x >> 4, z >> 4).surface[(z & 15) * 16 + (x & 15)];

            // Depth 0 gives top, 1–3 give under, and deeper blocks get the cave layer's rock, as
            // in terrain but without strata or caves.
            return depth <= 0 ? surface.top()
                    : depth < 4 ? surface.under()
                    : below.rock(x, y, z, below.floor(x, z));
        }

        @Override
        @Nullable
        public class_2826 cube(int cx, int cy, int cz) {
            // Above the ground's crowns and the water there is nothing but air.
            Column col = column(cx, cz);
            // Cubes whose bottom is above max+16 and the water are reported as missing.
            if ((cy << 4) > Math.max(col.max + 16, col.maxWater)) return null;

            // Base cubes are keyed by section position. They hold terrain and vegetation but no
            // bees, structures or tag filtering; their tags go to throwaway lists.
            long key = class_4076.method_18685(cx, cy, cz);
            class_2826 known = bases.get(key);
            if (known != null) return known;

            class_2826 made = terrain(cx, cy, cz, new ArrayList<>(), new ArrayList<>());
            if (bases.size() > MemoryPressure.scaled(4096)) bases.clear();
            bases.putIfAbsent(key, made);
            return made;
        }
    }

    // -- materialization -----------------------------------------------------

    private class_2826 terrain(int cx, int cy, int cz, List<class_2487> blockEntities, List<class_2487> entities) {
        Column col = column(cx, cz);
        // The centre cell's biome is the default for the biome container.
        class_6880<class_1959> fallback = col.surface[8 * 16 + 8].biome();
        int y0 = cy << 4, x0 = cx << 4, z0 = cz << 4;

        // Cubes well below the lowest ground belong to the cave layer; a
        // structure's sole biome here picks the matching cave kind.
        boolean underground = y0 + 15 < col.min - 6;
        Underground.Kind caves = underground ? below.kind(cx, cy, cz) : null;
        VanillaStructures structures = vanilla;
        // A structure's sole biome picks the cave kind whose biome equals it; if several match,
        // the last in values order wins.
        if (caves != null && structures != null) {
            class_6880<class_1959> sole = structures.soleBiome(cx, cy, cz);
            for (Underground.Kind kind : Underground.Kind.values()) {
                if (sole != null && sole.equals(below.biome(kind))) caves = kind;
            }
        }
        class_6880<class_1959> caveBiome = caves == null ? null : below.biome(caves);

        // Underground cubes get one cave biome throughout; others get per-quarter cover biomes.
        var section = new class_2826(
                new class_2841<>(class_2248.field_10651, AIR, class_2841.class_6563.field_34569),
                caveBiome != null ? new class_2841<>(biomeIds, caveBiome, class_2841.class_6563.field_34570)
                : biomes(col, fallback)
        );
        // Above the tallest vegetation and the water the cube stays empty.
        if (y0 > Math.max(col.max + vegetation.tallest(cx, cz), col.maxWater)) {
            section.method_12253();
            return section;
        }
        // Null above the highest ground. cave is consulted only for y at or below h, where h is at
        // most col.max, so a null field is never read.
        double[] caveField = y0 > col.max ? null : below.caveField(x0, y0, z0);

        // The cave floor and roof per column, computed once for the cube.
        int[] floor = new int[16 * 16], roof = new int[16 * 16];
        // Floor and roof depend only on the column, so they are worked out once rather than for
        // each of the 16 y values.
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int ci = lz * 16 + lx, gi = (lz + 1) * 18 + lx + 1;
                int h = col.height[gi];
                floor[ci] = below.floor(x0 + lx, z0 + lz, h);
                int slope = Math.abs(col.height[gi + 1] - col.height[gi - 1])
                        + Math.abs(col.height[gi + 18] - col.height[gi - 18]);
                roof[ci] = below.caveRoof(x0 + lx, z0 + lz, h, col.water[gi], slope);
            }
        }

        for (int ly = 0; ly < 16; ly++) {
            int y = y0 + ly;

            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int ci = lz * 16 + lx, gi = (lz + 1) * 18 + lx + 1;
                    int h = col.height[gi];
                    Surface surface = col.surface[ci];
                    class_2680 state;

                    // Above the ground: water up to the column's level, falling water where a
                    // neighbour's water reaches this y, otherwise air.
                    if (y > h) {
                        state = y <= col.water[gi] ? WATER
                                : falls(col.water, gi, y) ? FALLING_WATER : AIR;
                    } else {
                        int depth = h - y;

                        // Depth 0 is top, 1–3 are under, and anything deeper is the cave layer's
                        // rock down to the floor.
                        if (depth == 0) state = surface.top();
                        else if (depth < 4) state = surface.under();
                        else state = below.rock(x0 + lx, y, z0 + lz, floor[ci]);

                        Strata.Layers rock = col.layers[ci];
                        // Visible strata override the default state. Without strata, a
                        // bedrock-style under block shows on deep faces that Strata.Layers.face
                        // selects.
                        if (rock != null && rock.shows(depth, col.height, gi)) {
                            state = rock.at(y);
                        } else if (rock == null && depth >= 4 && bedrock(surface.under())
                                && Strata.Layers.face(depth, col.height, gi)) {
                            state = surface.under();
                        }

                        // Caves open below the roof depth; at the top block only
                        // under bare rock or gravel without trees.
                        boolean open = depth >= roof[ci] && (depth > 1
                                || surface.trees() == 0 && (Underground.rock(surface.top()) || surface.top() == GRAVEL));

                        // Caves never carve the cave layer's bedrock state.
                        if (open && state != Underground.BEDROCK && Underground.cave(caveField, lx, ly, lz)) {
                            state = Underground.cavity(y, floor[ci]);
                        }
                    }

                    if (state != AIR) section.method_12256(lx, ly, lz, state, false);
                }
            }
        }

        // Underground cubes are not decorated.
        if (!underground) vegetation.decorate(section, x0, y0, z0, col.height, col.water, col.surface);
        // Slabs apply only to cubes that overlap the ground span: the bottom at or below max+1 and
        // the top above min.
        if (terrainSlabs != null && y0 <= col.max + 1 && y0 + 15 > col.min) {
            terrainSlabs.decorate(section, y0, col.height, col.water, col.surface);
        }
        // Cubes entirely above the highest ground skip the cave layer's finish.
        if (y0 <= col.max) below.finish(section, cx, cy, cz, caves, blockEntities, entities);
        section.method_12253();
        return section;
    }

    /** Per-quarter surface biomes of a column. */
    private class_2841<class_6880<class_1959>> biomes(Column col, class_6880<class_1959> fallback) {
        // The same quarter sampling as farBiomes, at cell offset 1 within each 4x4 group.
        class_2841<class_6880<class_1959>> container =
                new class_2841<>(biomeIds, fallback, class_2841.class_6563.field_34570);

        for (int qz = 0; qz < 4; qz++) {
            for (int qx = 0; qx < 4; qx++) {
                class_6880<class_1959> b = col.surface[(qz * 4 + 1) * 16 + qx * 4 + 1].biome();
                for (int qy = 0; qy < 4; qy++) container.method_35321(qx, qy, qz, b);
            }
        }

        return container;
    }

    /** Seeded hash of a position. */
    protected final long mix(long x, long y, long z) {
        // Combines the seed with each coordinate times a different odd constant, then mixes with
        // three xorshift-33 steps and two multiplies. canopy passes the voxel size as y, so each
        // level gets its own hash.
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC55L;
        h ^= h >>> 33;
        return h;
    }
}
