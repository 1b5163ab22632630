package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import it.unimi.dsi.fastutil.HashCommon;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleBinaryOperator;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3541;
import net.minecraft.class_6880;

public final class EarthGenerator extends SurfaceGenerator {
    private static final class_2680 COARSE_DIRT = class_2246.field_10253.method_9564();
    private static final class_2680 MOSS = class_2246.field_28681.method_9564();
    private static final class_2680 PODZOL = class_2246.field_10520.method_9564();
    private static final class_2680 ANDESITE = class_2246.field_10115.method_9564();
    private static final class_2680 RED_SAND = class_2246.field_10534.method_9564();
    private static final class_2680 DIORITE = class_2246.field_10508.method_9564();
    private static final class_2680 POOL = class_2246.field_10382.method_9564();
    private static final class_2680 TUFF = class_2246.field_27165.method_9564();
    private static final class_2680 LIGHT_GRAY_TERRACOTTA = class_2246.field_10590.method_9564();

    private final MercatorGrid grid;
    private final GlobalElevation[] elevation = new GlobalElevation[16];
    private final GlobalElevation[] plain = new GlobalElevation[16];
    @Nullable private final WorldCoverSource cover;
    @Nullable private EarthMaps maps;
    private final class_3541 warpX, warpZ, patches;
    private final class_6880<class_1959> stonyPeaks, meadow, taiga, plains, savanna, swamp, sparseJungle,
        sunflowerPlains;

    /**
     * Eight unit directions at 45-degree steps, starting on +x. Even indices are the four axis
     * directions with exact 0 and ±1 components. Odd indices are diagonals, where 0.7071 is about
     * 1/√2.
     */
    private static final double[] RING_X = {1, 0.7071, 0, -0.7071, -1, -0.7071, 0, 0.7071};
    private static final double[] RING_Z = {0, 0.7071, 1, 0.7071, 0, -0.7071, -1, -0.7071};

    private record Local(ClimateZone zone, double temperature, double warmest, double rain, int koppen) {}

    private boolean subalpine(int y, Local local) {
        ClimateZone zone = local.zone();
        boolean humid = zone == ClimateZone.SUBTROPICAL || zone == ClimateZone.OCEANIC
            || zone == ClimateZone.CONTINENTAL || zone == ClimateZone.MEDITERRANEAN || zone == ClimateZone.RAINFOREST;
        // The humid climates need a warmest month from 9 up to but not including 14, with mean
        // temperature under 6. The height clause is met below 0 or above 1062.
        return humid && local.warmest() >= 9 && local.warmest() < 14 && local.temperature() < 6
            && (y < 0 || y > 1062);
    }

    /** True when any of the four axis neighbours at the given reach is not cover class 70. */
    private boolean snowEdge(int x, int z, int voxel, int metres) {
        // The reach is at least two voxels, so each neighbour sample falls outside the current
        // voxel. For example, voxel 8 and metres 5 give a reach of 16.
        int reach = Math.max(metres, 2 * voxel);
        for (int k = 0; k < 8; k += 2) {
            // The int cast applies before multiplying by reach. That is exact only on the even,
            // axis indices; a diagonal entry would truncate to 0.
            if (cover(x + (int) RING_X[k] * reach, z + (int) RING_Z[k] * reach, voxel) != 70) return true;
        }
        return false;
    }

    private Surface rock() {
        return new Surface(stonyPeaks, STONE, STONE, 0, 0, 0, 0, 0, false);
    }

    /** Survey slope as rise over run, from central differences sixteen blocks apart. */
    private double surveySlope(int x, int z) {
        GlobalElevation dem = survey(12);
        // Samples sit 8 blocks either side of the block centre at x + 0.5. An 8 m rise over 16
        // blocks at 1 m per block gives a slope of 0.5.
        double dx = dem.metres(x + 8.5, z + 0.5) - dem.metres(x - 7.5, z + 0.5);
        double dz = dem.metres(x + 0.5, z + 8.5) - dem.metres(x + 0.5, z - 7.5);
        return Math.sqrt(dx * dx + dz * dz) / (16 * grid.groundMetresPerBlock(z));
    }

    /** Exposed stone: pale rock splits between diorite and andesite, anything else stays stone. */
    private Surface rock(int x, int z, int roll) {
        return paleRock(x, z)
            ? new Surface(stonyPeaks, rockKind(x, z) < 0.1 ? DIORITE : ANDESITE, STONE,
            0, 0, 0, 0, 0, false)
            : rock();
    }

    /** Noise value deciding between diorite and andesite, with a little per-block grain. */
    private double rockKind(int x, int z) {
        // The grain term maps the low ten hash bits, 0..1023, onto -1..1 and scales it to ±0.06.
        return 0.7 * patches.method_15433(x / 9.0 + 71.3, z / 9.0 - 33.1)
            + 0.3 * patches.method_15433(x / 3.5 - 8.8, z / 3.5 + 14.2)
            + ((mix(x, 0x4B494E44L, z) & 0x3FF) / 511.5 - 1) * 0.06;
    }

    /** Open grassland surface chosen by climate zone. */
    private Surface grassland(class_2680 top, int x, int z, Local local, double patch, boolean moor, int roll, @Nullable class_2680 rocky) {
        if (moor) return moor(patch, roll, rocky);
        // Passing -1 always satisfies the height clause of subalpine, so only the climate decides
        // here.
        if (subalpine(-1, local) && top == GRASS && !montaneGrassland(x, z))
            return new Surface(taiga, top, DIRT, 12, 10, 0, 300, 340, true);
        Surface surface;
        switch (local.zone()) {
            case HOT_DESERT, TROPICAL_DRY, HOT_STEPPE:
                // Drier ground lowers the patch threshold. At 500 rain, the clamp gives 0.5 and
                // dust is -0.35. At 1100 or more the rain test below turns scrub off entirely.
                double dust = 0.15 - class_3532.method_15350((1100 - local.rain()) / 1200, 0, 0.5);
                surface = new Surface(savanna,
                    // Drier ground turns more of the grass into scrub.
                    top == GRASS && local.rain() < 1100 && patch > dust
                        ? scrubGround(x, z) : top, DIRT,
                    local.rain() < 900 ? 0 : 2, 0, 0, 380, 390, false, Tree.ACACIA);
                break;
            case COLD_DESERT, COLD_STEPPE:
                surface = new Surface(savanna, top, DIRT, 2, 10, 0, 380, 390, false);
                break;
            case MEDITERRANEAN:
                surface = new Surface(parched(local) ? savanna : plains,
                    top == GRASS && patch > -0.1 ? COARSE_DIRT : top, DIRT,
                    parched(local) ? 0 : 1, 0, 0, 300, 320, false);
                break;
            case TUNDRA, ICE:
                surface = new Surface(meadow, top, DIRT, 0, 0, 0, 300, 360, false);
                break;
            case RAINFOREST:
                surface = new Surface(sparseJungle, top, DIRT, 5, 0, 0, 380, 400, true, Tree.JUNGLE);
                break;
            case SUBPOLAR_OCEANIC:
                surface = new Surface(plains, top, DIRT, 1, 10, 0, 330, 350, false);
                break;
            case SUBARCTIC:
                surface = boreal(top, patch, top == GRASS ? 1 : 0);
                break;
            case CONTINENTAL:
                surface = patch > 0.45 ? new Surface(sunflowerPlains, top, DIRT, 1, 0, 1, 330, 420, false)
                    : new Surface(plains, top, DIRT, 1, 0, 1, 330, 380, false);
                break;
            default:
                surface = new Surface(plains, top, DIRT, 1, 0, 1, 330, 380, false);
                break;
        }
        return surface;
    }

    /** Taiga ground: grass gives way to moss or podzol by patch value. */
    private Surface boreal(class_2680 top, double patch, int trees) {
        class_2680 ground = top != GRASS ? top
            : patch > 0.35 ? MOSS : patch < -0.4 ? PODZOL : GRASS;
        // The caller passes trees as 1 on grass and 0 otherwise, so grass gets 8 and every other
        // top gets none.
        return new Surface(taiga, ground, DIRT, 8 * trees, 10, 1, 300, 320, true);
    }

    private static boolean marshy(int code) {
        return code == 90 || code == 95;
    }

    /** The hot, drier end of the Mediterranean zone. */
    private static boolean parched(Local local) {
        return local.zone() == ClimateZone.MEDITERRANEAN && local.warmest() >= 19
            && local.temperature() >= 10 && local.rain() < 1100;
    }

    /** Scrubland: grass breaks into stone, gravel and coarse dirt as rain drops. */
    private Surface garrigue(int x, int z, Local local, double patch, @Nullable class_2680 rocky, int trees) {
        // At 800 rain, bare is 0.5 and the grass threshold below is 0. The clamp keeps the
        // threshold between 0.135 and -0.27.
        double bare = class_3532.method_15350((1100 - local.rain()) / 600, 0.35, 0.8);
        double kind = patches.method_15433(x / 6.0 + 13.1, z / 6.0 - 7.7)
            + ((mix(x, 0x524F434BL, z) & 0x3FF) / 511.5 - 1) * 0.25;
        class_2680 top = rocky != null ? rocky
            : patch < (0.5 - bare) * 0.9 ? GRASS
            : kind < -0.45 ? DIORITE : kind < -0.15 ? GRAVEL
                : kind < 0.2 ? TUFF : kind < 0.45 ? COARSE_DIRT : ANDESITE;
        // Only grass and coarse dirt sit on dirt; stone tops sit on stone. Trees grow only where
        // the top is grass.
        return new Surface(savanna, top, top == GRASS || top == COARSE_DIRT ? DIRT : STONE,
            top == GRASS ? 5 * trees : 0, 0, 0, 260, 270, false,
            patch < 0 ? Tree.AZALEA : Tree.OAK);
    }

    /** Cached results of {@link #levelCell}, cleared when it grows too large. */
    private final ConcurrentHashMap<Long, Boolean> levelCells = new ConcurrentHashMap<>();

    private static final int POOL_SAMPLES = 4;

    private static final int SALT_CELL = 64;

    private boolean peatland(int code, int x, int z, Local local) {
        if (local.zone() != ClimateZone.SUBARCTIC || (code != 90 && code != 100 && code != 20 && code != 30)) return false;
        if (quick()) return false;
        // Warped 256-block cells, blended bilinearly so the edges are not axis-aligned.
        double fx = x / 256.0 - 0.5 + warpX.method_15433(x / 151.0, z / 151.0) * 0.45;
        double fz = z / 256.0 - 0.5 + warpZ.method_15433(x / 151.0, z / 151.0) * 0.45;
        int ix = class_3532.method_15357(fx), iz = class_3532.method_15357(fz);
        double tx = fx - ix, tz = fz - iz, share = 0;
        for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
            if (levelCell(ix + i, iz + j))
                share += (i == 0 ? 1 - tx : tx) * (j == 0 ? 1 - tz : tz);
        }
        // This needs a strict majority of the blended weight to come from level cells.
        return share > 0.5;
    }

    /** True when every ring point 2000 blocks from the cell centre lies within ten metres of the centre. */
    private boolean levelCell(int cx, int cz) {
        // cx fills the high 32 bits. The mask stops a negative cz from sign-extending over it.
        long key = HashCommon.mix((long) cx << 32 | cz & 0xFFFFFFFFL);
        Boolean known = levelCells.get(key);
        if (known != null) return known;
        GlobalElevation dem = elevation[11];
        double px = (cx + 0.5) * 256, pz = (cz + 0.5) * 256;
        double here = dem.metres(px, pz);
        boolean level = true;
        for (int k = 0; k < 8 && level; k++)
            level = Math.abs(dem.metres(px + RING_X[k] * 2000, pz + RING_Z[k] * 2000) - here) <= 10;
        // When the cache passes 262144 entries it is dropped whole to bound memory. Later lookups
        // just recompute.
        if (levelCells.size() > 262144) levelCells.clear();
        levelCells.putIfAbsent(key, level);
        return level;
    }

    /** Whether most of the voxel lies above the noise threshold, sampled on a grid of up to 4x4 points. */
    private static boolean pooled(int x, int z, int voxel, double above, DoubleBinaryOperator noise) {
        // A voxel of one block or less takes a single sample at the block itself.
        if (voxel <= 1) return noise.applyAsDouble(x, z) > above;
        int n = Math.min(voxel, 4), wet = 0;
        // Samples sit at the centres of an n-by-n split of the voxel. For voxel 8: n is 4, step is
        // 2, and the offsets are -3, -1, 1 and 3.
        double step = (double) voxel / n, from = -voxel / 2.0 + step / 2;
        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            if (noise.applyAsDouble(x + from + i * step, z + from + j * step) > above) wet++;
        }
        // This needs a strict majority, so 8 wet samples out of 16 is not enough.
        return 2 * wet > n * n;
    }

    /** Peat bog: pools of water over mud, otherwise mud, moss, podzol or grass. */
    private Surface peat(int code, int x, int z, double patch, int voxel) {
        boolean wet = code == 90;
        if (pooled(x, z, voxel, wet ? 0.5 : 0.7,
            (px, pz) -> patches.method_15433(px / 37.0 + 61.3, pz / 37.0 - 27.1)
                + patches.method_15433(px / 13.0 - 4.4, pz / 13.0 + 3.7) * 0.3))
            return new Surface(swamp, POOL, MUD, 0, 0, 0, 0, 0, false);
        // floorMod keeps the value in 0..99 for negative hashes. grain < 4 then makes about 4% of
        // non-mud, non-moss ground podzol.
        int grain = Math.floorMod(mix(x, 0x50454154, z), 100);
        class_2680 top = patch > -0.05 ? MUD : patch < -0.55 ? MOSS : grain < 4 ? PODZOL : GRASS;
        // Grass carries 3 trees on the wetter code and 7 otherwise. Every other top carries none.
        return new Surface(swamp, top, DIRT, top == GRASS ? wet ? 3 : 7 : 0, 10, 0, 300, 310, true);
    }

    /** Moorland: grass with podzol and coarse dirt patches. */
    private Surface moor(double patch, int roll, @Nullable class_2680 rocky) {
        class_2680 top = rocky != null ? rocky
            : patch > 0.55 || roll < 15 ? PODZOL : patch < -0.6 && roll < 50 ? COARSE_DIRT : GRASS;
        return new Surface(taiga, top, DIRT, 1, 10, 0, 330, 345, true);
    }

    private Surface sagebrush(class_2680 top, int trees) {
        return new Surface(savanna, top, DIRT, 2 * trees, 10, 0, 300, 310, false);
    }

    /** Dry scrub ground: red sand on red rock, otherwise terracotta or coarse dirt. */
    private class_2680 scrubGround(int x, int z) {
        if (redRock(x, z)) return RED_SAND;
        // floorMod keeps negative hashes in 0..99, making about 40% terracotta.
        return Math.floorMod(mix(x, 0x53414745L, z), 100) < 40
            ? LIGHT_GRAY_TERRACOTTA : COARSE_DIRT;
    }

    private final ConcurrentHashMap<Long, Boolean> saltPans = new ConcurrentHashMap<>();

    private boolean saltPan(int x, int z) {
        if (quick()) return false;
        double fx = x / 64.0 - 0.5 + warpX.method_15433(x / 47.0, z / 47.0) * 0.45;
        double fz = z / 64.0 - 0.5 + warpZ.method_15433(x / 47.0, z / 47.0) * 0.45;
        int ix = class_3532.method_15357(fx), iz = class_3532.method_15357(fz);
        double tx = fx - ix, tz = fz - iz, share = 0;
        for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
            if (panCell(ix + i, iz + j))
                share += (i == 0 ? 1 - tx : tx) * (j == 0 ? 1 - tz : tz);
        }
        return share > 0.5;
    }

    /** True when the cell is flat (spread under 1.8 m over nine samples) and no point
     *  3000 blocks away lies more than three metres below its mean. */
    private boolean panCell(int cx, int cz) {
        long key = HashCommon.mix((long) cx << 32 | cz & 0xFFFFFFFFL);
        Boolean known = saltPans.get(key);
        if (known != null) return known;
        GlobalElevation dem = plain[11];
        double px = (cx + 0.5) * 64, pz = (cz + 0.5) * 64;
        // Nine samples: the centre plus a ring of eight at 200 blocks. The spread is sqrt(E[m²] −
        // mean²).
        double sum = dem.metres(px, pz), squares = sum * sum;
        for (int k = 0; k < 8; k++) {
            double m = dem.metres(px + RING_X[k] * 200, pz + RING_Z[k] * 200);
            sum += m; squares += m * m;
        }
        // The max(0, …) stops rounding from passing a tiny negative value to sqrt.
        double mean = sum / 9, spread = Math.sqrt(Math.max(0, squares / 9 - mean * mean));
        boolean pan = spread < 1.8;
        for (int k = 0; k < 8 && pan; k++)
            if (dem.metres(px + RING_X[k] * 3000, pz + RING_Z[k] * 3000) < mean - 3) pan = false;
        if (saltPans.size() > 262144) saltPans.clear();
        saltPans.putIfAbsent(key, pan);
        return pan;
    }

    /** Volcanic ground from the rock map (or the old regions without maps), or on a cone. */
    private boolean volcanic(int x, int z) {
        // Without maps, lava comes from the old regions at the unfrayed point. With maps, the rock
        // class at the frayed point decides.
        if (maps == null ? OldRegions.lava(grid.geographic(x, z)) : EarthMaps.volcanic(rock(x, z)))
            return true;
        return cone(x, z);
    }

    /** Volcanic ground that grows moss: cones, or volcanic rock in a wet climate. */
    private boolean mossyLava(int x, int z, Local local) {
        if (maps == null) return volcanic(x, z);
        // && binds before ||, so a cone always counts. Volcanic rock counts only with over 900
        // rain.
        return cone(x, z) || local.rain() > 900 && EarthMaps.volcanic(rock(x, z));
    }

    /** Rock class from the maps at the frayed sample point. */
    private int rock(int x, int z) {
        GeoPoint p = frayed(x, z);
        // Both callers check maps for null before reaching here.
        return maps.rock(p.latitude(), p.longitude());
    }

    /** Volcanic cones, keyed by 1024-block slot. */
    private final RecentCache<double[]> cones = new RecentCache<>(1 << 16);
    /** Cones found with the coarser elevation used in quick mode. */
    private final RecentCache<double[]> quickCones = new RecentCache<>(1 << 16);
    /** Marks a slot that was tested and holds no cone. */
    private static final double[] NO_CONE = new double[0];
    private static final int GIANT_CANOPY = 45;
    private static final int CANOPY_OVERVIEW = 1;
    private static final int GIANT_CELL_BITS = 8, GIANT_MARGIN = 9;
    private static final int GROVE_REACH = 4;
    private static final double GROVE_GIANTS = 5;
    private static final int OLD_GROWTH = 33;

    /** True when a cone's summit lies within 5000 blocks of the warped position and the
     *  ground here stands above the cone's ring mean. */
    private boolean cone(int x, int z) {
        double wx = x + warpX.method_15433(x / 700.0, z / 700.0) * 600;
        double wz = z + warpZ.method_15433(x / 700.0, z / 700.0) * 600;
        boolean quick = quick();
        // Quick mode reads coarser elevation and keeps its own cache, so coarse and fine cone
        // results never mix.
        GlobalElevation dem = plain[quick ? 9 : 11];
        for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++) {
            // >> 10 is floor(x / 1024), so negative coordinates map to the right slot. The 3×3
            // slots around this one are checked.
            double[] c = coneOf((x >> 10) + i, (z >> 10) + j, dem, quick ? quickCones : cones);
            if (c.length != 0) {
                double dx = wx - c[0], dz = wz - c[1];
                // 2.5e7 is 5000 squared. The ground must also stand above the ring mean.
                if (dx * dx + dz * dz < 2.5e7 && dem.metres(x, z) > c[2]) return true;
            }
        }
        return false;
    }

    /** The cone of one slot as {x, z, ring mean}, or {@link #NO_CONE}: the highest nearby
     *  point must stand over 1000 m above an even ring 5000 blocks out, with the ground
     *  falling further beyond it on every side. */
    private double[] coneOf(int gx, int gz, GlobalElevation dem, RecentCache<double[]> cones) {
        long key = HashCommon.mix((long) gx << 32 | gz & 0xFFFFFFFFL);
        double[] c = cones.get(key);
        if (c == null) {
            double cx = gx * 1024.0 + 512, cz = gz * 1024.0 + 512;
            // top starts at -1e9 so the first sample always replaces it.
            double px = cx, pz = cz, top = -1e9;
            // The summit search covers a 5×5 grid spaced 2000 blocks apart, ±4000 around the slot
            // centre.
            for (int j = -2; j <= 2; j++) for (int i = -2; i <= 2; i++) {
                double m = dem.metres(cx + i * 2000, cz + j * 2000);
                if (m > top) { top = m; px = cx + i * 2000; pz = cz + j * 2000; }
            }
            double sum = 0, sq = 0, high = -1e9;
            int down = 0;
            for (int k = 0; k < 8; k++) {
                double m = dem.metres(px + RING_X[k] * 5000, pz + RING_Z[k] * 5000);
                sum += m; sq += m * m; high = Math.max(high, m);
                if (dem.metres(px + RING_X[k] * 10000, pz + RING_Z[k] * 10000) < m) down++;
            }
            double mean = sum / 8, spread = Math.sqrt(Math.max(0, sq / 8 - mean * mean));
            double drop = top - mean;
            // Example: top 2500 and mean 1200 give a drop of 1300. The ring spread must then be
            // under 390, every ring point must be under 1900, and all eight points at 10000 must
            // lie below their 5000 counterparts.
            c = drop > 1000 && spread < 0.30 * drop && high < top - 600 && down == 8
                ? new double[]{px, pz, mean} : NO_CONE;
            // Empty results are cached as NO_CONE too, so slots without a cone are not searched
            // again. Callers test length, not identity.
            cones.put(key, c);
        }
        return c;
    }

    /** The ecoregion at a point, zero where there is no cover source or no ecoregion data. */
    private int ecoregion(int x, int z) {
        Ecoregions map = cover == null ? null : Ecoregions.get();
        if (map == null) return 0;
        GeoPoint p = frayed(x, z);
        return map.ecoregion(p.latitude(), p.longitude());
    }

    /** The geographic sample point for a block, displaced by layered warp noise and grain
     *  so map cell borders do not show as straight lines. */
    private GeoPoint frayed(int x, int z) {
        // Dividing by ground metres per block keeps the warp a fixed ground distance: 600, 140 and
        // 24 m for the three layers.
        double perBlock = 1 / grid.groundMetresPerBlock(z);
        double dx = (warpX.method_15433(x / 1700.0 + 31.7, z / 1700.0 - 4.1) * 600
            + warpX.method_15433(x / 310.0 - 8.3, z / 310.0 + 17.2) * 140
            + warpX.method_15433(x / 47.0 + 2.9, z / 47.0 - 6.6) * 24) * perBlock
            + grain(x, z, 0x45434FL) * 3;
        double dz = (warpZ.method_15433(x / 1700.0 + 31.7, z / 1700.0 - 4.1) * 600
            + warpZ.method_15433(x / 310.0 - 8.3, z / 310.0 + 17.2) * 140
            + warpZ.method_15433(x / 47.0 + 2.9, z / 47.0 - 6.6) * 24) * perBlock
            + grain(x, z, 0x45435AL) * 3;
        return grid.geographic(x + dx, z + dz);
    }

    /** True in tropical forest ecoregion biomes, and wherever no ecoregion is known. */
    private boolean tropicalForest(int x, int z) {
        int eco = ecoregion(x, z);
        // An unknown ecoregion counts as tropical forest.
        if (eco == 0) return true;
        // A nonzero eco comes only from a map that ecoregion found.
        int biome = Ecoregions.get().biome(eco);
        return biome == 1 || biome == 2 || biome == 14;
    }

    private boolean weathered(int x, int z, double t) {
        return t < 4 || cone(x, z);
    }

    /** True in the montane grassland ecoregion biome. */
    private boolean montaneGrassland(int x, int z) {
        int eco = ecoregion(x, z);
        return eco != 0 && Ecoregions.get().biome(eco) == 10;
    }

    /** Mild enough for mangroves: twice the mean temperature minus the warmest is at least 17. */
    private static boolean mangroveClimate(Local local) {
        // Example: mean 22 and warmest 27 give 17 and pass. Mean 20 and warmest 28 give 12 and
        // fail.
        return 2 * local.temperature() - local.warmest() >= 17;
    }

    /** True when the four axis points 3000 blocks away lie within eight metres of this point. */
    private boolean floodplain(int x, int z) {
        GlobalElevation dem = survey(11);
        double here = dem.metres(x, z);
        // Only even k are used, so just the four axis points are tested. The loop stops at the
        // first point more than 8 m off.
        for (int k = 0; k < 8; k += 2)
            if (Math.abs(dem.metres(x + RING_X[k] * 3000, z + RING_Z[k] * 3000) - here) > 8) return false;
        return true;
    }

}
