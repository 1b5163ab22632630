/*
 * Checks IgnElevation and GsiElevation as refinement layers over Terrarium tiles. Each test writes
 * the layer data (an IGN grid file or GSI PNG tiles) and a flat 10 m Terrarium tile under the
 * server root, then reads through TerrariumFixtures.source with one layer on top. Refined pixels
 * are compared with the heights written, or, where the layer must stay idle, with the request
 * count. The server starts fresh per test, and each layer and the Terrarium reader cache in
 * separate folders.
 */
package io.lordalix.geography.globe;

import static io.lordalix.geography.globe.TerrariumFixtures.flat;
import static io.lordalix.geography.globe.TerrariumFixtures.latitude;
import static io.lordalix.geography.globe.TerrariumFixtures.longitude;
import static io.lordalix.geography.globe.TerrariumFixtures.serve;
import static io.lordalix.geography.globe.TerrariumFixtures.source;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;

/** IGN and GSI heights refining the Terrarium tiles they cover. */
class RefinementLayersTest {

    static final String IGN = "data.geopf.fr/wms-r/wms";
    static final String GSI = "cyberjapandata.gsi.go.jp/xyz/";

    @TempDir
    Path root;
    @TempDir
    Path cache;
    DataServer server;

    @BeforeEach
    void start() throws Exception {
        server = DataServer.start(root, 0);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /** IGN's test surface: a plane over Brittany, rising 1000 m a degree north and 400 m a degree east. */
    static double plane(double lat, double lon) {
        // 300 m at 48.9N 4.6W; each 0.005 degrees north adds 5 m, each 0.005 east 2 m.
        return 300 + 1000 * (lat - 48.9) + 400 * (lon + 4.6);
    }

    /** Writes the grid the server answers IGN's GetMap from. */
    static void ignGrid(Path root) throws Exception {
        // 0.2 degrees over 40 rows and 0.25 over 50 columns give square cells of 0.005 degrees.
        double south = 48.8, west = -4.75, north = 49.0, east = -4.5;
        int rows = 40, cols = 50;
        var cells = ByteBuffer.allocate(rows * cols * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Rows run north to south, and each cell holds the plane at its centre.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                cells.putFloat((float) plane(north - (r + 0.5) * (north - south) / rows,
                        west + (c + 0.5) * (east - west) / cols));
        Path grid = root.resolve(IGN + ".grid");
        Files.createDirectories(grid.getParent());
        // An ASCII header line of box and size comes first; the cells follow as little-endian
        // floats.
        String header = south + " " + west + " " + north + " " + east + " " + rows + " " + cols + "\n";
        Files.write(grid, header.getBytes(StandardCharsets.US_ASCII));
        Files.write(grid, cells.array(), StandardOpenOption.APPEND);
    }

    static IgnElevation ign(DataServer server, Path cache, boolean online) throws Exception {
        return new IgnElevation(server.base().resolve(IGN), cache.resolve("ign"), online, 8, 2, Duration.ofSeconds(5));
    }

    static GsiElevation gsi(DataServer server, Path cache, boolean online) throws Exception {
        return new GsiElevation(server.base().resolve(GSI), cache.resolve("gsi"), online, 8, 2, Duration.ofSeconds(5));
    }

    /** Writes a GSI elevation PNG: each pixel a 24-bit two's complement code in centimetres. */
    static void gsiTile(Path root, String product, int zoom, int x, int y, double top, double bottom) throws Exception {
        var image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < 256; j++)
            for (int i = 0; i < 256; i++) {
                double metres = j < 128 ? top : bottom;
                // NaN is written as 0x800000; other heights become rounded centimetres masked to
                // 24 bits, so -2.5 m gives -250, stored as 0xFFFF06, and 1234.56 m gives 123456.
                image.setRGB(i, j, Double.isNaN(metres) ? 0x800000 : (int) Math.round(metres * 100) & 0xffffff);
            }
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        // Path is the product folder, then zoom, column and row.
        Path file = root.resolve(GSI + product + "/" + zoom + "/" + x + "/" + y + ".png");
        Files.createDirectories(file.getParent());
        Files.write(file, out.toByteArray());
    }

    @Test
    void coveredFrenchTileTakesIgnHeights() throws Exception {
        // Zoom 12 tile 1995/1408, near 48.9N 4.6W, is listed as covered.
        ignGrid(root);
        serve(root, 12, 1995, 1408, flat(10));
        try (var ign = ign(server, cache, true);
             var tiles = source(server, cache.resolve("terrarium"), true, List.of(ign))) {
            float[] out = tiles.tile(12, 1995, 1408);
            for (int j = 0; j < 256; j += 15)
                for (int i = 0; i < 256; i += 15)
                    assertEquals(plane(latitude(12, 1408 * 256 + j), longitude(12, 1995 * 256 + i)),
                            out[j * 256 + i], 0.05);
        }
    }

    @Test
    void ignIsNotAskedForTilesOutsideItsCoverageOrBelowZoom12() throws Exception {
        ignGrid(root);
        // Tile 1984/1408 lies beside the covered cells, at sea; 997/704 is covered but at zoom 11.
        serve(root, 12, 1984, 1408, flat(10));
        serve(root, 11, 997, 704, flat(10));
        try (var ign = ign(server, cache, true);
             var tiles = source(server, cache.resolve("terrarium"), true, List.of(ign))) {
            assertArrayEquals(flat(10), tiles.tile(12, 1984, 1408));
            // 997/704 is the zoom-11 parent of 1995/1408 (indices halved), so the place is covered
            // and only the zoom keeps the layer out.
            assertArrayEquals(flat(10), tiles.tile(11, 997, 704));
            // Neither tile caused a single request under the IGN path.
            assertEquals(0, server.requests(IGN));
        }
    }

    @Test
    void coveredJapaneseTileTakesGsiHeights() throws Exception {
        // Zoom 12 tile 3590/1620, near 35N 135.6E, is listed as covered; the south half lies below sea level.
        gsiTile(root, "dem_png", 12, 3590, 1620, 1234.56, -2.5);
        serve(root, 12, 3590, 1620, flat(10));
        try (var gsi = gsi(server, cache, true);
             var tiles = source(server, cache.resolve("terrarium"), true, List.of(gsi))) {
            float[] out = tiles.tile(12, 3590, 1620);
            // (10, 10) lies in the north half and (250, 250) in the south; centimetre codes keep
            // both within 0.001.
            assertEquals(1234.56, out[10 * 256 + 10], 0.001);
            assertEquals(-2.5, out[250 * 256 + 250], 0.001);
        }
    }

    @Test
    void deepGsiTileFillsTheFiveMetreGapsFromTheTenMetreModel() throws Exception {
        // At zoom 15 the 5 m product comes first; its void north half takes the zoom 14 dem_png parent.
        int x = 3590 * 8, y = 1620 * 8;
        gsiTile(root, "dem5a_png", 15, x, y, Double.NaN, 12.34);
        gsiTile(root, "dem_png", 14, x >> 1, y >> 1, 56.78, 56.78);
        serve(root, 15, x, y, flat(10));
        try (var gsi = gsi(server, cache, true);
             var tiles = source(server, cache.resolve("terrarium"), true, List.of(gsi))) {
            float[] out = tiles.tile(15, x, y);
            // The void north half reads the parent's 56.78 m, while the south half keeps its own
            // 12.34 m.
            assertEquals(56.78, out[10 * 256 + 10], 0.001);
            assertEquals(12.34, out[250 * 256 + 250], 0.001);
        }
    }
}
