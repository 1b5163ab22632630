package io.lordalix.geography.globe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * REMA: the Reference Elevation Model of Antarctica, refining elevation
 * south of 50°S in place.
 *
 * <p>REMA heights are converted to geoid heights by subtracting the EGM96
 * geoid, read from a grid shipped next to this class
 * ({@code egm96-south.bin}).
 */
public final class RemaElevation implements ElevationLayer, AutoCloseable {
    public static final String DATASET_ID = "rema-v2.0";

    public static final String ATTRIBUTION = "Antarctica: Reference Elevation Model of Antarctica"
            + " (REMA) v2.0, Polar Geospatial Center, University of Minnesota (CC BY 4.0),"
            + " with the EGM96 geoid (NGA); DEMs provided by the Byrd Polar and Climate"
            + " Research Center and the Polar Geospatial Center under NSF-OPP awards"
            + " 1043681, 1542736, 1543501, 1559691, 1810976, and 2129685";

    /** Tiles below this zoom are left as they are. */
    public static final int MIN_ZOOM = 8;

    /**
     * The WGS84 equatorial circumference in metres, 2π × 6378137.
     */
    private static final double EQUATOR = 40075016.68557849;

    /** Only latitudes south of this are refined. */
    private static final double NORTH_LIMIT = -50.0;

    private static final double A = 6378137.0;
    /**
     * The WGS84 first eccentricity, the square root of e² = 0.00669437999014.
     */
    private static final double E = Math.sqrt(0.00669437999014);
    private static final double SCALE;

    static {
        // Polar Stereographic South with the standard parallel at 71°S.
        double phiC = Math.toRadians(71);
        double mC = Math.cos(phiC) / Math.sqrt(1 - E * E * Math.sin(phiC) * Math.sin(phiC));
        // Scaled so that rho = SCALE * t(phi) keeps true scale at 71°S.
        SCALE = A * mC / t(phiC);
    }

    /**
     * Called with the negated latitude, so the south pole gives 0 and rho shrinks toward the pole.
     */
    private static double t(double phi) {
        double s = E * Math.sin(phi);
        return Math.tan(Math.PI / 4 - phi / 2) / Math.pow((1 - s) / (1 + s), E / 2);
    }

    private final RemaSource rema;

    public RemaElevation(RemaSource rema) {
        this.rema = rema;
    }

    @Override
    public String id() {
        return DATASET_ID;
    }

    @Override
    public void refine(int zoom, int x, int y, float[] values) {
        if (zoom < MIN_ZOOM) return;
        int size = 256;
        // Width of the world in pixels at this zoom, e.g. 65536 at zoom 8.
        double world = (double) size * (1L << zoom);
        // Skip tiles lying wholly north of the limit.
        if (Mercator.latitude((double) y * size, world) > NORTH_LIMIT
                && Mercator.latitude((double) (y + 1) * size, world) > NORTH_LIMIT) return;

        double centre = Mercator.latitude((y + 0.5) * size, world);
        // Ground size of a pixel at the tile's centre latitude. At zoom 12 and 60°S it is about
        // 19.1 m, so the fine product is read at overview 3, whose 16 m is the nearest power of
        // two above 2 m.
        double pixel = EQUATOR * Math.cos(Math.toRadians(centre)) / world;
        // Pixels of 32 m and coarser read the coarse product.
        int product = pixel < 32 ? RemaSource.FINE : RemaSource.COARSE;
        // Coverage is read at this fixed overview of each product, not at the overview chosen for
        // heights.
        int edge = product == RemaSource.FINE ? 5 : 1;

        // The overview whose resolution is nearest the pixel size, within the product's pyramid.
        int overview = Math.max(0, Math.min(RemaSource.MAX_OVERVIEW[product],
                (int) Math.round(Math.log(pixel / RemaSource.RESOLUTION[product]) / Math.log(2))));

        double[] sin = new double[size];
        double[] cos = new double[size];
        double[] geoidColumn = new double[size];
        for (int i = 0; i < size; i++) {
            double lambda = Math.toRadians(((double) x * size + i + 0.5) / world * 360 - 180);
            sin[i] = Math.sin(lambda);
            cos[i] = Math.cos(lambda);
            // The pixel centre's longitude in degrees, used for the geoid lookup.
            geoidColumn[i] = Math.toDegrees(lambda);
        }
        for (int j = 0; j < size; j++) {
            double lat = Mercator.latitude((double) y * size + j + 0.5, world);
            if (lat > NORTH_LIMIT) continue; // per pixel: tiles may straddle
            double rho = SCALE * t(Math.toRadians(-lat));
            for (int i = 0; i < size; i++) {
                int at = j * size + i;
                float own = values[at];
                // Zeros are left as they are.
                if (own == 0) continue;
                // Polar Stereographic South: x = rho·sin λ and y = rho·cos λ, so at longitude 0 y
                // is positive.
                double px = rho * sin[i];
                double py = rho * cos[i];
                // Blended in by coverage: nothing at half coverage or less,
                // fully at full coverage.
                double share = rema.coverage(product, edge, px, py);
                if (share <= 0.5) continue;
                double metres = rema.metres(product, overview, px, py);
                // No value at this overview: try the coarser ones.
                int coarser = overview + 1;
                // NaN only comes from nodata or from lying outside the grid; the search stops
                // after the product's highest overview.
                while (Double.isNaN(metres) && coarser <= RemaSource.MAX_OVERVIEW[product]) {
                    metres = rema.metres(product, coarser, px, py);
                    coarser++;
                }
                if (Double.isNaN(metres)) continue;
                double s = Math.min(1, (share - 0.5) * 2);
                // A smoothstep curve: share 0.75 gives s 0.5 and weight 0.5, and share 0.9 gives s
                // 0.8 and weight 0.896.
                double weight = s * s * (3 - 2 * s);
                // Subtracting the geoid turns a REMA height into a geoid height before blending.
                float out = (float) (own + weight * (metres - geoid(lat, geoidColumn[i]) - own));
                // A result of exactly zero is nudged above zero, because zeros are skipped here
                // and treated as possible sea by StrayZeros.
                values[at] = out == 0 ? Float.MIN_VALUE : out;
            }
        }
    }

    // ---- The EGM96 geoid, south of 50°S ----

    /** The bundled grid spans 50°S to 90°S at 0.5°; latitudes outside it are clamped. */
    private static final double NORTH_LIMIT_GEOID = -50.0;
    private static final int GEOID_ROWS = 81; // 50°S .. 90°S
    private static final int GEOID_COLUMNS = 720; // 0.5°
    /**
     * Loaded when the class is initialised, so a missing or short resource makes that
     * initialisation fail.
     */
    private static final short[] GEOID = geoid();

    /** The EGM96 geoid height in metres at (latitude°, longitude°), bilinear on the 0.5° grid. */
    static double geoid(double latitude, double longitude) {
        // Fractional row from 50°S, two rows per degree: 62.3°S gives 24.6.
        double fr = Math.max(0, Math.min(GEOID_ROWS - 1, (NORTH_LIMIT_GEOID - latitude) * 2));
        // The double modulo wraps negative longitudes: 190° gives column 20 and -200° gives 680.
        double fc = (((longitude + 180) * 2) % GEOID_COLUMNS + GEOID_COLUMNS) % GEOID_COLUMNS;
        // The row is capped at 79 so that row + 1 stays on the grid; at 90°S tr becomes 1 and the
        // last row is used.
        int row = Math.min(GEOID_ROWS - 2, (int) fr);
        int column = (int) fc;
        double tr = fr - row;
        double tc = fc - column;
        // Column 719 wraps to 0 across the antimeridian.
        int c1 = (column + 1) % GEOID_COLUMNS;
        // the grid is stored in decimetres
        double top = GEOID[row * GEOID_COLUMNS + column] * (1 - tc) + GEOID[row * GEOID_COLUMNS + c1] * tc;
        double bottom = GEOID[(row + 1) * GEOID_COLUMNS + column] * (1 - tc)
                + GEOID[(row + 1) * GEOID_COLUMNS + c1] * tc;
        return (top * (1 - tr) + bottom * tr) / 10;
    }

    private static short[] geoid() {
        try (InputStream in = RemaElevation.class.getResourceAsStream("egm96-south.bin")) {
            if (in == null) throw new IOException("Missing egm96-south.bin");
            var data = new DataInputStream(in);
            var grid = new short[GEOID_ROWS * GEOID_COLUMNS];
            // The values are 81 × 720 = 58320 big-endian shorts; a short file throws EOFException.
            for (int i = 0; i < grid.length; i++) grid[i] = data.readShort();
            return grid;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the EGM96 geoid", e);
        }
    }

    /** Polar Stereographic South x, y in metres of a latitude and longitude in degrees. */
    static double[] project(double latitude, double longitude) {
        double rho = SCALE * t(Math.toRadians(-latitude));
        double lambda = Math.toRadians(longitude);
        return new double[] {rho * Math.sin(lambda), rho * Math.cos(lambda)};
    }

    @Override
    public void close() {
        rema.close();
    }
}
