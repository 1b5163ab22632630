/*
 * Checks ImagerySource against JPEG map tiles served from a temporary directory: colour at a
 * latitude and longitude, caching of present, missing and bad tiles, offline reads, and wrapping
 * at the map's edges. Each test starts a fresh stub server over its own root, serves tiles at
 * zoom/row/column.jpg under HOST, and builds sources through source(). The request count under
 * HOST shows whether a cached tile spared a fetch.
 */
package io.lordalix.geography.globe;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.MissingTerrainException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.data.DataServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class ImagerySourceTest {

    /**
     * Prefix shared by every served path and by base, so requests(HOST) counts all tile fetches.
     */
    private static final String HOST = "tiles.maps.eox.at/g/";

    @TempDir
    Path root;
    private DataServer server;
    private URI base;

    @BeforeEach
    void start() throws IOException {
        server = DataServer.start(root, 0);
        base = server.base().resolve(HOST);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void colourAtLatitudeLongitude() throws IOException {
        // zoom 2, column 2, row 1 holds 40N 45E; the path puts the row first
        serve("2/1/2.jpg", jpeg(256, 0xC87828, 0xC87828, 0xC87828, 0xC87828));
        var grid = new MercatorGrid(1);
        var point = new GeoPoint(40, 45);
        // Block coordinates become zoom-2 pixel coordinates, the space bilinear and mean take.
        double px = grid.pixelX(grid.blockX(point), 2), py = grid.pixelY(grid.blockZ(point), 2);
        try (var imagery = source(root.resolve("cache"), true)) {
            double[] colour = new double[3];
            assertTrue(imagery.bilinear(px, py, 2, colour));
            // Colours are compared after LINEAR's lookup of each 8-bit channel, not as raw channel
            // values.
            assertLinear(0xC87828, colour);
            assertTrue(imagery.mean(px, py, 2, 3, colour));
            assertLinear(0xC87828, colour);
        }
    }

    @Test
    void missingTileIsNoDataAndTheCacheServesOffline() throws IOException {
        serve("0/0/0.jpg", jpeg(256, 0x2060A0, 0x2060A0, 0x2060A0, 0x2060A0));
        Path cache = root.resolve("cache");
        try (var imagery = source(cache, true)) {
            assertNear(0x2060A0, imagery.pixel(100, 100, 0));
            // no file at 1/0/1: no image, kept as an empty file
            assertEquals(ImagerySource.NO_DATA, imagery.pixel(300, 10, 1));
            assertFalse(imagery.bilinear(300, 10, 1, new double[3]));
        }
        // The empty cache file records the absence, which the offline source reads back as
        // NO_DATA.
        assertEquals(0, Files.size(cache.resolve("1/0/1.jpg")));
        int asked = server.requests(HOST);
        try (var offline = source(cache, false)) {
            assertNear(0x2060A0, offline.pixel(100, 100, 0));
            assertEquals(ImagerySource.NO_DATA, offline.pixel(300, 10, 1));
            // never fetched: offline it can't be had
            assertThrows(MissingTerrainException.class, () -> offline.pixel(10, 10, 1));
        }
        // No fetch happened offline, so the count is unchanged.
        assertEquals(asked, server.requests(HOST));
    }

    @Test
    void badTilesAreNeverKept() throws IOException {
        Path cache = root.resolve("cache");
        // a corrupt cached tile is dropped and fetched again
        serve("0/0/0.jpg", jpeg(256, 0x10E010, 0x10E010, 0x10E010, 0x10E010));
        Files.createDirectories(cache.resolve("0/0"));
        // A few bytes that open like a JPEG but stop short; the source must drop them and fetch
        // the served tile.
        Files.write(cache.resolve("0/0/0.jpg"), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // a tile of the wrong size fails and is not cached
        serve("1/0/0.jpg", jpeg(128, 0, 0, 0, 0));
        try (var imagery = source(cache, true)) {
            assertNear(0x10E010, imagery.pixel(5, 5, 0));
            // The 128-pixel tile is the wrong size, so the read throws.
            assertThrows(MissingTerrainException.class, () -> imagery.pixel(5, 5, 1));
        }
        // The corrupt copy was replaced by the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(root.resolve(HOST + "0/0/0.jpg")),
                Files.readAllBytes(cache.resolve("0/0/0.jpg")));
        assertFalse(Files.exists(cache.resolve("1/0/0.jpg")));
    }

    @Test
    void pixelsWrapEastWestAndClampAtThePoles() throws IOException {
        // quadrants: north-west, north-east, south-west, south-east
        int nw = 0xE02020, ne = 0x20E020, sw = 0x2020E0, se = 0xE0E020;
        serve("0/0/0.jpg", jpeg(256, nw, ne, sw, se));
        try (var imagery = source(null, true)) {
            // Zoom 0 is 256 pixels across: x -1 wraps to 255 and 259 to 3, while y clamps to 0 to
            // 255, so (-20, 1000) reads (236, 255) in the south-east.
            assertNear(ne, imagery.pixel(-1, 10, 0));
            assertNear(nw, imagery.pixel(256 + 3, 10, 0));
            assertNear(sw, imagery.pixel(10, 300, 0));
            assertNear(ne, imagery.pixel(200, -40, 0));
            assertNear(se, imagery.pixel(-20, 1000, 0));
        }
    }

    private ImagerySource source(Path cache, boolean network) throws IOException {
        return new ImagerySource(base, cache, network, 8, 2, Duration.ofSeconds(10));
    }

    private void serve(String path, byte[] bytes) throws IOException {
        Path file = root.resolve(HOST + path);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    /** A square JPEG in four quadrant colours. */
    private static byte[] jpeg(int size, int nw, int ne, int sw, int se) throws IOException {
        var image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean east = x >= size / 2, south = y >= size / 2;
                // Pixels at or past size / 2 count as east in x and south in y.
                image.setRGB(x, y, south ? (east ? se : sw) : (east ? ne : nw));
            }
        }
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** JPEG keeps flat colours to within a few steps. */
    private static void assertNear(int expected, int rgb) {
        for (int shift = 0; shift <= 16; shift += 8) {
            // Shifts 0, 8 and 16 check blue, green and red separately, allowing 6 steps each.
            int want = expected >> shift & 255, got = rgb >> shift & 255;
            assertTrue(Math.abs(want - got) <= 6, String.format("%06x for %06x", rgb, expected));
        }
    }

    private static void assertLinear(int expected, double[] colour) {
        for (int i = 0; i < 3; i++) {
            // Channel i takes shift 16 - 8i, so i 0 is red; each goes through LINEAR and must
            // match within 0.01.
            assertEquals(ImagerySource.LINEAR[expected >> (16 - 8 * i) & 255], colour[i], 0.01);
        }
    }
}
