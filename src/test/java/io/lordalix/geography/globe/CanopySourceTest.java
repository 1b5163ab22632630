/*
 * Tests CanopySource against a local DataServer that serves one handmade tiled GeoTIFF under the
 * host path. file builds an image with seven levels and a single stored block in overview 1.
 * latitude and longitude map pixels of that block back to coordinates, so each test can ask for a
 * known quadrant value. Request counts show which answers come from the cache or need no fetch.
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

import static org.junit.jupiter.api.Assertions.*;

class CanopySourceTest {

    private static final String HOST = "dataforgood-fb-data.s3.amazonaws.com/chm/";
    /** Zoom-7 tile column 67, row 44, over southern Germany. */
    private static final int TX = 67, TY = 44;
    /**
     * Quadkey of tile 67, 44: each digit is the x bit plus twice the y bit, from the top down, so
     * 1000011 and 0101100 give 1202211; tile 68 to the east gives 1202300.
     */
    private static final String QUADKEY = "1202211.tif";
    /** Overview 1 is 16384 pixels in 32 x 32 blocks; block column 5, row 9 holds the data. */
    private static final int BLOCK = 512, COLUMN = 5, ROW = 9;

    @TempDir
    Path root;
    private DataServer server;
    private URI base;

    @BeforeEach
    void start() throws IOException {
        server = DataServer.start(root, 0);
        base = server.base().resolve(HOST);
        Path file = root.resolve(HOST + QUADKEY);
        Files.createDirectories(file.getParent());
        Files.write(file, file());
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void metresAtLatitudeLongitude() throws IOException {
        try (var canopy = source(root.resolve("cache"), true)) {
            // Row 100, column 400 is in the top-right quadrant (12), and row 400, column 100 is in
            // the bottom-left (25).
            assertEquals(12, canopy.metres(latitude(100), longitude(400), 1));
            assertEquals(25, canopy.metres(latitude(400), longitude(100), 1));
        }
    }

    @Test
    void cachedHeaderAndBlocksServeOfflineAndAMissingTileLeavesAMarker() throws IOException {
        Path cache = root.resolve("cache");
        double lat = latitude(100), lon = longitude(400);
        try (var canopy = source(cache, true)) {
            assertEquals(12, canopy.metres(lat, lon, 1));
            // no file for the tile to the east
            assertEquals(CanopySource.UNKNOWN, canopy.metres(lat, 11.5, 1));
        }
        // Longitude 11.5 falls in tile (191.5 / 360) * 128 ≈ 68.1, which has no file, so the first
        // run leaves a header for the served tile and a .none marker for tile 68.
        assertTrue(Files.exists(cache.resolve(QUADKEY + ".header")));
        assertTrue(Files.exists(cache.resolve("1202300.tif.none")));
        int asked = server.requests(HOST);
        try (var offline = source(cache, false)) {
            assertEquals(12, offline.metres(lat, lon, 1));
            assertEquals(CanopySource.UNKNOWN, offline.metres(lat, 11.5, 1));
            // Longitude 14.5 falls in tile 69, which has neither cached data nor a marker, so the
            // offline source throws instead of reporting unknown.
            assertThrows(MissingTerrainException.class, () -> offline.metres(lat, 14.5, 1));
        }
        assertEquals(asked, server.requests(HOST));
    }

    @Test
    void noDataUnstoredBlocksAndPolesAreUnknown() throws IOException {
        try (var canopy = source(null, true)) {
            // 255 is the file's no-data value
            assertEquals(CanopySource.UNKNOWN, canopy.metres(latitude(400), longitude(400), 1));
            // The count is taken after the first read so the next three reads can be shown to
            // fetch nothing more.
            int asked = server.requests(HOST);
            // the full level stores no blocks
            assertEquals(CanopySource.UNKNOWN, canopy.metres(latitude(100), longitude(400), 0));
            // beyond Web Mercator nothing is asked
            assertEquals(CanopySource.UNKNOWN, canopy.metres(86, 10, 1));
            // Both 86 and -89 lie past the Web Mercator limit of about 85.05 degrees.
            assertEquals(CanopySource.UNKNOWN, canopy.metres(-89, 10, 1));
            assertEquals(asked, server.requests(HOST));
        }
    }

    /**
     * Seven levels, 512 tiles, Deflate with horizontal differencing; one overview-1 block in
     * quadrants 5, 12 / 25, 255.
     */
    private static byte[] file() {
        byte[] block = new byte[BLOCK * BLOCK];
        for (int y = 0; y < BLOCK; y++) {
            for (int x = BLOCK - 1; x >= 0; x--) {
                int value = y < BLOCK / 2 ? (x < BLOCK / 2 ? 5 : 12) : (x < BLOCK / 2 ? 25 : 255);
                // left is recomputed from the quadrant rule, not read from the array. For example,
                // on a top row x 256 stores 12 - 5 = 7, x 257 stores 0, and x 0 stores its value
                // itself.
                int left = x == 0 ? 0 : y < BLOCK / 2 ? (x - 1 < BLOCK / 2 ? 5 : 12) : (x - 1 < BLOCK / 2 ? 25 : 255);
                // predictor 2 stores each byte as the difference from its left neighbour
                block[y * BLOCK + x] = (byte) (value - left);
            }
        }
        // The full level is 32768 pixels square in 512-pixel blocks of 8-bit unsigned data; TIFF
        // codes 8 and 2 select Deflate and horizontal differencing. The block index below is
        // row-major over 32 columns: 9 * 32 + 5 = 293.
        var full = TestTiffs.tiled(32768, 32768, BLOCK, 8, TestTiffs.UINT).compression(8).predictor(2);
        var levels = TestTiffs.levels(full, 7);
        levels[1].block(ROW * 32 + COLUMN, TestTiffs.deflate(block));
        return TestTiffs.write(levels);
    }

    /** Latitude of row {@code y} of the data block, at the centre of its overview-1 pixel. */
    private static double latitude(int y) {
        // A global row at the zoom-22 pixel scale: TY << 15 places the tile's 32768 rows, the
        // overview row is doubled to full resolution, and + 1 moves to the centre of the 2-pixel
        // overview pixel before the inverse Mercator formula.
        double world = 1 << 22, row = (TY << 15 | (ROW * BLOCK + y) << 1) + 1;
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * row / world))));
    }

    private static double longitude(int x) {
        double world = 1 << 22, column = (TX << 15 | (COLUMN * BLOCK + x) << 1) + 1;
        return column / world * 360 - 180;
    }

    private CanopySource source(Path cache, boolean network) throws IOException {
        return new CanopySource(base, cache, network, 8, 2, Duration.ofSeconds(10));
    }
}
