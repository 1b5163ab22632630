package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.CubeKey;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.BitSet;

import javax.annotation.Nullable;

/**
 * Which sub-cells of a far page lie within the drawn cubes of the real world.
 *
 * <p>The test is answered in one of two ways, picked once per page by {@link #fits}. While every
 * cube key the page can touch fits {@link CubeKey}'s packed range, the drawn cubes near the page
 * are flattened into vertical runs per column and turned into one row bitset per grid cell,
 * covering the page's {@code 16 x 16} cells and a one-cell border. Outside that grid, or when the
 * keys do not fit, {@link #reference} checks every cube a sub-cell touches.
 */
final class FarCoverage {
    /**
     * The page's 16 cells plus a one-cell border on each side, so a cell at x is stored at x + 1.
     */
    private static final int WIDTH = 18;

    private final int level, x0, z0, bottom, rows;
    private final char[] drops;
    private final @Nullable LongOpenHashSet drawn;
    private final boolean referenceOnly;
    // One row bitset of covered sub-cells per grid cell, null when nothing is covered
    private final @Nullable BitSet[] covered;

    FarCoverage(int level, int x0, int z0, int bottom, int rows, char[] drops, @Nullable LongOpenHashSet drawn) {
        this.level = level;
        this.x0 = x0;
        this.z0 = z0;
        this.bottom = bottom;
        this.rows = rows;
        this.drops = drops;
        this.drawn = drawn;

        // v is blocks per sub-cell and cubes is cubes per cell side, at least one: level 6 gives v
        // = 64 and cubes = 4, level 3 gives v = 8 and cubes = 1.
        int v = 1 << level, cubes = Math.max(1, v >> 4);
        referenceOnly = !fits(x0, z0, bottom, rows, v, cubes);
        if (drawn == null || drawn.isEmpty() || referenceOnly) {
            covered = null;
            return;
        }

        int baseX = x0 >> 4, baseZ = z0 >> 4;

        // Column -> the cube heights drawn in it, limited to the cubes the page's grid can reach
        int minX = (x0 - v) >> 4, maxX = (x0 + 16 * v) >> 4;
        int minZ = (z0 - v) >> 4, maxZ = (z0 + 16 * v) >> 4;
        var columns = new Long2ObjectOpenHashMap<IntArrayList>();
        if (cubes == 1) {
            for (var it = drawn.iterator(); it.hasNext(); ) {
                long k = it.nextLong();
                int cx = CubeKey.x(k), cz = CubeKey.z(k);
                if (cx >= minX && cx <= maxX && cz >= minZ && cz <= maxZ) add(columns, cx, CubeKey.y(k), cz);
            }
        } else {
            // Several cubes to a cell: a cell's layer counts only when all of its cubes are drawn
            var counts = new Long2IntOpenHashMap();
            for (var it = drawn.iterator(); it.hasNext(); ) {
                long k = it.nextLong();
                // Snaps a cube to the first cube of its cell, counting from the page's own cube:
                // with baseX = 10 and cubes = 4, cube 7 maps to 10 + floorDiv(-3, 4) * 4 = 6.
                int cx = baseX + Math.floorDiv(CubeKey.x(k) - baseX, cubes) * cubes;
                int cz = baseZ + Math.floorDiv(CubeKey.z(k) - baseZ, cubes) * cubes;
                if (cx >= minX && cx <= maxX && cz >= minZ && cz <= maxZ) counts.addTo(CubeKey.pack(cx, CubeKey.y(k), cz), 1);
            }
            // drawn is a set, so a count reaches cubes * cubes only when every cube of the cell's
            // footprint at that height is drawn.
            int full = cubes * cubes;
            for (var entry : counts.long2IntEntrySet()) {
                if (entry.getIntValue() == full) {
                    long key = entry.getLongKey();
                    add(columns, CubeKey.x(key), CubeKey.y(key), CubeKey.z(key));
                }
            }
        }
        if (columns.isEmpty()) {
            covered = null;
            return;
        }
        var runs = new Long2ObjectOpenHashMap<int[]>();
        for (var entry : columns.long2ObjectEntrySet()) runs.put(entry.getLongKey(), runs(entry.getValue()));

        covered = new BitSet[WIDTH * WIDTH];
        // Block height of the bottom of sub-cell row 0.
        long baseY = bottom * (16L * v);
        for (int z = -1; z <= WIDTH - 2; z++) {
            for (int x = -1; x <= WIDTH - 2; x++) {
                int[] spans = runs.get(CubeKey.column(x0 + x * v >> 4, z0 + z * v >> 4));
                if (spans == null) continue;
                // Border cells take the drop of the nearest page cell, as reference does.
                int drop = drops[Math.clamp(z, 0, 15) * 16 + Math.clamp(x, 0, 15)];
                // Drops are in 1/256 block. They are rounded up for the bottom and down for the
                // top, so a sub-cell only partly inside a run stays uncovered.
                int ceilDrop = (drop + 256 - 1) / 256, floorDrop = drop / 256;
                BitSet bits = null;
                // Each run of cubes covers the sub-cells lying wholly inside it once lowered by the drop
                for (int i = 0; i < spans.length; i += 2) {
                    // The lowest and highest rows whose lowered span lies within the run's blocks.
                    // These are the same bounds reference tests cube by cube.
                    long low = Math.ceilDiv(spans[i] * 16L + ceilDrop - baseY, v);
                    long high = Math.floorDiv(spans[i + 1] * 16L + 15 + floorDrop - (v - 1) - baseY, v);
                    // Clamped to the rows the grid stores, -1 to rows.
                    int from = (int) Math.max(-1, low), to = (int) Math.min(rows, high);
                    if (from <= to) {
                        if (bits == null) bits = new BitSet(rows + 2);
                        // Bits are shifted up by one so that row -1 is bit 0.
                        bits.set(from + 1, to + 2);
                    }
                }
                covered[(z + 1) * WIDTH + x + 1] = bits;
            }
        }
    }

    /**
     * Whether the sub-cell at {@code (x, vy, z)} lies wholly within drawn cubes.
     */
    boolean drawn(int x, int vy, int z) {
        if (drawn == null || drawn.isEmpty()) return false;
        // Anything beyond the grid's border or its rows is answered by the exact test.
        if (referenceOnly || x < -1 || x > 16 || z < -1 || z > 16 || vy < -1 || vy > rows) return reference(x, vy, z);
        if (covered == null) return false; // no drawn column near the page
        BitSet bits = covered[(z + 1) * WIDTH + x + 1];
        return bits != null && bits.get(vy + 1);
    }

    private static void add(Long2ObjectOpenHashMap<IntArrayList> columns, int x, int y, int z) {
        columns.computeIfAbsent(CubeKey.column(x, z), k -> new IntArrayList()).add(y);
    }

    /**
     * The {@code lo, hi} spans of consecutive values in {@code ys}, ascending.
     */
    private static int[] runs(IntArrayList ys) {
        int[] sorted = ys.toIntArray();
        Arrays.sort(sorted);
        var spans = new IntArrayList();
        // ys is never empty, because a column's list is made together with its first value. For
        // example, {3, 1, 2, 7} gives {1, 3, 7, 7}.
        int lo = sorted[0], hi = lo;
        for (int i = 1; i < sorted.length; i++) {
            if (sorted[i] == hi + 1) hi = sorted[i];
            else {
                spans.add(lo);
                spans.add(hi);
                lo = hi = sorted[i];
            }
        }
        spans.add(lo);
        spans.add(hi);
        return spans.toIntArray();
    }

    /**
     * Whether every cube the page's grid can touch fits the packed range of {@link CubeKey}:
     * 22 signed bits across and 20 up.
     */
    private static boolean fits(int x0, int z0, int bottom, int rows, int v, int cubes) {
        // A cell spans cubes cubes, so the far edge adds cubes - 1. Longs keep these sums from
        // overflowing.
        long minX = Math.floorDiv((long) x0 - v, 16), maxX = Math.floorDiv(x0 + 16L * v, 16) + cubes - 1;
        long minZ = Math.floorDiv((long) z0 - v, 16), maxZ = Math.floorDiv(z0 + 16L * v, 16) + cubes - 1;
        // Below: one sub-cell and the largest drop
        long baseY = bottom * (16L * v);
        // A char drop is below 65536 / 256 = 256 blocks. The top is the upper edge of the row
        // above the last.
        long minY = Math.floorDiv(baseY - v - 256, 16), maxY = Math.floorDiv(baseY + (rows + 1L) * v, 16);
        // 22 signed bits hold -2^21 to 2^21 - 1, and 20 signed bits hold -2^19 to 2^19 - 1.
        return minX >= -(1 << 21) && maxX < (1 << 21)
                && minZ >= -(1 << 21) && maxZ < (1 << 21)
                && minY >= -(1 << 19) && maxY < (1 << 19);
    }

    /**
     * The exact test: every cube the sub-cell touches is drawn.
     */
    private boolean reference(int x, int vy, int z) {
        int v = 1 << level;
        int drop = drops[Math.clamp(z, 0, 15) * 16 + Math.clamp(x, 0, 15)];
        int bx = x0 + x * v, by = bottom * (16 << level) + vy * v, bz = z0 + z * v;
        // The sub-cell's vertical span lowered by the drop, rounded out to whole blocks
        int low = by - (drop + 256 - 1) / 256, high = by + v - 1 - drop / 256;
        int cubes = Math.max(1, v >> 4);
        // A sub-cell wider than a cube covers cubes x cubes columns, and every cube from its
        // lowered bottom to its top must be drawn.
        for (int cy = low >> 4; cy <= high >> 4; cy++)
            for (int cz = bz >> 4; cz < (bz >> 4) + cubes; cz++)
                for (int cx = bx >> 4; cx < (bx >> 4) + cubes; cx++)
                    if (!drawn.contains(CubeKey.pack(cx, cy, cz))) return false;
        return true;
    }
}
