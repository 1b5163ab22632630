package io.lordalix.geography.globe;

import java.util.ArrayList;
import java.util.List;

/**
 * Binary and grey-scale morphology on square grids. Cell {@code (x, y)} is at
 * {@code cells[y * span + x]}.
 */
final class Morphology {

    private Morphology() {
    }

    /** The 8-neighbourhood in clockwise order from east, x to the right and south down. */
    static final int[] NX = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * NX[d] and NY[d] form one offset, so the two tables must keep the same order.
     */
    static final int[] NY = {0, 1, 1, 1, 0, -1, -1, -1};

    /** Morphological dilation of a binary grid with a {@code (2r+1)}-square element. */
    static boolean[] grow(boolean[] cells, int span, int radius) {
        boolean[] across = new boolean[cells.length];
        boolean[] out = new boolean[cells.length];
        for (int y = 0; y < span; y++) {
            int count = 0;
            int row = y * span;
            // The window is primed with cells 0 to radius-1. Each step then adds x+radius and
            // drops x-radius-1, so count covers [x-radius, x+radius] clipped to the row.
            for (int x = 0; x < Math.min(radius, span); x++) if (cells[row + x]) count++;
            for (int x = 0; x < span; x++) {
                if (x + radius < span && cells[row + x + radius]) count++;
                if (x - radius - 1 >= 0 && cells[row + x - radius - 1]) count--;
                across[row + x] = count > 0;
            }
        }
        // Running the same pass down the columns of across completes the separable square element.
        for (int x = 0; x < span; x++) {
            int count = 0;
            for (int y = 0; y < Math.min(radius, span); y++) if (across[y * span + x]) count++;
            for (int y = 0; y < span; y++) {
                if (y + radius < span && across[(y + radius) * span + x]) count++;
                if (y - radius - 1 >= 0 && across[(y - radius - 1) * span + x]) count--;
                out[y * span + x] = count > 0;
            }
        }
        return out;
    }

    /** A square grey-scale erosion by separable min passes; out-of-grid cells are ignored. */
    static float[] lowest(float[] height, int span, int radius) {
        float[] across = new float[height.length];
        float[] out = new float[height.length];
        for (int y = 0; y < span; y++) for (int x = 0; x < span; x++) {
            // The window always includes the cell itself, so MAX_VALUE survives only if the
            // heights do. Math.min lets any NaN in the window spread.
            float low = Float.MAX_VALUE;
            for (int i = Math.max(0, x - radius); i <= Math.min(span - 1, x + radius); i++)
                low = Math.min(low, height[y * span + i]);
            across[y * span + x] = low;
        }
        for (int y = 0; y < span; y++) for (int x = 0; x < span; x++) {
            float low = Float.MAX_VALUE;
            for (int j = Math.max(0, y - radius); j <= Math.min(span - 1, y + radius); j++)
                low = Math.min(low, across[j * span + x]);
            out[y * span + x] = low;
        }
        return out;
    }

    /**
     * Prunes spurs of up to {@code length} cells from a thinned mask: end cells are peeled
     * off for {@code length} rounds, then, newest round first, a peeled cell comes back where
     * it touches a remaining cell with at most one neighbour.
     */
    static void prune(boolean[] on, int span, int length) {
        List<int[]> worn = new ArrayList<>();
        for (int round = 0; round < length; round++) {
            List<Integer> ends = new ArrayList<>();
            for (int k = 0; k < on.length; k++)
                if (on[k] && neighbours(on, span, k) == 1) ends.add(k);
            // The round's ends are collected before any is cleared, so both ends of a two-cell
            // piece vanish in the same round.
            int[] these = ends.stream().mapToInt(Integer::intValue).toArray();
            for (int k : these) on[k] = false;
            worn.add(these);
        }
        for (int round = length - 1; round >= 0; round--) {
            List<Integer> back = new ArrayList<>();
            for (int k : worn.get(round)) {
                int x = k % span, y = k / span;
                for (int d = 0; d < 8; d++) {
                    int q = (y + NY[d]) * span + x + NX[d];
                    // at is checked first, so neighbours is only called for an in-grid q.
                    if (at(on, span, x + NX[d], y + NY[d]) && neighbours(on, span, q) <= 1) {
                        back.add(k);
                        break;
                    }
                }
            }
            for (int k : back) on[k] = true;
        }
    }

    private static int neighbours(boolean[] on, int span, int k) {
        int x = k % span, y = k / span;
        int count = 0;
        for (int d = 0; d < 8; d++)
            if (at(on, span, x + NX[d], y + NY[d])) count++;
        return count;
    }

    static float at(float[] grid, int span, int x, int y) {
        return x < 0 || y < 0 || x >= span || y >= span ? 0 : grid[y * span + x];
    }

    static boolean at(boolean[] cells, int span, int x, int y) {
        return x >= 0 && y >= 0 && x < span && y < span && cells[y * span + x];
    }

    /**
     * Thins a mask to one-cell-wide lines with two alternating sub-iterations whose deletion
     * rules are in {@link #THIN}. Border cells are never touched.
     *
     * <p>Only a cell next to a deletion can newly become removable, so after the first round
     * each pass re-examines the surviving eight-neighbours of the last deletions rather than
     * every cell.</p>
     */
    static boolean[] thin(boolean[] solid, int span) {
        // The caller's mask is left unchanged.
        boolean[] work = solid.clone();
        int n = work.length;
        // One work list per pass; marked keeps a cell in each list at most once.
        int[][] dirty = {new int[n], new int[n]};
        boolean[][] marked = {new boolean[n], new boolean[n]};
        int[] count = new int[2];
        int[] clear = new int[n];
        // Border cells are never queued, so k + ring[r] is always inside the grid without a check.
        for (int y = 1; y < span - 1; y++) for (int x = 1; x < span - 1; x++) {
            int k = y * span + x;
            if (work[k]) for (int pass = 0; pass < 2; pass++) {
                dirty[pass][count[pass]++] = k;
                marked[pass][k] = true;
            }
        }
        // The ring runs N, NE, E, SE, S, SW, W, NW in index offsets, matching the bit order of
        // THIN.
        int[] ring = {-span, -span + 1, 1, span + 1, span, span - 1, -1, -span - 1};
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int pass = 0; pass < 2; pass++) {
                int[] list = dirty[pass];
                int m = count[pass];
                int cleared = 0;
                count[pass] = 0;
                for (int i = 0; i < m; i++) {
                    int k = list[i];
                    marked[pass][k] = false;
                    if (!work[k]) continue;
                    int bits = 0;
                    for (int r = 0; r < 8; r++) if (work[k + ring[r]]) bits |= 1 << r;
                    // Every decision in a pass reads work before that pass's deletions, which are
                    // applied only after the scan.
                    if (THIN[pass][bits]) clear[cleared++] = k;
                }
                for (int i = 0; i < cleared; i++) work[clear[i]] = false;
                // Set interior neighbours of cleared cells are queued again for both passes.
                for (int i = 0; i < cleared; i++) for (int r = 0; r < 8; r++) {
                    int q = clear[i] + ring[r];
                    int qx = q % span, qy = q / span;
                    if (!work[q] || qx < 1 || qy < 1 || qx >= span - 1 || qy >= span - 1) continue;
                    for (int other = 0; other < 2; other++) if (!marked[other][q]) {
                        marked[other][q] = true;
                        dirty[other][count[other]++] = q;
                    }
                }
                changed |= cleared > 0;
            }
        }
        return work;
    }

    /** Per pass, whether a cell with each neighbour set may be deleted. */
    private static final boolean[][] THIN = new boolean[2][256];

    static {
        // Bit k is the neighbour at ring[k] in thin: north, and clockwise from there.
        for (int bits = 0; bits < 256; bits++) {
            boolean[] around = new boolean[8];
            for (int k = 0; k < 8; k++) around[k] = (bits >> k & 1) != 0;
            // These are the Zhang-Suen conditions. Fewer than two neighbours keeps line ends and
            // isolated cells, and more than six keeps interior cells.
            int count = Integer.bitCount(bits);
            int turns = 0;
            // turns counts unset-to-set steps around the ring. Exactly one means the set
            // neighbours form a single run, so deleting the cell cannot split them.
            for (int k = 0; k < 8; k++) if (!around[k] && around[(k + 1) % 8]) turns++;
            if (count < 2 || count > 6 || turns != 1) continue;
            THIN[0][bits] = (!around[0] || !around[2] || !around[4]) && (!around[2] || !around[4] || !around[6]);
            THIN[1][bits] = (!around[0] || !around[2] || !around[6]) && (!around[0] || !around[4] || !around[6]);
        }
    }

    /** Labels 8-connected components from 1 upwards; unset cells stay 0. */
    static int[] label(boolean[] cells, int span) {
        int[] labels = new int[cells.length];
        int next = 0;
        int[] queue = new int[cells.length];
        for (int start = 0; start < cells.length; start++) {
            // Cells are labelled when queued, so each enters the queue at most once and
            // cells.length slots suffice.
            if (!cells[start] || labels[start] != 0) continue;
            next++;
            labels[start] = next;
            int head = 0, tail = 0;
            queue[tail++] = start;
            while (head < tail) {
                int k = queue[head++];
                int x = k % span, y = k / span;
                for (int d = 0; d < 8; d++) {
                    int qx = x + NX[d], qy = y + NY[d];
                    if (!at(cells, span, qx, qy) || labels[qy * span + qx] != 0) continue;
                    labels[qy * span + qx] = next;
                    queue[tail++] = qy * span + qx;
                }
            }
        }
        return labels;
    }

    /**
     * The morphological opening with a disc of the given radius - erode, then dilate -
     * computed with row prefix sums. A cell whose disc reaches outside the grid is eroded.
     */
    static boolean[] open(boolean[] cells, int span, int radius) {
        int[] half = new int[2 * radius + 1];
        for (int j = -radius; j <= radius; j++) {
            half[j + radius] = -1;
            for (int i = 0; i <= radius; i++) {
                // The radius * radius + radius bound rounds the disc's rim. For radius 2 the
                // half-widths are 1, 2, 2, 2, 1.
                if (i * i + j * j <= radius * radius + radius) half[j + radius] = i;
            }
        }
        int[] sums = rowSums(cells, span);
        boolean[] eroded = new boolean[cells.length];
        for (int y = 0; y < span; y++) for (int x = 0; x < span; x++) {
            if (!cells[y * span + x]) continue;
            boolean fits = true;
            for (int j = -radius; j <= radius && fits; j++) {
                int w = half[j + radius];
                if (w < 0) continue;
                int py = y + j, x0 = x - w, x1 = x + w;
                // A cell whose disc falls partly outside the grid does not fit, so it is eroded.
                fits = py >= 0 && py < span && x0 >= 0 && x1 < span
                    && run(sums, span, py, x0, x1) == x1 - x0 + 1;
            }
            eroded[y * span + x] = fits;
        }
        sums = rowSums(eroded, span);
        boolean[] opened = new boolean[cells.length];
        for (int y = 0; y < span; y++) for (int x = 0; x < span; x++) {
            boolean hit = false;
            for (int j = -radius; j <= radius && !hit; j++) {
                int w = half[j + radius];
                int py = y + j;
                if (w < 0 || py < 0 || py >= span) continue;
                // Dilation clips the disc to the grid instead of rejecting it.
                hit = run(sums, span, py, Math.max(0, x - w), Math.min(span - 1, x + w)) > 0;
            }
            opened[y * span + x] = hit;
        }
        return opened;
    }

    private static int[] rowSums(boolean[] cells, int span) {
        // Each row gets span+1 entries with a leading zero, so run needs no edge case at x0 = 0.
        int[] sums = new int[span * (span + 1)];
        for (int y = 0; y < span; y++) for (int x = 0; x < span; x++)
            sums[y * (span + 1) + x + 1] = sums[y * (span + 1) + x] + (cells[y * span + x] ? 1 : 0);
        return sums;
    }

    private static int run(int[] sums, int span, int y, int x0, int x1) {
        return sums[y * (span + 1) + x1 + 1] - sums[y * (span + 1) + x0];
    }
}
