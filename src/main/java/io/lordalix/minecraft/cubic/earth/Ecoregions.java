package io.lordalix.minecraft.cubic.earth;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RESOLVE Ecoregions 2017 map: an ecoregion id per cell on a 0.05 degree grid, with a side
 * table giving each ecoregion's biome and biogeographic realm.
 *
 * <p>The map is stored run-length by row; the side table is read from a tab-separated resource
 * whose first column is the ecoregion id, second the biome and fourth the realm code.
 */
public final class Ecoregions {

    public static final String ATTRIBUTION =
            "Ecoregions: RESOLVE Ecoregions 2017, Dinerstein et al. 2017, BioScience 67:534-545 (CC BY 4.0)";

    // no ecoregion
    public static final int NONE = 0;
    public static final int TROPICAL_MOIST = 1;      // tropical and subtropical moist broadleaf forests
    public static final int TROPICAL_DRY = 2;        // tropical and subtropical dry broadleaf forests
    public static final int TROPICAL_CONIFER = 3;    // tropical and subtropical coniferous forests
    public static final int TEMPERATE_BROADLEAF = 4; // temperate, broadleaf and mixed forests
    public static final int TEMPERATE_CONIFER = 5;   // temperate conifer forests
    public static final int BOREAL = 6;              // boreal forests and taigas
    public static final int TROPICAL_GRASSLAND = 7;
    public static final int TEMPERATE_GRASSLAND = 8;
    public static final int FLOODED_GRASSLAND = 9;
    public static final int MONTANE_GRASSLAND = 10;
    public static final int TUNDRA = 11;
    public static final int MEDITERRANEAN = 12;
    public static final int DESERT = 13;
    public static final int MANGROVE = 14;

    // the biogeographic realms (RESOLVE's REALM column)
    public static final int NO_REALM = 0;
    public static final int NEARCTIC = 1;   // the Nearctic
    public static final int NEOTROPIC = 2;  // the Neotropic
    public static final int PALEARCTIC = 3; // the Palearctic
    public static final int INDOMALAYAN = 4; // Indomalaya
    public static final int AFROTROPIC = 5; // Afrotropic
    public static final int AUSTRALASIA = 6; // Australasia
    public static final int OCEANIA = 7;    // Oceania
    public static final int ANTARCTICA = 8; // Antarctica

    /**
     * Realm codes missing from this map are stored as NO_REALM.
     */
    private static final Map<String, Integer> REALM_CODES = Map.of(
            "NA", NEARCTIC, "NT", NEOTROPIC, "PA", PALEARCTIC, "IM", INDOMALAYAN,
            "AT", AFROTROPIC, "AA", AUSTRALASIA, "OC", OCEANIA, "AN", ANTARCTICA);

    private static final Logger LOG = LoggerFactory.getLogger(Ecoregions.class);

    /**
     * The map must be exactly this size; load() rejects any other. 7200 / 360 gives PER_DEGREE, 20
     * cells per degree.
     */
    private static final int WIDTH = 7200;
    private static final int HEIGHT = 3600;
    private static final int PER_DEGREE = 20; // cells of 0.05 degrees

    private static volatile Ecoregions instance;
    private static volatile boolean failed;

    private final short[][] starts; // where each run of each row begins
    /**
     * Ecoregion ids do not fit in a byte; they are stored as shorts and read back unsigned with &
     * 0xFFFF.
     */
    private final short[][] values; // the ecoregion id of each run
    private final byte[] biomes;   // indexed by ecoregion
    private final byte[] realms;

    private Ecoregions(final short[][] starts, final short[][] values,
                       final byte[] biomes, final byte[] realms) {
        this.starts = starts;
        this.values = values;
        this.biomes = biomes;
        this.realms = realms;
    }

    /**
     * Loads the layer once; null if it could not be loaded.
     */
    public static Ecoregions get() {
        Ecoregions map = instance;
        // Once a load has failed, this returns null on every call without retrying or logging
        // again.
        if (map != null || failed) return map;
        synchronized (Ecoregions.class) {
            // Checked again under the lock: another thread may have loaded or failed while this
            // one waited.
            if (instance == null && !failed) {
                try {
                    // The map and the table load together; if either fails, the whole layer is
                    // null.
                    instance = load();
                } catch (final IOException | RuntimeException e) {
                    failed = true;
                    LOG.warn("Ecoregion map unavailable; biomes follow climate and land cover alone", e);
                }
            }
            return instance;
        }
    }

    private static Ecoregions load() throws IOException {
        final BufferedImage image;
        try (InputStream in = Ecoregions.class.getResourceAsStream("/lordalix/ecoregions.png")) {
            if (in == null) throw new IOException("missing /lordalix/ecoregions.png");
            image = ImageIO.read(in);
        }
        if (image.getWidth() != WIDTH || image.getHeight() != HEIGHT) {
            throw new IOException("unexpected ecoregion map size");
        }
        final Raster raster = image.getRaster();
        final short[][] starts = new short[HEIGHT][];
        final short[][] values = new short[HEIGHT][];
        final int[] row = new int[WIDTH];
        final short[] s = new short[WIDTH];
        final short[] v = new short[WIDTH];
        for (int y = 0; y < HEIGHT; y++) {
            raster.getSamples(0, y, WIDTH, 1, 0, row);
            int runs = 0;
            for (int x = 0; x < WIDTH; x++) {
                // A run starts at x = 0 and at every change of id, so each row's first start is 0,
                // which ecoregion() relies on.
                if (x == 0 || row[x] != row[x - 1]) {
                    s[runs] = (short) x;
                    // The cast keeps the low 16 bits, which ecoregion() reads back unsigned.
                    v[runs] = (short) row[x];
                    runs++;
                }
            }
            starts[y] = Arrays.copyOf(s, runs);
            values[y] = Arrays.copyOf(v, runs);
        }

        // The table holds ids 1 to 4095. Rows with other ids are skipped, and ids that have no row
        // read as 0, which is NONE.
        final byte[] biomes = new byte[4096];
        final byte[] realms = new byte[4096];
        try (InputStream in = Ecoregions.class.getResourceAsStream("/lordalix/ecoregions.tsv")) {
            if (in == null) throw new IOException("missing /lordalix/ecoregions.tsv");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the first, must start with a numeric id and have a second
                // column. A header row or a short line throws and fails the whole layer.
                final String[] cells = line.split("\t");
                final int id = Integer.parseInt(cells[0]);
                if (id > 0 && id < biomes.length) {
                    biomes[id] = (byte) Integer.parseInt(cells[1]);
                    // The realm is set only where a fourth column exists; otherwise it stays 0,
                    // which is NO_REALM.
                    if (cells.length > 3) realms[id] = (byte) REALM_CODES.getOrDefault(cells[3], NO_REALM).intValue();
                }
            }
        }
        return new Ecoregions(starts, values, biomes, realms);
    }

    /**
     * The ecoregion id at a point, from the nearest cell.
     */
    public int ecoregion(final double latitude, final double longitude) {
        // Same mapping as EarthMaps.Grid.nearest: row 0 is latitude 90, rows are clamped, and
        // columns wrap. A latitude of 37.724 gives row 1045.
        final int y = Math.min(HEIGHT - 1, Math.max(0, (int) Math.floor((90.0 - latitude) * PER_DEGREE)));
        final int x = Math.floorMod((int) Math.floor((longitude + 180.0) * PER_DEGREE), WIDTH);
        final short[] s = starts[y];
        final int i = Arrays.binarySearch(s, (short) x);
        // For an x that is not a run start, -i - 2 selects the run that began before x.
        return values[y][i < 0 ? -i - 2 : i] & 0xFFFF;
    }

    /**
     * The biome of an ecoregion, or {@link #NONE}.
     */
    public int biome(final int ecoregion) {
        // Id 0 and ids outside the table give NONE.
        return ecoregion > 0 && ecoregion < biomes.length ? biomes[ecoregion] : NONE;
    }

    /**
     * The biogeographic realm an ecoregion sits in, by number, where the catalogue names it.
     */
    public int realm(final int ecoregion) {
        return ecoregion > 0 && ecoregion < realms.length ? realms[ecoregion] : NO_REALM;
    }
}
