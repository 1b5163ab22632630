package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Which way every point of the ground drains, from terrain alone.
 *
 * <p>Each region is one map tile, drained together with its eight neighbours: depressions are
 * flooded to their rims, every pixel is pointed at the pixel water leaves it for, and the ground
 * area draining into each pixel, weighted by how wet the climate is there, is gathered downstream
 * in a single pass.
 *
 * <p>Only pixels that gather enough water and lie in a valley, or close along the flow to one, are
 * reported, and runs of them shorter than {@link #PIECE} are dropped.
 */
public final class Drainage {

    /** Names the stored result; change it whenever any rule above changes. */
    public static final String ID = "elevation-streams-v1";

    /** The zoom of the elevation tiles drained. */
    public static final int ZOOM = 10;

    public static final int SPREAD = 1;

    /** The zoom of the elevation tiles read for single ground heights. */
    public static final int FINE_ZOOM = 13;

    /** Weighted catchment, in square kilometres, a pixel needs before it counts as a stream. */
    public static final double STREAM_AREA = 30.0;

    /** Weighted catchment, in square kilometres, at which a stream counts as a river. */
    public static final double RIVER_AREA = 750.0;

    /** Metres a pixel must lie below the median of the ring around it to be in a valley. */
    static final double VALLEY = 1.0;

    /** Radius, in pixels, of the ring read around a candidate. */
    static final int RING = 10;

    /**
     * Largest distance, in pixels along the flow, a stream pixel outside a valley may lie between
     * valley pixels and still be kept.
     */
    static final int GAP = 4;

    /** Fewest channel pixels a run must keep to be reported, along water's own flow. */
    static final int PIECE = 4;

    /** Annual rainfall, in millimetres, at or below which ground gives no water. */
    static final double DRY = 200;

    /** Annual rainfall, in millimetres, at or above which ground gives all of its water. */
    static final double WET = 700;

    /** Side of one map tile, in pixels. */
    private static final int TILE = 256;

    /** Side of the region actually drained: one tile with its neighbours all around. */
    private static final int SIDE = 3 * TILE;

    /** The eight neighbours, E SE S SW W NW N NE, as offsets on the pixel grid. */
    private static final int[] NX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] NY = {0, 1, 1, 1, 0, -1, -1, -1};

    /** Side of one cell of the rain grid, in pixels. */
    private static final int RAIN_STEP = 128;

    /** Source of annual rainfall in millimetres; {@link Double#NaN NaN} counts as dry. */
    @FunctionalInterface
    public interface Rain {
        double millimetres(double latitude, double longitude);
    }

    /** Receives one link of water's course: leaving one place, it descends to arrive at another. */
    @FunctionalInterface
    public interface Link {
        void accept(double fromLatitude, double fromLongitude,
                    double toLatitude, double toLongitude, double upstreamArea);
    }

    private final GlobalElevation.Tiles tiles;
    private final Rain rain;
    private final int maxRegions;
    private final LruMap<Long, Region> memory = new LruMap<>(16);
    /**
     * Holds the drain under way for each region, so concurrent callers wait on one drain instead
     * of each starting their own.
     */
    private final Map<Long, CompletableFuture<Region>> inFlight = new ConcurrentHashMap<>();

    /**
     * One drained tile: for each pixel the neighbour its water leaves for, or -1 where nothing is
     * reported, and the area gathered there.
     */
    private record Region(byte[] step, float[] area) {}

    public Drainage(GlobalElevation.Tiles tiles, Rain rain, int maxRegions) {
        this.tiles = Objects.requireNonNull(tiles);
        // May be null, in which case wetness is 1 everywhere.
        this.rain = rain;
        if (maxRegions < 2) throw new IllegalArgumentException("Drainage needs room for at least two tiles");
        this.maxRegions = maxRegions;
    }

    public Drainage(TerrariumTileSource tiles, Rain rain, int maxRegions) {
        this(tiles::tile, rain, maxRegions);
    }

    /** Reports, for every channel pixel in the box, where the water in it leaves for. */
    public void links(double south, double west, double north, double east, Link sink) {
        // Pixels across the world at ZOOM: 256 << 10 = 262144.
        long last = (long) TILE << ZOOM;
        long xFirst = (long) Math.floor(pixelX(west, ZOOM));
        long xLast  = (long) Math.floor(pixelX(east, ZOOM));
        // North has the smaller row. Rows are clamped to the map, while columns may run past it
        // and are wrapped below.
        long yFirst = Math.max(0, (long) Math.floor(pixelY(north, ZOOM)));
        long yLast  = Math.min(last - 1, (long) Math.floor(pixelY(south, ZOOM)));
        for (long y = yFirst; y <= yLast; y++) {
            for (long x = xFirst; x <= xLast; x++) {
                // Wrapped only to find the tile. The unwrapped x is reported, so a box across the
                // antimeridian gives continuous longitudes.
                long gx = Math.floorMod(x, last);
                Region region = region((int) (gx / TILE), (int) (y / TILE));
                int dx = (int) (gx % TILE), dy = (int) (y % TILE);
                // An index into NX and NY, or -1 where the pixel is not reported.
                int freed = region.step[dy * TILE + dx];
                if (freed < 0) continue;
                sink.accept(
                    latitude(y + 0.5, ZOOM),
                    longitude(x + 0.5, ZOOM),
                    latitude(y + NY[freed] + 0.5, ZOOM),
                    longitude(x + NX[freed] + 0.5, ZOOM),
                    region.area[dy * TILE + dx]);
            }
        }
    }

    /** Drains every region the box touches, so that later calls find them in memory. */
    public void prefetch(double south, double west, double north, double east) {
        int last = 1 << ZOOM;
        int xFirst = (int) Math.floor(pixelX(west, ZOOM) / TILE);
        int xLast  = (int) Math.floor(pixelX(east, ZOOM) / TILE);
        int yFirst = Math.max(0, (int) Math.floor(pixelY(north, ZOOM) / TILE));
        int yLast  = Math.min(last - 1, (int) Math.floor(pixelY(south, ZOOM) / TILE));
        List<Runnable> loads = new ArrayList<>();
        for (int y = yFirst; y <= yLast; y++)
            for (int x = xFirst; x <= xLast; x++) {
                int tx = Math.floorMod(x, last), ty = y;
                // Each load goes through region(), so it lands in memory and joins any drain
                // already under way.
                loads.add(() -> region(tx, ty));
            }
        RangeFiles.all(loads);
    }

    /**
     * Where the ground stands, in metres, on a grid of latitudes and longitudes, bilinear between
     * the pixels of the fine tiles.
     */
    public void metres(double[] latitudes, double[] longitudes, float[] out) {
        int across = longitudes.length;
        long last = (long) TILE << FINE_ZOOM;
        long[] ix = new long[across];
        double[] tx = new double[across];
        for (int i = 0; i < across; i++) {
            // Shifted half a pixel so that whole numbers fall on pixel centres. tx is the share
            // taken from the right-hand pixel.
            double fx = pixelX(longitudes[i], FINE_ZOOM) - 0.5;
            ix[i] = (long) Math.floor(fx);
            tx[i] = fx - ix[i];
        }
        // The two tiles read last are kept at hand, since neighbouring samples mostly share them.
        Map<Long, float[]> read = new HashMap<>();
        // -1 never matches a tile key, since keys are never negative.
        long[] key = {-1, -1};
        float[][] last2 = new float[2][];
        for (int j = 0; j < latitudes.length; j++) {
            double fy = pixelY(latitudes[j], FINE_ZOOM) - 0.5;
            long iy = (long) Math.floor(fy);
            double ty = fy - iy;
            // Rows are clamped at the poles, while columns wrap in x0 and x1 instead.
            long y0 = Math.max(0, Math.min(last - 1, iy)), y1 = Math.max(0, Math.min(last - 1, iy + 1));
            for (int i = 0; i < across; i++) {
                long x0 = Math.floorMod(ix[i], last), x1 = Math.floorMod(ix[i] + 1, last);
                float a = fine(read, key, last2, x0, y0), b = fine(read, key, last2, x1, y0);
                float c = fine(read, key, last2, x0, y1), d = fine(read, key, last2, x1, y1);
                // out is row-major, one row per latitude, so it needs latitudes.length ×
                // longitudes.length entries.
                out[j * across + i] = (float) (
                    (a * (1 - tx[i]) + b * tx[i]) * (1 - ty) +
                    (c * (1 - tx[i]) + d * tx[i]) * ty);
            }
        }
    }

    private float fine(Map<Long, float[]> read, long[] key, float[][] last, long x, long y) {
        // Parsed as (x / TILE) << 32, with the tile column above and the tile row below.
        long k = (x / TILE << 32) | (y / TILE);
        float[] pixels;
        if (key[0] == k) pixels = last[0];
        else if (key[1] == k) pixels = last[1];
        else {
            // Every tile read in this call stays in read, so each is fetched at most once per
            // call.
            pixels = read.computeIfAbsent(k, unused -> tiles.tile(FINE_ZOOM, (int) (x / TILE), (int) (y / TILE)));
            // The previous tile moves to the second slot, so the two most recent are kept.
            key[1] = key[0]; last[1] = last[0];
            key[0] = k;      last[0] = pixels;
        }
        return pixels[(int) (y % TILE) * TILE + (int) (x % TILE)];
    }

    /** Web Mercator pixel coordinates at a zoom, and back. */
    static double pixelX(double longitude, int zoom) {
        long last = (long) TILE << zoom;
        // Longitude 0 gives half of last, the middle column.
        return (longitude + 180) / 360 * last;
    }

    static double pixelY(double latitude, int zoom) {
        long last = (long) TILE << zoom;
        // Clamped so the poles map to finite rows, since Mercator rows grow without bound there.
        double clamped = Math.max(-85.05112877980659, Math.min(85.05112877980659, latitude));
        double r = Math.toRadians(clamped);
        return Mercator.row(r, last);
    }

    static double longitude(double pixelX, int zoom) {
        long last = (long) TILE << zoom;
        return pixelX / last * 360 - 180;
    }

    static double latitude(double pixelY, int zoom) {
        long last = (long) TILE << zoom;
        return Mercator.latitude(pixelY, last);
    }

    private Region region(int tx, int ty) {
        // Column above and row below. Both are non-negative, so each tile has its own key.
        long key = ((long) tx << 32) | ty;
        Region region;
        synchronized (memory) { region = memory.get(key); }
        if (region != null) return region;
        TickShare.giveWay();
        CompletableFuture<Region> mine = new CompletableFuture<>();
        // Only the caller whose future was stored drains. Every other caller waits on that future.
        CompletableFuture<Region> shared = inFlight.putIfAbsent(key, mine);
        if (shared == null) {
            try {
                Region made = drain(tx, ty);
                // Stored before the future leaves inFlight, so a caller arriving in between finds
                // the region in memory and does not drain it again.
                synchronized (memory) { memory.putAndTrim(key, made, maxRegions); }
                mine.complete(made);
            } catch (Throwable failure) {
                mine.completeExceptionally(failure);
                // Waiting callers receive the failure through the future, and the owner rethrows
                // it.
                throw failure;
            } finally {
                // Removes only this caller's future, on failure too, so a later call tries again.
                inFlight.remove(key, mine);
            }
            shared = mine;
        }
        return DataWaits.join(shared);
    }

    private Region drain(int tx, int ty) {
        int last = 1 << ZOOM;

        // The region is one tile with its eight neighbours, so that water arriving from across the
        // tile edge is gathered too. Rows beyond the poles read as zero.
        float[] height = new float[SIDE * SIDE];
        List<Runnable> loads = new ArrayList<>();
        for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++) {
            int ox = (i + 1) * TILE, oy = (j + 1) * TILE;
            // Columns wrap across the antimeridian, but rows do not.
            int x = Math.floorMod(tx + i, last), y = ty + j;
            loads.add(() -> {
                float[] tile = y < 0 || y >= last ? null : tiles.tile(ZOOM, x, y);
                for (int r = 0; r < TILE; r++) for (int c = 0; c < TILE; c++)
                    height[(oy + r) * SIDE + ox + c] = tile == null ? 0f : tile[r * TILE + c];
            });
        }

        // Rain does not depend on the elevation, so it is read on a virtual thread meanwhile.
        long originX = (long) (tx - 1) * TILE, originY = (long) (ty - 1) * TILE;
        // The region is 768 pixels, or 6 cells of RAIN_STEP, so 7 points per side cover it edge to
        // edge.
        int points = 7;
        double[] wet = new double[points * points];
        List<Runnable> rainRows = new ArrayList<>();
        for (int j = 0; j < points; j++) {
            int row = j;
            rainRows.add(() -> wetness(originX, originY, row, wet));
        }
        FutureTask<Void> rained = new FutureTask<>(() -> RangeFiles.all(rainRows), null);
        Thread.ofVirtual().start(rained);
        // Elevation loads on this thread while rain is read.
        RangeFiles.all(loads);

        // Flood the depressions and give every pixel the pixel its water leaves for.
        int[] down = new int[SIDE * SIDE];
        // Flooding needs no rain, so it runs before waiting for it.
        int[] order = flood(height, down);

        try { DataWaits.get(rained); }
        catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new MissingTerrainException("Interrupted while reading rain");
        } catch (ExecutionException failed) {
            // Unchecked causes are rethrown as they are, and a checked one is wrapped.
            if (failed.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failed.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failed.getCause());
        }

        // Each pixel gives its ground area in square kilometres, weighted by the wetness
        // interpolated from the rain grid.
        float[] area = new float[SIDE * SIDE];
        double[] row = new double[SIDE];
        for (int y = 0; y < SIDE; y++) {
            double metres = 152.8740565703525 * Math.cos(Math.toRadians(latitude(originY + y + 0.5, ZOOM)));
            // A pixel's ground area in square kilometres. Its side in metres shrinks with the
            // cosine of latitude, then is squared and divided by a million.
            row[y] = metres * metres / 1e6;
        }
        for (int y = 0; y < SIDE; y++) for (int x = 0; x < SIDE; x++) {
            // The min keeps i + 1 and j + 1 within the seven points.
            int i = Math.min(points - 2, x / RAIN_STEP), j = Math.min(points - 2, y / RAIN_STEP);
            double u = (x - i * RAIN_STEP) / (double) RAIN_STEP, v = (y - j * RAIN_STEP) / (double) RAIN_STEP;
            double share = (wet[j * points + i] * (1 - u) + wet[j * points + i + 1] * u) * (1 - v)
                         + (wet[(j + 1) * points + i] * (1 - u) + wet[(j + 1) * points + i + 1] * u) * v;
            area[y * SIDE + x] = (float) (row[y] * share);
        }
        // Walking the flood order backwards reaches every pixel after all that drain into it, so
        // one pass moves all of the water.
        for (int k = order.length - 1; k >= 0; k--) {
            int at = order[k];
            // Border pixels point nowhere and keep whatever reaches them.
            if (down[at] >= 0) area[down[at]] += area[at];
        }

        // Only the middle tile is reported; its neighbours only feed water into it.
        boolean[] kept = keep(height, down, order, area);
        byte[] step = new byte[TILE * TILE];
        float[] gathered = new float[TILE * TILE];
        // Offset of the middle tile within the region.
        int start = TILE;
        for (int r = 0; r < TILE; r++) for (int c = 0; c < TILE; c++) {
            int at = (start + r) * SIDE + start + c;
            int out = r * TILE + c;
            step[out] = -1;
            if (!kept[at] || down[at] < 0) continue;
            // Each is -1, 0 or 1, since down is always one of the eight neighbours. No wrap
            // arises, because the middle tile never touches the region's edge.
            int dx = down[at] % SIDE - at % SIDE, dy = down[at] / SIDE - at / SIDE;
            for (int d = 0; d < 8; d++) if (NX[d] == dx && NY[d] == dy) step[out] = (byte) d;
            gathered[out] = area[at];
        }
        return new Region(step, gathered);
    }

    /**
     * Fills one row of the rain grid with wetness, 0 at {@link #DRY} or below and 1 at {@link #WET}
     * or above; 1 everywhere when there is no rain source.
     */
    private void wetness(long originX, long originY, int j, double[] wet) {
        int points = 7;
        for (int i = 0; i < points; i++) {
            if (rain == null) { wet[j * points + i] = 1; continue; }
            double mm = rain.millimetres(latitude(originY + j * RAIN_STEP, ZOOM),
                                         longitude(originX + i * RAIN_STEP, ZOOM));
            // Linear between DRY and WET, so 450 mm gives 0.5.
            wet[j * points + i] = Double.isNaN(mm) ? 0 : Math.max(0, Math.min(1, (mm - DRY) / (WET - DRY)));
        }
    }

    /**
     * Floods the square grid inwards from its border, lowest first, filling every depression to
     * its rim. Each pixel is pointed at the pixel it was reached from, border pixels at -1, and the
     * order in which pixels were reached is returned.
     */
    static int[] flood(float[] height, int[] down) {
        int n = height.length, side = (int) Math.round(Math.sqrt(n));
        boolean[] reached = new boolean[n];
        int[] order = new int[n];
        int[] pit = new int[n];
        float[] water = new float[n];
        // Levels and places in one number: the level's bits are made to sort like the level, and the
        // place fits below them, so the priority queue is of unboxed longs.
        long[] heap = new long[4 * side];
        int size = 0, head = 0, tail = 0, popped = 0;
        for (int at = 0; at < n; at++) {
            int x = at % side, y = at / side;
            if (x == 0 || y == 0 || x == side - 1 || y == side - 1) {
                reached[at] = true;
                down[at] = -1;
                if (size == heap.length) heap = Arrays.copyOf(heap, size * 2);
                size = push(heap, size, key(height[at], at));
            }
        }
        while (head < tail || size > 0) {
            int at;
            float level;
            // Flooded pixels go before any heap pixel, so a filled depression is finished at its
            // level before higher ground is taken.
            if (head < tail) { at = pit[head++]; level = water[at]; }
            else { long top = heap[0]; size = pop(heap, size); at = (int) top; level = level(top); }
            // Every pixel's down target was taken before it. The backward and forward passes over
            // order rely on this.
            order[popped++] = at;
            int x = at % side, y = at / side;
            boolean inside = x > 0 && y > 0 && x < side - 1 && y < side - 1;
            for (int d = 0; d < 8; d++) {
                int nx = x + NX[d], ny = y + NY[d];
                // Only edge pixels need the bounds check.
                if (!inside && (nx < 0 || ny < 0 || nx >= side || ny >= side)) continue;
                int next = ny * side + nx;
                if (reached[next]) continue;
                // Marked on first reach, so each pixel enters the queue or the heap once and its
                // down is never rewritten.
                reached[next] = true;
                down[next] = at;
                if (height[next] <= level) {
                    // Below the water: flooded to its level and handled before the heap.
                    water[next] = level;
                    pit[tail++] = next;
                } else {
                    if (size == heap.length) heap = Arrays.copyOf(heap, size * 2);
                    size = push(heap, size, key(height[next], next));
                }
            }
        }
        return order;
    }

    private static long key(float level, int pixel) {
        int bits = Float.floatToIntBits(level);
        // Negative floats have their lower 31 bits flipped, so that as signed ints they sort like
        // the floats: -1.0f ends below -0.5f. Positive floats are unchanged.
        bits ^= (bits >> 31) & 0x7fffffff;
        // The pixel is never negative, so it fills the low half alone. Equal levels then sort by
        // pixel index.
        return ((long) bits << 32) | pixel;
    }

    private static float level(long key) {
        int bits = (int) (key >> 32);
        // The same flip undoes itself.
        return Float.intBitsToFloat(bits ^ ((bits >> 31) & 0x7fffffff));
    }

    private static int push(long[] heap, int size, long value) {
        int at = size++;
        while (at > 0) {
            int parent = (at - 1) >> 1;
            if (heap[parent] <= value) break;
            heap[at] = heap[parent];
            at = parent;
        }
        heap[at] = value;
        return size;
    }

    private static int pop(long[] heap, int size) {
        long last = heap[--size];
        int at = 0;
        for (int child; (child = 2 * at + 1) < size; at = child) {
            if (child + 1 < size && heap[child + 1] < heap[child]) child++;
            if (heap[child] >= last) break;
            heap[at] = heap[child];
        }
        // Skipped when the heap has just emptied.
        if (size > 0) heap[at] = last;
        return size;
    }

    /**
     * Finds the channel pixels to report: pixels gathering at least {@link #STREAM_AREA} that lie
     * in a valley or within {@link #GAP} along the flow of valley pixels, in runs of at least
     * {@link #PIECE}. Distances are measured along water's own flow.
     */
    static boolean[] keep(float[] height, int[] down, int[] order, float[] area) {
        int n = height.length, side = (int) Math.round(Math.sqrt(n));
        boolean[] stream = new boolean[n];
        boolean[] valley = new boolean[n];
        float[] ring = new float[16];
        int[] rx = new int[16], ry = new int[16];
        for (int k = 0; k < 16; k++) {
            // 16 points at radius RING: k = 0 gives (10, 0) and k = 2 gives (7, 7).
            rx[k] = (int) Math.round(RING * Math.cos(2 * Math.PI * k / 16));
            ry[k] = (int) Math.round(RING * Math.sin(2 * Math.PI * k / 16));
        }
        for (int at = 0; at < n; at++) {
            if (area[at] < STREAM_AREA) continue;
            stream[at] = true;
            int x = at % side, y = at / side;
            // Too close to the region's edge for the ring. Such pixels stay streams but are never
            // valleys.
            if (x < RING || y < RING || x >= side - RING || y >= side - RING) continue;
            for (int k = 0; k < 16; k++) ring[k] = height[(y + ry[k]) * side + x + rx[k]];
            Arrays.sort(ring);
            // A valley pixel lies at least VALLEY below the median of the ring around it.
            valley[at] = (ring[7] + ring[8]) / 2 - height[at] >= VALLEY;
        }
        // Small enough that adding two of them never overflows.
        int far = Integer.MAX_VALUE / 4;
        // Distance along the stream to the nearest valley pixel upstream, and to the next one downstream.
        int[] up = new int[n], ahead = new int[n];
        Arrays.fill(up, far);
        // Walked backwards, so every pixel upstream is settled before the one it drains into. The
        // nearest valley over all tributaries wins.
        for (int k = n - 1; k >= 0; k--) {
            int at = order[k];
            if (!stream[at]) continue;
            if (valley[at]) up[at] = 0;
            int to = down[at];
            if (to >= 0 && stream[to]) up[to] = Math.min(up[to], up[at] + 1);
        }
        // Walked forwards, so the pixel downstream is settled first.
        for (int k = 0; k < n; k++) {
            int at = order[k];
            if (!stream[at]) continue;
            int to = down[at];
            ahead[at] = valley[at] ? 0 : (to >= 0 && stream[to]) ? ahead[to] + 1 : far;
        }
        boolean[] kept = new boolean[n];
        // For example, a stream pixel 2 below one valley pixel and 3 above the next has a gap of 5
        // and is dropped.
        for (int at = 0; at < n; at++)
            kept[at] = stream[at] && (valley[at] || up[at] + ahead[at] <= GAP);
        // Then the length of the kept run above and below each pixel, reusing the arrays, and runs
        // shorter than PIECE are dropped.
        int[] above = up, below = ahead;
        Arrays.fill(above, 0);
        for (int k = n - 1; k >= 0; k--) {
            int at = order[k];
            if (!kept[at]) continue;
            int to = down[at];
            if (to >= 0 && kept[to]) above[to] = Math.max(above[to], above[at] + 1);
        }
        for (int k = 0; k < n; k++) {
            int at = order[k];
            if (!kept[at]) continue;
            int to = down[at];
            below[at] = to >= 0 && kept[to] ? below[to] + 1 : 0;
        }
        // Counts are taken before any pixel is dropped, so dropping one run never shortens
        // another.
        for (int at = 0; at < n; at++) if (kept[at] && above[at] + below[at] + 1 < PIECE) kept[at] = false;
        return kept;
    }
}
