package io.lordalix.minecraft.cubic.earth;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The geological maps, in the same role as {@link Ecoregions}: rock class, red ground and soil
 * carbon, each a single-band global raster bundled as a resource.
 *
 * <p>Rock classes are read from the nearest cell; red ground and carbon are sampled bilinearly.
 */
public final class EarthMaps {

    public static final String ID = "earth-maps-v1";

    public static final String ATTRIBUTION =
            "Rock: Global Lithological Map (Hartmann & Moosdorf 2012) via HydroATLAS v1.0,"
                    + " Linke et al. 2019 (CC BY 4.0). Ground colour: NASA Blue Marble: Next"
                    + " Generation, NASA Earth Observatory, served by NASA GIBS. Soil: ISRIC"
                    + " SoilGrids 2.0, Poggio et al. 2021 (CC BY 4.0)";

    /**
     * These numbers are the byte values stored in rock.png; rock() returns them unchanged, so they
     * must match the raster's encoding.
     */
    public static final int NO_ROCK = 0;
    public static final int SEDIMENT = 1;
    public static final int BASIC_VOLCANIC = 2;
    public static final int SILICICLASTIC = 3;
    public static final int BASIC_PLUTONIC = 4;
    public static final int MIXED_SEDIMENTARY = 5;
    public static final int CARBONATE = 6;
    public static final int ACID_VOLCANIC = 7;
    public static final int METAMORPHIC = 8;
    public static final int ACID_PLUTONIC = 9;
    public static final int INTERMEDIATE_VOLCANIC = 10;
    public static final int WATER = 11;
    public static final int PYROCLASTIC = 12;
    public static final int INTERMEDIATE_PLUTONIC = 13;
    public static final int EVAPORITE = 14;
    public static final int NO_DATA = 15;
    public static final int ICE = 16;

    private static final Logger LOG = LoggerFactory.getLogger(EarthMaps.class);

    /**
     * Lazy loading with double-checked locking; both fields are volatile so the lock-free read in
     * get() sees a fully built instance.
     */
    private static volatile EarthMaps instance;
    private static volatile boolean failed;

    private final Grid rock;
    private final Grid red;
    private final Grid carbon;

    private EarthMaps(final Grid rock, final Grid red, final Grid carbon) {
        this.rock = rock;
        this.red = red;
        this.carbon = carbon;
    }

    /**
     * Loads the maps once; null if they could not be loaded.
     */
    public static EarthMaps get() {
        EarthMaps maps = instance;
        // Once a load has failed, this returns null on every call without retrying or logging
        // again.
        if (maps != null || failed) return maps;
        synchronized (EarthMaps.class) {
            // Checked again under the lock: another thread may have loaded or failed while this
            // one waited.
            if (instance == null && !failed) {
                try {
                    // All three grids load together; if any one fails, none is kept and get()
                    // returns null.
                    instance = new EarthMaps(Grid.load("/lordalix/rock.png"),
                            Grid.load("/lordalix/redground.png"),
                            Grid.load("/lordalix/soilcarbon.png"));
                } catch (final IOException | RuntimeException e) {
                    failed = true;
                    LOG.warn("Rock and soil maps unavailable; the ground follows climate and land cover alone", e);
                }
            }
            return instance;
        }
    }

    /** The rock class at a point, from the nearest cell. */
    public int rock(final double latitude, final double longitude) {
        return rock.nearest(latitude, longitude);
    }

    /** The red-ground value at a point, smoothed, in [0, 1]. */
    public double red(final double latitude, final double longitude) {
        // A bilinear mix of bytes stays within 0 to 255, so dividing by 255 gives [0, 1].
        return red.smooth(latitude, longitude) / 255.0;
    }

    /** The soil carbon value at a point, smoothed, in [0, 1]. */
    public double carbon(final double latitude, final double longitude) {
        return carbon.smooth(latitude, longitude) / 255.0;
    }

    /** Whether a rock class is volcanic. */
    public static boolean volcanic(final int rock) {
        return rock == BASIC_VOLCANIC || rock == ACID_VOLCANIC || rock == INTERMEDIATE_VOLCANIC
                || rock == PYROCLASTIC;
    }

    /** Whether a rock class is acid or intermediate plutonic. */
    public static boolean granitic(final int rock) {
        return rock == ACID_PLUTONIC || rock == INTERMEDIATE_PLUTONIC;
    }

    /**
     * One byte per cell over the whole globe, twice as wide as it is high.
     *
     * <p>Stored run-length by row; finding a cell is a binary search over the runs of its row.
     */
    static final class Grid {

        private final int width;
        private final int height;
        private final short[][] starts; // where each run of each row begins
        private final byte[][] values;

        Grid(final int width, final int height, final short[][] starts, final byte[][] values) {
            this.width = width;
            this.height = height;
            this.starts = starts;
            this.values = values;
        }

        static Grid load(final String resource) throws IOException {
            final BufferedImage image;
            try (InputStream in = EarthMaps.class.getResourceAsStream(resource)) {
                if (in == null) throw new IOException("missing " + resource);
                image = ImageIO.read(in);
            }
            final int width = image.getWidth();
            final int height = image.getHeight();
            // Width twice height makes width / 360 equal height / 180, so cells have the same size
            // in degrees on both axes. Run starts are shorts, so the width must fit in one.
            if (width != 2 * height || width > Short.MAX_VALUE) {
                throw new IOException("unexpected size of " + resource);
            }
            final Raster raster = image.getRaster();
            if (raster.getNumBands() != 1) throw new IOException("unexpected bands in " + resource);
            final short[][] starts = new short[height][];
            final byte[][] values = new byte[height][];
            final int[] row = new int[width];
            // Scratch buffers sized for the worst case of one run per pixel, reused across rows;
            // copyOf trims each row.
            final short[] s = new short[width];
            final byte[] v = new byte[width];
            for (int y = 0; y < height; y++) {
                raster.getSamples(0, y, width, 1, 0, row);
                int runs = 0;
                for (int x = 0; x < width; x++) {
                    // A run starts at x = 0 and wherever the value changes, so every row's first
                    // start is 0. For example, the row 5 5 7 7 7 gives starts {0, 2} and values
                    // {5, 7}.
                    if (x == 0 || row[x] != row[x - 1]) {
                        s[runs] = (short) x;
                        // The cast keeps the low 8 bits, which cell() reads back unsigned with &
                        // 0xFF.
                        v[runs] = (byte) row[x];
                        runs++;
                    }
                }
                starts[y] = Arrays.copyOf(s, runs);
                values[y] = Arrays.copyOf(v, runs);
            }
            return new Grid(width, height, starts, values);
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        /**
         * The value of a cell; x and y must already be within the grid.
         */
        int cell(final int x, final int y) {
            final short[] s = starts[y];
            int i = Arrays.binarySearch(s, (short) x);
            // When x is not a run start, binarySearch returns -(insertion point) - 1, and the run
            // before the insertion point is -i - 2. With starts {0, 2} and x = 3 the result is -3,
            // so i = 1. Because the first start is always 0, i never goes negative.
            if (i < 0) i = -i - 2; // the run that starts before this cell
            return values[y][i] & 0xFF;
        }

        int nearest(final double latitude, final double longitude) {
            final double perDegree = width / 360.0;
            // Row 0 is the north edge. Latitudes at or beyond ±90 are clamped to the edge rows.
            // With a width of 7200, a latitude of 37.724 gives (52.276 × 20) = 1045.52, which is
            // row 1045.
            final int y = Math.min(height - 1, Math.max(0, (int) Math.floor((90.0 - latitude) * perDegree)));
            // floorMod wraps longitude, so 180 and -180 both map to column 0, and values outside
            // ±180 wrap as well.
            final int x = Math.floorMod((int) Math.floor((longitude + 180.0) * perDegree), width);
            return cell(x, y);
        }

        /**
         * Bilinear sample centred on the cells, wrapping in longitude and clamped in latitude.
         */
        double smooth(final double latitude, final double longitude) {
            final double perDegree = width / 360.0;
            // The half-cell shift puts cell centres on whole numbers, so a point at a cell's
            // centre returns that cell's value exactly.
            final double fx = (longitude + 180.0) * perDegree - 0.5;
            final double fy = (90.0 - latitude) * perDegree - 0.5;
            final int x0 = (int) Math.floor(fx);
            final int y0 = (int) Math.floor(fy);
            final double tx = fx - x0;
            final double ty = fy - y0;
            // Near the poles both rows clamp to the edge row, so the latitude blend has no effect
            // there.
            final int ya = Math.min(height - 1, Math.max(0, y0));
            final int yb = Math.min(height - 1, Math.max(0, y0 + 1));
            // At the antimeridian x0 is -1 or width - 1, and the last column blends with the
            // first.
            final int xa = Math.floorMod(x0, width);
            final int xb = Math.floorMod(x0 + 1, width);
            final double north = cell(xa, ya) * (1.0 - tx) + cell(xb, ya) * tx;
            final double south = cell(xa, yb) * (1.0 - tx) + cell(xb, yb) * tx;
            return north * (1.0 - ty) + south * ty;
        }
    }
}
