/*
 * Checks GlobalElevation and MercatorGrid, which map block positions to latitude and longitude and
 * then to Terrarium pixels. The first two tests serve tiles through the stub server and compare
 * heights and slopes with values worked out from the served pixels; the last checks the grid
 * alone.
 */
package io.lordalix.geography.globe;

import static io.lordalix.geography.globe.TerrariumFixtures.flat;
import static io.lordalix.geography.globe.TerrariumFixtures.latitude;
import static io.lordalix.geography.globe.TerrariumFixtures.longitude;
import static io.lordalix.geography.globe.TerrariumFixtures.serve;
import static io.lordalix.geography.globe.TerrariumFixtures.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.MissingTerrainException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;

/** Heights at a latitude and longitude, as the generator reads them through the block grid. */
class GlobalElevationTest {

    @TempDir
    Path root;
    @TempDir
    Path cache;

    @Test
    void heightAtALatitudeAndLongitudeComesFromItsTile() throws Exception {
        // A plane rising 2 m a pixel east and 3 m a pixel south, which the bicubic reproduces.
        float[] plane = new float[256 * 256];
        // Pixel i is column i % 256 and row i / 256, so the point at (100.25, 60.5) expects 100 +
        // 200.5 + 181.5 = 482 m.
        for (int i = 0; i < plane.length; i++) plane[i] = 100 + 2 * (i % 256) + 3 * (i / 256);
        serve(root, 10, 530, 340, plane);
        var grid = new MercatorGrid(30);
        // Pixel (100.25, 60.5) of the tile, as a latitude and longitude.
        var point = new GeoPoint(latitude(10, 340 * 256 + 60.5), longitude(10, 530 * 256 + 100.25));
        try (var server = DataServer.start(root, 0); var tiles = source(server, cache)) {
            var dem = new GlobalElevation(grid, tiles, 10);
            double x = grid.blockX(point), z = grid.blockZ(point);
            double expected = 100 + 2 * 100.25 + 3 * 60.5;
            assertEquals(expected, dem.metres(x, z), 1e-3);
            double[] slope = new double[3];
            assertEquals(expected, dem.sample(x, z, slope), 1e-3);
            // Gradients per block: east 2 m and south 3 m per pixel.
            assertEquals(2 / grid.blocksPerPixel(10), slope[0], 1e-6);
            assertEquals(3 / grid.blocksPerPixel(10), slope[1], 1e-6);
        }
    }

    @Test
    void seaAboveZoom10IsFilledFromZoom10AndNeverRaised() throws Exception {
        // Two zoom 11 sea tiles; the zoom 10 parent of one is 40 m deep, of the other 20 m high.
        serve(root, 11, 1000, 700, flat(0));
        serve(root, 11, 1002, 700, flat(0));
        // 1000 >> 1 = 500 and 1002 >> 1 = 501: each zoom-11 sea tile has its own zoom-10 parent,
        // one deep and one high.
        serve(root, 10, 500, 350, flat(-40));
        serve(root, 10, 501, 350, flat(20));
        var grid = new MercatorGrid(30);
        try (var server = DataServer.start(root, 0); var tiles = source(server, cache)) {
            var dem = new GlobalElevation(grid, tiles, 11);
            assertEquals(-40, dem.metres(blockX(grid, 11, 1000), blockZ(grid, 11, 700)), 1e-3);
            // The parent's 20 m would raise the sea, so the tile keeps its 0 m.
            assertEquals(0, dem.metres(blockX(grid, 11, 1002), blockZ(grid, 11, 700)), 1e-9);
        }
    }

    @Test
    void blockGridRoundTripsAndStopsAtTheMercatorCutOff() {
        var grid = new MercatorGrid(25);
        var point = new GeoPoint(54.18, 7.88);
        var back = grid.geographic(grid.blockX(point), grid.blockZ(point));
        assertEquals(54.18, back.latitude(), 1e-9);
        assertEquals(7.88, back.longitude(), 1e-9);
        // North is negative z.
        assertTrue(grid.blockZ(point) < 0);
        // 86N lies past the Mercator cut-off, so blockZ throws instead of returning a z.
        assertThrows(MissingTerrainException.class, () -> grid.blockZ(new GeoPoint(86, 0)));
        // A z as large as the whole world's width lies beyond the grid's edge, so geographic
        // throws.
        assertThrows(MissingTerrainException.class, () -> grid.geographic(0, grid.worldWidthBlocks()));
    }

    /** Block x at the centre of a tile's column 128. */
    static double blockX(MercatorGrid grid, int zoom, int tileX) {
        // The latitude is left at 0; x comes from the longitude of pixel column tileX * 256 + 128.
        return grid.blockX(new GeoPoint(0, longitude(zoom, tileX * 256 + 128)));
    }

    /** Block z at the centre of a tile's row 128. */
    static double blockZ(MercatorGrid grid, int zoom, int tileY) {
        // The longitude is left at 0; z comes from the latitude of pixel row tileY * 256 + 128.
        return grid.blockZ(new GeoPoint(latitude(zoom, tileY * 256 + 128), 0));
    }
}
