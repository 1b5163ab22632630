package io.lordalix.minecraft.cubic.earth;
import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.RiverMap;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import it.unimi.dsi.fastutil.HashCommon;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import net.minecraft.class_3532;
import net.minecraft.class_3541;

public final class EarthGenerator extends SurfaceGenerator {
    private final MercatorGrid grid;
    private final GlobalElevation[] elevation = new GlobalElevation[16];
    private final GlobalElevation bathymetry;
    @Nullable
    private final WorldCoverSource cover;
    @Nullable
    private final RiverMap rivers;
    private final class_3541 relief;

    // cliff data is cached per 32-sample tile and voxel size
    private record CliffTile(int x, int z, int voxel) {}

    private final ConcurrentHashMap<CliffTile, float[]> cliffTiles = new ConcurrentHashMap<>();

    private static final float[] NO_CLIFF = new float[0];

    // unit directions to the eight compass points
    private static final double[] RING_X = {1, 0.7071, 0, -0.7071, -1, -0.7071, 0, 0.7071};
    /**
     * Index k + 4 is opposite k, and even indices are the axis directions.
     */
    private static final double[] RING_Z = {0, 0.7071, 1, 0.7071, 0, -0.7071, -1, -0.7071};

    // cache of cover codes by position; empty slots hold key -1
    private static final class CoverMemo {
        final long[] keys = new long[4096];
        final int[] codes = new int[4096];

        CoverMemo() {
            Arrays.fill(keys, -1L);
        }
    }

    private record WaterCell(double level, int samples, double relief, long[] sea) {}

    private static final long[] NO_SEA = new long[4];

    private float[] cliffTile(GlobalElevation dem, int tx, int tz, int voxel) {
        CliffTile key = new CliffTile(tx, tz, voxel);
        int spacing = Math.max(4, voxel);
        float[] known = cliffTiles.get(key);
        if (known != null) {
            return known;
        }
        // Margin is 96 blocks rounded up to whole samples, so cells near the tile edge still see
        // sea and plateaus up to 96 blocks outside it. Spacing 4 gives margin 24 and n 81; spacing
        // 8 gives 12 and 57.
        int margin = (96 + spacing - 1) / spacing;
        // 32 + 1 samples, so neighbouring tiles share their edge row and column.
        int n = 32 + 1 + 2 * margin;
        int ox = tx * 32 - margin;
        int oz = tz * 32 - margin;
        double[] sample = new double[3];
        // coarse scan first: a tile with no sea at every fourth sample gets no cliffs
        boolean coast = false;
        for (int j = 0; j < n && !coast; j += 4) {
            for (int i = 0; i < n && !coast; i += 4) {
                coast = sea(dem, (ox + i + 0.5) * spacing, (oz + j + 0.5) * spacing, voxel, sample);
            }
        }
        if (!coast) {
            // The whole cache is dropped past 4096 tiles. When two threads build the same key,
            // putIfAbsent keeps the first, and the other thread still returns its own array.
            if (cliffTiles.size() > 4096) {
                cliffTiles.clear();
            }
            cliffTiles.putIfAbsent(key, NO_CLIFF);
            return NO_CLIFF;
        }
        // Starting distance for non-seed cells. Cells with no seed in reach keep it, so it also
        // caps every distance.
        float far = 384f;
        float[] sea = new float[n * n]; // distance to sea
        float[] foot = new float[n * n]; // distance to sea or low shore land
        float[] wet = new float[n * n]; // 1 where the nearest foot seed is water
        float[] plateau = new float[n * n]; // distance to flat high ground
        float[] top = new float[n * n]; // metres of the nearest flat high ground
        float[] metres = new float[n * n];
        boolean[] water = new boolean[n * n];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                double px = (ox + i + 0.5) * spacing;
                double pz = (oz + j + 0.5) * spacing;
                int at = j * n + i;
                water[at] = sea(dem, px, pz, voxel, sample);
                metres[at] = (float) dem.metres(px, pz);
                sea[at] = water[at] ? 0f : far;
            }
        }
        float side = spacing;
        float corner = (float) (spacing * Math.sqrt(2));
        sweep(sea, null, n, side, corner);
        // foot seeds: sea, and land of 3 metres or less within 48 of the sea
        for (int at = 0; at < n * n; at++) {
            // && binds tighter than ||, so every sea cell is a seed, and land is a seed only when
            // both low and within 48 blocks.
            foot[at] = water[at] || metres[at] <= 3 && sea[at] < 48 ? 0f : far;
            wet[at] = water[at] ? 1f : 0f;
        }
        sweep(foot, wet, n, side, corner);
        // Samples are spacing blocks apart, so run is the metres spanned by each central
        // difference, and dx and dz are rises per metre. The scale is taken once, at the tile's
        // centre z.
        double across = grid.groundMetresPerBlock((tz + 0.5) * 32.0 * spacing);
        double run = 2 * spacing * across;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int at = j * n + i;
                boolean flat = false;
                // Edge cells lack a neighbour for the central difference and are never flat. Flat
                // ground must also stand above 20 metres.
                if (i > 0 && i < n - 1 && j > 0 && j < n - 1 && !water[at] && metres[at] > 20) {
                    double dx = (metres[at + 1] - metres[at - 1]) / run;
                    double dz = (metres[at + n] - metres[at - n]) / run;
                    flat = dx * dx + dz * dz < 0.25; // slope under ~27 degrees
                }
                plateau[at] = flat ? 0f : far;
                top[at] = flat ? metres[at] : 0f;
            }
        }
        sweep(plateau, top, n, side, corner);
        int r = margin;
        float[] rows = new float[n * n]; // max metres within r cells along x
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                float m = Float.NEGATIVE_INFINITY;
                for (int k = Math.max(0, i - r); k <= Math.min(n - 1, i + r); k++) {
                    m = Math.max(m, metres[j * n + k]);
                }
                rows[j * n + i] = m;
            }
        }
        int w = 33;
        // Cell (i, j) of plane p sits at p * w * w + j * w + i. A tile without coast is the shared
        // zero-length NO_CLIFF instead.
        float[] tile = new float[4 * w * w]; // foot, wet, sharp, top
        for (int j = 0; j < w; j++) {
            for (int i = 0; i < w; i++) {
                int at = (j + margin) * n + i + margin;
                int k = j * w + i;
                float m = Float.NEGATIVE_INFINITY;
                // Rows already hold the max over 2r + 1 columns, so the max over 2r + 1 rows
                // centred here covers a square. The window stays inside the padded grid because i
                // is at most 32.
                for (int q = j; q <= j + 2 * margin; q++) {
                    m = Math.max(m, rows[q * n + i + margin]);
                }
                double t = top[at];
                // Both distances are in blocks and are turned into metres with across.
                double path = (foot[at] + plateau[at]) * across;
                // Worked numbers for t 50: the first factor is 1 up to a path of 40 metres and 0
                // from 50. The height factors are 1 for t from 30 to 120 and reach 0 at 20 and
                // 150. The last factor is 1 while the peak m is at most 1.6 times t and 0 from 1.9
                // times t. Water cells are never sharp.
                double sharp = water[at] ? 0
                        : class_3532.method_15350((0.6 * t + 20 - path) / 10, 0, 1)
                                * class_3532.method_15350((t - 20) / 10, 0, 1)
                                * class_3532.method_15350((150 - t) / 30, 0, 1)
                                * class_3532.method_15350((1.9 - m / Math.max(1.0, t)) / 0.3, 0, 1);
                tile[0 * w * w + k] = foot[at];
                tile[1 * w * w + k] = wet[at];
                tile[2 * w * w + k] = (float) sharp;
                tile[3 * w * w + k] = (float) t;
            }
        }
        if (cliffTiles.size() > 4096) {
            cliffTiles.clear();
        }
        cliffTiles.putIfAbsent(key, tile);
        return tile;
    }

    // two-pass chamfer distance sweep; carry, when given, takes the value of the nearest seed
    private static void sweep(float[] grid, @Nullable float[] carry, int n, float side, float corner) {
        // The forward pass reads the left cell and three cells of the row above; the backward pass
        // reads the mirrored ones. Both passes are needed for distances from seeds in every
        // direction.
        for (int pass = 0; pass < 2; pass++) {
            int step = pass == 0 ? 1 : -1;
            for (int j = pass == 0 ? 0 : n - 1; j >= 0 && j < n; j += step) {
                for (int i = pass == 0 ? 0 : n - 1; i >= 0 && i < n; i += step) {
                    int at = j * n + i;
                    int back = j - step;
                    // In the backward pass step is -1, so at - step is the cell to the right and
                    // back is the row below.
                    spread(grid, carry, at, i - step >= 0 && i - step < n ? at - step : -1, side);
                    if (back >= 0 && back < n) {
                        spread(grid, carry, at, back * n + i, side);
                        if (i - 1 >= 0) {
                            spread(grid, carry, at, back * n + i - 1, corner);
                        }
                        if (i + 1 < n) {
                            spread(grid, carry, at, back * n + i + 1, corner);
                        }
                    }
                }
            }
        }
    }

    private static void spread(float[] grid, @Nullable float[] carry, int at, int from, float step) {
        // A value is replaced only on a strict improvement, so on ties carry keeps the seed
        // reached first. A from of -1 marks a missing neighbour.
        if (from >= 0 && grid[from] + step < grid[at]) {
            grid[at] = grid[from] + step;
            if (carry != null) {
                carry[at] = carry[from];
            }
        }
    }

    private boolean sea(GlobalElevation dem, double x, double z, int voxel, double[] sample) {
        int code = cover(x, z, voxel);
        if (code == 0) {
            return unmappedSea(dem, x, z, sample);
        }
        if (code != 80) {
            return false;
        }
        int bx = class_3532.method_15357(x);
        int bz = class_3532.method_15357(z);
        double metres = dem.sample(bx + 0.5, bz + 0.5, sample);
        // water that is not sea counts only when low and joined to the open sea
        if (!seaWater(x, z, voxel)
                && !(metres <= 12 && joinsOpenSea(bx, bz))) {
            return false;
        }
        // sample was filled by the dem.sample call above. The steepness passed on is capped at
        // 2.5.
        return sample[2] > 0.5
                || seaGround(dem, bx, bz, metres, Math.min(2.5, Math.sqrt(sample[0] * sample[0] + sample[1] * sample[1])), voxel);
    }

    // steep ground counts as sea floor only when coarse or flanked by gentle sea on opposite sides
    private boolean seaGround(GlobalElevation dem, int x, int z, double metres, double steep, int voxel) {
        if (steep <= 0.7 || coarse(dem, x + 0.5, z + 0.5, metres, Math.max(24.0, 3.0 * voxel))) {
            return true;
        }
        double[] sample = new double[3];
        for (int step = 1; step <= 2; step++) {
            double r = step * Math.max(4, voxel);
            // Negating RING_X[k] and RING_Z[k] gives the opposite point, so k from 0 to 3 tests
            // all four opposing pairs.
            for (int k = 0; k < 4; k++) {
                if (gentleSea(dem, x + RING_X[k] * r, z + RING_Z[k] * r, voxel, sample)
                        && gentleSea(dem, x - RING_X[k] * r, z - RING_Z[k] * r, voxel, sample)) {
                    return true;
                }
            }
        }
        return false;
    }

    // unmapped cover is sea where the ground is at or below sea level or sample[2] exceeds one half
    private static boolean unmappedSea(GlobalElevation dem, double x, double z, double[] sample) {
        return dem.sample(Math.floor(x) + 0.5, Math.floor(z) + 0.5, sample) <= 0 || sample[2] > 0.5;
    }

    private boolean gentleSea(GlobalElevation dem, double x, double z, int voxel, double[] sample) {
        int code = cover(x, z, voxel);
        if (code == 0) {
            return unmappedSea(dem, x, z, sample);
        }
        if (code == 80 && seaWater(x, z, voxel)) {
            // gentle when the squared gradient is at most 0.7 squared
            dem.sample(Math.floor(x) + 0.5, Math.floor(z) + 0.5, sample);
            return sample[0] * sample[0] + sample[1] * sample[1] <= 0.49;
        }
        return false;
    }

    private boolean seaBeside(int x, int z, int voxel) {
        for (int step = 1; step <= 2; step++) {
            double r = step * Math.max(4, voxel);
            for (int k = 0; k < 8; k += 2) {
                double px = x + RING_X[k] * r;
                double pz = z + RING_Z[k] * r;
                int code = cover(px, pz, voxel);
                if (code == 0 || code == 80 && seaWater(px, pz, voxel)) {
                    return true;
                }
            }
        }
        return false;
    }

    // step directions: along x, along z and the two diagonals
    private static final int[] RING_STEP_X = {1, 0, 1, 1};
    private static final int[] RING_STEP_Z = {0, 1, 1, -1};

    // the lower of two matching water levels found on opposite sides of (x, z)
    private int bridged(GlobalElevation dem, CoverMemo memo, int x, int z, int voxel) {
        // The walk covers about 32 blocks each way; a voxel over 32 still takes one step.
        int steps = Math.max(1, 32 / voxel);
        for (int k = 0; k < 4; k++) {
            int dx = RING_STEP_X[k] * voxel;
            int dz = RING_STEP_Z[k] * voxel;
            int a = waterAcross(dem, memo, x, z, -dx, -dz, steps, voxel);
            if (a != Integer.MIN_VALUE) {
                int b = waterAcross(dem, memo, x, z, dx, dz, steps, voxel);
                // The second side is walked only when the first found water. The two levels may
                // differ by one block.
                if (b != Integer.MIN_VALUE && Math.abs(a - b) <= 1) {
                    return Math.min(a, b);
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    // the water level just past a run of code 50 cover along (dx, dz), or MIN_VALUE when the
    // run lasts all steps
    private int waterAcross(GlobalElevation dem, CoverMemo memo, int x, int z, int dx, int dz,
            int steps, int voxel) {
        for (int i = 1; i <= steps; i++) {
            int px = x + i * dx;
            int pz = z + i * dz;
            int code = cover(memo, px, pz, voxel);
            if (code != 50) {
                // The first cell that is not code 50 ends the walk. Its level is MIN_VALUE when it
                // is not water either.
                return waterLevel(dem, memo, px, pz, voxel);
            }
        }
        return Integer.MIN_VALUE;
    }

    private int waterLevel(GlobalElevation dem, CoverMemo memo, int x, int z, int voxel) {
        int code = cover(memo, x, z, voxel);
        if (code == 0) {
            return 62;
        }
        if (code != 80) {
            return Integer.MIN_VALUE;
        }
        return seaWater(x, z, voxel)
                ? 62
                : waterSurface(dem, x, z, voxel);
    }

    // ring radii, in voxels, searched outward for water below a surface
    private static final int[] BANK_RINGS = {1, 2, 3, 4, 6, 8, 11, 15, 20, 27, 36, 48, 64, 80};
    // rings searched when there is no canopy
    private static final int LOW_RINGS = 8;
    // rise of a bank per block away from its water
    private static final double BANK_SLOPE = 0.5;
    // rise above water below which banks ease fully, and above which not at all
    private static final int LOW_BANK = 6, HIGH_BANK = 14;
    // extra rise allowed near forest, and the reach of the forest probes
    private static final int CANOPY_BANK = 24, CANOPY_REACH = 24;
    // largest probe lattice near forest
    private static final int BANK_LATTICE = 8;
    private static final int LAGOON_DEPTH = 8, LOWLAND = 3;

    private static final int RIVER = 1000, RIVER_VOXEL = 8, RIVER_NODE = 32, RIVER_REACH = 40;
    private static final int RIVER_RUN = 128, RIVER_SINK = 3, RIVER_STEEP = 6, RIVER_BANK = 6;

    // a cell is a crest when CREST_LOWER of CREST_POINTS samples CREST_METRES away lie more
    // than CREST_DROP metres lower
    private static final double CREST_METRES = 1500.0, CREST_DROP = 30.0;
    private static final int CREST_POINTS = 16, CREST_LOWER = 13;
    private static final int CREST_CELL = 64;

    // eases a surface down toward nearby water below it
    private int bank(GlobalElevation dem, int x, int z, int y, int voxel) {
        int cx = Math.floorDiv(x, 1024);
        int cz = Math.floorDiv(z, 1024);
        boolean wide = voxel > 8;
        // Coarse voxels skip banking in high, dry cells unless y is at most 100 and forest is
        // near.
        if (wide && y > 76 && (y > 100 || !forested(x, z, voxel)) && dry(cx, cz)) {
            return y;
        }
        WaterCell cell = waterCell(cx, cz);
        if (cell.relief > 100.0) {
            return y;
        }
        int lowest = lowestWater(cell, x, z, y, HIGH_BANK, voxel);
        int canopy = 0;
        if ((lowest == Integer.MIN_VALUE || y - lowest >= LOW_BANK) && forested(x, z, voxel)) {
            canopy = CANOPY_BANK;
            lowest = lowestWater(cell, x, z, y, HIGH_BANK + canopy, voxel);
        }
        int low = LOW_BANK + canopy, high = HIGH_BANK + canopy;
        if (lowest == Integer.MIN_VALUE || y - lowest >= high) {
            return y;
        }
        int rings = canopy > 0 ? BANK_RINGS.length : LOW_RINGS;
        for (int i = 0; i < rings; i++) {
            double radius = (double) BANK_RINGS[i] * voxel;
            // the bank slope from the lowest water already reaches this surface
            if (lowest + radius * BANK_SLOPE >= y) {
                return y;
            }
            int level = Integer.MIN_VALUE;
            int k = 0;
            // near forest the probes snap to a coarser lattice, and the reach pads by half of it
            int lattice = canopy == 0 ? 1
                    : Math.max(voxel, Math.min(BANK_LATTICE, Integer.highestOneBit((int) radius / 3 + 1)));
            double reach = lattice == 1 ? radius : radius + 0.5 * lattice;
            for (; k < 8 && level == Integer.MIN_VALUE; k++) {
                int px = snap(x + (int) Math.round(RING_X[k] * reach), lattice);
                int pz = snap(z + (int) Math.round(RING_Z[k] * reach), lattice);
                int code = cover(px, pz, voxel);
                if (code == 0 || code == 80) {
                    int water = code == 0 || seaWater(px, pz, voxel) ? 62
                            : waterSurface(dem, px, pz, voxel);
                    // water at most two blocks above sea level that joins the open sea is sea
                    if (water > 62 && water <= 62 + 2
                            && joinsOpenSea(px, pz)) {
                        water = 62;
                    }
                    if (water < y) {
                        level = water;
                    }
                }
            }
            if (level == Integer.MIN_VALUE) {
                continue;
            }
            if (canopy > 0 && i > 0) {
                // bisect between the previous ring and the hit toward the water's edge
                double inside = (double) BANK_RINGS[i - 1] * voxel;
                // k was incremented once past the hit before the loop test stopped it, so k - 1 is
                // the direction that found water.
                double dx = RING_X[k - 1], dz = RING_Z[k - 1];
                radius = reach;
                // Bisection probes are not snapped. They stop after three halvings or once the
                // interval is one voxel or less.
                for (int step = 0; step < 3 && radius - inside > voxel; step++) {
                    double middle = (inside + radius) / 2.0;
                    int code = cover(x + (int) Math.round(dx * middle), z + (int) Math.round(dz * middle), voxel);
                    if (code == 0 || code == 80) {
                        radius = middle;
                    } else {
                        inside = middle;
                    }
                }
            }
            int rise = y - level;
            // Ease is 1 for a rise up to low and 0 from high on. Without canopy, a rise of 10
            // gives (14 - 10) / 8 = 0.5.
            double ease = class_3532.method_15350((double) (high - rise) / (high - low), 0.0, 1.0);
            int cap = level + class_3532.method_15357(radius * BANK_SLOPE);
            // Example: y 80, water 70 and radius 8 give cap 74, and at ease 0.5 a surface of 80 -
            // round(6 * 0.5) = 77. The result never exceeds y.
            return cap >= y ? y : y - (int) Math.round((y - cap) * ease);
        }
        return y;
    }

    // sea level when close above it, else the cell's water level, else the river bank
    private int lowestWater(WaterCell cell, int x, int z, int y, int high, int voxel) {
        // Surfaces within high blocks of sea level take sea level itself as the lowest water.
        int lowest = y <= 62 + high ? 62
                : cell.samples > 0
                        ? class_3532.method_15357(62.5 + cell.level) - 4
                        : Integer.MIN_VALUE;
        return lowest == Integer.MIN_VALUE ? riverBank(x, z, voxel) : lowest;
    }

    // tree cover here or at four snapped probes around
    private boolean forested(int x, int z, int voxel) {
        if (treeCover(cover(x, z, voxel))) {
            return true;
        }
        int r = Math.max(CANOPY_REACH, voxel);
        // Snapping the probe centre to a lattice of at least 8 lets nearby columns probe the same
        // points.
        int g = Math.max(voxel, 8);
        int sx = snap(x, g), sz = snap(z, g);
        return treeCover(cover(sx + r, sz, voxel)) || treeCover(cover(sx - r, sz, voxel))
                || treeCover(cover(sx, sz + r, voxel)) || treeCover(cover(sx, sz - r, voxel));
    }

    // rounds to the nearest multiple of the lattice
    private static int snap(int v, int lattice) {
        // Halfway values round up: snap(12, 8) is 16 and snap(-4, 8) is 0.
        return lattice == 1 ? v : Math.floorDiv(v + (lattice >> 1), lattice) * lattice;
    }

    private static boolean treeCover(int code) {
        return code == 10 || code == 95;
    }

    // seabed height from elevation and bathymetry; shallow beds are held to the lake depth
    private int seabed(int x, int z, double metres, int voxel) {
        int bed = Math.min(61,
                class_3532.method_15357(62.5 + Math.min(metres, Math.min(0, bathymetry.metres(x + 0.5, z + 0.5)))));
        // When cover data exists, beds within seven blocks of sea level are deepened to the lake
        // depth, at most 8 blocks.
        return bed > 54 && cover != null ? Math.min(bed, 62 - Math.min(8, lakeDepth(x, z, voxel))) : bed;
    }

    private int lagoonBed(int x, int z, double metres, int voxel) {
        int bed = seabed(x, z, metres, voxel);
        // Below -8 metres the plain seabed stands. Otherwise the bed is raised to at most min(8,
        // lowland, lake depth) below sea level.
        return metres < -8 ? bed : Math.max(bed, 62 - Math.min(
                Math.min(LAGOON_DEPTH, lowland(x, z)),
                lakeDepth(x, z, voxel)));
    }

    private int lowland(double x, double z) {
        // Example: relief 10 gives round(3 + 5) = 8. The result always lies from 3 to 40.
        return class_3532.method_15340((int) Math.round(LOWLAND + relief(x, z) / 2), LOWLAND, RIVER_REACH);
    }

    // crest flags per 64-block cell
    private final ConcurrentHashMap<Long, Boolean> crests = new ConcurrentHashMap<>();
    private static final double RIVER_SLOPE = 0.1;

    private boolean crest(double x, double z) {
        int i = Math.floorDiv(class_3532.method_15357(x), CREST_CELL);
        int j = Math.floorDiv(class_3532.method_15357(z), CREST_CELL);
        // The mask keeps a negative j from overwriting the high bits that hold i.
        long key = HashCommon.mix((long) i << 32 | j & 0xFFFF_FFFFL);
        Boolean known = crests.get(key);
        if (known != null) {
            return known;
        }
        GlobalElevation dem = elevation[15];
        double cx = (i + 0.5) * CREST_CELL, cz = (j + 0.5) * CREST_CELL;
        double here = dem.metres(cx, cz);
        // Converts 1500 metres to blocks at the cell centre's z.
        double r = CREST_METRES / grid.groundMetresPerBlock(cz);
        int lower = 0;
        for (int k = 0; k < CREST_POINTS; k++) {
            double a = k * 2 * Math.PI / CREST_POINTS;
            if (dem.metres(cx + Math.cos(a) * r, cz + Math.sin(a) * r) < here - CREST_DROP) {
                lower++;
            }
        }
        boolean crest = lower >= CREST_LOWER;
        if (crests.size() > 1 << 20) {
            crests.clear();
        }
        crests.putIfAbsent(key, crest);
        return crest;
    }

    // a small piece of land mostly surrounded by sea
    private boolean speck(GlobalElevation dem, int x, int z, double metres, int voxel) {
        if (dry(Math.floorDiv(x, 1024), Math.floorDiv(z, 1024))) {
            return false;
        }
        // NO_SEA is a shared sentinel compared by reference, so a cell whose own array merely
        // holds zeros still counts.
        if (waterCell(Math.floorDiv(x, 1024), Math.floorDiv(z, 1024)).sea == NO_SEA) {
            return false;
        }
        double r = Math.max(16, 2 * voxel);
        int sea = 0;
        for (int k = 0; k < 8; k++) {
            double px = x + RING_X[k] * r, pz = z + RING_Z[k] * r;
            int code = cover(px, pz, voxel);
            if (code == 0 || code == 80 && seaWater(px, pz, voxel)) {
                sea++;
            }
        }
        // Five of the eight probes must be sea.
        return sea >= 5 && coarse(dem, x + 0.5, z + 0.5, metres, Math.max(24.0, 3.0 * voxel));
    }

    private final ConcurrentHashMap<Long, Float> riverNodes = new ConcurrentHashMap<>();
    private static final double PIXEL_METRES = 9.266256686127743;

    private int waterSurface(GlobalElevation dem, double x, double z, int voxel) {
        // The river surface needs both river data and raw cover equal to RIVER; otherwise the lake
        // surface is used.
        return rivers != null && rawCover(x, z, voxel) == RIVER ? riverSurface(x, z) : lakeSurface(dem, x, z, voxel);
    }
}
