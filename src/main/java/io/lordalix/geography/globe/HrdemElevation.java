package io.lordalix.geography.globe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Canada's High Resolution Digital Elevation Model, read from its 2 m mosaic as cloud-optimized GeoTIFFs through
 * {@link FloatCogs} and blended over the values beneath wherever the mosaic covers a pixel. The mosaic's squares are
 * listed in {@code hrdem-2m-v1.txt} in the projection's metres.
 */
public final class HrdemElevation implements ElevationLayer, AutoCloseable {

    public static final String DATASET_ID = "hrdem-2m-v1";
    public static final String ATTRIBUTION = "Canada: High Resolution Digital Elevation Model (HRDEM), Natural Resources Canada; contains information licensed under the Open Government Licence - Canada";
    public static final URI AWS_HRDEM = URI.create("https://canelevation-dem.s3.ca-central-1.amazonaws.com/hrdem-mosaic-2m/");
    /** Coarser tiles are left to the layers beneath. */
    public static final int MIN_ZOOM = 14;

    private static final double RESOLUTION = 2.0;
    private static final int SKIPPED = 1;
    private static final int MAX_OVERVIEW = 8;

    private static final int COARSER = 1;

    // the latitude band the mosaic can reach
    private static final double SOUTH = 41, NORTH = 84;
    /** What each square of the mosaic covers. */
    private static final List<Square> SQUARES = squares();

    /**
     * West, north, width and height are in the projection's metres, as listed in the square file.
     */
    private record Square(String name, double west, double north, double width, double height) {
        /** Top and left edges in, bottom and right out, so mosaic borders are neither dropped nor double-painted. */
        boolean holds(double x, double y) {
            return x >= west && x < west + width && y <= north && y > north - height;
        }
    }

    // the ellipsoid's semi-major axis and eccentricity, and the Lambert conformal conic parameters
    private static final double A = 6378137.0;
    private static final double E = Math.sqrt(0.006694380022900787);
    private static final double N, AF, RHO0;
    private static final double LAMBDA0 = Math.toRadians(-95);
    static {
        double phi1 = Math.toRadians(49), phi2 = Math.toRadians(77);
        double m1 = m(phi1), m2 = m(phi2), t1 = t(phi1), t2 = t(phi2);
        N = (Math.log(m1) - Math.log(m2)) / (Math.log(t1) - Math.log(t2));
        AF = A * m1 / (N * Math.pow(t1, N));
        RHO0 = AF * Math.pow(t(phi1), N);
    }

    private final FloatCogs files;

    public HrdemElevation(URI base, Path cacheRoot, boolean allowNetwork, int maxBlocksInMemory,
            int maxConcurrentTransfers, Duration timeout) throws IOException {
        // A square's index in SQUARES maps to its file name. Squares are addressed by that index
        // everywhere else.
        files = new FloatCogs("HRDEM elevation", DATASET_ID, "earth-hrdem-io", base,
                square -> SQUARES.get(square).name() + "-mosaic-2m-dtm.tif", -32767, cacheRoot,
                allowNetwork, maxBlocksInMemory, maxConcurrentTransfers, timeout, COARSER);
    }

    @Override
    public String id() {
        return DATASET_ID;
    }

    /** Per-pixel coverage shares and heights of one tile, or {@link #NONE} where the mosaic adds nothing. */
    private record Readings(double[] shares, double[] metres) {
        static final Readings NONE = new Readings(null, null);
    }

    @Override
    public Object plan(int zoom, int x, int y) {
        // The whole read is done here so refine can take its result without reading again.
        return read(zoom, x, y);
    }

    @Override
    public void refine(int zoom, int x, int y, float[] values) {
        refine(zoom, x, y, values, null);
    }

    @Override
    public void refine(int zoom, int x, int y, float[] values, Object plan) {
        var readings = plan instanceof Readings ahead ? ahead : read(zoom, x, y);
        if (readings.shares == null) {
            return;
        }
        var shares = readings.shares;
        var read = readings.metres;
        for (int at = 0; at < shares.length; at++) {
            // pixels mostly outside the mosaic keep their values
            if (shares[at] <= 0.5) {
                continue;
            }
            float own = values[at];
            double metres = read[at];
            // Skips pixels with no height at any level. Also keeps values below zero where the
            // mosaic reads zero or less.
            if (Double.isNaN(metres) || metres <= 0 && own < 0) {
                continue;
            }
            // a value of exactly zero is only replaced where the mosaic fully covers the pixel and reads 50 m or more
            if (own != 0 || !(shares[at] < 0.999999999) && metres >= 50) {
                // Smoothstep on the share above one half. A share of 0.75 gives s = 0.5 and weight
                // 0.5; 0.6 gives s = 0.2 and weight about 0.104; full cover gives 1.
                double s = Math.min(1, (shares[at] - 0.5) * 2);
                double weight = s * s * (3 - 2 * s);
                float out = (float) (own + weight * (metres - own));
                // A blend never leaves an exact zero; only values left untouched stay zero.
                values[at] = out == 0 ? Float.MIN_VALUE : out;
            }
        }
    }

    private Readings read(int zoom, int x, int y) {
        if (zoom < MIN_ZOOM) {
            return Readings.NONE;
        }
        // the tile's edges in degrees
        int size = 256;
        double world = size * (1L << zoom);
        double north = MercatorTileLayer.latitude(world, y * (double) size);
        double south = MercatorTileLayer.latitude(world, (y + 1) * (double) size);
        double west = x * (double) size / world * 360 - 180;
        double east = (x + 1) * (double) size / world * 360 - 180;
        // A cheap longitude and latitude cut before projecting all 65,536 pixels.
        if (south > NORTH || north < SOUTH || east < -142 || west > -52) {
            return Readings.NONE;
        }

        int pixels = size * size;
        var px = new double[pixels];
        var py = new double[pixels];
        var squares = new int[pixels];
        List<Integer> touched = touched(zoom, x, y, px, py, squares);
        if (touched.isEmpty()) {
            return Readings.NONE;
        }

        // the overview level matching the tile's pixel size at its centre
        double centre = MercatorTileLayer.latitude(world, (y + 0.5) * (double) size);
        // Ground size in metres of one tile pixel at the tile's centre. It shrinks with the cosine
        // of latitude, as Mercator pixels do.
        double pixel = 40075016.68557849 / world * Math.cos(Math.toRadians(centre));
        // The level is ceil(log2(pixel / 2 m)) + 1, clamped to 1..8. A 2 m pixel gives 1 and an 8
        // m pixel gives 3. The 1e-9 keeps an exact power of two from rounding up a level.
        int overview = Math.max(1, Math.min(MAX_OVERVIEW, (int) Math.ceil(Math.log(pixel / RESOLUTION) / Math.log(2) - 1e-9) + 1));
        // Coverage is read two levels coarser than the heights, capped at the coarsest level.
        int edge = Math.min(MAX_OVERVIEW, overview + 2);

        // TIFF headers of every touched square first
        files.headers(touched);
        var read = files.reader();
        var grids = new FloatCogs.Grid[pixels];
        around(read, edge, px, py, squares, grids);
        // Coverage is loaded in one batch first, so heights are asked for only where a pixel will
        // blend.
        read.load(); // the coverage around each pixel

        double[] shares = new double[pixels];
        if (!shares(read, overview, px, py, squares, grids, shares)) {
            return Readings.NONE;
        }
        read.load(); // the heights of the pixels that blend

        return new Readings(shares, metres(read, overview, px, py, squares, grids, shares));
    }

    /** Records, per pixel, its projected position and owning square, and returns the squares reached. */
    private static List<Integer> touched(int zoom, int x, int y, double[] px, double[] py, int[] squares) {
        int size = 256;
        double world = size * (1L << zoom);
        var touched = new ArrayList<Integer>();
        int last = -1; // neighbouring pixels usually share a square
        var xy = new double[2];
        for (int j = 0; j < size; j++) {
            double lat = MercatorTileLayer.latitude(world, y * (double) size + j + 0.5);
            for (int i = 0; i < size; i++) {
                int at = j * size + i;
                // Each pixel is sampled at its centre, hence the half-pixel offsets.
                project(lat, (x * (double) size + i + 0.5) / world * 360 - 180, xy);
                px[at] = xy[0];
                py[at] = xy[1];
                // Squares are tried in list order and the first holding the point wins. A pixel in
                // none keeps -1 and is skipped later.
                if (last < 0 || !SQUARES.get(last).holds(xy[0], xy[1])) {
                    last = -1;
                    for (int s = 0; s < SQUARES.size(); s++) {
                        if (SQUARES.get(s).holds(xy[0], xy[1])) {
                            last = s;
                            break;
                        }
                    }
                    if (last >= 0 && !touched.contains(last)) {
                        touched.add(last);
                    }
                }
                squares[at] = last;
            }
        }
        return touched;
    }

    private static void around(FloatCogs.Reader read, int edge, double[] px, double[] py, int[] squares,
            FloatCogs.Grid[] grids) {
        for (int at = 0; at < grids.length; at++) {
            if (squares[at] >= 0) {
                var around = read.grid(squares[at], edge, px[at], py[at]);
                if (around != null) {
                    grids[at] = around;
                    read.wantCoverage(around, px[at], py[at]);
                }
            }
        }
    }

    /**
     * Reads each pixel's coverage share and, where it is above one half, asks for its heights at the wanted overview;
     * returns whether any pixel is.
     */
    private static boolean shares(FloatCogs.Reader read, int overview, double[] px, double[] py, int[] squares,
            FloatCogs.Grid[] grids, double[] shares) {
        boolean any = false;
        for (int at = 0; at < grids.length; at++) {
            if (grids[at] == null) {
                continue;
            }
            double share = read.coverage(grids[at], px[at], py[at]);
            shares[at] = share;
            // The slot is reused. It is cleared, then holds the heights grid only for pixels that
            // blend.
            grids[at] = null;
            if (!(share <= 0.5)) {
                any = true;
                // only pixels that blend need their heights
                var grid = read.grid(squares[at], overview, px[at], py[at]);
                grids[at] = grid;
                if (grid != null) {
                    read.wantMetres(grid, px[at], py[at]);
                }
            }
        }
        return any;
    }

    private static double[] metres(FloatCogs.Reader read, int overview, double[] px, double[] py, int[] squares,
            FloatCogs.Grid[] grids, double[] shares) {
        var metres = new double[grids.length];
        for (int at = 0; at < grids.length; at++) {
            if (shares[at] <= 0.5) {
                continue;
            }
            double here = grids[at] == null ? Double.NaN : read.metres(grids[at], px[at], py[at]);
            // Where the chosen level has no height, coarser levels are tried up to MAX_OVERVIEW.
            // If none has one, the pixel stays NaN and refine leaves it alone.
            for (int level = overview + 1; Double.isNaN(here) && level <= MAX_OVERVIEW; level++) {
                var grid = read.grid(squares[at], level, px[at], py[at]);
                if (grid != null) {
                    here = read.metres(grid, px[at], py[at]);
                }
            }
            metres[at] = here;
        }
        return metres;
    }

    /** The Lambert Conformal Conic projection, out[0] pointing east and out[1] north. */
    static void project(double latitude, double longitude, double[] out) {
        // Lambert conformal conic: the radius follows t(latitude)^N, and the angle is N times the
        // longitude from the central meridian.
        double rho = AF * Math.pow(t(Math.toRadians(latitude)), N);
        double theta = N * (Math.toRadians(longitude) - LAMBDA0);
        out[0] = rho * Math.sin(theta);
        out[1] = RHO0 - rho * Math.cos(theta);
    }

    private static double m(double phi) {
        double s = E * Math.sin(phi);
        return Math.cos(phi) / Math.sqrt(1 - s * s);
    }

    private static double t(double phi) {
        double s = E * Math.sin(phi);
        return Math.tan(Math.PI / 4 - phi / 2) / Math.pow((1 - s) / (1 + s), E / 2);
    }

    private static List<Square> squares() {
        var squares = new ArrayList<Square>();
        try (InputStream raw = HrdemElevation.class.getResourceAsStream("hrdem-2m-v1.txt")) {
            if (raw == null) {
                throw new IOException("Missing hrdem-2m-v1.txt");
            }
            var in = new BufferedReader(new InputStreamReader(raw, StandardCharsets.US_ASCII));

            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                // name, west, north, width and height
                String[] parts = line.trim().split(" ");
                squares.add(new Square(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                        Double.parseDouble(parts[3]), Double.parseDouble(parts[4])));
            }
        } catch (IOException | RuntimeException failure) {
            throw new UncheckedIOException("Could not read the HRDEM file list", failure instanceof IOException
                    ? (IOException) failure : new IOException(failure));
        }
        return List.copyOf(squares);
    }

    @Override
    public void close() {
        files.close();
    }
}
