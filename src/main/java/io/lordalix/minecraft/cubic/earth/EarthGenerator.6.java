package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.util.Arrays;

import javax.annotation.Nullable;
import net.minecraft.class_3532;

public final class EarthGenerator extends SurfaceGenerator {
    private final MercatorGrid grid;
    private final GlobalElevation.Tiles ground;
    private final GlobalElevation[] plain = new GlobalElevation[16];
    @Nullable
    private final WorldCoverSource cover;

    /** Unit directions around the compass in eighths; the even indices are the four axes. */
    private final static double[] RING_X = {1, 0.7071, 0, -0.7071, -1, -0.7071, 0, 0.7071};
    private final static double[] RING_Z = {0, 0.7071, 1, 0.7071, 0, -0.7071, -1, -0.7071};

    private record Reaches(double[] levels, boolean[] drownedLevels, float[] samples, long[] drowned, long[] falling,
                           @Nullable float[] drownedLand) {}

    private record Survey(float[] metres, byte[] kind, double relief) {}

    /** The no-sea mask; its length is the number of mask words per cell. */
    private static final long[] NO_SEA = new long[4];

    /** Small pieces of water (under 8 cells, cells joined where their heights differ by at
     * most 8) of at most 64 cells that touch at least two large pieces whose levels lie 20 or
     * more apart: each of their cells within 4 of that range gets the nearest of those levels.
     * Every other cell is NaN; null when no cell qualifies. */
    @Nullable
    private static float[] fallingWater(int span, float[] water, @Nullable float[] sunk, boolean[] seaAt,
                                        IntArrayFIFOQueue queue) {
        int count = span * span;
        float[] height = new float[count];
        for (int at = 0; at < count; at++)
            height[at] = seaAt[at] ? Float.NaN : sunk != null && !Float.isNaN(sunk[at]) ? sunk[at] : water[at];
        int[] piece = new int[count];
        Arrays.fill(piece, -1);
        IntArrayList sizes = new IntArrayList();
        IntArrayList members = new IntArrayList();
        FloatArrayList levels = new FloatArrayList();
        float[] heights = new float[count];
        // Label the pieces and keep each one's lower-quartile height as its level.
        for (int start = 0; start < count; start++) {
            if (piece[start] < 0 && !Float.isNaN(height[start])) {
                int id = sizes.size();
                int size = 0;
                piece[start] = id;
                // The queue must be empty on entry. Every loop drains it, so it is also empty on
                // return.
                queue.enqueue(start);
                while (!queue.isEmpty()) {
                    int at = queue.dequeueInt();
                    int i = at % span, j = at / span;
                    heights[size++] = height[at];
                    for (int dj = -1; dj <= 1; dj++)
                        for (int di = -1; di <= 1; di++) {
                            int ni = i + di, nj = j + dj;
                            // n may be out of range or wrap into another row, but it is only read
                            // after the bounds test passes.
                            int n = nj * span + ni;
                            if (ni >= 0 && nj >= 0 && ni < span && nj < span && piece[n] < 0 && !Float.isNaN(height[n])
                                    && !(Math.abs(height[n] - height[at]) > 8.0)) {
                                piece[n] = id;
                                queue.enqueue(n);
                            }
                        }
                }
                Arrays.sort(heights, 0, size);
                sizes.add(size);
                // This is the lower quartile: for a piece of 10 cells it is the sorted height at
                // index 2. heights is reused, and only its first size entries belong to this
                // piece.
                levels.add(heights[size / 4]);
            }
        }
        float[] falling = null;
        boolean[] seen = new boolean[count];
        FloatArrayList beside = new FloatArrayList();
        // Join touching small pieces and collect the levels of the large pieces around them.
        for (int start = 0; start < count; start++) {
            // The second pass ignores height, so any touching small pieces form one group. seen
            // keeps each cell in only one group.
            if (!seen[start] && piece[start] >= 0 && sizes.getInt(piece[start]) < 8) {
                seen[start] = true;
                queue.enqueue(start);
                members.clear();
                beside.clear();
                while (!queue.isEmpty()) {
                    int at = queue.dequeueInt();
                    int i = at % span, j = at / span;
                    members.add(at);
                    for (int dj = -1; dj <= 1; dj++)
                        for (int di = -1; di <= 1; di++) {
                            int ni = i + di, nj = j + dj;
                            int n = nj * span + ni;
                            if (ni >= 0 && nj >= 0 && ni < span && nj < span && piece[n] >= 0) {
                                if (sizes.getInt(piece[n]) >= 8) {
                                    // Levels are kept distinct, so two large pieces at the same
                                    // level count only once toward the two needed.
                                    if (!beside.contains(levels.getFloat(piece[n]))) beside.add(levels.getFloat(piece[n]));
                                } else if (!seen[n]) {
                                    seen[n] = true;
                                    queue.enqueue(n);
                                }
                            }
                        }
                }
                if (members.size() <= 64 && beside.size() >= 2) {
                    float low = Float.POSITIVE_INFINITY, high = Float.NEGATIVE_INFINITY;
                    for (int k = 0; k < beside.size(); k++) {
                        low = Math.min(low, beside.getFloat(k));
                        high = Math.max(high, beside.getFloat(k));
                    }
                    // Example: large levels 100 and 130 lie 30 apart, so cells from 96 to 134 are
                    // assigned. A cell at 112 takes 100 (12 away, against 18). On a tie, the level
                    // met first is kept.
                    if (!(high - low < 20.0)) {
                        for (int m = 0; m < members.size(); m++) {
                            int at = members.getInt(m);
                            if (!(height[at] < low - 4.0F) && !(height[at] > high + 4.0F)) {
                                float nearest = Float.NaN;
                                for (int k = 0; k < beside.size(); k++)
                                    if (Float.isNaN(nearest) || Math.abs(beside.getFloat(k) - height[at])
                                            < Math.abs(nearest - height[at]))
                                        nearest = beside.getFloat(k);
                                // The array is allocated on first use, so null comes back when
                                // nothing qualifies.
                                if (falling == null) {
                                    falling = new float[count];
                                    Arrays.fill(falling, Float.NaN);
                                }
                                falling[at] = nearest;
                            }
                        }
                    }
                }
            }
        }
        return falling;
    }

    /** For the inner 16x16 starting at {@code first}: a ground cell lower than the water met
     * within six cells along at least two axes, and walled on all four axes by ground or water
     * at least that high, gets the highest such water level. Every other cell is NaN. */
    private static float[] drownedLand(int span, int first, float[] ground, float[] sunk) {
        // The inner block needs first + 16 <= span.
        float[] land = new float[256];
        Arrays.fill(land, Float.NaN);
        for (int j = 0; j < 16; j++)
            for (int i = 0; i < 16; i++) {
                int at = (j + first) * span + i + first;
                if (Float.isNaN(ground[at])) continue;
                float[] wall = new float[4];
                int wet = 0;
                float level = Float.NaN;
                for (int d = 0; d < 4; d++) {
                    wall[d] = Float.NaN;
                    for (int step = 1; step <= 6; step++) {
                        // RING values are cast to int. Only even indices are used here, where the
                        // values are exactly 0 or plus or minus 1.
                        int ni = i + first + (int) RING_X[2 * d] * step, nj = j + first + (int) RING_Z[2 * d] * step;
                        if (ni < 0 || nj < 0 || ni >= span || nj >= span) break;
                        int n = nj * span + ni;
                        if (!Float.isNaN(sunk[n])) {
                            wet++;
                            level = Float.isNaN(level) ? sunk[n] : Math.max(level, sunk[n]);
                            // Reaching water closes the axis outright. Ground closes it only if
                            // its highest point before the walk ends is at least the level.
                            wall[d] = Float.POSITIVE_INFINITY;
                            break;
                        }
                        if (Float.isNaN(ground[n])) break;
                        wall[d] = Math.max(Float.isNaN(wall[d]) ? Float.NEGATIVE_INFINITY : wall[d], ground[n]);
                    }
                }
                int closed = 0;
                for (int d = 0; d < 4; d++)
                    if (!Float.isNaN(wall[d]) && wall[d] >= level) closed++;
                if (wet >= 2 && closed == 4 && ground[at] < level) land[j * 16 + i] = level;
            }
        return land;
    }

    /** The drowned water level at a block, from the four 64-block samples around it: positive
     * when all four are under water (banks at least as high count as under), negative when only
     * some are, NaN when none are. */
    private double drownedLevel(int x, int z) {
        double spacing = 64.0;
        int sx = class_3532.method_15357(x / spacing - 0.5), sz = class_3532.method_15357(z / spacing - 0.5);
        if (!mayDrown(Math.floorDiv(sx, 16), Math.floorDiv(sz, 16))) return Double.NaN;
        if (FAST_DROWNED && !mayBeDrowned(sx, sz)) return Double.NaN;
        // Only the cell holding (sx, sz) is asked here, and a null drownedLand there ends the
        // lookup.
        if (reachLevels(Math.floorDiv(sx, 16), Math.floorDiv(sz, 16)).drownedLand == null) return Double.NaN;
        int under = 0, banks = 0;
        double level = Double.NaN;
        float[] heights = new float[4];
        for (int c = 0; c < 4; c++) {
            int nx = sx + (c & 1), nz = sz + (c >> 1);
            // Samples are grouped 16 to a cell. floorDiv and floorMod keep the cell and index
            // right for negative sample numbers; for example, sample -1 is index 15 of cell -1.
            int n = Math.floorMod(nz, 16) * 16 + Math.floorMod(nx, 16);
            Reaches near = reachLevels(Math.floorDiv(nx, 16), Math.floorDiv(nz, 16));
            Survey survey = survey(Math.floorDiv(nx, 16), Math.floorDiv(nz, 16));
            heights[c] = survey.kind[n] == 0 ? survey.metres[n] : Float.NaN;
            // The drowned bit takes precedence; drownedLand is consulted only when that bit is
            // clear.
            float found = (near.drowned[n >> 6] >>> (n & 63) & 1) != 0 ? near.samples[n]
                    : near.drownedLand != null ? near.drownedLand[n] : Float.NaN;
            if (!Float.isNaN(found)) {
                under++;
                level = Double.isNaN(level) ? found : Math.max(level, found);
            }
        }
        for (int c = 0; c < 4 && under > 0; c++)
            if (!Float.isNaN(heights[c]) && heights[c] >= level) banks++;
        // A ground sample at least as high as the level counts as a bank. When every sample is
        // either under water or a bank, and at least one is a bank, the block counts as fully
        // under.
        if (under > 0 && under + banks == 4 && banks > 0) under = 4;
        // The level is raised to at least 0.001 so the sign still tells full cover (positive) from
        // partial cover (negative), even for levels at or below zero.
        return under == 4 ? Math.max(0.001, level) : under > 0 ? -Math.max(0.001, level) : Double.NaN;
    }

    /** Setting lordalix.far.fastDrowned to false skips the cover prefilter {@link #mayBeDrowned}. */
    private static final boolean FAST_DROWNED = !"false".equals(System.getProperty("lordalix.far.fastDrowned"));
    private static final int DROWN_GAP = 6;

    /** Cheap cover test for the four samples at and beside (sx, sz): true when one of them is
     * water, or one that is not unclassified has water within {@link #DROWN_GAP} pixels along
     * two of the four axes before an unclassified pixel. */
    private boolean mayBeDrowned(int sx, int sz) {
        // The masks cover a 2x2 block of cells from the cell holding sx - DROWN_GAP. Every tested
        // sample lies between sx - DROWN_GAP and sx + 1 + DROWN_GAP, so this fits only while
        // DROWN_GAP stays at 7 or less; beyond that the index in coverKind leaves 0..3.
        int bx = Math.floorDiv(sx - DROWN_GAP, 16), bz = Math.floorDiv(sz - DROWN_GAP, 16);
        // Masks of the up to four cells touched, fetched once each.
        long[][] masks = new long[4][];
        for (int c = 0; c < 4; c++) {
            int nx = sx + (c & 1), nz = sz + (c >> 1);
            byte kind = coverKind(masks, bx, bz, nx, nz);
            if (kind == WET) return true;
            // Unclassified samples are not tested further.
            if (kind == OPEN) continue;
            int ways = 0;
            for (int d = 0; d < 4 && ways < 2; d++)
                for (int step = 1; step <= DROWN_GAP; step++) {
                    // A direction counts once water is met. Dry land is walked past, and an
                    // unclassified pixel ends the walk.
                    byte along = coverKind(masks, bx, bz, nx + (int) RING_X[2 * d] * step, nz + (int) RING_Z[2 * d] * step);
                    if (along == WET) {
                        ways++;
                        break;
                    }
                    if (along == OPEN) break;
                }
            if (ways >= 2) return true;
        }
        return false;
    }

    private byte coverKind(long[][] masks, int bx, int bz, int sx, int sz) {
        int cx = Math.floorDiv(sx, 16), cz = Math.floorDiv(sz, 16);
        int m = (cz - bz) * 2 + cx - bx;
        long[] mask = masks[m];
        if (mask == null) mask = masks[m] = coverWater(cx, cz);
        int k = Math.floorMod(sz, 16) * 16 + Math.floorMod(sx, 16);
        if ((mask[k >> 6] >>> (k & 63) & 1) != 0) return WET;
        return (mask[NO_SEA.length + (k >> 6)] >>> (k & 63) & 1) != 0 ? OPEN : DRY_LAND;
    }

    private final java.util.concurrent.ConcurrentHashMap<Long, Boolean> mayDrown =
            new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.ConcurrentHashMap<Long, long[]> coverWater =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** What {@link #coverKind} reports for one cover pixel. */
    private static final byte DRY_LAND = 0, WET = 1, FLAT = 2, OPEN = 3;

    /** Whether the 7x7 cells around this one hold a 3x3 patch of cover pixels that are all
     * water. Memoised per cell. */
    private boolean mayDrown(int cx, int cz) {
        long key = HashCommon.mix(((long) cx << 32) | (cz & 0xFFFFFFFFL));
        Boolean known = mayDrown.get(key);
        if (known != null) return known;
        // Seven cells of 16 pixels a side.
        int span = 112;
        boolean[] wet = new boolean[span * span];
        boolean any = false;
        for (int wj = 0; wj <= 6; wj++)
            for (int wi = 0; wi <= 6; wi++) {
                long[] mask = coverWater(cx - 3 + wi, cz - 3 + wj);
                for (int k = 0; k < 256; k++)
                    if ((mask[k >> 6] >>> (k & 63) & 1) != 0) {
                        wet[(wj * 16 + k / 16) * span + wi * 16 + k % 16] = true;
                        any = true;
                    }
            }
        boolean found = false;
        // The outer ring is skipped so each 3x3 patch lies inside the window. With no water
        // anywhere, the scan is skipped.
        for (int j = 1; any && !found && j < span - 1; j++)
            for (int i = 1; i < span - 1 && !found; i++) {
                found = true;
                for (int dj = -1; dj <= 1 && found; dj++)
                    for (int di = -1; di <= 1; di++)
                        if (!wet[(j + dj) * span + i + di]) {
                            found = false;
                            break;
                        }
            }
        // The whole cache is dropped once it passes 2^20 entries. Racing threads may compute the
        // same cell twice, and putIfAbsent keeps the first value stored.
        if (mayDrown.size() > (1 << 20)) mayDrown.clear();
        mayDrown.putIfAbsent(key, found);
        return found;
    }

    private boolean dry(int cx, int cz) {
        long[] mask = coverWater(cx, cz);
        for (int w = 0; w < NO_SEA.length; w++) if (mask[w] != 0) return false;
        return true;
    }

    /** Whether pixel k of the cell is unclassified in the land cover. */
    private boolean open(int cx, int cz, int k) {
        return (coverWater(cx, cz)[NO_SEA.length + (k >> 6)] >>> (k & 63) & 1) != 0;
    }

    /** The cell's sea mask, skipping the water survey where the cover shows no water. */
    private long[] seaOf(int cx, int cz) {
        // NO_SEA is shared by every dry cell, so callers must not write into the returned array.
        return dry(cx, cz) ? NO_SEA : waterCell(cx, cz).sea;
    }

    /** One 1024-block cell's 16x16 cover pixels as bitmasks: water (code 80) in the first
     * words, unclassified (code 0) in the words after. Memoised. */
    private long[] coverWater(int cx, int cz) {
        long key = HashCommon.mix(((long) cx << 32) | (cz & 0xFFFFFFFFL));
        long[] known = coverWater.get(key);
        if (known != null) return known;
        int words = NO_SEA.length;
        // The mask holds four words (256 bits) of water bits, then four words of unclassified
        // bits. Pixel k = j * 16 + i is bit k & 63 of word k >> 6.
        long[] mask = new long[2 * words];
        double step = 64.0;
        for (int j = 0; j < 16; j++)
            for (int i = 0; i < 16; i++) {
                // Pixels are sampled at their centres, 64 blocks apart, so the 16 pixels of a cell
                // span 1024 blocks.
                var point = grid.geographic(cx * 1024.0 + (i + 0.5) * step, cz * 1024.0 + (j + 0.5) * step);
                int k = j * 16 + i;
                int code = cover.code(point.latitude(), point.longitude(), 2);
                if (code == 80) mask[k >> 6] |= 1L << (k & 63);
                else if (code == 0) mask[words + (k >> 6)] |= 1L << (k & 63);
            }
        // As in mayDrown, the whole cache is dropped once it passes 2^18 entries.
        if (coverWater.size() > (1 << 18)) coverWater.clear();
        coverWater.putIfAbsent(key, mask);
        return mask;
    }

    /** Whether the mean shore height toward the ground neighbours of (i, j) on the four axes
     * lies no more than 24 below the water level. */
    private boolean drownedShores(int cx, int cz, int span, float[] ground, int i, int j, float level) {
        double sum = 0;
        int count = 0;
        for (int d = 0; d < 8; d += 2) {
            int ni = i + (int) RING_X[d], nj = j + (int) RING_Z[d];
            if (ni < 0 || nj < 0 || ni >= span || nj >= span) continue;
            if (Float.isNaN(ground[nj * span + ni])) continue;
            sum += shoreHeight(cx, cz, i, j, ni, nj);
            count++;
        }
        // With no ground neighbour to measure, the level passes.
        return count == 0 || sum / count >= level - 24;
    }

    /** The ground height where the coast lies between a wet pixel and its dry neighbour, found
     * by bisecting the land cover between them. */
    private double shoreHeight(int cx, int cz, int wi, int wj, int di, int dj) {
        double step = 64.0;
        // Pixel indices are relative to the 7x7 cell window centred on (cx, cz), the same layout
        // as in mayDrown. Bisection starts with (wi, wj) taken as water.
        double ox = (cx - 3) * 1024.0, oz = (cz - 3) * 1024.0;
        double wet = 0, dry = 1;
        double x0 = ox + (wi + 0.5) * step, z0 = oz + (wj + 0.5) * step;
        double dx = (di - wi) * step, dz = (dj - wj) * step;
        // Four halvings leave a bracket of 1/16 of the pixel gap, which is 4 blocks. If every
        // probe is dry, the ground is read at t = 1/32, 2 blocks from the wet centre.
        for (int step16 = 0; step16 < 4; step16++) {
            double t = (wet + dry) / 2;
            var point = grid.geographic(x0 + dx * t, z0 + dz * t);
            if (cover.code(point.latitude(), point.longitude(), 2) == 80) wet = t;
            else dry = t;
        }
        // The ground at the middle of the last bracket.
        double t = (wet + dry) / 2;
        return plain[12].metres(x0 + dx * t, z0 + dz * t);
    }

}
