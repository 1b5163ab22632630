package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;
import io.lordalix.geography.globe.GlobalElevation.Tiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Lowers the surface model of z11 and deeper tiles towards bare ground. In built-up areas the relief
 * is pulled down to a low share of the ground around it, and where forest meets open ground the
 * steps found along the edge are smoothed. The work is done once per z12 field, around which a
 * margin of terrain is read, and the fields may be cached on disk. Where a detailed ground model
 * covers a tile, it refines the result.
 */
public final class BareEarth implements GlobalElevation.Tiles {

    /** Identifies this stage. */
    public static final String ID = "bare-earth-v1";

    static final int ZOOM = 12;
    static final int FROM_ZOOM = 11;

    // Reaches, in metres, of the ground trend, of the low-share window and of the final smoothing,
    // and the shares ranked for the ground and for its opening.
    static final double TREND_METRES = 300;
    static final double LOW_METRES = 250;
    static final double LOW_SHARE = 0.1;
    static final double OPEN_SHARE = 0.7;
    static final double SMOOTH_METRES = 120;
    // Built-up share: the reach it is averaged over, how far a town spreads and how far its edge
    // is blurred, and the share at which levelling starts and is full.
    static final double BUILT_METRES = 200;
    static final double TOWN_METRES = 600;
    static final double EDGE_METRES = 250;
    static final double BUILT_FROM = 0.25;
    static final double BUILT_FULL = 0.6;
    // Roughness: the reach it is averaged over, the height off the lightly blurred surface that
    // counts a pixel as rough, and the shares at which levelling starts and is full.
    static final double ROUGH_METRES = 500;
    static final float ROUGH_STEP = 0.5f;
    static final double ROUGH_FROM = 0.45;
    static final double ROUGH_FULL = 0.55;
    // Fine relief against broader relief.
    static final double FINE_FROM = 0.38;
    static final double FINE_FULL = 0.5;
    // Trend slopes over which levelling fades out.
    static final double STEEP_FROM = 0.10;
    static final double STEEP_TO = 0.22;
    static final double FLOOR_METRES = 1;
    // Water share near a pixel: its reach and the shares at which the ground may only lower.
    static final double WATER_METRES = 100;
    static final double WATER_FROM = 0.4;
    static final double WATER_FULL = 0.7;

    // Tile width in pixels.
    private static final int SIZE = 256;
    // Pixels of terrain read around a field on each side.
    private static final int MARGIN = 128;
    // Largest pad, in half-resolution cells, around the clearing-edge window.
    static final int MAX_PAD = 61;
    private static final int SPAN = SIZE * 2;
    private static final int CORE = SIZE + 2;

    // Width of the half-resolution grid a field is stored on, covering the tile and one pixel more.
    static final int GRID = SIZE / 2 + 2;
    // Spacing of the sparse cover scout.
    private static final int SCOUT = 8;
    private static final double MIXED = 0.01;
    private static final double EARTH_RADIUS = 6_378_137;

    /** Supplies the cell-centred landcover codes. */
    @FunctionalInterface
    public interface Cover {

        int code(double latitude, double longitude);

        /**
         * The codes of every cell on a grid of lines, written row by row of latitude. The default
         * reads cell by cell.
         */
        default void codes(double[] latitudes, double[] longitudes, byte[] out) {
            for (int j = 0; j < latitudes.length; j++) {
                for (int i = 0; i < longitudes.length; i++) {
                    // Written row by row; codes above 127 wrap in the byte and are read back
                    // through an 0xff mask.
                    out[j * longitudes.length + i] = (byte) code(latitudes[j], longitudes[i]);
                }
            }
        }

        /** Hints that the given area is about to be read whole. */
        default void prefetch(double south, double west, double north, double east) {
        }
    }

    /**
     * What one field learned of its ground, on the GRID-square grid around its tile: the town ground
     * with its weight and water share, and the clearing-edge step with its smoothed surface and band.
     */
    record Field(float[] ground, byte[] weight, byte[] water, float[] delta,
                 float[] smooth, byte[] band) {
    }

    /** A field that changes nothing. */
    static final Field NONE = new Field(null, null, null, null, null, null);

    private final Tiles tiles;
    private final Cover cover;
    private final Path cacheRoot;
    private final Dgm5Elevation detailedGround;
    private final int maxFields;
    private final int maxTiles;
    private final LruMap<Long, Field> fields = new LruMap<>(64);
    private final Map<Long, CompletableFuture<Field>> fieldsInFlight = new ConcurrentHashMap<>();
    // The finished tiles, keyed by address.
    private final LruMap<Long, float[]> changed = new LruMap<>(64);

    // Width of the half-resolution grids the window's statistics are kept on.
    private static final int HALF = SPAN / 2;

    public BareEarth(TerrariumTileSource tiles, WorldCoverSource cover, Path cacheRoot) {
        this(tiles, cover, cacheRoot, null);
    }

    public BareEarth(TerrariumTileSource tiles, WorldCoverSource cover, Path cacheRoot,
                     Dgm5Elevation detailedGround) {
        this(tiles::tile, new Cover() {
            @Override
            public int code(double latitude, double longitude) {
                return cover.code(latitude, longitude, 0);
            }

            @Override
            public void codes(double[] latitudes, double[] longitudes, byte[] out) {
                cover.codes(latitudes, longitudes, out);
            }

            @Override
            public void prefetch(double south, double west, double north, double east) {
                cover.prefetch(south, west, north, east, 0);
            }
        }, 160, 256, cacheRoot, detailedGround);
    }

    BareEarth(Tiles tiles, Cover cover, int maxFields, int maxTiles) {
        this(tiles, cover, maxFields, maxTiles, null);
    }

    BareEarth(Tiles tiles, Cover cover, int maxFields, int maxTiles, Path cacheRoot) {
        this(tiles, cover, maxFields, maxTiles, cacheRoot, null);
    }

    BareEarth(Tiles tiles, Cover cover, int maxFields, int maxTiles, Path cacheRoot,
              Dgm5Elevation detailedGround) {
        this.tiles = tiles;
        this.cover = cover;
        this.cacheRoot = cacheRoot;
        this.detailedGround = detailedGround;
        this.maxFields = maxFields;
        this.maxTiles = maxTiles;
    }

    @Override
    public float[] tile(int zoom, int x, int y) {
        if (zoom < FROM_ZOOM) {
            return tiles.tile(zoom, x, y);
        }
        // Zoom takes the top bits, x the next 29 and y the low 29; keys stay distinct only while x
        // and y are non-negative and below 2^29, as a negative y would sign-extend over every
        // other field.
        long key = ((long) zoom << 58) | ((long) x << 29) | y;
        synchronized (changed) {
            float[] hit = changed.get(key);
            if (hit != null) {
                return hit;
            }
        }
        // Start the tile's missing fields in the background before waiting on any of them.
        early(zoom, x, y);
        float[] source = tiles.tile(zoom, x, y);
        float[] out;
        try {
            out = apply(source, zoom, x, y);
        } catch (MissingTerrainException missing) {
            // Must stay ahead of the RuntimeException clause, so missing terrain reaches the
            // caller instead of yielding the unchanged tile.
            throw missing;
        } catch (RuntimeException broken) {
            TerrariumTileSource.warnOnce(ID,
                    "Bare earth failed on tile " + zoom + "/" + x + "/" + y + "; using the tile as it is", broken);
            out = source;
        }
        if (detailedGround != null && detailedGround.covers(zoom, x, y)) {
            // Copied first so that refining never writes into the array returned by tiles.tile.
            if (out == source) {
                out = source.clone();
            }
            detailedGround.refine(zoom, x, y, out);
        }
        synchronized (changed) {
            changed.putAndTrim(key, out, maxTiles);
        }
        return out;
    }

    /**
     * Starts every missing z12 field beneath a tile on a virtual thread before anything waits on
     * one.
     */
    private void early(int zoom, int x, int y) {
        int across = 4096;
        // Example: zoom 11 covers 2 by 2 fields starting at field 2x; zoom 14, x 10 covers field 2
        // alone.
        double scale = Math.scalb(1.0, ZOOM - zoom);
        int span = Math.max(1, (int) Math.ceil(SIZE * scale / SIZE));
        int fx0 = (int) Math.floor(x * SIZE * scale / SIZE);
        int fy0 = (int) Math.floor(y * SIZE * scale / SIZE);
        for (int j = 0; j < span; j++) {
            for (int i = 0; i < span; i++) {
                // Columns wrap round the antimeridian, rows stop at the poles.
                int fx = Math.floorMod(fx0 + i, across);
                int fy = Math.min(across - 1, fy0 + j);
                long key = ((long) fx << 32) | fy;
                synchronized (fields) {
                    if (fields.get(key) != null) {
                        continue;
                    }
                }
                // Checking and starting are not atomic, so two threads may start; field() still
                // lets only one compute.
                if (!fieldsInFlight.containsKey(key)) {
                    Thread.ofVirtual().start(() -> {
                        try {
                            field(fx, fy);
                        } catch (RuntimeException ignored) {
                            // The tile itself will meet the same failure when it asks for the field.
                        }
                    });
                }
            }
        }
    }

    private float[] apply(float[] source, int zoom, int x, int y) {
        int across = 4096;
        double scale = Math.scalb(1.0, ZOOM - zoom);
        int span = Math.max(1, (int) Math.ceil(SIZE * scale / SIZE));
        // The z12 fields the tile covers.
        int fx0 = (int) Math.floor(x * SIZE * scale / SIZE);
        int fy0 = (int) Math.floor(y * SIZE * scale / SIZE);
        Field[] near = new Field[span * span];
        boolean any = false;
        for (int j = 0; j < span; j++) {
            for (int i = 0; i < span; i++) {
                Field field = field(Math.floorMod(fx0 + i, across),
                        Math.min(across - 1, fy0 + j));
                near[j * span + i] = field;
                any |= field != NONE;
            }
        }
        if (!any) {
            return source;
        }
        float[] out = source.clone();
        boolean touched = false;
        for (int py = 0; py < SIZE; py++) {
            // Pixel centre of the source tile mapped into z12 pixels, relative to the first
            // field's tile; the extra 1 on fv (and fu) is because field cell 0 sits one pixel
            // before the tile. Example at zoom 12: u = 0 gives fu = 0.5, u = 255 gives fu = 128.
            double v = (y * (double) SIZE + py + 0.5) * scale - 0.5 - fy0 * (double) SIZE;
            int fj = Math.min(span - 1, Math.max(0, (int) Math.floor(v / SIZE)));
            double fv = v - fj * SIZE + 1.0;
            for (int px = 0; px < SIZE; px++) {
                int i = py * SIZE + px;
                float metres = source[i];
                if (metres == 0f) {
                    continue;
                }
                double u = (x * (double) SIZE + px + 0.5) * scale - 0.5 - fx0 * (double) SIZE;
                int fi = Math.min(span - 1, Math.max(0, (int) Math.floor(u / SIZE)));
                Field field = near[fj * span + fi];
                if (field == NONE) {
                    continue;
                }
                double fu = (u - fi * SIZE + 1.0) / 2.0;
                double gv = fv / 2.0;
                // Clamped to GRID - 2 because lerp also reads the next column and row.
                int cellX = Math.min(GRID - 2, Math.max(0, (int) Math.floor(fu)));
                int cellY = Math.min(GRID - 2, Math.max(0, (int) Math.floor(gv)));
                double tx = Math.min(1, Math.max(0, fu - cellX));
                double ty = Math.min(1, Math.max(0, gv - cellY));
                int at = cellY * GRID + cellX;
                double land = metres;
                if (field.delta != null) {
                    // Clearing edges: shift by the step found, blended towards the smoothed
                    // surface across the band.
                    double band = lerp(field.band, at, tx, ty) / 255.0;
                    land = (metres + lerp(field.delta, at, tx, ty)) * (1.0 - band)
                            + lerp(field.smooth, at, tx, ty) * band;
                }
                if (field.ground != null) {
                    double w = lerp(field.weight, at, tx, ty) / 255.0;
                    if (w > 0) {
                        // Pull towards the town ground by its weight; near water the ground may
                        // only lower the land.
                        double ground = lerp(field.ground, at, tx, ty);
                        double keep = lerp(field.water, at, tx, ty) / 255.0;
                        // With keep 1 the ground can only lower the land, with keep 0 it pulls
                        // fully. Example: land 12, ground 15, w 0.5; keep 1 leaves 12, keep 0
                        // gives 13.5.
                        double target = keep * Math.min(land, ground) + (1 - keep) * ground;
                        land += (target - land) * w;
                    }
                }
                // Land stays land: never below a metre, or its own height where that is lower,
                // and never exactly zero.
                land = Math.max(land, Math.min(metres, 1));
                float value = (float) land;
                if (value != metres) {
                    // Zero marks pixels left alone above, so a changed pixel that rounds to zero
                    // becomes the smallest positive float instead.
                    out[i] = value == 0 ? Math.ulp(0f) : value;
                    touched = true;
                }
            }
        }
        // Returning the source itself when nothing moved lets tile() see out == source and skip a
        // copy.
        return touched ? out : source;
    }

    private static double lerp(float[] values, int at, double tx, double ty) {
        return (values[at] * (1 - tx) + values[at + 1] * tx) * (1 - ty)
                + (values[at + GRID] * (1 - tx) + values[at + GRID + 1] * tx) * ty;
    }

    private static double lerp(byte[] values, int at, double tx, double ty) {
        return ((values[at] & 0xff) * (1 - tx) + (values[at + 1] & 0xff) * tx) * (1 - ty)
                + ((values[at + GRID] & 0xff) * (1 - tx) + (values[at + GRID + 1] & 0xff) * tx) * ty;
    }

    Field field(int x, int y) {
        long key = ((long) x << 32) | y;
        synchronized (fields) {
            Field hit = fields.get(key);
            if (hit != null) {
                return hit;
            }
        }
        TickShare.giveWay();
        CompletableFuture<Field> mine = new CompletableFuture<>();
        // Only the caller whose future wins putIfAbsent computes the field; others, including
        // those started by early(), wait on it, so each field is worked out at most once at a
        // time.
        CompletableFuture<Field> shared = fieldsInFlight.putIfAbsent(key, mine);
        if (shared == null) {
            try {
                Field field = compute(x, y);
                // Cached before the future completes and before it leaves fieldsInFlight, so a
                // later caller finds it in one place or the other.
                synchronized (fields) {
                    fields.putAndTrim(key, field, maxFields);
                }
                mine.complete(field);
            } catch (Throwable failure) {
                mine.completeExceptionally(failure);
            } finally {
                // Removes only this caller's future; a failure is not kept, so the next request
                // for the field tries again.
                fieldsInFlight.remove(key, mine);
            }
            shared = mine;
        }
        try {
            return DataWaits.get(shared);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new MissingTerrainException(
                    "Interrupted working out the ground of tile "
                            + ZOOM + "/" + x + "/" + y);
        } catch (ExecutionException failed) {
            // Passes runtime failures through as they were thrown, so missing terrain stays a
            // MissingTerrainException for tile().
            if (failed.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new MissingTerrainException(
                    "Ground of tile " + ZOOM + "/" + x + "/" + y
                            + " failed: " + failed.getCause());
        }
    }

    /** The latitudes of the window's rows and longitudes of its columns, at pixel centres. */
    private static void centres(long size, long gx0, long gy0, double[] latitude,
                                double[] longitude) {
        for (int k = 0; k < SPAN; k++) {
            // Rows past the poles repeat the edge row; columns wrap.
            double row = Math.max(0, Math.min(size - 1, gy0 + k)) + 0.5;
            latitude[k] = Mercator.latitude(row, size);
            double column = Math.floorMod(gx0 + k, size) + 0.5;
            longitude[k] = column / size * 360.0 - 180.0;
        }
    }

    /** Counts built-up, forest and open cover on a sparse grid across the window, and the samples. */
    private int[] scout(double[] latitude, double[] longitude) {
        int built = 0;
        int forest = 0;
        int open = 0;
        int samples = 0;
        for (int j = SCOUT / 2; j < SPAN; j += SCOUT) {
            for (int i = SCOUT / 2; i < SPAN; i += SCOUT) {
                int code = cover.code(latitude[j], longitude[i]);
                samples++;
                if (code == 50) {
                    built++;
                } else if (code == 10) {
                    forest++;
                } else if (code == 30 || code == 40 || code == 20 || code == 60) {
                    open++;
                }
            }
        }
        return new int[]{built, forest, open, samples};
    }

    /** The z12 tiles the window overlaps, each as a read that can run ahead of the copy. */
    private List<Runnable> windowTiles(long size, long gx0, long gy0) {
        Set<Long> wanted = new LinkedHashSet<>();
        long gy;
        // Each step jumps to the next z12 tile edge, so every overlapped tile is visited once; gy
        // and gx are set in the body before the step reads them. Example: gy0 640 steps by 128,
        // 256, 128, covering three tile rows.
        for (int j = 0; j < SPAN; j += (int) Math.min(SPAN - j, SIZE - (gy & (SIZE - 1)))) {
            gy = Math.max(0, Math.min(size - 1, gy0 + j));
            long gx;
            for (int i = 0; i < SPAN; i += (int) Math.min(SPAN - i, SIZE - (gx & (SIZE - 1)))) {
                gx = Math.floorMod(gx0 + i, size);
                // The shift by 8 assumes SIZE is 256; the key packing matches windowTiles' own
                // reads and not the field keys.
                wanted.add((gx >> 8 << 32) | (gy >> 8));
            }
        }
        List<Runnable> reads = new ArrayList<>(wanted.size());
        for (long tile : wanted) {
            // The returned heights are dropped here; copy() reads the tiles again.
            reads.add(() -> tiles.tile(ZOOM, (int) (tile >> 32), (int) tile));
        }
        return reads;
    }

    /** Copies the window's heights out of the z12 tiles it overlaps. */
    private void copy(long size, long gx0, long gy0, float[] dem) {
        for (int j = 0; j < SPAN; j++) {
            long gy = Math.max(0, Math.min(size - 1, gy0 + j));
            for (int i = 0; i < SPAN;) {
                long gx = Math.floorMod(gx0 + i, size);
                int run = (int) Math.min(SPAN - i, SIZE - (gx & (SIZE - 1)));
                float[] tile = tiles.tile(ZOOM, (int) (gx >> 8), (int) (gy >> 8));
                System.arraycopy(tile, (int) ((gy & (SIZE - 1)) * SIZE + (gx & (SIZE - 1))),
                        dem, j * SPAN + i, run);
                i += run;
            }
        }
    }

    private Field compute(int tileX, int tileY) {
        // Addition binds tighter than the shift, so this is 1L << 20, the z12 world width in
        // pixels (4096 tiles of 256).
        long size = 1L << ZOOM + 8;
        long gx0 = tileX * (long) SIZE - MARGIN;
        long gy0 = tileY * (long) SIZE - MARGIN;
        double[] latitude = new double[SPAN];
        double[] longitude = new double[SPAN];
        centres(size, gx0, gy0, latitude, longitude);
        // Only prefetch a window that does not wrap around the antimeridian.
        if (longitude[0] < longitude[SPAN - 1]) {
            try {
                cover.prefetch(latitude[SPAN - 1], longitude[0], latitude[0], longitude[SPAN - 1]);
            } catch (RuntimeException ignored) {
                // The reads below fetch what they need anyway.
            }
        }
        // A sparse look at the cover decides whether the window needs any work at all.
        int[] seen = scout(latitude, longitude);
        int built = seen[0];
        int forest = seen[1];
        int open = seen[2];
        int samples = seen[3];
        // The scout takes 64 by 64 = 4096 samples; clearings need at least 41 forest and 41 open
        // ones at MIXED 0.01.
        boolean towns = built >= 2;
        boolean clearings = forest >= MIXED * samples && open >= MIXED * samples;
        if (!towns && !clearings) {
            return NONE;
        }

        float[] dem = new float[SPAN * SPAN];
        byte[] code = new byte[SPAN * SPAN];
        cover.codes(latitude, longitude, code);
        List<Runnable> reads = windowTiles(size, gx0, gy0);
        if (reads.size() > 1) {
            RangeFiles.all(reads);
        }
        copy(size, gx0, gy0, dem);

        // Metres per pixel at the window's centre.
        double metres = 2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude[SPAN / 2]))
                / size;
        if (cacheRoot == null) {
            return compute(dem, code, metres, towns, clearings);
        }
        // Keyed on the inputs, so changed heights or cover reject the cached field.
        long digest = BareEarthCache.digest(dem, code);
        Path cached = cacheRoot.resolve(ZOOM + "/" + tileX + "/" + tileY + ".field");
        Field field = BareEarthCache.read(cached, digest);
        if (field != null) {
            return field;
        }
        field = compute(dem, code, metres, towns, clearings);
        try {
            DiskCache.write(cached, BareEarthCache.write(field, digest));
        } catch (IOException ignored) {
            // The field is simply worked out again next time.
        }
        return field;
    }

    static Field compute(float[] dem, byte[] code, double metres, boolean towns, boolean clearings) {
        // Dry land: neither water (80) nor unknown cover (0), and not at sea level.
        boolean[] dry = new boolean[SPAN * SPAN];
        for (int at = 0; at < dry.length; at++) {
            int c = code[at] & 0xff;
            // Zero-height pixels count as wet as well, so sea-level pixels never feed the ground.
            dry[at] = c != 80 && c != 0 && dem[at] != 0f;
        }
        float[] delta = null;
        float[] smooth = null;
        byte[] band = null;
        if (clearings) {
            // Half-resolution mean of the dry heights, with wet cells marked.
            float[] half = new float[HALF * HALF];
            boolean[] land = new boolean[HALF * HALF];
            boolean[] wet = new boolean[HALF * HALF];
            int[] count = new int[HALF * HALF];
            for (int j = 0; j < SPAN; j++) {
                for (int i = 0; i < SPAN; i++) {
                    int at = j * SPAN + i;
                    int cell = (j >> 1) * HALF + (i >> 1);
                    int c = code[at] & 0xff;
                    if (c == 80 || c == 90) {
                        wet[cell] = true;
                    }
                    if (dry[at]) {
                        half[cell] += dem[at];
                        count[cell]++;
                    }
                }
            }
            for (int cell = 0; cell < half.length; cell++) {
                // Two of a cell's four pixels must be dry for it to count as land.
                land[cell] = count[cell] >= 2;
                half[cell] = count[cell] > 0 ? half[cell] / count[cell] : 0f;
            }
            double coarse = 2 * metres;
            // Example: at the equator coarse is about 76.4 m, so pad is 37, from 26 and side 206;
            // from about 47 m per cell onwards pad is held at 61.
            int pad = Math.min(MAX_PAD, (int) Math.round(2850 / coarse));
            int from = MARGIN / 2 - 1 - pad;
            int side = GRID + 2 + 2 * pad;
            ClearingEdges.Steps steps = ClearingEdges.find(half, land, wet, HALF, coarse, from, side);
            if (steps != null) {
                delta = new float[GRID * GRID];
                smooth = new float[GRID * GRID];
                band = new byte[GRID * GRID];
                for (int j = 0; j < GRID; j++) {
                    for (int i = 0; i < GRID; i++) {
                        int cell = j * GRID + i;
                        // Field cell i lies over window pixel MARGIN - 1 + 2i; this is its centre
                        // on the half grid, moved into the steps grid that starts at from.
                        double x = (MARGIN - 1 + 2 * i + 0.5) / 2.0 - 0.5 - from;
                        double y = (MARGIN - 1 + 2 * j + 0.5) / 2.0 - 0.5 - from;
                        delta[cell] = GridFilters.sample(steps.delta(), side, x, y);
                        smooth[cell] = GridFilters.sample(steps.smooth(), side, x, y);
                        // The band's 0 to 1 is stored as 0 to 255; 255 wraps to -1 in the byte and
                        // is read back as 255 through the 0xff mask.
                        band[cell] = (byte) Math.round(255.0f * GridFilters.sample(steps.band(), side, x, y));
                    }
                }
            }
        }
        Field town = towns ? town(dem, code, dry, metres) : null;
        if (town == null && delta == null) {
            return NONE;
        }
        if (town == null) {
            return new Field(null, null, null, delta, smooth, band);
        }
        return new Field(town.ground, town.weight, town.water, delta, smooth, band);
    }

    private static Field town(float[] dem, byte[] code, boolean[] dry, double metres) {
        // Half-resolution shares of land, built-up cover and water, and the mean dry height.
        float[] land = new float[HALF * HALF];
        float[] built = new float[HALF * HALF];
        float[] water = new float[HALF * HALF];
        float[] height = new float[HALF * HALF];
        for (int j = 0; j < SPAN; j++) {
            for (int i = 0; i < SPAN; i++) {
                int at = j * SPAN + i;
                int half = (j >> 1) * HALF + (i >> 1);
                int c = code[at] & 0xff;
                if (!dry[at]) {
                    // Every non-dry pixel adds to the water share, including unknown cover and
                    // zero heights.
                    water[half] += 0.25f;
                    continue;
                }
                land[half] += 0.25f;
                height[half] += 0.25f * dem[at];
                if (c == 50) {
                    built[half] += 0.25f;
                }
            }
        }

        // Relief against a light and a broader blur of the heights.
        float[] smoothed = dem.clone();
        float[] broader = dem.clone();
        GridFilters.blur(smoothed, SPAN, SPAN, 1);
        GridFilters.blur(broader, SPAN, SPAN, 3);
        float[] rough = new float[HALF * HALF];
        float[] fine = new float[HALF * HALF];
        float[] broad = new float[HALF * HALF];
        for (int j = 0; j < SPAN; j++) {
            for (int i = 0; i < SPAN; i++) {
                int at = j * SPAN + i;
                int half = (j >> 1) * HALF + (i >> 1);
                if (!dry[at]) {
                    continue;
                }
                float finest = Math.abs(dem[at] - smoothed[at]);
                if (finest > ROUGH_STEP) {
                    rough[half] += 0.25f;
                }
                fine[half] += 0.25f * finest;
                broad[half] += 0.25f * Math.abs(smoothed[at] - broader[at]);
            }
        }
        // Built-up share, spread across the town's land and blurred at its edge.
        double coarse = 2 * metres;
        // Example at 76.4 m cells: town 8, edge 2, built reach 2, roughness reach 4.
        int town = Math.min(24, (int) Math.round(TOWN_METRES / coarse));
        int edge = reach(EDGE_METRES, coarse);
        float[] share = GridFilters.weighted(built, land, HALF, reach(BUILT_METRES, coarse), 0f);
        share = spread(share, land, HALF, town);
        GridFilters.blur(share, HALF, HALF, edge);
        // Relief per unit of land, averaged over the roughness reach.
        for (int i = 0; i < land.length; i++) {
            if (land[i] > 0) {
                rough[i] /= land[i];
                fine[i] /= land[i];
                broad[i] /= land[i];
            }
        }
        rough = GridFilters.weighted(rough, land, HALF, reach(ROUGH_METRES, coarse), 0f);
        fine = GridFilters.weighted(fine, land, HALF, reach(ROUGH_METRES, coarse), 0f);
        broad = GridFilters.weighted(broad, land, HALF, reach(ROUGH_METRES, coarse), 0f);
        for (int i = 0; i < fine.length; i++) {
            // The 0.3 keeps the ratio finite where broad relief is zero, and damps it where broad
            // relief is small.
            fine[i] /= broad[i] + 0.3f;
        }
        GridFilters.blur(water, HALF, HALF, reach(WATER_METRES, coarse));
        for (int i = 0; i < height.length; i++) {
            if (land[i] > 0) {
                height[i] /= land[i];
            }
        }
        // NaN marks cells with no land within reach; those fall back to the heights when the base
        // is built.
        float[] trend = GridFilters.weighted(height, land, HALF, reach(TREND_METRES, coarse),
                Float.NaN);

        // The trend on the pixel grid around the tile, with room for the smoothing; where it has
        // nothing, the heights themselves.
        int low = Math.max(1, Math.min(24, (int) Math.round(LOW_METRES / metres)));
        int smooth = reach(SMOOTH_METRES, metres);
        // The base grid spans the tile plus one pixel before, two after, and 3·smooth + 2 each
        // side; with smooth at most 20 it stays inside the 512-pixel window.
        int from = MARGIN - 1 - 3 * smooth - 2;
        int to = MARGIN + SIZE + 1 + 3 * smooth + 2;
        int side = to - from;
        float[] base = new float[side * side];
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                // Pixel centre (p + 0.5) on the pixel grid is (p + 0.5) / 2 - 0.5 on the half
                // grid.
                float t = GridFilters.sample(trend, HALF, (from + i + 0.5) / 2 - 0.5, (from + j + 0.5) / 2 - 0.5);
                base[j * side + i] = Float.isNaN(t) ? dem[(from + j) * SPAN + from + i] : t;
            }
        }
        // The levelling weight on the field grid: built up, rough, finely rough and not steep.
        byte[] w = new byte[GRID * GRID];
        byte[] keep = new byte[GRID * GRID];
        boolean[] need = new boolean[side * side];
        boolean any = false;
        // Field cell i sits on base pixel 2i + offset.
        int offset = MARGIN - 1 - from;
        for (int j = 0; j < GRID; j++) {
            for (int i = 0; i < GRID; i++) {
                int cell = j * GRID + i;
                double hx = (MARGIN - 1 + 2 * i + 0.5) / 2 - 0.5;
                double hy = (MARGIN - 1 + 2 * j + 0.5) / 2 - 0.5;
                // Any factor at zero leaves the cell unlevelled; steepness counts against, so the
                // slope enters reversed. Example: a built-up share of 0.425 alone gives 0.5.
                double weight = step((GridFilters.sample(share, HALF, hx, hy) - BUILT_FROM)
                        / (BUILT_FULL - BUILT_FROM))
                        * step((GridFilters.sample(rough, HALF, hx, hy) - ROUGH_FROM)
                        / (ROUGH_FULL - ROUGH_FROM))
                        * step((GridFilters.sample(fine, HALF, hx, hy) - FINE_FROM)
                        / (FINE_FULL - FINE_FROM))
                        * step((STEEP_TO - slope(trend, hx, hy, coarse))
                        / (STEEP_TO - STEEP_FROM));
                w[cell] = (byte) Math.round(255 * weight);
                keep[cell] = (byte) Math.round(255 * step(
                        (GridFilters.sample(water, HALF, hx, hy) - WATER_FROM) / (WATER_FULL - WATER_FROM)));
                if (w[cell] != 0) {
                    any = true;
                    need[(2 * j + offset) * side + 2 * i + offset] = true;
                }
            }
        }
        if (!any) {
            return null;
        }
        // The ground is needed as far as the smoothing reaches from any weighted cell.
        need = GridFilters.dilate(need, side, 3 * smooth + 4);
        float[] ground = lowShare(dem, dry, base, from, side, low, need);
        GridFilters.blur(ground, side, side, smooth);
        float[] g = new float[GRID * GRID];
        for (int j = 0; j < GRID; j++) {
            for (int i = 0; i < GRID; i++) {
                g[j * GRID + i] = ground[(2 * j + offset) * side + 2 * i + offset];
            }
        }
        return new Field(g, w, keep, null, null, null);
    }

    /** The trend's slope as a gradient, from its levels one cell either side. */
    private static double slope(float[] trend, double x, double y, double metres) {
        double dx = GridFilters.sample(trend, HALF, x + 1, y) - GridFilters.sample(trend, HALF, x - 1, y);
        double dy = GridFilters.sample(trend, HALF, x, y + 1) - GridFilters.sample(trend, HALF, x, y - 1);
        // dx and dy span two half cells, hence 2·metres; a slope that is NaN, where the trend has
        // no land, counts as flat.
        double slope = Math.hypot(dx, dy) / (2 * metres);
        return Double.isNaN(slope) ? 0 : slope;
    }

    private static int reach(double reach, double metres) {
        // Example: 200 m over 76.4 m cells gives round(1.54) = 2; always between 1 and 20.
        return Math.max(1, Math.min(20, (int) Math.round(reach / metres / 1.7)));
    }

    private static double step(double t) {
        t = Math.min(1, Math.max(0, t));
        // Smoothstep clamped to 0..1; example t = 0.25 gives 0.15625.
        return t * t * (3 - 2 * t);
    }

    /**
     * The ground beneath the town on the window's pixel grid: a low share of the dry heights around
     * each pixel, measured against the trend in base, then opened with a high share of those
     * offsets and capped by the pixel's own height.
     */
    private static float[] lowShare(float[] dem, boolean[] dry, float[] base, int from, int side,
                                    int radius, boolean[] need) {
        // Wide radii are sampled every other pixel and the gaps filled afterwards.
        int stride = radius >= 6 ? 2 : 1;
        // Offsets are needed radius further out than the opening, which reads them around every
        // needed pixel.
        boolean[] reached = GridFilters.dilate(need, side, radius + 2);
        float[] scratch = new float[(2 * radius + 1) * (2 * radius + 1)];
        float[] offsets = new float[side * side];
        // With too few dry pixels to rank, the ground stays at the trend.
        int least = Math.max(8, scratch.length / 8);
        for (int j = 0; j < side; j += stride) {
            for (int i = 0; i < side; i += stride) {
                if (reached[j * side + i]) {
                    int count = 0;
                    for (int q = Math.max(0, j - radius);
                         q <= Math.min(side - 1, j + radius); q++) {
                        int row = (from + q) * SPAN + from;
                        int own = q * side;
                        for (int p = Math.max(0, i - radius);
                             p <= Math.min(side - 1, i + radius); p++) {
                            if (dry[row + p]) {
                                scratch[count++] = dem[row + p] - base[own + p];
                            }
                        }
                    }
                    // Rank LOW_SHARE·(count - 1); with 100 dry pixels that is index 9. Too few dry
                    // pixels leave an offset of 0, the trend itself.
                    offsets[j * side + i] = count < least ? 0
                            : GridFilters.select(scratch, count, (int) (LOW_SHARE * (count - 1)));
                }
            }
        }
        GridFilters.fill(offsets, side, stride);
        // Open the low share: a high share of the offsets around, taken relative to this pixel's base.
        float[] opened = new float[side * side];
        for (int j = 0; j < side; j += stride) {
            for (int i = 0; i < side; i += stride) {
                if (need[j * side + i]) {
                    int count = 0;
                    for (int q = Math.max(0, j - radius);
                         q <= Math.min(side - 1, j + radius); q++) {
                        for (int p = Math.max(0, i - radius);
                             p <= Math.min(side - 1, i + radius); p++) {
                            // All pixels in reach take part, dry or not, as every offset is
                            // already filled.
                            scratch[count++] = offsets[q * side + p] + base[q * side + p]
                                    - base[j * side + i];
                        }
                    }
                    opened[j * side + i] = GridFilters.select(scratch, count,
                            (int) (OPEN_SHARE * (count - 1)));
                }
            }
        }
        GridFilters.fill(opened, side, stride);
        // The opened ground is capped by the larger of the low share and the pixel's own height.
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                int at = j * side + i;
                float own = dem[(from + j) * SPAN + from + i] - base[at];
                // The opening can thus not rise above the pixel's own height unless the low share
                // itself is higher.
                opened[at] = Math.min(opened[at], Math.max(offsets[at], own));
            }
        }
        offsets = opened;
        for (int i = 0; i < offsets.length; i++) {
            // Offsets back to absolute heights.
            offsets[i] += base[i];
        }
        return offsets;
    }

    /**
     * Grows the largest value outwards across land cells, one cell per step, for radius steps.
     */
    private static float[] spread(float[] source, float[] land, int width, int radius) {
        float[] out = source.clone();
        float[] next = new float[source.length];
        for (int step = 0; step < radius; step++) {
            for (int j = 0; j < width; j++) {
                for (int i = 0; i < width; i++) {
                    int at = j * width + i;
                    float most = out[at];
                    // Only cells that are at least half land take part.
                    if (land[at] >= 0.5f) {
                        for (int dj = Math.max(0, j - 1);
                             dj <= Math.min(width - 1, j + 1); dj++) {
                            for (int di = Math.max(0, i - 1);
                                 di <= Math.min(width - 1, i + 1); di++) {
                                if (land[dj * width + di] >= 0.5f) {
                                    most = Math.max(most, out[dj * width + di]);
                                }
                            }
                        }
                    }
                    next[at] = most;
                }
            }
            // Buffers swap so each step reads only the previous step's values.
            float[] t = out;
            out = next;
            next = t;
        }
        return out;
    }
}
