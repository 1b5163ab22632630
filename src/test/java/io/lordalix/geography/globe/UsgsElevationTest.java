/*
 * Builds one float COG for a single 1-degree cell, with its western tiles unstored and an overview
 * whose heights rise one metre per pixel row. It serves the file once for the whole class and
 * checks how UsgsElevation.refine blends those heights into 256x256 zoom 12 tiles that start at
 * 1000 m. The tests cover a fully covered tile, a tile across the void's edge, a missing file that
 * leaves a .none marker, and offline reuse of the cache. Server request counts show that nothing
 * is fetched twice. Each test gets its own cache; only root and server are shared.
 */
package io.lordalix.geography.globe;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.data.DataServer;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * USGS 3DEP: cell n40w106 (listed in the test's 3dep-13-v1.txt) served as a float COG whose west half
 * (west of 105.5W) is void and whose east half reads 1500 m plus the row at overview 1.
 */
class UsgsElevationTest {

    static final String FILE = "n40w106/USGS_13_n40w106_20220801.tif";
    static final int Z = 12;
    /**
     * World width in pixels at zoom 12: 256 << 12 = 1048576.
     */
    static final long WORLD = 256L << Z;
    /**
     * The tile row that holds 39.5N, the middle of the cell: the latitude is turned into world
     * pixels, then divided by the 256-pixel tile size.
     */
    static final int Y = (int) (Mercator.row(Math.toRadians(39.5), WORLD) / 256);
    // 105.29W to 105.21W, all in the east half; 105.557W to 105.469W, across the void's edge
    static final int EAST = (int) ((-105.25 + 180) / 360 * (1 << Z)), EDGE = (int) ((-105.5 + 180) / 360 * (1 << Z));

    @TempDir
    static Path root;
    static DataServer server;

    @BeforeAll
    static void serve() throws IOException {
        // 128x128 at 1/128 degree, then 64 and 32; 16-pixel tiles, the western tile columns empty
        var levels = TestTiffs.levels(TestTiffs.tiled(128, 128, 16, 32, TestTiffs.FLOAT)
                .geo(-106, 40, 1 / 128.0, 1 / 128.0), 3);
        // 256 floats make one 16x16 tile of 1500 m, shared by every stored tile of levels 0 and 2.
        byte[] flat = TestTiffs.floats(256, 1500);
        for (int i = 0; i < 3; i++) {
            // Tiles across per level: 8, 4 and 2, from 128, 64 and 32 pixels in 16-pixel tiles.
            int across = 8 >> i;
            for (int row = 0; row < across; row++) {
                byte[] tile = flat;
                if (i == 1) {
                    // overview 1: each pixel row r of the level reads 1500 + r
                    float[] rows = new float[256];
                    for (int r = 0; r < 16; r++) {
                        // Pixel row r of tile row `row` is level row row * 16 + r; for example,
                        // tile row 2, pixel row 3 reads 1535.
                        Arrays.fill(rows, r * 16, r * 16 + 16, 1500 + row * 16 + r);
                    }
                    tile = TestTiffs.floats(ByteOrder.LITTLE_ENDIAN, rows);
                }
                // Only the eastern half of the tile columns is stored. The western slots stay null
                // and are written as empty tiles, which form the void.
                for (int column = across / 2; column < across; column++) {
                    levels[i].block(row * across + column, tile);
                }
            }
        }
        // Stored under usgs/, so the host prefix "usgs/" finds it and "usgs-empty/" does not.
        Path file = root.resolve("usgs/" + FILE);
        Files.createDirectories(file.getParent());
        Files.write(file, TestTiffs.write(levels));
        // Started only after the file exists. Tests compare its request counts before and after a
        // run.
        server = DataServer.start(root, 0);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static UsgsElevation usgs(String host, Path cache, boolean network) throws IOException {
        // The host is resolved against the server base, so each prefix maps to its own directory
        // under root.
        return new UsgsElevation(server.base().resolve(host), cache, network, 16, 4, Duration.ofSeconds(10));
    }

    static float[] flat(float metres) {
        float[] tile = new float[256 * 256];
        Arrays.fill(tile, metres);
        return tile;
    }

    /** Height at a tile row from overview 1, linear in the row so bilinear is exact. */
    static double expected(int row) {
        // Latitude of the centre of the tile's pixel row, taken in world pixels.
        double lat = Mercator.latitude(Y * 256.0 + row + 0.5, WORLD);
        // Overview 1 has 64 rows per degree, and at pixel centre k + 0.5 it reads 1500 + k, hence
        // the minus 0.5. At 39.5N this gives 1500 + 32 - 0.5 = 1531.5, midway between rows 31 and
        // 32.
        return 1500 + (40 - lat) * 64 - 0.5;
    }

    @Test
    void coveredTileTakesTheServedHeights(@TempDir Path cache) throws IOException {
        try (var usgs = usgs("usgs/", cache, true)) {
            // Every pixel starts at 1000 m, so any pixel left untouched would show.
            float[] heights = flat(1000);
            usgs.refine(Z, EAST, Y, heights);
            // The first, a middle and the last row, each checked at both ends, because the heights
            // depend only on the row.
            for (int row : new int[] {0, 100, 255}) {
                assertEquals(expected(row), heights[row * 256], 1e-3);
                assertEquals(expected(row), heights[row * 256 + 255], 1e-3);
            }
        }
    }

    /** Coverage share of column x of the edge tile, read at overview 2 (1/32 degree, centres 1/64 from 105.5W). */
    static double edgeShare(int x) {
        // Longitude of the centre of column x in the edge tile.
        double lon = (EDGE * 256.0 + x + 0.5) / WORLD * 360 - 180;
        // The share rises from 0 to 1 across one overview-2 pixel (1/32 degree) centred on 105.5W,
        // and is clamped outside it.
        return Math.clamp((lon + 105.5 + 1 / 64.0) * 32, 0, 1);
    }

    @Test
    void voidPixelsKeepTheCoarseHeight(@TempDir Path cache) throws IOException {
        try (var usgs = usgs("usgs/", cache, true)) {
            int partial = 0;
            // The first column at least three-quarters covered, which near the edge is still short
            // of full coverage.
            while (edgeShare(partial) < 0.75) {
                partial++;
            }
            float[] heights = flat(1000);
            // Three zeros in row 0: column 0 in the void, column 255 fully covered, and the partly
            // covered column.
            heights[0] = 0;
            heights[255] = 0;
            heights[partial] = 0;
            usgs.refine(Z, EDGE, Y, heights);
            // a zero takes the data only when fully covered (and 50 m or more)
            assertEquals(0, heights[0]);
            assertEquals(0, heights[partial]);
            assertEquals(expected(0), heights[255], 1e-3);
            // across the void's edge: at most half covered keeps 1000, more blends by smoothstep
            for (int x = 0; x < 256; x++) {
                double share = edgeShare(x);
                // A smoothstep of the share above one half. A share of 0.75 gives s = 0.5 and
                // weight 0.5, halfway between 1000 and the data.
                double s = Math.min(1, (share - 0.5) * 2), weight = s * s * (3 - 2 * s);
                double want = share <= 0.5 ? 1000 : 1000 + weight * (expected(128) - 1000);
                assertEquals(want, heights[128 * 256 + x], 1e-2, "column " + x);
            }

            // only a fully covered tile replaces the coarse one
            assertTrue(usgs.replaces(() -> usgs.plan(Z, EAST, Y)));
            assertFalse(usgs.replaces(() -> usgs.plan(Z, EDGE, Y)));
        }
    }

    @Test
    void absentFileLeavesTileAndWritesMarker(@TempDir Path cache) throws IOException {
        // "usgs-empty/" serves nothing
        try (var usgs = usgs("usgs-empty/", cache, true)) {
            // n41w106 is not in the release list: no request at all
            float[] heights = flat(1000);
            // Tile row at 40.5N, in the cell north of the served one.
            usgs.refine(Z, EAST, (int) (Mercator.row(Math.toRadians(40.5), WORLD) / 256), heights);
            assertArrayEquals(flat(1000), heights);
            assertEquals(0, server.requests("usgs-empty/"));

            usgs.refine(Z, EAST, Y, heights);
            assertArrayEquals(flat(1000), heights);
        }
        // The marker sits in the cache under the file's own path, with .none in place of .tif.
        assertTrue(Files.exists(cache.resolve("n40w106/USGS_13_n40w106_20220801.none")));
        // Requests so far, so the second instance can be shown to add none.
        int asked = server.requests("usgs-empty/");
        try (var usgs = usgs("usgs-empty/", cache, true)) {
            // A new instance over the same cache reads the marker instead of asking the server.
            usgs.refine(Z, EAST, Y, flat(1000));
        }
        assertEquals(asked, server.requests("usgs-empty/"));
    }

    @Test
    void cachedHeaderAndBlocksServeOffline(@TempDir Path cache) throws IOException {
        float[] online = flat(1000), offline = flat(1000);
        try (var usgs = usgs("usgs/", cache, true)) {
            // The edge tile reads both stored and empty tiles, so the cache has to hold the header
            // and the blocks.
            usgs.refine(Z, EDGE, Y, online);
        }
        int asked = server.requests("usgs/");
        try (var usgs = usgs("usgs/", cache, false)) {
            usgs.refine(Z, EDGE, Y, offline);
        }
        assertArrayEquals(online, offline);
        // No requests were made offline, and the equal arrays show the cache alone gave the same
        // result.
        assertEquals(asked, server.requests("usgs/"));
    }
}
