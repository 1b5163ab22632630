package io.lordalix.geography.globe;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds zeros in an elevation tile that are too small or thin to be sea and
 * fills them from the measured values around them.
 */
final class StrayZeros {
    /** The least pixel count of a sea region at zoom 15; a quarter of it per zoom level coarser. */
    static final int SEA_PIXELS = 1024;

    /** The opening radius, in pixels, at zoom 15; one less per zoom level coarser. */
    static final int OPEN = 2;

    /** Four-connectivity. */
    private static final int[] STEP_X = {1, -1, 0, 0};
    private static final int[] STEP_Y = {0, 0, 1, -1};

    /** How far, in pixels, a stray zero looks along each axis for a measured value. */
    private static final int STRAY_REACH = 16;

    private StrayZeros() {}

    /**
     * Returns {@code metres} with its stray zeros filled, or {@code metres}
     * itself when there is nothing to change. A zero is sea when it survives a
     * morphological opening and belongs to a connected region of at least the
     * least sea size, counting the neighbouring tiles for regions touching the
     * tile's edge. Every other zero takes the inverse-distance weighted mean of
     * the first measured value along each axis, unless sea lies in between.
     */
    static float[] strayZeros(float[] metres, int zoom, int tileX, int tileY,
                              TerrariumTileSource.Neighbours neighbours) {
        // Tiles at zoom 10 and coarser are returned unchanged.
        if (zoom <= 10) return metres;
        int size = 256;

        boolean any = false;
        for (float v : metres) if (v == 0) any = true;
        if (!any) return metres;

        int finer = 15 - zoom;
        // Zoom 15 gives radius 2 (a 5×5 window), zoom 14 gives 1, and zooms 11 to 13 give 0, where
        // every zero is a core pixel.
        int open = Math.max(0, OPEN - finer);
        // Zoom 15 needs 1024 pixels, 14 needs 256, 13 needs 64, 12 needs 16 and 11 needs 4.
        int least = Math.max(4, SEA_PIXELS >> (2 * finer));

        // An opening of the zeros: core marks pixels whose whole window is
        // zero, and sea marks zeros within the window of some core pixel.
        boolean[] core = new boolean[size * size];
        boolean[] sea = new boolean[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                boolean all = true;
                // Windows are clipped at the tile's edge, so only their in-tile part must be zero.
                for (int qy = Math.max(0, y - open); qy <= Math.min(size - 1, y + open) && all; qy++)
                    for (int qx = Math.max(0, x - open); qx <= Math.min(size - 1, x + open); qx++)
                        if (metres[qy * size + qx] != 0) { all = false; break; }
                core[y * size + x] = all;
            }
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                if (metres[y * size + x] != 0) continue;
                boolean covered = false;
                for (int qy = Math.max(0, y - open); qy <= Math.min(size - 1, y + open) && !covered; qy++)
                    for (int qx = Math.max(0, x - open); qx <= Math.min(size - 1, x + open); qx++)
                        if (core[qy * size + qx]) { covered = true; break; }
                sea[y * size + x] = covered;
            }

        // The seen flags ensure each pixel is queued at most once, so a whole-tile queue is
        // enough.
        int[] queue = new int[size * size];
        boolean[] seen = new boolean[size * size];
        for (int start = 0; start < sea.length; start++) {
            if (!sea[start] || seen[start]) continue;
            int head = 0, tail = 0;
            boolean edge = false;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int at = queue[head++];
                int x = at % size, y = at / size;
                edge |= x == 0 || y == 0 || x == size - 1 || y == size - 1;
                for (int d = 0; d < 4; d++) {
                    int qx = x + STEP_X[d], qy = y + STEP_Y[d];
                    int q = qy * size + qx;
                    if (qx < 0 || qy < 0 || qx >= size || qy >= size
                            || seen[q] || !sea[q]) continue;
                    seen[q] = true;
                    queue[tail++] = q;
                }
            }
            if (tail >= least) continue;              // large enough to be sea
            // A small region that touches the edge stays sea if it grows large enough in the
            // neighbouring tiles.
            if (!edge || !wideBeyond(metres, sea, queue, tail, least,
                    zoom, tileX, tileY, neighbours)) {
                // Too small, here and beyond the tile's edge: not sea.
                for (int k = 0; k < tail; k++) sea[queue[k]] = false;
            }
        }

        float[] out = null;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int at = y * size + x;
                if (metres[at] != 0 || sea[at]) continue;
                double sum = 0, weight = 0;
                for (int d = 0; d < 4; d++) {
                    // Same order as STEP_X and STEP_Y: right, left, down, up.
                    int dx = d == 0 ? 1 : d == 1 ? -1 : 0;
                    int dy = d == 2 ? 1 : d == 3 ? -1 : 0;
                    for (int r = 1; r <= STRAY_REACH; r++) {
                        int qx = x + dx * r, qy = y + dy * r;
                        // The search never looks into neighbouring tiles.
                        if (qx < 0 || qy < 0 || qx >= size || qy >= size) break;
                        // Reads the input, not out, so filled values never feed later fills and
                        // the order does not matter.
                        float q = metres[qy * size + qx];
                        // Example: 10 at distance 1 and 40 at distance 3 give (10 + 40/3) / (1 +
                        // 1/3) = 17.5.
                        if (q != 0) { sum += q / r; weight += 1.0 / r; break; }
                        if (sea[qy * size + qx]) break; // no value through sea
                    }
                }
                // A zero with no measured value within reach stays zero.
                if (weight == 0) continue;
                // The copy is made on the first change, so the input array is never modified.
                if (out == null) out = metres.clone();
                float value = (float) (sum / weight);
                // Math.ulp(0f) keeps a filled pixel from reading as zero again.
                out[at] = value == 0 ? Math.ulp(0f) : value;
            }
        return out == null ? metres : out;
    }

    /**
     * Whether the region {@code piece} grows to at least {@code least} zeros
     * when followed into the neighbouring tiles, up to {@code least} pixels,
     * and at most one tile width, beyond the tile. A neighbour that cannot be
     * read counts as wide.
     */
    private static boolean wideBeyond(float[] metres, boolean[] sea, int[] piece, int count,
                                      int least, int zoom, int tileX, int tileY,
                                      TerrariumTileSource.Neighbours neighbours) {
        int size = 256;
        int reach = Math.min(least, size);
        int span = size + 2 * reach;
        float[][] around = new float[9][];
        boolean[] asked = new boolean[9];
        Set<Integer> seen = new HashSet<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int k = 0; k < count; k++) {
            // Indexes a frame padded by reach on every side: with least 16 the span is 288, and
            // pixel (0, 0) maps to 16·288 + 16 = 4624.
            int at = (piece[k] / size + reach) * span + piece[k] % size + reach;
            seen.add(at);
            queue.add(at);
        }
        int zeros = count;
        while (!queue.isEmpty()) {
            int at = queue.poll();
            int x = at % span - reach, y = at / span - reach; // tile coordinates
            for (int d = 0; d < 4; d++) {
                int qx = x + STEP_X[d], qy = y + STEP_Y[d];
                if (qx < -reach || qy < -reach || qx >= size + reach || qy >= size + reach) continue;
                int q = (qy + reach) * span + qx + reach;
                if (seen.contains(q)) continue;
                if (qx >= 0 && qy >= 0 && qx < size && qy < size) {
                    // Inside the tile only pixels still marked sea are followed; in a neighbour
                    // any zero counts, with no opening applied.
                    if (!sea[qy * size + qx]) continue;
                } else {
                    // The 3×3 neighbour index, 4 being this tile: qx = -1 and qy = 5 give 3, the
                    // western neighbour.
                    int t = (Math.floorDiv(qy, size) + 1) * 3 + Math.floorDiv(qx, size) + 1;
                    // Each neighbour is requested at most once per call.
                    if (!asked[t]) {
                        asked[t] = true;
                        around[t] = neighbours == null ? null
                                : neighbours.tile(zoom, tileX + Math.floorDiv(qx, size),
                                                       tileY + Math.floorDiv(qy, size));
                    }
                    // With no neighbours source at all, any step off the tile counts as wide.
                    if (around[t] == null) return true; // neighbour unknown
                    if (around[t][Math.floorMod(qy, size) * size + Math.floorMod(qx, size)] != 0) continue;
                }
                seen.add(q);
                queue.add(q);
                // Stops as soon as the count reaches least, without exploring further.
                if (++zeros >= least) return true;
            }
        }
        // The region ran out of zeros before reaching least.
        return false;
    }
}
