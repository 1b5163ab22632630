/*
 * Checks the bundled Dgm5Elevation survey of Helgoland as a layer over flat Terrarium tiles served
 * from a temporary directory, read through TerrariumFixtures.source with the survey as the only
 * layer.
 */
package io.lordalix.geography.globe;

import static io.lordalix.geography.globe.TerrariumFixtures.flat;
import static io.lordalix.geography.globe.TerrariumFixtures.serve;
import static io.lordalix.geography.globe.TerrariumFixtures.source;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;

/** The bundled DGM5 survey of Helgoland as a layer over the Terrarium tiles. */
class Dgm5ElevationTest {

    // Zoom 12 tile 2137/1311 holds Helgoland; 2136/1311 lies west of it.
    static final int X = 2137, Y = 1311;

    @TempDir
    Path root;
    @TempDir
    Path cache;

    @Test
    void surveyRefinesTheCoveredTileOnly() throws Exception {
        serve(root, 12, X, Y, flat(5));
        serve(root, 12, X - 1, Y, flat(5));
        try (var server = DataServer.start(root, 0);
             var tiles = source(server, cache, true, List.of(new Dgm5Elevation()))) {
            // The survey's top, 52.3 m, lies at 54.1857N 7.884E.
            int column = (int) Math.floor((7.884 + 180) / 360 * (256 << 12)) - X * 256;
            double phi = Math.toRadians(54.1857);
            // ln(tan φ + sec φ) is the Mercator ordinate; scaled from [π, -π] onto the world
            // height it gives the global pixel row.
            double mercator = Math.log(Math.tan(phi) + 1 / Math.cos(phi));
            int row = (int) Math.floor((1 - mercator / Math.PI) / 2 * (256 << 12)) - Y * 256;
            assertEquals(52.3, tiles.tile(12, X, Y)[row * 256 + column], 0.5);
            // The western neighbour lies outside the survey, so its flat 5 m tile comes back
            // unchanged.
            assertArrayEquals(flat(5), tiles.tile(12, X - 1, Y));
        }
    }

    @Test
    void seaTakesOnlyTheHighFullyCoveredSurvey() throws Exception {
        serve(root, 12, X, Y, flat(0));
        try (var server = DataServer.start(root, 0);
             var tiles = source(server, cache, true, List.of(new Dgm5Elevation()))) {
            float highest = 0;
            for (float metres : tiles.tile(12, X, Y)) {
                // The survey's flanks, 40 to 50 m, leave the sea at zero.
                assertTrue(metres == 0 || metres >= MercatorTileLayer.VOID_ABOVE_SEA, "sea raised to " + metres);
                highest = Math.max(highest, metres);
            }
            // The summit still comes through, so only the low flanks are held at sea level.
            assertEquals(52.3, highest, 0.5);
        }
    }
}
