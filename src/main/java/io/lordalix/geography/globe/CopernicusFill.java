package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Blends Copernicus elevations into tiles wherever a per-pixel weight, checked against
 * Terrarium tiles at {@value #CHECK_ZOOM}, asks for it. The weights are computed per part of
 * each one-degree square and cached.
 */
public final class CopernicusFill implements ElevationLayer {

    /** Layer id when no ice mask is used. */
    public static final String DATASET_ID = "glo30-fill-v1";

    /** Layer id when an ice mask is used. */
    public static final String ICE_ID = "glo30-fill-v2";

    /** Tiles below this zoom are left unchanged. */
    static final int MIN_ZOOM = 11;

    /** Zoom of the Terrarium tiles the weights are checked against. */
    static final int CHECK_ZOOM = 11;

    /** Copernicus overview the checks read. */
    static final int CHECK_OVERVIEW = 2;

    /**
     * Caches square sizes and parts between neighbouring pixels in {@link #apply}; on by default,
     * {@code -Dlordalix.copernicus.fastWeight=false} turns it off.
     */
    private static final boolean FAST_WEIGHT = !"false".equals(System.getProperty("lordalix.copernicus.fastWeight"));

    /** Half-size in pixels of the local difference window. */
    static final int SMOOTH = 2;

    /** Local mean difference in metres where the local ramp starts. */
    static final double AGREE = 10.0;

    /** Local mean difference in metres where the local ramp reaches full weight. */
    static final double DISAGREE = 25.0;

    /** Share of the local Copernicus relief added to both local thresholds. */
    static final double RELIEF_SHARE = 0.25;

    /** Half-size in pixels of the wide offset window. */
    static final int WIDE = 20;

    /** Wide mean difference in metres where the offset ramp starts. */
    static final double OFFSET_AGREE = 8.0;

    /** Wide mean difference in metres where the offset ramp reaches full weight. */
    static final double OFFSET_DISAGREE = 16.0;

    /** Reference Copernicus pixel size in metres for choosing an overview. */
    private static final double COPERNICUS_METRES = 30.870264660493827;

    /** Copernicus values closer to zero than this count as sea level. */
    private static final double SEA_CRUMB = 0.01;

    /** Equatorial circumference in metres. */
    private static final double EARTH_CIRCUMFERENCE = 40_075_016.7;

    /** Parts per side each one-degree square is split into. */
    static final int PARTS = 4;

    /** Maximum number of row bands a check reads in parallel. */
    static final int CHECK_BANDS = 8;

    /** Supplies Terrarium elevation tiles. */
    public interface Tiles {
        /** Elevations in metres of one 256×256 tile. */
        float[] tile(int zoom, int tileX, int tileY);
    }

    /** Tells whether a point lies on ice. */
    public interface Ice {
        boolean at(double lat, double lon);
    }

    private final CopernicusSource dem;
    private final Tiles tiles;
    private final Ice ice;
    private final int maxParts;

    /** Weights of one part of a square; {@code weights} is null when every weight is zero. */
    record Part(int width, int height, int row0, int column0, int rows, int columns,
            byte[] weights) {
        static final Part NONE = new Part(0, 0, 0, 0, 0, 0, null);
    }

    /** Computed parts, and the checks still running so concurrent callers share one. */
    private final LruMap<Long, Part> parts = new LruMap<>(64);
    private final Map<Long, CompletableFuture<Part>> inFlight = new ConcurrentHashMap<>();

    public CopernicusFill(CopernicusSource dem, Tiles tiles, int maxParts) {
        this(dem, tiles, null, maxParts);
    }

    public CopernicusFill(CopernicusSource dem, Tiles tiles, Ice ice, int maxParts) {
        this.dem = dem;
        this.tiles = tiles;
        this.ice = ice;
        this.maxParts = maxParts;
    }

    @Override
    public String id() {
        return ice == null ? DATASET_ID : ICE_ID;
    }

    @Override
    public void refine(int zoom, int x, int y, float[] values) {
        apply(values, zoom, x, y);
    }

    /**
     * Runs the checks the tile touches and, if any part has a weight, reads the Copernicus data
     * at the tile's corners, edge midpoints and centre.
     */
    @Override
    public void prefetch(int zoom, int tileX, int tileY) {
        if (zoom < MIN_ZOOM) {
            return;
        }
        long tiling = 256L << zoom;
        double top = latitude(tileY * 256L, tiling);
        double bottom = latitude((tileY + 1) * 256L, tiling);
        double left = tileX * 360.0 / (1 << zoom) - 180.0;
        double right = (tileX + 1) * 360.0 / (1 << zoom) - 180.0;

        // Widening by 0.02 degrees also covers parts of adjacent squares, which the bilinear
        // weights near the tile's edges read. The ±89.9999 clamps keep the floored square within
        // -90 to 89.
        double gate = 0.02;
        double north = Math.min(89.9999, top + gate);
        double south = Math.max(-89.9999, bottom - gate);
        double west = left - gate;
        double east = right + gate;
        checks(south, north, west, east);
        if (!any(south, north, west, east)) {
            return;
        }

        double metres = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians((top + bottom) / 2)) / tiling;
        int overview = (int) Math.max(0, Math.min(3, Math.floor(Math.log(metres / COPERNICUS_METRES) / Math.log(2))));

        List<Runnable> reads = new ArrayList<>();
        for (double y : new double[] { top, (top + bottom) / 2, bottom })
            for (double x : new double[] { left, (left + right) / 2, right })
                reads.add(() -> {
                    double gateY = Math.max(-89.9999, Math.min(89.9999, y));
                    if (weight(gateY, x) > 0)
                        dem.metres(gateY, x, overview);
                });
        RangeFiles.all(reads);
    }

    /**
     * Blends Copernicus elevations into a tile in place by each pixel's weight; a no-op below
     * {@link #MIN_ZOOM}. Pixels that are exactly zero stay zero.
     */
    void apply(float[] intensity, int zoom, int tileX, int tileY) {
        if (zoom < MIN_ZOOM) {
            return;
        }
        long tiling = 256L << zoom;
        double north = latitude(tileY * 256L, tiling);
        double south = latitude((tileY + 1) * 256L, tiling);
        double west = tileX * 360.0 / (1 << zoom) - 180.0;
        double east = (tileX + 1) * 360.0 / (1 << zoom) - 180.0;

        double gate = 0.02;
        if (!any(Math.max(-89.9999, south - gate), Math.min(89.9999, north + gate), west - gate, east + gate)) {
            return;
        }

        /* The overview whose pixel size best matches the tile's pixel size. */
        double metres = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians((north + south) / 2)) / tiling;
        // Example: at zoom 11 on the equator a pixel is about 76.4 m, 2.48 Copernicus pixels, so
        // floor(log2) gives overview 1. At zoom 12 it is about 38.2 m, which gives overview 0. The
        // result is clamped to 0 to 3.
        int overview = (int) Math.max(0, Math.min(3, Math.floor(Math.log(metres / COPERNICUS_METRES) / Math.log(2))));

        double[] longitudeAxis = new double[256];
        for (int x = 0; x < longitudeAxis.length; x++) {
            // Longitudes of pixel centres, shared by every row of the tile.
            longitudeAxis[x] = (tileX * 256L + x + 0.5) * 360 / tiling - 180;
        }

        // One memo per call, so it is never shared between threads.
        Memo memo = FAST_WEIGHT ? new Memo() : null;

        for (int y = 0; y < 256; y++) {
            double latitude = latitude(tileY * 256L + y + 0.5, tiling);
            for (int x = 0; x < 256; x++) {
                int index = y * 256 + x;
                float floor = intensity[index];
                // A zero pixel is never blended. Blending never creates a zero unless a pixel is
                // fully replaced by sea level, so zeros only spread that way.
                if (floor == 0) {
                    continue;
                }
                double weight = weight(latitude, longitudeAxis[x], memo);
                if (weight <= 0) {
                    continue;
                }
                double above = dem.metres(latitude, longitudeAxis[x], overview);
                if (Double.isNaN(above)) {
                    continue;
                }
                if (Math.abs(above) < SEA_CRUMB) {
                    above = 0;
                }
                float blended = (float) (floor + weight * (above - floor));
                /* Keep a blended pixel from becoming zero unless it is fully replaced by sea level. */
                if (blended == 0 && (above != 0 || weight < 1)) {
                    blended = Float.MIN_VALUE;
                }
                intensity[index] = blended;
            }
        }
    }

    /** Computes, in parallel, every part within the bounds that is not cached yet. */
    private void checks(double south, double north, double west, double east) {
        List<Runnable> shorelines = new ArrayList<>();
        for (int qy = (int) Math.floor(south); qy <= (int) Math.floor(north); qy++) {
            for (int qx = (int) Math.floor(west); qx <= (int) Math.floor(east); qx++) {
                int swTop = qy, swWest = qx;
                shorelines.add(() -> {
                    int chartWest = wrapWest(swWest);
                    int[] dimensions = dem.size(swTop + 0.5, chartWest + 0.5, CHECK_OVERVIEW);
                    if (dimensions == null) {
                        return;
                    }
                    int width = dimensions[0], height = dimensions[1];
                    // Rows count down from the square's north edge, so the north bound gives the
                    // first row and the south bound the last.
                    int up = row(Math.min(swTop + 1, north), swTop, height);
                    int down = row(Math.max(swTop, south), swTop, height);
                    // Columns are measured from the unwrapped swWest because the bounds are
                    // unwrapped. Only the size lookup and the cache key use the wrapped square.
                    int left = column(Math.max(swWest, west), swWest, width);
                    int right = column(Math.min(swWest + 1, east), swWest, width);
                    List<Runnable> arcs = new ArrayList<>();
                    for (int py = part(up, height); py <= part(down, height); py++) {
                        for (int px = part(left, width); px <= part(right, width); px++) {
                            int partRow = py, partColumn = px;
                            boolean missing;
                            // Reads of parts also hold its lock, as every other access to it does.
                            synchronized (parts) {
                                missing = parts.get(partKey(swTop, chartWest, partRow, partColumn)) == null;
                            }
                            if (missing) {
                                arcs.add(() -> part(swTop, chartWest, width, height, partRow, partColumn));
                            }
                        }
                    }
                    // A single task runs on the calling thread.
                    if (arcs.size() == 1) {
                        arcs.get(0).run();
                    } else if (!arcs.isEmpty()) {
                        RangeFiles.all(arcs);
                    }
                });
            }
        }
        try {
            if (shorelines.size() == 1) {
                shorelines.get(0).run();
            } else if (!shorelines.isEmpty()) {
                RangeFiles.all(shorelines);
            }
        } catch (RuntimeException missingTerrain) {
            /* Failed checks are retried when the parts are next needed. */
        }
    }

    /** Whether any part within the bounds has a non-zero weight. */
    private boolean any(double south, double north, double west, double east) {
        for (int qy = (int) Math.floor(south); qy <= (int) Math.floor(north); qy++) {
            for (int qx = (int) Math.floor(west); qx <= (int) Math.floor(east); qx++) {
                int chartWest = wrapWest(qx);
                int[] dimensions = dem.size(qy + 0.5, chartWest + 0.5, CHECK_OVERVIEW);
                if (dimensions == null) {
                    continue;
                }
                int width = dimensions[0], height = dimensions[1];
                int up = row(Math.min(qy + 1, north), qy, height);
                int down = row(Math.max(qy, south), qy, height);
                int left = column(Math.max(qx, west), qx, width);
                int right = column(Math.min(qx + 1, east), qx, width);
                for (int py = part(up, height); py <= part(down, height); py++) {
                    for (int px = part(left, width); px <= part(right, width); px++) {
                        if (part(qy, chartWest, width, height, py, px).weights() != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Pixel row of a latitude in a square, clamped to the square. */
    private static int row(double latitude, int swTop, int height) {
        return (int) Math.max(0, Math.min(height - 1, Math.floor((swTop + 1 - latitude) * height)));
    }

    /** Pixel column of a longitude in a square, clamped to the square. */
    private static int column(double longitude, int swLeft, int width) {
        return (int) Math.max(0, Math.min(width - 1, Math.floor((longitude - swLeft) * width)));
    }

    /** Index of the part containing pixel {@code v} of {@code span}. */
    private static int part(int v, int span) {
        int p = Math.min(PARTS - 1, v * PARTS / span);
        // Moves the first guess so it matches the integer split in check(): p*span/PARTS <= v <
        // (p+1)*span/PARTS. For span 10 the parts start at 0, 2, 5 and 7. v = 2 first guesses 0
        // and moves up to 1; v = 4 guesses 1 and stays.
        while (p > 0 && p * span / PARTS > v) {
            p--;
        }
        while (p < PARTS - 1 && (p + 1) * span / PARTS <= v) {
            p++;
        }
        return p;
    }

    double weight(double top, double west) {
        return weight(top, west, null);
    }

    /** Lookups kept between neighbouring pixels. */
    private static final class Memo {
        boolean sized;
        int south;
        int west;
        int[] dims;

        long partKey = Long.MIN_VALUE;
        Part part;

        int rowAt = -1, rowOf, partRow;
        int columnAt = -1, columnOf, partColumn;
    }

    /** Bilinear blend of the four nearest weights, from 0 to 1. */
    private double weight(double top, double west, Memo memo) {
        west = CopernicusSource.wrap(west);
        // Clamping to 89 keeps a point at exactly 90 degrees in the last square rather than one
        // beyond the pole.
        int swTop = Math.min(89, (int) Math.floor(top));
        int swWest = (int) Math.floor(west);

        /* Points on a square's west or east border skip the memo. */
        int[] dimensions;
        // dem.size is asked about the point itself. A border point skips the memo so that a size
        // cached for the square keyed by swWest is not reused for a point on its edge.
        if (memo == null || west - swWest < 1e-9 || swWest + 1 - west < 1e-9) {
            dimensions = dem.size(top, west, CHECK_OVERVIEW);
        } else {
            if (!memo.sized || memo.south != swTop || memo.west != swWest) {
                memo.dims = dem.size(top, west, CHECK_OVERVIEW);
                memo.sized = true;
                memo.south = swTop;
                memo.west = swWest;
            }
            dimensions = memo.dims;
        }
        if (dimensions == null) {
            return 0;
        }
        int width = dimensions[0], height = dimensions[1];

        // Positions are measured from pixel centres, so y0 and x0 can be -1 or the last index.
        // Their neighbours then lie in the adjacent square, which at() resolves. Example: height
        // 1200 and top 0.0001 below the square's north edge give row -0.38, y0 = -1 and ty = 0.62.
        double row = (swTop + 1 - top) * height - 0.5;
        double column = (west - swWest) * width - 0.5;
        int y0 = (int) Math.floor(row), x0 = (int) Math.floor(column);
        double ty = row - y0, tx = column - x0;

        int partRow, partColumn;
        if (memo != null) {
            int clampY = Math.max(0, y0), clampX = Math.max(0, x0);
            // The cached part index depends on both the pixel and the square's size, so a change
            // in either recomputes it.
            if (memo.rowAt != clampY || memo.rowOf != height) {
                memo.rowAt = clampY;
                memo.rowOf = height;
                memo.partRow = part(clampY, height);
            }
            if (memo.columnAt != clampX || memo.columnOf != width) {
                memo.columnAt = clampX;
                memo.columnOf = width;
                memo.partColumn = part(clampX, width);
            }
            partRow = memo.partRow;
            partColumn = memo.partColumn;
        } else {
            // Part of the clamped top-left sample; at() switches to another part for samples
            // outside it.
            partRow = part(Math.max(0, y0), height);
            partColumn = part(Math.max(0, x0), width);
        }

        Part part;
        if (memo != null) {
            long key = partKey(swTop, swWest, partRow, partColumn);
            if (memo.partKey != key) {
                memo.part = part(swTop, swWest, width, height, partRow, partColumn);
                memo.partKey = key;
            }
            part = memo.part;
        } else {
            part = part(swTop, swWest, width, height, partRow, partColumn);
        }

        double v00 = at(part, swTop, swWest, y0, x0), v01 = at(part, swTop, swWest, y0, x0 + 1);
        double v10 = at(part, swTop, swWest, y0 + 1, x0), v11 = at(part, swTop, swWest, y0 + 1, x0 + 1);
        // Stored weights run from 0 to 255, hence the division by 255.
        return ((v00 * (1 - tx) + v01 * tx) * (1 - ty) + (v10 * (1 - tx) + v11 * tx) * ty) / 255;
    }

    /**
     * Weight from 0 to 255 at a pixel; pixels outside the square are looked up in the
     * neighbouring square, except beyond the poles, where they are clamped.
     */
    private double at(Part part, int swTop, int swWest, int row, int column) {
        int width = part.width(), height = part.height();
        boolean moved = false;
        if (row < 0 || column < 0 || row >= height || column >= width) {
            // Centre of the outside pixel, used to find the square that holds it.
            double top = swTop + 1 - (row + 0.5) / height;
            double west = CopernicusSource.wrap(swWest + (column + 0.5) / width);
            // Pixels beyond a pole are clamped to this square's own edge row and column instead.
            if (top >= 90 || top <= -90) {
                row = Math.max(0, Math.min(height - 1, row));
                column = Math.max(0, Math.min(width - 1, column));
            } else {
                swTop = Math.min(89, (int) Math.floor(top));
                swWest = (int) Math.floor(west);
                int[] dimensions = dem.size(top, west, CHECK_OVERVIEW);
                if (dimensions == null) {
                    return 0;
                }
                width = dimensions[0];
                height = dimensions[1];
                row = row(top, swTop, height);
                column = column(west, swWest, width);
                moved = true;
            }
        }
        // After a move the indices belong to another square, so its part is always looked up, even
        // if they fall inside the current part's range.
        if (moved || row < part.row0() || column < part.column0() || row >= part.row0() + part.rows()
                || column >= part.column0() + part.columns()) {
            part = part(swTop, swWest, width, height, part(row, height), part(column, width));
        }
        return part.weights() == null ? 0
                : (part.weights()[(row - part.row0()) * part.columns() + column - part.column0()] & 0xFF);
    }

    /** Cache key of one part of one square. */
    private static long partKey(int swTop, int swLeft, int partRow, int partColumn) {
        // Keys stay distinct only while swLeft + 180 is below 1000 and partRow and partColumn are
        // below PARTS. For swTop >= -90 a key is never negative, so the Long.MIN_VALUE in Memo
        // never matches one. Example: swTop 45, swLeft -120, part (1, 2) gives (135 × 1000 + 60) ×
        // 16 + 6 = 2160966.
        return (((swTop + 90) * 1000L + swLeft + 180) * PARTS * PARTS) + partRow * PARTS + partColumn;
    }

    /** The cached part, or one computed now; concurrent callers for the same part wait for one check. */
    Part part(int swTop, int swLeft, int width, int height, int partRow, int partColumn) {
        long key = partKey(swTop, swLeft, partRow, partColumn);
        synchronized (parts) {
            Part hit = parts.get(key);
            if (hit != null) {
                return hit;
            }
        }
        CompletableFuture<Part> mine = new CompletableFuture<>();
        // A caller that missed the cache just as another caller finished can run the check a
        // second time; both store a part under the same key.
        CompletableFuture<Part> shared = inFlight.putIfAbsent(key, mine);
        if (shared == null) {
            try {
                Part computed = check(swTop, swLeft, width, height, partRow, partColumn);
                synchronized (parts) {
                    // The part is cached before the future leaves inFlight, so a caller that no
                    // longer finds the future finds the part, unless the cache has trimmed it. A
                    // failure is never cached, so the next call runs the check again.
                    parts.putAndTrim(key, computed, maxParts);
                }
                mine.complete(computed);
            } catch (Throwable throwable) {
                mine.completeExceptionally(throwable);
            } finally {
                inFlight.remove(key, mine);
            }
            shared = mine;
        }
        try {
            return DataWaits.get(shared);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before turning the wait into a MissingTerrainException.
            Thread.currentThread().interrupt();
            throw new MissingTerrainException("Interrupted waiting for the elevation check of " + CopernicusSource.name(swTop, swLeft));
        } catch (ExecutionException failed) {
            // A MissingTerrainException from the check reaches every waiter unchanged; any other
            // failure is wrapped in one.
            if (failed.getCause() instanceof MissingTerrainException missing) {
                throw missing;
            }
            throw new MissingTerrainException(
                    "Elevation check of " + CopernicusSource.name(swTop, swLeft) + " failed: " + failed.getCause());
        }
    }

    /** Computes the weights of one part from the Terrarium minus Copernicus differences around it. */
    private Part check(int swTop, int swWest, int width, int height, int partRow, int partColumn) {
        // Integer split of the square into PARTS bands per side. It is the split that part(v,
        // span) inverts, and the parts cover the square with no gap or overlap. For height 10 the
        // rows are 0-1, 2-4, 5-6 and 7-9.
        int row0 = partRow * height / PARTS, column0 = partColumn * width / PARTS;
        int rows = (partRow + 1) * height / PARTS - row0;
        int columns = (partColumn + 1) * width / PARTS - column0;

        /* The part plus a margin of WIDE pixels on every side. */
        int margin = WIDE;
        // The margin must be at least WIDE, and WIDE at least SMOOTH, so that every window read
        // below stays inside 0 to windowH-1. Those reads cover rowInWindow ± WIDE for part rows 0
        // to rows-1. Raising WIDE alone would index outside the arrays.
        int windowW = columns + 2 * margin, windowH = rows + 2 * margin;
        float[] difference = new float[windowW * windowH];
        float[] elevation = new float[windowW * windowH];
        float[] iceArm = new float[windowW * windowH];

        int bands = Math.min(CHECK_BANDS, windowH);
        List<Runnable> reads = new ArrayList<>(bands);
        long tiling = 256L << CHECK_ZOOM;

        /* Fetch the Terrarium tiles covering the window. */
        double northLatitude = Math.min(85.0511, swTop + 1 - (row0 - margin - 1.0) / height);
        double southLatitude = Math.max(-85.0511, swTop + 1 - (row0 + windowH - margin + 1.0) / height);
        int northY = (int) (mercatorY(northLatitude, tiling) / 256.0);
        int southY = (int) (mercatorY(southLatitude, tiling) / 256.0);
        double westLong = swWest + (column0 - margin - 1.0) / width;
        double eastLong = swWest + (column0 + windowW - margin + 1.0) / width;
        int westX = (int) Math.floor((westLong + 180) / 360 * tiling / 256.0);
        int eastX = (int) Math.floor((eastLong + 180) / 360 * tiling / 256.0);
        // Tile rows are clamped to the map; tile columns wrap across the antimeridian.
        for (int qy = Math.max(0, northY); qy <= Math.min((int) tiling / 256 - 1,
                southY); qy++) {
            for (int qx = westX; qx <= eastX; qx++) {
                int itemX = Math.floorMod(qx, (int) tiling / 256), itemY = qy;
                reads.add(() -> {
                    // These reads only bring the tile in ahead of the band reads. A failure is
                    // ignored because the band reads ask for the same tile and raise it there.
                    try {
                        tiles.tile(CHECK_ZOOM, itemX, itemY);
                    } catch (RuntimeException noTile) {
                        /* The band reads below report missing tiles. */
                    }
                });
            }
        }

        /* Touch the Copernicus data at the window's corners, edge midpoints and centre. */
        for (int row : new int[] { 0, windowH / 2, windowH - 1 }) {
            for (int column : new int[] { 0, windowW / 2, windowW - 1 }) {
                double latitude = swTop + 1 - (row0 + row - margin + 0.5) / height;
                double longitude = swWest + (column0 + column - margin + 0.5) / width;
                // Rows beyond a pole have no data and stay NaN.
                if (Math.abs(latitude) >= 90) {
                    continue;
                }
                reads.add(() -> {
                    try {
                        dem.metres(latitude, longitude, CHECK_OVERVIEW);
                    } catch (RuntimeException noData) {
                        /* The band reads below report missing data. */
                    }
                });
            }
        }
        for (int band = 0; band < bands; band++) {
            int row1 = band * windowH / bands, row2 = (band + 1) * windowH / bands;
            reads.add(() -> {
                // Each band has its own Terrarium, so its tile map is never shared between
                // threads.
                Terrarium terrarium = new Terrarium();
                for (int row = row1; row < row2; row++) {
                    double latitude = swTop + 1 - (row0 + row - margin + 0.5) / height;
                    for (int column = 0; column < windowW; column++) {
                        int index = row * windowW + column;
                        elevation[index] = difference[index] = Float.NaN;
                        if (Math.abs(latitude) >= 90) {
                            continue;
                        }
                        double longitude = swWest + (column0 + column - margin + 0.5) / width;
                        double dem = this.dem.metres(latitude, longitude, CHECK_OVERVIEW);
                        if (Double.isNaN(dem)) {
                            continue;
                        }
                        elevation[index] = (float) dem;
                        double ibcao = terrarium.metres(latitude, longitude);
                        // A positive Terrarium value gives a signed difference. Where Terrarium is
                        // at most zero and Copernicus is below SEA_CRUMB, the difference is 0. Any
                        // other pixel stays NaN and drops out of every mean.
                        if (ibcao > 0) {
                            difference[index] = (float) (ibcao - dem);
                        } else if (dem < SEA_CRUMB) {
                            difference[index] = 0;
                        }
                        /* Copernicus well above Terrarium on ice. */
                        if (ibcao > 0 && dem - ibcao > AGREE && ice != null && ice.at(latitude, longitude)) {
                            iceArm[index] = (float) (dem - ibcao);
                        }
                    }
                }
            });
        }
        RangeFiles.all(reads);

        Window accumulated = new Window(difference, windowW, windowH);
        byte[] weights = new byte[rows * columns];
        boolean any = false;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int rowInWindow = row + margin, columnInWindow = column + margin;
                // The difference is Terrarium minus Copernicus, so only a Terrarium mean above
                // OFFSET_AGREE raises the weight; a negative mean ramps to 0. A weight already at
                // 1 skips the local and ice checks.
                double d = accumulated.mean(rowInWindow - WIDE, columnInWindow - WIDE, rowInWindow + WIDE, columnInWindow + WIDE);
                double weight = ramp(d, OFFSET_AGREE, OFFSET_DISAGREE);
                if (weight < 1) {
                    double smooth = accumulated.mean(rowInWindow - SMOOTH, columnInWindow - SMOOTH, rowInWindow + SMOOTH,
                            columnInWindow + SMOOTH);
                    if (smooth > AGREE) {
                        /* Raise the local thresholds by a share of the local Copernicus relief. */
                        float low = Float.MAX_VALUE, high = -Float.MAX_VALUE;
                        for (int sr = rowInWindow - SMOOTH; sr <= rowInWindow + SMOOTH; sr++) {
                            for (int sc = columnInWindow - SMOOTH; sc <= columnInWindow + SMOOTH; sc++) {
                                float value = elevation[sr * windowW + sc];
                                if (value == value) {
                                    low = Math.min(low, value);
                                    high = Math.max(high, value);
                                }
                            }
                        }
                        double relief = high >= low ? RELIEF_SHARE * (high - low) : 0;
                        // Example: Copernicus heights from 100 to 300 m in the 5×5 window give a
                        // relief of 50, so the local ramp runs from 60 to 75 m.
                        weight = Math.max(weight, ramp(smooth, AGREE + relief, DISAGREE + relief));
                    }
                    weight = Math.max(weight,
                            ramp(iceArm[rowInWindow * windowW + columnInWindow], AGREE, DISAGREE));
                }
                // Weights are stored as 0 to 255 and read back with & 0xFF. A part with no
                // non-zero byte stores null, which any() and at() read as all zero.
                int quantized = (int) Math.round(weight * 255);
                weights[row * columns + column] = (byte) quantized;
                any |= quantized > 0;
            }
        }
        return new Part(width, height, row0, column0, rows, columns, any ? weights : null);
    }

    /** Smoothstep from 0 at {@code onset} to 1 at {@code full}. */
    private static double ramp(double difference, double onset, double full) {
        // For onset 8 and full 16, a difference of 12 gives t = 0.5 and a result of 0.5. A
        // difference of 10 gives t = 0.25 and a result of 0.15625.
        double t = Math.max(0, Math.min(1, (difference - onset) / (full - onset)));
        return t * t * (3 - 2 * t);
    }

    /** Summed-area tables of the values and counts of non-NaN values. */
    private static final class Window {
        private final int across;
        private final double[] sum;
        private final int[] count;

        Window(float[] values, int width, int height) {
            this.across = width + 1;
            this.sum = new double[across * (height + 1)];
            this.count = new int[across * (height + 1)];
            for (int row = 0; row < height; row++) {
                double runningSum = 0;
                int runningCount = 0;
                for (int column = 0; column < width; column++) {
                    float value = values[row * width + column];
                    if (value == value) {
                        runningSum += value;
                        runningCount++;
                    }
                    int index = (row + 1) * across + column + 1;
                    // Row 0 and column 0 of the tables stay zero, so mean() needs no edge case at
                    // the window's top or left.
                    sum[index] = sum[index - across] + runningSum;
                    count[index] = count[index - across] + runningCount;
                }
            }
        }

        /** Mean of the non-NaN values in the inclusive rectangle, or 0 if there are none. */
        double mean(int row0, int column0, int row1, int column1) {
            int topLeft = row0 * across + column0;
            int topRight = row0 * across + column1 + 1;
            int bottomLeft = (row1 + 1) * across + column0;
            int bottomRight = (row1 + 1) * across + column1 + 1;
            int items = count[bottomRight] - count[topRight] - count[bottomLeft] + count[topLeft];
            // A rectangle with no valid pixels has mean 0, which every ramp maps to weight 0.
            return items == 0 ? 0 : (sum[bottomRight] - sum[topRight] - sum[bottomLeft] + sum[topLeft]) / items;
        }
    }

    /** Bilinear Terrarium lookups at {@link #CHECK_ZOOM}, keeping the tiles it has read. */
    private final class Terrarium {
        private final Map<Long, float[]> read = new HashMap<>();
        private long key = -1;
        private float[] tile;

        /** Terrarium metres at a point, with the latitude clamped to the Mercator range. */
        double metres(double latitude, double longitude) {
            long tiling = 256L << CHECK_ZOOM;
            double clampedLatitude = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
            // The -0.5 shifts to pixel centres for the bilinear blend.
            double px = (CopernicusSource.wrap(longitude) + 180) / 360 * tiling - 0.5;
            double py = Mercator.row(clampedLatitude, tiling) - 0.5;
            long x0 = (long) Math.floor(px), y0 = (long) Math.floor(py);
            double tx = px - x0, ty = py - y0;
            return (pixel(x0, y0, tiling) * (1 - tx) + pixel(x0 + 1, y0, tiling) * tx) * (1 - ty)
                    + (pixel(x0, y0 + 1, tiling) * (1 - tx) + pixel(x0 + 1, y0 + 1, tiling) * tx) * ty;
        }

        /** One pixel, wrapping west-east and clamping north-south. */
        private float pixel(long x, long y, long tiling) {
            x = Math.floorMod(x, tiling);
            y = Math.max(0, Math.min(tiling - 1, y));
            // Tile x sits in the high 32 bits and tile y in the low ones. Both are non-negative
            // after the wrap and clamp, so the starting key of -1 never matches.
            long tileKey = ((x >> 8) << 32) | (y >> 8);
            if (tileKey != key) {
                int tileX = (int) (x >> 8), tileY = (int) (y >> 8);
                tile = read.computeIfAbsent(tileKey, unused -> tiles.tile(CHECK_ZOOM, tileX, tileY));
                key = tileKey;
            }
            // Index within the 256×256 tile: row y & 0xFF, column x & 0xFF.
            return tile[(int) (((y & 0xFF) * 256L) + (x & 0xFF))];
        }
    }

    private static double mercatorY(double latitude, long tiling) {
        return Mercator.row(Math.toRadians(latitude), tiling);
    }

    /** Latitude of a Mercator pixel row, with the row clamped to the map. */
    private static double latitude(double row, long tiling) {
        // A row outside 0 to tiling is clamped to the map's edge.
        return Mercator.latitude(Math.max(0, Math.min(tiling, row)), tiling);
    }

    private static int wrapWest(int west) {
        // Example: -181 becomes 179 and 180 becomes -180.
        return Math.floorMod(west + 180, 360) - 180;
    }

}
