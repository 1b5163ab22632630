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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Blends USGS 3D Elevation Program 1/3-arc-second terrain into elevation tiles.
 *
 * <p>The data is read from one GeoTIFF per 1&deg; cell, named after the cell
 * and its release date as listed in the bundled release list. Each tile pixel
 * takes the data in proportion to how much of it the data covers.
 */
public final class UsgsElevation implements ElevationLayer, AutoCloseable {

    /** Id of the {@link Reading#FULL} reading. */
    public static final String DATASET_ID = "3dep-13-v1";

    /** Id of the {@link Reading#COARSE} reading. */
    public static final String COARSE_ID = "3dep-13-v2";

    /** Id of the {@link Reading#GRADED} reading. */
    public static final String GRADED_ID = "3dep-13-v3";

    /** Dataset attribution for map credits. */
    public static final String ATTRIBUTION =
            "United States: USGS 3D Elevation Program 1/3 arc-second DEM (public domain)";

    /**
     * Metres a reading must reach for a pixel at exactly zero to take it, and
     * for a fully covered tile to be taken without the base elevation.
     */
    static final double VOID_ABOVE_SEA = 50.0;

    /** Which overviews of the 3DEP data a blend may draw on at each zoom. */
    public enum Reading {
        /** Reads the overview matching the tile's scale at every zoom. */
        FULL(DATASET_ID, 0, 0, 0, 0),
        /** Reads no finer than overview 2 below zoom 13. */
        COARSE(COARSE_ID, 0, 0, 2, 2),
        /** Reads no finer than overview 1 at zoom 14, 2 at zoom 13 and 3 below. */
        GRADED(GRADED_ID, 1, 2, 3, 3);

        /** The layer id this reading reports. */
        final String id;
        private final int at14;
        private final int at13;
        private final int at12;
        private final int below;

        Reading(String id, int at14, int at13, int at12, int below) {
            this.id = id;
            this.at14 = at14;
            this.at13 = at13;
            this.at12 = at12;
            this.below = below;
        }

        /** The finest overview this reading uses at a zoom. */
        int finest(int zoom) {
            // Zoom 15 and above always reads overview 0.
            return zoom >= 15 ? 0
                    : zoom == 14 ? at14
                    : zoom == 13 ? at13
                    : zoom == 12 ? at12 : below;
        }

        /** The reading named by the id, or {@code null} when it names none. */
        public static Reading of(String id) {
            // An unknown or null id matches no reading and gives null.
            for (Reading reading : values()) {
                if (reading.id.equals(id)) {
                    return reading;
                }
            }
            return null;
        }
    }

    /** Public HTTPS base of the 1/3-arc-second GeoTIFFs. */
    public static final URI AWS_3DEP =
            URI.create("https://prd-tnm.s3.amazonaws.com/StagedProducts/Elevation/13/TIFF/historical/");

    /** Below this zoom the layer contributes nothing. */
    public static final int MIN_ZOOM = 8;

    /** One 1/3 arc-second, in degrees. */
    private static final double PIXEL = 9.259259259259259e-05;

    private static final int MAX_OVERVIEW = 5;

    /** The release date of each listed cell, by packed cell key. */
    private static final Map<Integer, String> RELEASES = releases();

    private final FloatCogs files;
    private final Reading reading;

    /**
     * @param base                   base URI of the cell files (e.g. {@link #AWS_3DEP})
     * @param cacheRoot              where fetched bytes are cached
     * @param allowNetwork           whether cache misses may be fetched
     * @param maxBlocksInMemory      decoded-block budget
     * @param maxConcurrentTransfers how many transfers may run at once
     * @param timeout                transfer timeout
     */
    public UsgsElevation(
            URI base, Path cacheRoot, boolean allowNetwork,
            int maxBlocksInMemory, int maxConcurrentTransfers,
            Duration timeout
    ) throws IOException {
        this(base, cacheRoot, allowNetwork, maxBlocksInMemory, maxConcurrentTransfers,
                timeout, Reading.FULL);
    }

    /**
     * @param base                   base URI of the cell files (e.g. {@link #AWS_3DEP})
     * @param cacheRoot              where fetched bytes are cached
     * @param allowNetwork           whether cache misses may be fetched
     * @param maxBlocksInMemory      decoded-block budget
     * @param maxConcurrentTransfers how many transfers may run at once
     * @param timeout                transfer timeout
     * @param reading                which overviews the layer draws on
     */
    public UsgsElevation(
            URI base, Path cacheRoot, boolean allowNetwork,
            int maxBlocksInMemory, int maxConcurrentTransfers,
            Duration timeout, Reading reading
    ) throws IOException {
        // Checked before any files are opened, so a null reading creates no FloatCogs.
        this.reading = Objects.requireNonNull(reading);
        files = new FloatCogs(
                "USGS 3DEP elevation", DATASET_ID, "earth-3dep-io", base, UsgsElevation::name,
                -999999.0f, cacheRoot, allowNetwork,
                maxBlocksInMemory, maxConcurrentTransfers, timeout);
    }

    @Override
    public String id() {
        return reading.id;
    }

    /**
     * shares and metres are both null only in NONE.
     */
    private record Readings(double[] shares, double[] metres, boolean whole) {

        static final Readings NONE = new Readings(null, null, false);

    }

    /**
     * Smoothstep weight given to the read elevation, rising from 0 at a share
     * of one half to 1 at full share.
     */
    private static double weight(double share) {
        // For shares at or below one half, s is not clamped and the result is not a weight. Every
        // caller skips those shares first. Example: share 0.75 gives s = 0.5 and weight 0.5.
        // Exactly 1 is reached only at full share or within rounding of it.
        double s = Math.min(1.0d, (share - 0.5d) * 2.0d);
        return s * s * (3.0d - 2.0d * s);
    }

    /**
     * True when every pixel takes the read elevation at full weight and reads
     * at least {@link #VOID_ABOVE_SEA} metres.
     */
    private static boolean whole(double[] shares, double[] metres) {
        for (int at = 0; at < shares.length; at++) {
            // The negated comparisons also reject a NaN share or a NaN elevation. A pixel whose
            // data stayed void therefore keeps the tile from counting as whole.
            if (!(shares[at] > 0.5d) || weight(shares[at]) != 1.0d
                    || !(metres[at] >= UsgsElevation.VOID_ABOVE_SEA)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the planned readings alone set every pixel of the tile. */
    @Override
    public boolean replaces(Supplier<Object> plan) {
        // A NONE plan is never whole, so the base elevation is still computed for it.
        return plan.get() instanceof Readings ahead && ahead.whole;
    }

    @Override
    public Object plan(int z, int x, int y) {
        return read(z, x, y);
    }

    @Override
    public void refine(int z, int x, int y, float[] elevations) {
        refine(z, x, y, elevations, null);
    }

    @Override
    public void refine(int z, int x, int y, float[] elevations, Object plan) {
        // With no plan, or a plan from elsewhere, the tile is read now.
        Readings readings = plan instanceof Readings ahead ? ahead : read(z, x, y);
        if (readings.shares == null) {
            return;
        }
        double[] shares = readings.shares;
        double[] seaLevels = readings.metres;
        for (int at = 0; at < shares.length; at++) {
            double share = shares[at];
            // This threshold must match the one in metres(). Pixels at or below half coverage keep
            // 0.0 there, not NaN, so reading them here would blend in a false zero.
            if (share <= 0.5d) {
                continue;
            }
            float own = elevations[at];
            double ahead = seaLevels[at];
            // Nothing read, or the data at or below sea level over a base
            // that is already below it.
            if (Double.isNaN(ahead) || (ahead <= 0.0d && own < 0.0f)) {
                continue;
            }
            // A pixel at exactly zero takes the data only when fully covered
            // and reading at least VOID_ABOVE_SEA metres.
            if (own == 0.0f && (share < 0.999999999d || ahead < VOID_ABOVE_SEA)) {
                continue;
            }
            double radius = weight(share);
            // At full weight the read value is taken as is. Interpolating with weight 1 could
            // still leave a rounding trace of the base elevation.
            float value = radius == 1.0d ? (float) ahead : (float) (own + radius * (ahead - own));
            // Never write exact zero, which the test above treats specially.
            elevations[at] = value == 0.0f ? Float.MIN_VALUE : value;
        }
    }

    /** Reads coverage shares and elevations for the tile, or NONE when the data misses it. */
    private Readings read(int z, int x, int y) {
        if (z < MIN_ZOOM) {
            return Readings.NONE;
        }
        // Tile size in pixels. around(), shares() and metres() index the same 256 × 256 arrays and
        // must agree on it.
        int size = 256;
        // The long shift keeps 2^z from overflowing an int at high zooms.
        double worldSize = (double) size * (1L << z);
        double north = Mercator.latitude((double) y * size, worldSize);
        double south = Mercator.latitude((double) (y + 1) * size, worldSize);
        double west = (double) x * size / worldSize * 360.0d - 180.0d;
        double east = (double) (x + 1) * size / worldSize * 360.0d - 180.0d;
        List<Integer> cells = cells(north, south, west, east);
        if (cells.isEmpty()) {
            return Readings.NONE;
        }

        // Choose the overview matching the tile's pixel size at its centre
        // latitude, no finer than the reading allows; coverage is read up to
        // two overviews coarser.
        double centerLatitude = Mercator.latitude((y + 0.5d) * size, worldSize);
        // Ground step of one tile pixel in degrees of arc at the centre latitude. At zoom 12 and
        // latitude 40 it is 360/1,048,576 × cos 40° ≈ 2.63e-4, which is 2.84 source pixels. So
        // log2 gives 1.5 and the overview is 1, before the reading's floor is applied.
        double stepAtCenter = 360.0d / worldSize * Math.cos(Math.toRadians(centerLatitude));
        int gridOverview = Math.max(0, Math.min(
                MAX_OVERVIEW, (int) Math.floor(Math.log(stepAtCenter / PIXEL) / Math.log(2))));
        int colorOverview = Math.max(gridOverview, reading.finest(z));
        // Coverage is fetched two overviews coarser, capped at MAX_OVERVIEW. In the example above,
        // GRADED at zoom 12 raises the overview to 3, so coverage comes from 5.
        int fetchOverview = Math.min(MAX_OVERVIEW, colorOverview + 2);

        files.headers(cells);
        FloatCogs.Reader read = files.reader();
        int pixels = size * size;
        int[] keys = new int[pixels];
        FloatCogs.Grid[] fetching = new FloatCogs.Grid[pixels];
        double[] lng = new double[size];
        double[] lat = new double[size];

        // Order matters here. Every coverage request is queued first, and one load fetches them
        // all before shares() reads any. The metres requests then get their own load.
        around(read, z, x, y, fetchOverview, lng, lat, keys, fetching);
        read.load();

        double[] shares = new double[pixels];
        if (!shares(read, colorOverview, lng, lat, keys, fetching, shares)) {
            return Readings.NONE;
        }
        read.load();

        double[] seaLevels = metres(read, colorOverview, lng, lat, keys, fetching, shares);
        return new Readings(shares, seaLevels, whole(shares, seaLevels));
    }

    /** Finds the grid around each pixel at the overview and asks for its coverage. */
    private static void around(
            FloatCogs.Reader read, int z, int x, int y, int overview, double[] lng, double[] lat,
            int[] keys, FloatCogs.Grid[] kept
    ) {
        int size = 256;
        int pixels = size * size;
        double worldSize = (double) size * (1L << z);
        for (int col = 0; col < size; col++) {
            lng[col] = ((double) x * size + col + 0.5d) / worldSize * 360.0d - 180.0d;
        }
        for (int row = 0; row < size; row++) {
            lat[row] = Mercator.latitude((double) y * size + row + 0.5d, worldSize);
        }
        // Packed keys for latitudes from -90 up are never negative, so the first pixel always
        // looks up the release list.
        int mark = Integer.MIN_VALUE;
        boolean released = false;
        for (int at = 0; at < pixels; at++) {
            // Pixels are row-major: at / size is the row and at % size is the column.
            double latitude = lat[at / size];
            double longitude = lng[at % size];
            int key = cell(latitude, longitude);
            // Consult the release list only when the cell changes.
            if (key != mark) {
                mark = key;
                released = RELEASES.containsKey(key);
            }
            if (!released) {
                continue;
            }
            FloatCogs.Grid grid = read.grid(key, overview, longitude, latitude);
            if (grid != null) {
                keys[at] = key;
                kept[at] = grid;
                read.wantCoverage(grid, longitude, latitude);
            }
        }
    }

    /**
     * Reads each pixel's coverage share and asks for elevations where it is
     * more than half covered; false when no pixel is.
     */
    private static boolean shares(
            FloatCogs.Reader read, int overview, double[] lng, double[] lat, int[] keys,
            FloatCogs.Grid[] kept, double[] shares
    ) {
        int size = 256;
        int pixels = size * size;
        boolean onWater = false;
        for (int at = 0; at < pixels; at++) {
            if (kept[at] == null) {
                continue;
            }
            double latitude = lat[at / size];
            double longitude = lng[at % size];
            double share = read.coverage(kept[at], longitude, latitude);
            shares[at] = share;
            // Cleared so that only pixels over half covered carry a grid into metres(). Those
            // pixels get their grid at the finer elevation overview.
            kept[at] = null;
            if (!(share <= 0.5d)) {
                onWater = true;
                FloatCogs.Grid grid = read.grid(keys[at], overview, longitude, latitude);
                kept[at] = grid;
                if (grid != null) {
                    read.wantMetres(grid, longitude, latitude);
                }
            }
        }
        // True when at least one pixel is more than half covered.
        return onWater;
    }

    /** Reads the elevation of every covered pixel, falling back to coarser overviews. */
    private static double[] metres(
            FloatCogs.Reader read, int overview, double[] lng, double[] lat, int[] cell,
            FloatCogs.Grid[] kept, double[] shares
    ) {
        int size = 256;
        int pixels = size * size;
        double[] metres = new double[pixels];
        for (int at = 0; at < pixels; at++) {
            if (shares[at] <= 0.5d) {
                continue;
            }
            double latitude = lat[at / size];
            double longitude = lng[at % size];
            double seaLevel = kept[at] == null ? Double.NaN : read.metres(kept[at], longitude, latitude);
            // A void here: fall back coarser.
            for (int fallback = overview + 1; Double.isNaN(seaLevel) && fallback <= MAX_OVERVIEW; fallback++) {
                FloatCogs.Grid grid = read.grid(cell[at], fallback, longitude, latitude);
                if (grid != null) {
                    seaLevel = read.metres(grid, longitude, latitude);
                }
            }
            metres[at] = seaLevel;
        }
        return metres;
    }

    private static List<Integer> cells(double north, double south, double west, double east) {
        List<Integer> cells = new ArrayList<>();
        // Walks every 1° cell the tile's bounds touch, by top edge and left edge. Only cells in
        // the release list are kept, so an empty list means no data to read.
        for (int top = (int) Math.ceil(south); top <= Math.ceil(north); top++) {
            for (int left = (int) Math.floor(west); left <= Math.floor(east); left++) {
                int key = key(top, Math.floorMod(left + 180, 360) - 180);
                if (RELEASES.containsKey(key)) {
                    cells.add(key);
                }
            }
        }
        return cells;
    }

    /** Packs the 3DEP cell holding a point (by its top and left edges) into an int. */
    static int cell(double lat, double lng) {
        // Cells are named by their top edge, the ceiling of the latitude, and their left edge, the
        // floor of the longitude wrapped into [-180, 180). For example, 39.2, -105.7 falls in
        // n40w106.
        return key((int) Math.ceil(lat), Math.floorMod((int) Math.floor(lng) + 180, 360) - 180);
    }

    private static int key(int top, int left) {
        // Packs a cell into a non-negative int. For example, n40w106 is top 40 and left -106,
        // giving 130 × 360 + 74 = 46874. cellName() reverses this by division and remainder.
        return (top + 90) * 360 + (left + 180);
    }

    /** The 3DEP name of a packed cell. */
    static String cellName(int cell) {
        int top = cell / 360 - 90;
        int left = cell % 360 - 180;
        return String.format(Locale.ROOT, "%s%02d%s%03d",
                top >= 0 ? "n" : "s", Math.abs(top), left >= 0 ? "e" : "w", Math.abs(left));
    }

    /** The file path of a cell's release (cell/USGS_13_cell_date.tif). */
    static String name(int cell) {
        String name = cellName(cell);
        String date = RELEASES.get(cell);
        if (date == null) {
            throw new IllegalArgumentException("No 3DEP release for " + name);
        }
        // For example, n40w106/USGS_13_n40w106_ followed by the listed date and .tif.
        return name + "/USGS_13_" + name + "_" + date + ".tif";
    }

    private static Map<Integer, String> releases() {
        Map<Integer, String> releases = new HashMap<>();
        try (InputStream raw = UsgsElevation.class.getResourceAsStream(DATASET_ID + ".txt")) {
            if (raw == null) {
                throw new IOException("Missing " + DATASET_ID + ".txt");
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(raw, StandardCharsets.US_ASCII));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) {
                    continue;
                }
                String[] fields = line.trim().split(" ");
                String name = fields[0];
                // Names are parsed by fixed position, as in n40w106. Any first letter other than
                // 'n' counts as south, and any fourth letter other than 'e' counts as west. If a
                // name repeats, the later line wins.
                int top = Integer.parseInt(name.substring(1, 3)) * (name.charAt(0) == 'n' ? 1 : -1);
                int left = Integer.parseInt(name.substring(4, 7)) * (name.charAt(3) == 'e' ? 1 : -1);
                releases.put(key(top, left), fields[1]);
            }
        } catch (IOException | RuntimeException failure) {
            throw new UncheckedIOException("Could not read the 3DEP release list",
                    failure instanceof IOException io ? io : new IOException(failure));
        }
        return Map.copyOf(releases);
    }

    @Override
    public void close() {
        files.close();
    }

}
