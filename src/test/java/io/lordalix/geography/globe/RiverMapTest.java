/*
 * Builds a surface water GeoTIFF and synthetic elevation tiles on a local data server. It then
 * checks how RiverMap, SurfaceWaterSource and Drainage turn them into water occurrence, river
 * strength and nearness. Each test starts a fresh server over a temporary root, which holds one
 * shared water tile pattern in the top tile row of one square. The elevation tests add Terrarium
 * tiles of a straight north–south valley. Positions are given in the square's grid of 4000 pixels
 * per degree from 80N, 180W, and latitude and longitude turn them into degrees. Drainage is also
 * run alone, with lambda tile and rain sources, to check how upstream area gathers and scales.
 */
package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.data.DataServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class RiverMapTest {

    private static final String WATER = "storage.googleapis.com/global-surface-water/occurrence/";
    private static final String SQUARE = "occurrence_180W_80Nv1_4_2021.tif";
    private static final String TERRAIN = "s3.amazonaws.com/elevation-tiles-prod/terrarium/";

    /** A valley down the middle of river tile column 2969 (near 10N 10E), falling 2000 m per degree to each side. */
    private static final double VALLEY = (2969 * 256 + 128 + 0.5) / 4000 - 180;
    /** River tile row 1094; the valley point is its middle row. */
    private static final int ROW = 1094 * 256 + 128;

    @TempDir
    Path root;
    private DataServer server;
    private URI base;
    /** The surface water tile every stored tile of the square shares. */
    private byte[] tile;

    @BeforeEach
    void start() throws IOException {
        server = DataServer.start(root, 0);
        base = server.base();
        // noise below coverage in rows 0-99, a river 3 px wide at rows 120-122, a lake at rows
        // 160-220, and 255, 101, 100 at row 250
        tile = new byte[256 * 256];
        // A fixed seed keeps the noise the same on every run, so assertions can read expected
        // values straight from the array.
        var random = new Random(7);
        for (int i = 0; i < 100 * 256; i++) {
            tile[i] = (byte) random.nextInt(4);
        }
        // The fill end is exclusive: 120 · 256 up to 123 · 256 covers rows 120, 121 and 122.
        Arrays.fill(tile, 120 * 256, 123 * 256, (byte) 90);
        // Rows 160 to 220 make 61 rows, far wider than the 3-row river.
        Arrays.fill(tile, 160 * 256, 221 * 256, (byte) 100);
        tile[250 * 256 + 10] = (byte) 255;
        tile[250 * 256 + 11] = 101;
        tile[250 * 256 + 12] = 100;
        // the square's top tile row, LZW like the JRC files; tile 3 is not stored
        var image = TestTiffs.tiled(40000, 256, 256, 8, TestTiffs.UINT).compression(5)
                .blocks(TestTiffs.lzw(tile)).block(3, null);
        // The image is 40,000 px wide, ten degrees at 4000 px per degree, but holds only one
        // 256-pixel row of tiles. Every block carries the same LZW bytes except block 3, which is
        // left without data.
        serve(WATER + SQUARE, TestTiffs.write(image));
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void riversFromSurfaceWater() throws IOException {
        try (var water = water(root.resolve("water"), true)) {
            var rivers = new RiverMap(water, 256);
            // tile column 2, pixel column 100
            double lon = longitude(2 * 256 + 100);
            // Column 2 · 256 + 100 = 612 lies in block 2, which is stored. Row 121 is the river's
            // middle row.
            assertEquals(90, rivers.occurrence(latitude(121), lon));
            // Row 99 is noise, so the expected value is read back from the same array.
            assertEquals(tile[99 * 256 + 100], rivers.occurrence(latitude(99), lon));
            assertTrue(rivers.strength(latitude(121), lon) > 0.9);
            assertTrue(rivers.near(latitude(121), lon) > 0.9);
            // the lake is water but too wide for a river
            assertEquals(100, rivers.occurrence(latitude(190), lon));
            // The lake reads 100 but spans 61 rows, so its strength must be 0.
            assertEquals(0, rivers.strength(latitude(190), lon), 1e-9);
            // Row 60 lies in the noise band, whose values of 0 to 3 must give no river.
            assertEquals(0, rivers.strength(latitude(60), lon), 1e-9);
        }
    }

    @Test
    void streamsFromElevation() throws IOException {
        // Terrarium tiles: zoom 10 around the drained tile, zoom 13 under the traced window
        for (int y = 482; y <= 484; y++) {
            // At zoom 10 the valley point falls in tile 540, 483: tileX gives floor(190.048125 /
            // 360 · 1024) = 540. These loops serve that tile and its eight neighbours.
            for (int x = 539; x <= 541; x++) {
                serve(TERRAIN + "10/" + x + "/" + y + ".png", TerrariumTileSource.encode(valley(10, x, 2000)));
            }
        }
        // The zoom 13 window spans 200 river pixels, 0.05°, each way from the valley point. Tile
        // rows grow southward, so the loop runs from north to south.
        for (int y = tileY(13, 80 - (ROW - 200) / 4000.0); y <= tileY(13, 80 - (ROW + 200) / 4000.0); y++) {
            for (int x = tileX(13, VALLEY - 0.05); x <= tileX(13, VALLEY + 0.05); x++) {
                serve(TERRAIN + "13/" + x + "/" + y + ".png", TerrariumTileSource.encode(valley(13, x, 2000)));
            }
        }
        try (var tiles = new TerrariumTileSource(base.resolve(TERRAIN), root.resolve("terrain"), true, 64, 4, Duration.ofSeconds(10));
             var water = water(root.resolve("water"), true)) {
            // Every point gets the same rain, 1000.
            var rivers = new RiverMap(water, new Drainage(tiles, (latitude, longitude) -> 1000, 24), 256);
            // ROW + 0.5 takes the row's centre: 80 − 280,192.5 / 4000 = 9.951875N.
            double lat = 80 - (ROW + 0.5) / 4000;
            // no surface water here, but a stream down the valley
            assertEquals(0, rivers.occurrence(lat, VALLEY));
            // VALLEY is (2969 · 256 + 128.5) / 4000 − 180 = 10.048125E. No water is served here,
            // so a nearness above 0.9 must come from the valley's drainage.
            assertTrue(rivers.near(lat, VALLEY) > 0.9);
            double strongest = 0;
            // The largest strength over the five pixels around the valley centre is taken, rather
            // than the centre column alone.
            for (int dx = -2; dx <= 2; dx++) {
                strongest = Math.max(strongest, rivers.strength(lat, VALLEY + dx / 4000.0));
            }
            assertTrue(strongest > 0.5, "stream strength " + strongest);
            // 60 pixels is 0.015°, and at that distance nearness must fall to zero.
            assertEquals(0, rivers.near(lat, VALLEY + 60 / 4000.0), 1e-9);
        }
    }

    @Test
    void surfaceWaterRules() throws IOException {
        Path cache = root.resolve("water");
        try (var water = water(cache, true)) {
            // above 100 is no data
            assertEquals(0, water.occurrence(latitude(250), longitude(10)));
            assertEquals(0, water.occurrence(latitude(250), longitude(11)));
            // Exactly 100 is kept, while 101 and 255 in the same row read as 0.
            assertEquals(100, water.occurrence(latitude(250), longitude(12)));
            // an unstored tile and rows outside 80N-60S ask for nothing
            int asked = server.requests(WATER);
            // 3 · 256 + 5 lies in block 3, which is stored without data. Along with the points
            // north of 80N and south of 60S, it must leave the request count taken just before
            // unchanged.
            assertEquals(0, water.occurrence(latitude(121), longitude(3 * 256 + 5)));
            assertEquals(0, water.occurrence(80.5, -179.9));
            assertEquals(0, water.occurrence(-60.5, 10.0));
            assertEquals(asked, server.requests(WATER));
            // no file for the square at 170W
            assertEquals(0, water.occurrence(75.0, -165.0));
        }
        // Once the source is closed, the cache holds the square's index and the .none marker for
        // the 170W square.
        assertTrue(Files.exists(cache.resolve(SQUARE + ".index")));
        assertTrue(Files.exists(cache.resolve("occurrence_170W_80Nv1_4_2021.tif.none")));
        int asked = server.requests(WATER);
        try (var offline = water(cache, false)) {
            assertEquals(100, offline.occurrence(latitude(250), longitude(12)));
            // The .none marker answers offline with 0.
            assertEquals(0, offline.occurrence(75.0, -165.0));
            // a stored tile never fetched, and a square never asked for
            assertThrows(MissingTerrainException.class, () -> offline.occurrence(latitude(121), longitude(5 * 256)));
            // Column 5 · 256 lies in block 5, which the online source never read, and the 45N 10E
            // square was never requested. Offline, both reads fail instead of answering.
            assertThrows(MissingTerrainException.class, () -> offline.occurrence(45.0, 10.0));
        }
        // The offline reads, failures included, sent nothing to the server.
        assertEquals(asked, server.requests(WATER));
    }

    @Test
    void drainageGathersWetGroundIntoValleys() {
        List<double[]> links = links(2000, 1000);
        Map<String, Double> wet = areas(links);
        // More than 20 distinct start points show that the drained window produced a real network
        // of links.
        assertTrue(wet.size() > 20, "links " + wet.size());
        // every link leaves the valley floor, and water gathers downstream
        int chained = 0;
        for (double[] link : links) {
            // The allowed error is one pixel at zoom 10: 360 / 262,144 ≈ 0.00137°.
            assertEquals(VALLEY, link[1], 360.0 / (256 << 10));
            // A link's end point is looked up as the start of another link. When one is found,
            // that downstream link must carry more upstream area.
            Double below = wet.get(key(link[2], link[3]));
            if (below != null) {
                assertTrue(below > link[4]);
                chained++;
            }
        }
        assertTrue(chained > 20);
        // 450 mm a year gives half the water
        Map<String, Double> half = areas(links(2000, 450));
        assertFalse(half.isEmpty());
        // Each point's area must be half its 1000 mm value, within a relative 1e-5.
        half.forEach((at, area) -> assertEquals(wet.get(at) / 2, area, wet.get(at) * 1e-5));
        // 200 mm, no rain data or a valley too shallow give no streams
        assertTrue(links(2000, 200).isEmpty());
        // As with 200 mm, NaN rain must give no links, and so must a shallow slope of 50 m per
        // degree.
        assertTrue(links(2000, Double.NaN).isEmpty());
        assertTrue(links(50, 1000).isEmpty());
    }

    /** The links drained between 9.93N and 9.97N, 10E and 10.1E: from, to, upstream area. */
    private static List<double[]> links(double slope, double rain) {
        // The tile source ignores y because the valley is the same on every row. Rain is one value
        // everywhere, NaN included.
        var drainage = new Drainage((zoom, x, y) -> valley(zoom, x, slope), (lat, lon) -> rain, 4);
        List<double[]> links = new ArrayList<>();
        drainage.links(9.93, 10.0, 9.97, 10.1, (fromLat, fromLon, toLat, toLon, area) ->
                links.add(new double[] {fromLat, fromLon, toLat, toLon, area}));
        return links;
    }

    /** Upstream area by where each link leaves. */
    private static Map<String, Double> areas(List<double[]> links) {
        Map<String, Double> areas = new HashMap<>();
        for (double[] link : links) {
            // A later link from the same point overwrites the earlier one.
            areas.put(key(link[0], link[1]), link[4]);
        }
        return areas;
    }

    private static String key(double latitude, double longitude) {
        // Rounding to 1e-7 degree lets one link's end match another's start, even when their
        // doubles differ in the last bits.
        return Math.round(latitude * 1e7) + "," + Math.round(longitude * 1e7);
    }

    /** A Terrarium tile of the valley, {@code slope} metres per degree of longitude. */
    private static float[] valley(int zoom, int x, double slope) {
        float[] metres = new float[256 * 256];
        for (int i = 0; i < 256; i++) {
            // This is the pixel centre's longitude. 256 << zoom is the world width in pixels,
            // 2,097,152 at zoom 13, which still fits an int.
            double lon = (x * 256 + i + 0.5) / (256 << zoom) * 360 - 180;
            // Height is lowest, 100 m, at VALLEY and rises linearly with distance. For example,
            // 0.01° away with a slope of 2000 gives 120 m.
            float height = (float) (100 + Math.abs(lon - VALLEY) * slope);
            for (int j = 0; j < 256; j++) {
                metres[j * 256 + i] = height;
            }
        }
        return metres;
    }

    private static int tileX(int zoom, double longitude) {
        return (int) Math.floor((longitude + 180) / 360 * (1 << zoom));
    }

    private static int tileY(int zoom, double latitude) {
        double phi = Math.toRadians(latitude);
        // ln(tan φ + sec φ) is the Mercator y. Tile rows count down from the north edge.
        return (int) Math.floor((1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * (1 << zoom));
    }

    /** The centre of pixel row {@code row} of the square from 80N. */
    private static double latitude(int row) {
        // At 4000 pixels per degree, row 121 centres at 80 − 121.5 / 4000 = 79.969625N.
        return 80 - (row + 0.5) / 4000;
    }

    private static double longitude(int column) {
        return -180 + (column + 0.5) / 4000;
    }

    private SurfaceWaterSource water(Path cache, boolean network) throws IOException {
        // Points the source at the water path on the server. With network false, it reads only
        // from cache.
        return new SurfaceWaterSource(base.resolve(WATER), cache, network, 96, 2, Duration.ofSeconds(10));
    }

    private void serve(String path, byte[] bytes) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }
}
