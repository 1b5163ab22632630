/*
 * Reshapes each column's elevation into a steep tower wherever the ground qualifies. shape gets a
 * weight from towerness, which interpolates a 16-block field. Each corner of that field scans
 * nearby blocks of 64-block hill cells, and survey judges each cell by casting rays through the
 * Globe to find a tall, narrow, isolated peak. The tower profile and the survey both measure
 * relief against two Envelopes: a maximum over small cells and a minimum over large cells, both
 * built on the shared cell cache. Every cache is a concurrent map that is wiped once it passes a
 * size limit, so entries are simply recomputed from the Globe when asked for again.
 */
package io.lordalix.minecraft.cubic.gen;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3532;
import net.minecraft.class_3541;
import net.minecraft.class_5820;

/**
 * Reshapes the relief of isolated, narrow hills into steep towers: a gentle foot, a steep
 * wall band, and a flattened crown, blended in by a field that fades with distance from
 * each qualifying hill.
 */
public final class Towers {
    private static final int TOP_CELL = 16;
    private static final int BASE_CELL = 64;
    private static final int HILL_CELL = 64;
    private static final int FIELD_CELL = 16;
    private static final int BLOCK_CELLS = 4;
    private static final double TOP_REACH = 90.0;
    private static final double BASE_REACH = 260.0;
    private static final double LOW_RISE = 25.0;
    private static final double TALL_RISE = 50.0;
    private static final double WALL = 0.27;
    private static final double HILL_REACH = 300.0;
    private static final int RAYS = 16;
    private static final int STEPS = 15;
    private static final double NARROW = 0.4;
    private static final double ALONE = 0.45;
    private static final double PLAIN = 0.28;
    private static final double NEAR = 150.0;
    private static final double FAR = 300.0;
    /**
     * shape returns the elevation unchanged for any voxel argument above this value.
     */
    private static final int MAX_VOXEL = 32;

    private final Globe globe;
    private final class_3541 outline;
    /**
     * Cell extremes are cached by size: only 16-block cells go to topCells, and every other size
     * goes to baseCells. The 64-block hill cells therefore share entries with the 64-block base
     * envelope.
     */
    private final ConcurrentHashMap<Long, float[]> topCells = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, float[]> baseCells = new ConcurrentHashMap<>();
    private final Envelope bases = new Envelope(BASE_CELL, BASE_REACH, false);
    private final Envelope tops = new Envelope(TOP_CELL, TOP_REACH, true);
    /**
     * Cached survey results per block of 4 by 4 hill cells, each entry an array of {x, z, weight}
     * hills.
     */
    private final ConcurrentHashMap<Long, double[][]> blocks = new ConcurrentHashMap<>();
    /**
     * Cached tower weight at each corner of the 16-block field grid.
     */
    private final ConcurrentHashMap<Long, Float> field = new ConcurrentHashMap<>();

    public Towers(final long seed, final Globe globe) {
        this.globe = globe;
        this.outline = new class_3541(new class_5820(seed ^ 0x544f57455253L));
    }

    /** Returns the elevation at a column after tower shaping; land below sea level is untouched. */
    public double shape(final int x, final int z, final double metres, final int voxel) {
        // Columns at or below zero metres are never shaped, so sea floor and coast stay as they
        // are.
        if (metres <= 0.0 || voxel > MAX_VOXEL) {
            return metres;
        }
        final double weight = this.towerness(x + 0.5, z + 0.5);
        if (weight <= 0.0) {
            return metres;
        }
        // The weight blends from the original elevation at 0 to the full tower profile at 1.
        return class_3532.method_16436(weight, metres, this.tower(x, z, metres));
    }

    public boolean covers(final int x, final int z) {
        return this.towerness(x + 0.5, z + 0.5) > 0.0;
    }

    private double tower(final int x, final int z, final double metres) {
        final double top = this.tops.at(x, z);
        final double base = Math.max(0.0, this.bases.at(x, z));
        final double rise = top - base;
        // Shaping only applies strictly between base and top and needs at least 25 m of relief;
        // otherwise the column keeps its elevation.
        if (rise < LOW_RISE || metres >= top || metres <= base) {
            return metres;
        }
        // s is the column's fraction of the way from base to top, for example 0.5 for 60 m when
        // base is 20 m and top is 100 m.
        final double s = (metres - base) / rise;
        // the wall band wanders with noise so tower sides are not perfectly level
        final double wall = WALL + 0.07 * this.outline.method_15433(x / 37.0, z / 37.0);
        final double a = wall - 0.08;
        final double b = wall + 0.08;
        final double foot = 0.6 * a;
        final double crown = 0.9;
        // The profile has three pieces: a gentle linear foot up to s = a, a smoothstep wall from a
        // to b, and a linear crown above b. With wall = 0.27, a is 0.19 and b is 0.35. The foot
        // rises to 0.114, the middle of the wall (s = 0.27) gives 0.507, and b reaches 0.9. So 16%
        // of the height holds almost 80% of the climb.
        final double t = s < a ? s * foot / a
                : s < b ? foot + (crown - foot) * smooth((s - a) / (b - a))
                : crown + (1.0 - crown) * (s - b) / (1.0 - b);
        final double shaped = base + t * rise;
        // The shaped height fades in with relief: at 25 m of rise the column is unchanged, at 37.5
        // m it is half shaped, and from 50 m on it takes the full profile.
        return class_3532.method_16436(
                class_3532.method_15350((rise - LOW_RISE) / (TALL_RISE - LOW_RISE), 0.0, 1.0), metres, shaped);
    }

    /** Bilinear interpolation of the tower weight field between its grid corners. */
    double towerness(final double x, final double z) {
        final double gx = x / FIELD_CELL;
        final double gz = z / FIELD_CELL;
        final long i = (long) Math.floor(gx);
        final long j = (long) Math.floor(gz);
        final double fx = gx - i;
        final double fz = gz - j;
        // A point exactly on a grid corner reads that single corner and skips the other three
        // lookups.
        if (fx == 0.0 && fz == 0.0) {
            return this.fieldCorner(i, j);
        }
        return class_3532.method_16436(fz,
                class_3532.method_16436(fx, this.fieldCorner(i, j), this.fieldCorner(i + 1L, j)),
                class_3532.method_16436(fx, this.fieldCorner(i, j + 1L), this.fieldCorner(i + 1L, j + 1L)));
    }

    private float fieldCorner(final long i, final long j) {
        // Both grid indices are packed into one long, with i in the high half and j in the low 32
        // bits, then mixed into a hash key. The same scheme keys every cache here.
        final long key = HashCommon.mix(i << 32 ^ j & 0xffffffffL);
        final Float known = this.field.get(key);
        if (known != null) {
            return known;
        }
        final double cx = i * (double) FIELD_CELL;
        final double cz = j * (double) FIELD_CELL;
        final double metresPerBlock = this.globe.metresPerBlock(cz);
        // The 150 m and 300 m radii are converted to blocks at this corner's row, since the block
        // scale depends on z.
        final double far = FAR / metresPerBlock;
        final double near = NEAR / metresPerBlock;
        // Hills are cached per 256-block block, 4 hill cells of 64, so the loops cover every block
        // that overlaps the square reaching far blocks in each direction.
        final int span = BLOCK_CELLS * HILL_CELL;
        float best = 0.0F;
        for (long bj = Math.floorDiv((long) Math.floor(cz - far), span);
             bj <= Math.floorDiv((long) Math.floor(cz + far), span); bj++) {
            for (long bi = Math.floorDiv((long) Math.floor(cx - far), span);
                 bi <= Math.floorDiv((long) Math.floor(cx + far), span); bi++) {
                for (final double[] hill : this.towers(bi, bj)) {
                    // A hill whose own weight cannot beat the current best is skipped before its
                    // distance is computed.
                    if (hill[2] <= best) {
                        continue;
                    }
                    final double d = Math.hypot(hill[0] - cx, hill[1] - cz);
                    if (d >= far) {
                        continue;
                    }
                    // full weight inside the near radius, fading out to the far radius
                    best = (float) Math.max(best,
                            hill[2] * (d <= near ? 1.0 : smooth((far - d) / (far - near))));
                }
            }
        }
        // Once the field cache passes 262144 corners it is wiped whole rather than trimmed.
        if (this.field.size() > 262144) {
            this.field.clear();
        }
        this.field.put(key, best);
        return best;
    }

    /** The qualifying hills in one block of hill cells, each as {x, z, weight}. */
    private double[][] towers(final long bi, final long bj) {
        final long key = HashCommon.mix(bi << 32 ^ bj & 0xffffffffL);
        final double[][] known = this.blocks.get(key);
        if (known != null) {
            return known;
        }
        double[][] found = new double[0][];
        for (int dj = 0; dj < BLOCK_CELLS; dj++) {
            for (int di = 0; di < BLOCK_CELLS; di++) {
                final double[] hill = this.survey(bi * BLOCK_CELLS + di, bj * BLOCK_CELLS + dj);
                if (hill.length != 0) {
                    // The result array grows by one copy per qualifying hill; a block holds at
                    // most 16 cells, so at most 16 hills.
                    found = Arrays.copyOf(found, found.length + 1);
                    found[found.length - 1] = hill;
                }
            }
        }
        if (this.blocks.size() > 16384) {
            this.blocks.clear();
        }
        // If another thread stored this block first, its array is kept, and this call still
        // returns the one it built.
        this.blocks.putIfAbsent(key, found);
        return found;
    }

    private static final double[] NONE = new double[0];

    /** Judges whether the hill cell holds a tall, narrow, isolated peak standing over a plain. */
    private double[] survey(final long i, final long j) {
        final float[] own = this.cell(HILL_CELL, i, j);
        final double x0 = i * (double) HILL_CELL;
        final double z0 = j * (double) HILL_CELL;
        // Quick reject: if the cell's highest sample is less than 25 m above the base envelope at
        // the cell's centre, no survey is done.
        if (own[1] - Math.max(0.0, this.bases.at(x0 + HILL_CELL / 2, z0 + HILL_CELL / 2)) < LOW_RISE) {
            return NONE;
        }
        // only the locally highest cell may hold the peak
        for (int dj = -1; dj <= 1; dj++) {
            for (int di = -1; di <= 1; di++) {
                // Neighbours with an equal maximum do not reject, so two tied cells can each
                // report a peak.
                if ((di != 0 || dj != 0) && this.cell(HILL_CELL, i + di, j + dj)[1] > own[1]) {
                    return NONE;
                }
            }
        }
        double tx = x0;
        double tz = z0;
        double top = -Double.MAX_VALUE;
        // The peak is the highest point on an 8 by 8 grid of samples spaced 8 blocks apart inside
        // the cell.
        for (int b = 0; b < 8; b++) {
            for (int a = 0; a < 8; a++) {
                final double x = x0 + (a + 0.5) * HILL_CELL / 8.0;
                final double z = z0 + (b + 0.5) * HILL_CELL / 8.0;
                final double m = this.globe.metres(x, z);
                if (m > top) {
                    top = m;
                    tx = x;
                    tz = z;
                }
            }
        }
        top = Math.max(0.0, top);
        final double metresPerBlock = this.globe.metresPerBlock(tz);
        final double step = 20.0 / metresPerBlock;
        // The rays use 16 directions with 15 steps of 20 m each, reaching 300 m. Samples are
        // clamped at zero, and base becomes the lowest of all of them and the peak.
        final double[] ground = new double[RAYS * STEPS];
        double base = top;
        for (int r = 0; r < RAYS; r++) {
            final double angle = 2.0 * Math.PI * r / RAYS;
            final double dx = Math.cos(angle) * step;
            final double dz = Math.sin(angle) * step;
            for (int s = 0; s < STEPS; s++) {
                final double m = Math.max(0.0, this.globe.metres(tx + dx * (s + 1), tz + dz * (s + 1)));
                ground[r * STEPS + s] = m;
                base = Math.min(base, m);
            }
        }
        final double rise = top - base;
        if (rise < 40.0) {
            return NONE;
        }
        double area = 0.0;
        double low = 0.0;
        double plain = 0.0;
        final double ringStep = 20.0;
        for (int r = 0; r < RAYS; r++) {
            for (int s = 0; s < STEPS; s++) {
                final double m = ground[r * STEPS + s];
                // Each sample above half the rise stands for its share of a 20 m ring:
                // 2π(s+1)·400/16 m². The centre adds a 10 m disc.
                if (m > base + rise / 2.0) {
                    area += 2.0 * Math.PI * (s + 1) * ringStep * ringStep / RAYS;
                }
                // Only the outer 8 steps (8 × 16 = 128 samples) count toward plain, and only when
                // they lie in the lowest fifth of the rise.
                if (s >= 7 && m <= base + 0.2 * rise) {
                    plain += 1.0;
                }
            }
            // A ray counts as low when its farthest sample, at 300 m, lies in the lowest fifth of
            // the rise.
            if (ground[r * STEPS + STEPS - 1] <= base + 0.2 * rise) {
                low += 1.0;
            }
        }
        area += Math.PI * ringStep * ringStep / 4.0;
        // narrow is the rise divided by the radius of a disc of equal area. For example, if the
        // first five rings are above half height, area is 12100π m², the radius is 110 m, and a 50
        // m rise gives 0.45, which ramps to 0.55.
        final double narrow = rise / Math.sqrt(area / Math.PI);
        final double alone = low / RAYS;
        plain /= 128.0;
        // Each factor is a 0-to-1 ramp, so a hill fails if any measure is at or below its
        // threshold; full weight needs 60 m of rise, narrow 0.5, alone 0.55 and plain 0.38.
        final double weight = ramp(rise, 40.0, 60.0) * ramp(narrow, NARROW, 0.5) * ramp(alone, ALONE, 0.55)
                * ramp(plain, PLAIN, 0.38);
        return weight <= 0.0 ? NONE : new double[]{tx, tz, weight};
    }

    private static double ramp(final double v, final double from, final double to) {
        // Linear from 0 at from to 1 at to, clamped to that range.
        return class_3532.method_15350((v - from) / (to - from), 0.0, 1.0);
    }

    /**
     * Elevation in metres at block coordinates, and the metres one block spans, which depends only
     * on z.
     */
    public interface Globe {
        double metres(double x, double z);

        double metresPerBlock(double z);
    }

    /** A smoothed upper or lower envelope of the relief, taken over cells within a reach. */
    private final class Envelope {
        private final int cell;
        private final double reach;
        private final boolean high;
        private final ConcurrentHashMap<Long, Float> corners = new ConcurrentHashMap<>();

        Envelope(final int cell, final double reach, final boolean high) {
            this.cell = cell;
            this.reach = reach;
            this.high = high;
        }

        double at(final double x, final double z) {
            final double gx = x / this.cell;
            final double gz = z / this.cell;
            final long i = (long) Math.floor(gx);
            final long j = (long) Math.floor(gz);
            final double fx = gx - i;
            final double fz = gz - j;
            return class_3532.method_16436(fz,
                    class_3532.method_16436(fx, this.corner(i, j), this.corner(i + 1L, j)),
                    class_3532.method_16436(fx, this.corner(i, j + 1L), this.corner(i + 1L, j + 1L)));
        }

        private float corner(final long i, final long j) {
            final long key = HashCommon.mix(i << 32 ^ j & 0xffffffffL);
            final Float known = this.corners.get(key);
            if (known != null) {
                return known;
            }
            // The cell size in metres is taken at the z of the corner's row, so reach covers fewer
            // cells where blocks span more metres.
            final double cellMetres = this.cell * Towers.this.globe.metresPerBlock((double) j * this.cell);
            final int n = (int) Math.ceil(this.reach / cellMetres);
            float best = this.high ? -Float.MAX_VALUE : Float.MAX_VALUE;
            // Corner (i, j) lies where cells i-1 and i meet, so indices from -n to n-1 sit
            // symmetrically around it.
            for (int dj = -n; dj < n; dj++) {
                for (int di = -n; di < n; di++) {
                    // distance from the corner to the nearest edge of the neighbouring cell
                    final double nx = di >= 0 ? (double) di : di + 1;
                    final double nz = dj >= 0 ? (double) dj : dj + 1;
                    // Cells whose nearest edge lies beyond reach are skipped. For base cells at 1
                    // m per block, n is 5; the cell at (4, 0) is 256 m away and kept, while (4, 1)
                    // is about 264 m away and dropped. The touching cells have distance 0, so at
                    // least one cell always counts.
                    if (Math.sqrt(nx * nx + nz * nz) * cellMetres > this.reach) {
                        continue;
                    }
                    final float[] extremes = Towers.this.cell(this.cell, i + di, j + dj);
                    // The upper envelope takes the highest cell maximum; the lower takes the
                    // lowest cell minimum.
                    best = this.high ? Math.max(best, extremes[1]) : Math.min(best, extremes[0]);
                }
            }
            if (this.corners.size() > 65536) {
                this.corners.clear();
            }
            this.corners.put(key, best);
            return best;
        }
    }

    /** The sampled {lowest, highest} elevation within one cell. */
    private float[] cell(final int cell, final long i, final long j) {
        final ConcurrentHashMap<Long, float[]> cells = cell == TOP_CELL ? this.topCells : this.baseCells;
        final long key = HashCommon.mix(i << 32 ^ j & 0xffffffffL);
        final float[] known = cells.get(key);
        if (known != null) {
            return known;
        }
        float low = Float.MAX_VALUE;
        float high = -Float.MAX_VALUE;
        for (int b = 0; b < 4; b++) {
            for (int a = 0; a < 4; a++) {
                // Samples sit at the centres of a 4 by 4 grid of quarter cells, so a 64-block cell
                // is sampled every 16 blocks.
                final float m = (float) this.globe.metres((i + (a + 0.5) / 4.0) * cell, (j + (b + 0.5) / 4.0) * cell);
                low = Math.min(low, m);
                high = Math.max(high, m);
            }
        }
        final float[] extremes = {low, high};
        if (cells.size() > 262144) {
            cells.clear();
        }
        cells.put(key, extremes);
        return extremes;
    }

    private static double smooth(final double t) {
        // Smoothstep: 0 at 0, 1 at 1, 0.5 at 0.5, with zero slope at both ends.
        return t * t * (3.0 - 2.0 * t);
    }
}
