/*
 * Serves one Copernicus square as a tiled floating-point TIFF through the stub data server and
 * checks how CopernicusFill writes it into 256x256 height tiles. serve() builds the file once for
 * the class, with a full-resolution level that rises one metre a row and flat overviews. Each test
 * opens its own CopernicusSource over a fresh cache, wraps it in a CopernicusFill whose supplier
 * returns a fixed Terrarium tile, and refines a flat tile. expected() gives the exact value a
 * pixel should reach, and the server's request counts show when the cache spared a fetch.
 */
package io.lordalix.geography.globe;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.data.DataServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** Copernicus fill: CopernicusSource reads {n}/{n}.tif, CopernicusFill blends it where Terrarium disagrees. */
class CopernicusFillTest {

    static final String NAME = "Copernicus_DSM_COG_10_N47_00_E008_00_DEM";
    // zoom-11 tile holding 47.5N 8.5E, well inside the square
    static final int Z = 11, X = (int) ((8.5 + 180) / 360 * (1 << Z));
    /**
     * Mercator.row gives the pixel row of 47.5N in a world 256 << 11 = 524288 pixels tall;
     * dividing by 256 gives the tile row.
     */
    static final int Y = (int) (Mercator.row(Math.toRadians(47.5), 256L << Z) / 256);

    @TempDir
    static Path root;
    static DataServer server;
    static URI base;

    @BeforeAll
    static void serve() throws IOException {
        // level 0: 64x64 (1/64 degree), row r holds 400 + r; overviews hold 400
        // Deflate with the floating-point predictor, as the host serves it
        var full = TestTiffs.tiled(64, 64, 16, 32, TestTiffs.FLOAT).compression(8).predictor(3);
        // Four bands of tile rows, each 16 rows high: row r of band b is global row 16b + r and
        // holds 400 + 16b + r, so row 37 holds 437 and the level spans 400 to 463.
        for (int band = 0; band < 4; band++) {
            float[] tile = new float[256];
            for (int r = 0; r < 16; r++) {
                Arrays.fill(tile, r * 16, r * 16 + 16, 400 + band * 16 + r);
            }
            byte[] bytes = predicted(tile, 16);
            for (int c = 0; c < 4; c++) {
                full.block(band * 4 + c, bytes);
            }
        }
        float[] flat = new float[256];
        Arrays.fill(flat, 400);
        var levels = TestTiffs.levels(full, 4);
        // Levels 1 to 3 hold a flat 400, so a pixel read from an overview rather than level 0
        // would miss expected() by tens of metres.
        for (int i = 1; i < 4; i++) {
            levels[i].blocks(predicted(flat, 16));
        }
        put("copernicus/" + NAME + "/" + NAME + ".tif", TestTiffs.write(levels));
        server = DataServer.start(root, 0);
        base = server.base().resolve("copernicus/");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Floating-point predictor: each row split into byte planes (most significant first), then differenced. */
    static byte[] predicted(float[] tile, int side) {
        return TestTiffs.deflate(differenced(tile, side));
    }

    /**
     * Lays each row's 4 * side bytes out as byte planes: plane k, at offset k * side, holds byte k
     * of every pixel, most significant first.
     */
    static byte[] differenced(float[] tile, int side) {
        byte[] out = new byte[tile.length * 4];
        for (int r = 0; r < side; r++) {
            int at = r * side * 4;
            for (int x = 0; x < side; x++) {
                int bits = Float.floatToIntBits(tile[r * side + x]);
                for (int k = 0; k < 4; k++) {
                    out[at + k * side + x] = (byte) (bits >>> (24 - 8 * k));
                }
            }
            // Runs from the row's last byte down to its second, so each subtraction still sees an
            // unchanged predecessor; the row's first byte stays as is and rows never borrow from
            // each other.
            for (int i = at + side * 4 - 1; i > at; i--) {
                out[i] -= out[i - 1];
            }
        }
        return out;
    }

    static void put(String path, byte[] bytes) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    static CopernicusSource source(Path cache, boolean network) throws IOException {
        return new CopernicusSource(base, cache, network, 16, 4, Duration.ofSeconds(10));
    }

    /** A 256x256 tile of one height, for Terrarium and for the heights refined. */
    static float[] flat(float metres) {
        float[] tile = new float[256 * 256];
        Arrays.fill(tile, metres);
        return tile;
    }

    /** Copernicus height the tile's pixel should get: level 0 is linear in the row, so bilinear is exact. */
    static double expected(int row) {
        double lat = Mercator.latitude(Y * 256.0 + row + 0.5, 256L << Z);
        return 400 + (48 - lat) * 64 - 0.5;
    }

    @Test
    void fillsTileWithCopernicusWhereTerrariumDisagrees(@TempDir Path cache) throws IOException {
        float[] coarse = flat(1000);
        try (var dem = source(cache, true)) {
            var fill = new CopernicusFill(dem, (z, x, y) -> coarse, 64);
            float[] heights = flat(1000);
            fill.refine(Z, X, Y, heights);
            for (int row : new int[] {0, 128, 255}) {
                assertEquals(expected(row), heights[row * 256 + 7], 1e-3);
                assertEquals(expected(row), heights[row * 256 + 250], 1e-3);
            }
        }
    }

    @Test
    void agreementZerosAndLowZoomsKeepTheTile(@TempDir Path cache) throws IOException {
        try (var dem = source(cache, true)) {
            // Terrarium within AGREE of Copernicus: weight 0, nothing changes
            var agree = new CopernicusFill(dem, (z, x, y) -> flat(405), 64);
            float[] heights = flat(405);
            agree.refine(Z, X, Y, heights);
            assertArrayEquals(flat(405), heights);

            // where it disagrees, exact zeros stay zero and the rest takes Copernicus
            var fill = new CopernicusFill(dem, (z, x, y) -> flat(1000), 64);
            // A zero in an otherwise disagreeing tile must survive, while its neighbour heights[1]
            // still takes the Copernicus value.
            heights = flat(1000);
            heights[0] = 0;
            fill.refine(Z, X, Y, heights);
            assertEquals(0, heights[0]);
            assertEquals(expected(0), heights[1], 1e-3);

            // below MIN_ZOOM the layer does nothing
            heights = flat(1000);
            fill.refine(CopernicusFill.MIN_ZOOM - 1, X >> 1, Y >> 1, heights);
            assertArrayEquals(flat(1000), heights);
        }
    }

    @Test
    void absentSquareLeavesTileAndIsRememberedOnDisk(@TempDir Path cache) throws IOException {
        // 10N 10E has no file, nor have its neighbours
        int x = (int) ((10.5 + 180) / 360 * (1 << Z)), y = (int) (Mercator.row(Math.toRadians(10.5), 256L << Z) / 256);
        String none = "copernicus/Copernicus_DSM_COG_10_N10_00_E010_00_DEM/";
        try (var dem = source(cache, true)) {
            float[] heights = flat(1000);
            new CopernicusFill(dem, (z, tx, ty) -> flat(1000), 64).refine(Z, x, y, heights);
            assertArrayEquals(flat(1000), heights);
        }
        assertTrue(Files.exists(cache.resolve("Copernicus_DSM_COG_10_N10_00_E010_00_DEM.none")));
        // requests counts hits under the absent square's folder; it must be positive so the
        // equality after the second source proves that source made none.
        int asked = server.requests(none);
        assertTrue(asked > 0);
        // a new source over the same cache trusts the marker
        try (var dem = source(cache, true)) {
            // A new CopernicusSource over the same cache reports no coverage from the marker
            // alone, without asking the server.
            assertFalse(dem.covers(10.5, 10.5));
        }
        assertEquals(asked, server.requests(none));
    }

    @Test
    void uncompressedPredictedBlocksServeOfflineAlike(@TempDir Path cache) throws IOException {
        // The square again, stored without compression but with the floating-point predictor.
        float[] tile = new float[256];
        for (int r = 0; r < 16; r++) Arrays.fill(tile, r * 16, r * 16 + 16, 400 + r);
        byte[] bytes = differenced(tile, 16);
        var levels = TestTiffs.levels(TestTiffs.tiled(64, 64, 16, 32, TestTiffs.FLOAT).predictor(3), 4);
        for (var level : levels) level.blocks(bytes);
        put("plain/" + NAME + "/" + NAME + ".tif", TestTiffs.write(levels));
        float[] online = flat(1000), offline = flat(1000);
        // The online array goes first and fills the cache; the identity check heights == online
        // sets the network flag, so the offline pass can only use what the first pass stored.
        for (float[] heights : new float[][] {online, offline}) {
            try (var dem = new CopernicusSource(server.base().resolve("plain/"), cache, heights == online, 16, 4,
                    Duration.ofSeconds(10))) {
                new CopernicusFill(dem, (z, x, y) -> flat(1000), 64).refine(Z, X, Y, heights);
            }
        }
        assertArrayEquals(online, offline);
    }

    @Test
    void cachedHeaderAndBlocksServeOffline(@TempDir Path cache) throws IOException {
        float[] online = flat(1000);
        try (var dem = source(cache, true)) {
            new CopernicusFill(dem, (z, x, y) -> flat(1000), 64).refine(Z, X, Y, online);
        }
        // Taken after the online pass, so the equality below shows the offline source fetched
        // nothing.
        int asked = server.requests("copernicus/" + NAME + "/");
        float[] offline = flat(1000);
        try (var dem = source(cache, false)) {
            new CopernicusFill(dem, (z, x, y) -> flat(1000), 64).refine(Z, X, Y, offline);
        }
        assertArrayEquals(online, offline);
        assertEquals(asked, server.requests("copernicus/" + NAME + "/"));
    }
}
