/*
 * Serves three versions of one HRDEM square file, each under its own folder, and checks how
 * HrdemElevation refines flat 100 m tiles from them. serve() builds all three once for the class;
 * each test opens HrdemElevation on one folder through hrdem() and compares the refined tile with
 * the served heights, and with the server's request count where nothing should be read.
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
 * HRDEM: the test's hrdem-2m-v1.txt lists one square, 8_15, x 1600 to 1700 km and y -150 to -50 km in
 * the Lambert projection, which holds the zoom-14 tile 4842/5861 (45.5N 73.6W).
 */
class HrdemElevationTest {

    static final String FILE = "8_15-mosaic-2m-dtm.tif";
    static final int X = 4842, Y = 5861;

    @TempDir
    static Path root;
    static DataServer server;

    @BeforeAll
    static void serve() throws IOException {
        // 64 px of 1562.5 m; the first level is skipped by the reader
        var full = TestTiffs.tiled(64, 64, 16, 32, TestTiffs.FLOAT).geo(1_600_000, -50_000, 1562.5, 1562.5);
        var levels = TestTiffs.levels(full, 3);
        for (var level : levels) {
            // Every level holds 222 m, so whichever level the reader takes, the covered tile comes
            // out flat 222.
            level.blocks(TestTiffs.floats(256, 222));
        }
        put("hrdem/" + FILE, TestTiffs.write(levels));
        // a single level: nothing the reader can use
        put("hrdem-one/" + FILE, TestTiffs.write(full));
        // level 1 void, level 2 at 30 m
        levels = TestTiffs.levels(TestTiffs.tiled(64, 64, 16, 32, TestTiffs.FLOAT)
                .geo(1_600_000, -50_000, 1562.5, 1562.5).blocks(TestTiffs.floats(256, 999)), 3);
        // Every level starts at 999 and only level 2 is rewritten to 30, so a reader falling back
        // past level 1 finds 30.
        levels[2].blocks(TestTiffs.floats(256, 30));
        put("hrdem-void/" + FILE, TestTiffs.write(levels));
        server = DataServer.start(root, 0);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static void put(String path, byte[] bytes) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    static HrdemElevation hrdem(String host, Path cache) throws IOException {
        return new HrdemElevation(server.base().resolve(host), cache, true, 16, 4, Duration.ofSeconds(10));
    }

    static float[] flat(float metres) {
        float[] tile = new float[256 * 256];
        Arrays.fill(tile, metres);
        return tile;
    }

    @Test
    void coveredTileTakesTheServedHeights(@TempDir Path cache) throws IOException {
        try (var hrdem = hrdem("hrdem/", cache)) {
            float[] heights = flat(100);
            hrdem.refine(14, X, Y, heights);
            // All 65536 pixels must be 222, so the square covers the whole tile.
            assertArrayEquals(flat(222), heights);
        }
    }

    @Test
    void voidLevelsFallBackAndUnusableFilesOrPlacesAreLeftAlone(@TempDir Path cache) throws IOException {
        // Each folder gets its own cache directory, so a file cached from one can't answer for
        // another.
        try (var hrdem = hrdem("hrdem-void/", cache.resolve("void"))) {
            // zoom 17 asks for level 1, void here: level 2 answers; a zero stays zero under 50 m
            float[] heights = flat(100);
            heights[0] = 0;
            // Three zooms multiply tile indices by 8, so X * 8 + 4, Y * 8 + 4 is a zoom-17 tile
            // inside zoom-14 tile X/Y.
            hrdem.refine(17, X * 8 + 4, Y * 8 + 4, heights);
            assertEquals(0, heights[0]);
            assertEquals(30, heights[1]);
            assertEquals(30, heights[255 * 256 + 255]);
        }
        try (var hrdem = hrdem("hrdem-one/", cache.resolve("one"))) {
            // HRDEM needs two levels
            float[] heights = flat(100);
            hrdem.refine(14, X, Y, heights);
            assertArrayEquals(flat(100), heights);
        }
        try (var hrdem = hrdem("hrdem/", cache.resolve("main"))) {
            // 50N is in no listed square: nothing is read
            int before = server.requests("hrdem/");
            float[] heights = flat(100);
            // Same column, with the row of the zoom-14 tile holding 50N, which the listed square
            // doesn't reach.
            hrdem.refine(14, X, (int) (Mercator.row(Math.toRadians(50), 256L << 14) / 256), heights);
            assertArrayEquals(flat(100), heights);
            // An unchanged count shows the square list is checked before any request is made.
            assertEquals(before, server.requests("hrdem/"));
        }
    }
}
