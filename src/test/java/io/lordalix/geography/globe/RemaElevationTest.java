/*
 * Serves small tiled float GeoTIFFs from a local data server and checks that RemaElevation
 * replaces Web Mercator tile heights with the served metres less the geoid. The files are written
 * once into a static temporary root before any test runs, so all tests share one server. Each test
 * gives its sources their own cache directories. One host prefix holds a full 2 m quadrant and a
 * 32 m square. Another holds a 2 m file whose finest levels are void, which exercises the fall
 * back to a coarser level.
 */
package io.lordalix.geography.globe;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.data.DataServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * REMA: tiles near 75S 45E fall in square 42_42 of the polar stereographic grid, north-east quadrant
 * (x and y 1150 to 1200 km) of the 2 m product; the 32 m product has one file for the square.
 */
class RemaElevationTest {

    static final String FINE = "2m/42_42/42_42_2_2_2m_v2.0_dem.tif", COARSE = "32m/42_42/42_42_32m_v2.0_dem.tif";

    @TempDir
    static Path root;
    static DataServer server;

    /**
     * Runs once for the class. The void file fills only level 3 of its four levels, so levels 0 to
     * 2 keep no heights.
     */
    @BeforeAll
    static void serve() throws IOException {
        // 2 m quadrant: 64 px of 781.25 m, three levels of 2000 m
        var fine = TestTiffs.tiled(64, 64, 16, 32, TestTiffs.FLOAT).geo(1_150_000, 1_200_000, 781.25, 781.25);
        // 64 px × 781.25 m = 50,000 m, so the quadrant spans 1,150,000 to 1,200,000 m, and all
        // three of its levels hold 2000.
        put("rema/" + FINE, TestTiffs.write(filled(TestTiffs.levels(fine, 3), 0, 2000)));
        // 32 m square: two levels of 3000 m
        var coarse = TestTiffs.tiled(64, 64, 16, 32, TestTiffs.FLOAT).geo(1_100_000, 1_200_000, 1562.5, 1562.5);
        // 64 × 1562.5 m = 100,000 m, which covers the whole 1100 to 1200 km square.
        put("rema/" + COARSE, TestTiffs.write(filled(TestTiffs.levels(coarse, 2), 0, 3000)));
        // void at overviews 0 to 2, 2500 m at overview 3
        put("rema-void/" + FINE, TestTiffs.write(filled(TestTiffs.levels(fine, 4), 3, 2500)));
        server = DataServer.start(root, 0);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Fills every tile of the levels from {@code from} on with {@code metres}. */
    static TestTiffs.Image[] filled(TestTiffs.Image[] levels, int from, float metres) {
        // Changes the given array in place and returns it, so the call can nest inside write.
        // Levels before from keep whatever TestTiffs.levels gave them.
        for (int i = from; i < levels.length; i++) {
            levels[i].blocks(TestTiffs.floats(256, metres));
        }
        return levels;
    }

    static void put(String path, byte[] bytes) throws IOException {
        // Paths are relative to the served root, so the server answers with the file under the
        // same relative path.
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    static RemaElevation rema(String host, Path cache) throws IOException {
        // Resolving the host prefix against the server base lets "rema/" and "rema-void/" act as
        // two separate data sets on one server.
        return new RemaElevation(new RemaSource(server.base().resolve(host), cache, true, 16, 4, Duration.ofSeconds(10)));
    }

    static float[] flat(float metres) {
        float[] tile = new float[256 * 256];
        Arrays.fill(tile, metres);
        return tile;
    }

    /** REMA metres at pixel (i, j) of a tile, less the EGM96 geoid there. */
    static double geoidHeight(double metres, int z, int x, int y, int i, int j) {
        // World width in pixels at zoom z is 256 · 2^z, which is 1,048,576 at zoom 12. The + 0.5
        // takes the pixel centre. For x = 2560 and i = 0, the longitude is 655,360.5 / 1,048,576 ·
        // 360 − 180 ≈ 45.0002°.
        double world = 256.0 * (1L << z);
        return metres - RemaElevation.geoid(Mercator.latitude(y * 256.0 + j + 0.5, world),
                (x * 256.0 + i + 0.5) / world * 360 - 180);
    }

    @Test
    void coveredTileTakesTheServedHeightsOverTheGeoid(@TempDir Path cache) throws IOException {
        try (var rema = rema("rema/", cache)) {
            float[] heights = flat(500);
            rema.refine(12, 2560, 3369, heights);
            for (int at : new int[] {0, 255, 128 * 256 + 128, 255 * 256 + 255}) {
                // at % 256 is the column and at / 256 the row, matching the row-major layout. The
                // four points are the top corners, the centre and the bottom-right corner.
                assertEquals(geoidHeight(2000, 12, 2560, 3369, at % 256, at / 256), heights[at], 1e-3);
            }
        }
    }

    @Test
    void voidFallsBackCoarserCoarseZoomsReadThe32mProduct(@TempDir Path cache) throws IOException {
        // overview 2 is void: overview 3 gives the height; a zero stays zero
        try (var rema = rema("rema-void/", cache)) {
            float[] heights = flat(500);
            // A zero height must come through refine untouched, while the 500s are replaced.
            heights[0] = 0;
            rema.refine(12, 2560, 3369, heights);
            assertEquals(0, heights[0]);
            assertEquals(geoidHeight(2500, 12, 2560, 3369, 128, 128), heights[128 * 256 + 128], 1e-3);
        }
        // Uses a cache directory separate from the void host's source above.
        try (var rema = rema("rema/", cache.resolve("main"))) {
            // pixels of 32 m or more (zoom 9 here) read the 32 m square
            float[] heights = flat(500);
            // Zoom 9 tile 320, 421 lies over the same ground as zoom 12 tile 2560, 3369, since
            // 2560 / 8 = 320 and 3369 / 8 ≈ 421.
            rema.refine(9, 320, 421, heights);
            assertEquals(geoidHeight(3000, 9, 320, 421, 128, 128), heights[128 * 256 + 128], 1e-3);

            // north of 50S nothing is read
            int before = server.requests("rema/");
            heights = flat(500);
            // Mercator.row gives the pixel row of 45S at zoom 12, and dividing by 256 turns it
            // into a tile row.
            rema.refine(12, 2560, (int) (Mercator.row(Math.toRadians(-45), 256L << 12) / 256), heights);
            assertArrayEquals(flat(500), heights);
            // An unchanged request count shows that refining that tile made no request to the
            // server.
            assertEquals(before, server.requests("rema/"));
        }
    }
}
