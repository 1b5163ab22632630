package io.lordalix.geography.globe;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

/**
 * The Reference Elevation Model of Antarctica mosaics, read as Cloud-Optimized
 * GeoTIFFs through {@link FloatCogs}: a 2 m product split into four files per
 * 100 km square and a 32 m product with one file per square, both in Polar
 * Stereographic South metres.
 */
public final class RemaSource implements AutoCloseable {
    public static final String DATASET_ID = "rema-v2.0";

    public static final URI AWS_REMA = URI.create("https://pgc-opendata-dems.s3.us-west-2.amazonaws.com/rema/mosaics/v2.0/");

    /** The 2 m mosaic. */
    public static final int FINE = 0;

    /** The 32 m mosaic. */
    public static final int COARSE = 1;

    /** Pixel size of each product in metres, for judging which overview is enough. */
    static final double[] RESOLUTION = {2, 32};

    /** The highest overview index of each product. */
    static final int[] MAX_OVERVIEW = {6, 4};

    /** The grid's origin in Polar Stereographic metres. */
    private static final double ORIGIN = -3100000;
    private static final double SQUARE = 100000; // the grid's squares are 100 km a side

    private final FloatCogs files;

    public RemaSource(URI base, Path cacheRoot, boolean allowNetwork,
                      int maxBlocksInMemory, int maxConcurrentTransfers, Duration timeout) throws IOException {
        // -9999 is the nodata value, which metres reports as NaN.
        this.files = new FloatCogs("REMA elevation", DATASET_ID, "earth-rema-io", base,
                RemaSource::name, -9999, cacheRoot, allowNetwork,
                maxBlocksInMemory, maxConcurrentTransfers, timeout);
    }

    /** Metres at the point, NaN where there is none; the nodata value is {@code -9999}. */
    public double metres(int product, int overview, double x, double y) {
        FloatCogs.Grid grid = grid(product, overview, x, y);
        return grid == null ? Double.NaN : files.metres(grid, x, y);
    }

    /** How much of this product covers the point, 0 outside the grid. */
    public double coverage(int product, int overview, double x, double y) {
        FloatCogs.Grid grid = grid(product, overview, x, y);
        return grid == null ? 0 : files.coverage(grid, x, y);
    }

    private FloatCogs.Grid grid(int product, int overview, double x, double y) {
        // An unknown product or overview throws; a bad coordinate only yields NaN or zero
        // coverage.
        if (product != FINE && product != COARSE) throw new IllegalArgumentException("Unknown REMA product " + product);
        if (overview < 0 || overview > MAX_OVERVIEW[product]) throw new IllegalArgumentException("Unsupported REMA overview " + overview);
        if (!Double.isFinite(x) || !Double.isFinite(y)) return null;

        // Example: x = 150000 gives (150000 + 3100000) / 100000 = 32.5, so column 32.
        int column = (int) Math.floor((x - ORIGIN) / SQUARE);
        int row = (int) Math.floor((y - ORIGIN) / SQUARE);
        // The bound 61 also keeps row and column within the 6 bits fileKey gives them.
        if (column < 1 || row < 1 || column > 61 || row > 61) return null; // outside the grid
        int east = 0, north = 0;
        if (product == FINE) { // only the 2m product is split four ways
            // A quadrant is the upper half when the offset inside the square is at least 50 km: x
            // = 150000 is 50000 m in, so east is 1.
            east = (x - ORIGIN - column * SQUARE) >= SQUARE / 2 ? 1 : 0;
            north = (y - ORIGIN - row * SQUARE) >= SQUARE / 2 ? 1 : 0;
        }
        return files.grid(fileKey(product, row, column, north, east), overview, x, y);
    }

    /**
     * Product, row, column and quadrant packed into one int: 2 bits of
     * quadrant, 6 of column, 6 of row, then the product.
     */
    private static int fileKey(int product, int row, int column, int north, int east) {
        // Example: product 0, row 32, column 32, north 1, east 0 gives 8322; name decodes it back
        // to the same fields.
        return ((product * 64 + row) * 64 + column) * 4 + north * 2 + east;
    }

    /**
     * The file path of a key: {@code 2m/{row}_{col}/{row}_{col}_{1,2}_{1,2}_2m_v2.0_dem.tif}
     * or {@code 32m/{row}_{col}/{row}_{col}_32m_v2.0_dem.tif}.
     */
    static String name(int key) {
        int quadrant = key & 3;
        int column = (key >> 2) & 63;
        int row = (key >> 8) & 63;
        int product = key >> 14;
        String square = String.format(Locale.ROOT, "%02d_%02d", row, column);
        // The north bit gives the first digit and the east bit the second: key 8322 names
        // 2m/32_32/32_32_2_1_2m_v2.0_dem.tif.
        return product == FINE
                ? "2m/" + square + "/" + square + "_" + ((quadrant >> 1) + 1) + "_" + ((quadrant & 1) + 1) + "_2m_v2.0_dem.tif"
                : "32m/" + square + "/" + square + "_32m_v2.0_dem.tif";
    }

    public Stats stats() {
        FloatCogs.Stats s = files.stats();
        return new Stats(s.downloads(), s.diskHits(), s.failures(), s.residentBlocks());
    }

    public record Stats(long downloads, long diskHits, long failures, int residentBlocks) {}

    @Override
    public void close() {
        files.close();
    }
}
