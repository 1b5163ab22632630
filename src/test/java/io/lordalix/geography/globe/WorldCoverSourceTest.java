/*
 * Serves synthetic 8-bit Deflate land-cover files, each covering a 3-degree square in 36000 pixels
 * with seven levels, and queries WorldCoverSource by latitude, longitude and level. The full level
 * stores only tile 17,17, split into four quadrant codes, and overview 1 stores only tile 8,8;
 * every other tile is empty. The tests cover pixel lookup, cached header and marker files used
 * offline, overviews, unstored tiles, squares in the south-west and wrapped longitudes. The server
 * restarts for each test over a fresh root that always serves N45E006.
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

class WorldCoverSourceTest {

    private static final String HOST = "esa-worldcover.s3.eu-central-1.amazonaws.com/map/";
    private static final String N45E006 = "ESA_WorldCover_10m_2021_v200_N45E006_Map.tif";
    /**
     * 36000 px over 3 degrees is 12000 px per degree, and 36000 / 1024 rounds up to 36 tiles
     * across.
     */
    private static final int SIDE = 36000, TILE = 1024, ACROSS = 36;
    /** Tile row and column 17 of the full level holds the data. */
    private static final int AT = 17 * TILE;

    @TempDir
    Path root;
    private DataServer server;
    private URI base;

    @BeforeEach
    void start() throws IOException {
        server = DataServer.start(root, 0);
        base = server.base().resolve(HOST);
        // Served in every test, under the host path.
        serve(N45E006, file());
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void codeAtLatitudeLongitude() throws IOException {
        try (var cover = source(root.resolve("cache"), true)) {
            // row 100, column 900 of the tile: its north-east quadrant
            assertEquals(WorldCoverSource.SHRUBLAND, cover.code(latitude(45, AT + 100), longitude(6, AT + 900), 0));
            // Row 900, column 100: the south-west quadrant, stored as 30.
            assertEquals(WorldCoverSource.GRASSLAND, cover.code(latitude(45, AT + 900), longitude(6, AT + 100), 0));
        }
    }

    @Test
    void cachedHeaderAndBlocksServeOfflineAndAMissingSquareLeavesAMarker() throws IOException {
        Path cache = root.resolve("cache");
        // About 46.54N 7.53E, inside tile 17,17. 49.5N 7.5E falls in the square from 48N 6E,
        // because squares start at multiples of 3 degrees.
        double lat = latitude(45, AT + 100), lon = longitude(6, AT + 900);
        try (var cover = source(cache, true)) {
            assertEquals(WorldCoverSource.SHRUBLAND, cover.code(lat, lon, 0));
            // no file for the square at 48N
            assertEquals(WorldCoverSource.NO_DATA, cover.code(49.5, 7.5, 0));
        }
        // The header is cached under the file name plus .header, and the absent square gets a
        // .none marker.
        assertTrue(Files.exists(cache.resolve(N45E006 + ".header")));
        assertTrue(Files.exists(cache.resolve("ESA_WorldCover_10m_2021_v200_N48E006_Map.tif.none")));
        // Requests so far, so the offline instance can be shown to add none.
        int asked = server.requests(HOST);
        try (var offline = source(cache, false)) {
            assertEquals(WorldCoverSource.SHRUBLAND, offline.code(lat, lon, 0));
            assertEquals(WorldCoverSource.NO_DATA, offline.code(49.5, 7.5, 0));
            // 43.5N lies in the square from 42N, which is neither cached nor marked, so offline it
            // cannot be answered.
            assertThrows(MissingTerrainException.class, () -> offline.code(43.5, 7.5, 0));
        }
        assertEquals(asked, server.requests(HOST));
    }

    @Test
    void overviewsUnstoredTilesAndSquaresSouthWest() throws IOException {
        serve("ESA_WorldCover_10m_2021_v200_S03W060_Map.tif", file());
        // A null cache means everything comes from the server. At overview 1, full-level row 17508
        // and column 18308 halve to 8754 and 9154, both in tile 8 of 1024, where every pixel is
        // 50.
        try (var cover = source(null, true)) {
            // overview 1 halves the pixel: tile 8, 8 of its 18 x 18
            assertEquals(WorldCoverSource.BUILT_UP, cover.code(latitude(45, AT + 100), longitude(6, AT + 900), 1));
            // tile 0 is not stored: no data, and nothing fetched for it
            int asked = server.requests(HOST);
            // Pixel 5,5 lies in tile 0, which is written with offset 0.
            assertEquals(WorldCoverSource.NO_DATA, cover.code(latitude(45, 5), longitude(6, 5), 0));
            assertEquals(asked, server.requests(HOST));
            // 1.5S 58.5W lies in the square from 3S 60W; longitudes wrap
            assertEquals(WorldCoverSource.SHRUBLAND, cover.code(latitude(-3, AT + 100), longitude(-60, AT + 900), 0));
            // latitude(-3, AT + 100) is about 1.46S and longitude(-60, AT + 900) about 58.47W.
            // Adding 360 must still reach the same square.
            assertEquals(WorldCoverSource.SHRUBLAND, cover.code(latitude(-3, AT + 100), longitude(-60, AT + 900) + 360, 0));
        }
    }

    /** Seven levels; full-level tile 17, 17 in quadrants 10, 20 / 30, 40, overview 1 tile 8, 8 all 50. */
    private static byte[] file() {
        // Byte value by quadrant: 10 north-west, 20 north-east, 30 south-west, 40 south-east.
        byte[] quadrants = new byte[TILE * TILE];
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                quadrants[y * TILE + x] = (byte) (y < TILE / 2 ? (x < TILE / 2 ? 10 : 20) : (x < TILE / 2 ? 30 : 40));
            }
        }
        // Tile 17,17 is row-major index 17 * 36 + 17 = 629, deflated because the level is
        // compression 8.
        var full = TestTiffs.tiled(SIDE, SIDE, TILE, 8, TestTiffs.UINT).compression(8)
                .block(17 * ACROSS + 17, TestTiffs.deflate(quadrants));
        var levels = TestTiffs.levels(full, 7);
        // Overview 1 is 18000 px, or 18 tiles across, so tile 8,8 is index 152.
        levels[1].block(8 * 18 + 8, TestTiffs.deflate(TestTiffs.filled(TILE * TILE, (byte) 50)));
        return TestTiffs.write(levels);
    }

    /** The centre of pixel row {@code row} of the 3-degree square from {@code south}. */
    private static double latitude(int south, int row) {
        // The square's north edge is at south + 3, and rows run southward at 12000 per degree,
        // measured to the pixel centre.
        return south + 3 - (row + 0.5) / 12000.0;
    }

    private static double longitude(int west, int column) {
        // Columns run eastward from the west edge, also measured to the pixel centre.
        return west + (column + 0.5) / 12000.0;
    }

    private WorldCoverSource source(Path cache, boolean network) throws IOException {
        // base already includes the host path.
        return new WorldCoverSource(base, cache, network, 8, 2, Duration.ofSeconds(10));
    }

    private void serve(String name, byte[] bytes) throws IOException {
        // Written under the host path inside root, which the server publishes.
        Path file = root.resolve(HOST + name);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }
}
