/*
 * Serves hand-built Terrarium height tiles from a temporary directory through DataServer, then
 * reads them back through the fixtures' source, which keeps its own cache directory. Each test
 * writes 256x256 float metre grids with serve before it opens the source, so every tile is on disk
 * before the first read. One test is a plain round trip. The others compare cleaned(), which mends
 * far-off pixels and fills small zero patches, with tile(), which also despikes, fits out the
 * meridian seam and repairs deep tiles against a zoom 11 parent. Pixels are addressed row-major
 * through at and get.
 */
package io.lordalix.geography.globe;

import static io.lordalix.geography.globe.TerrariumFixtures.flat;
import static io.lordalix.geography.globe.TerrariumFixtures.serve;
import static io.lordalix.geography.globe.TerrariumFixtures.source;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;

/** Terrarium tiles read from the host and cleaned before use. */
class TerrariumTileSourceTest {

    /**
     * The directory the server publishes; each test writes its served tiles here.
     */
    @TempDir
    Path root;
    /**
     * Kept apart from root, so cached copies never mix with what the server holds.
     */
    @TempDir
    Path cache;
    /**
     * Started before and closed after every test, so each test serves only its own root.
     */
    DataServer server;

    @BeforeEach
    void start() throws Exception {
        server = DataServer.start(root, 0);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void servedTileReadsBackItsHeights() throws Exception {
        // A ramp with sea, fractions and distinct axes, so a swapped axis or lost fraction shows.
        float[] ramp = new float[256 * 256];
        // Column x = i % 256 adds a metre and row y = i / 256 adds a quarter metre: pixel (0,0) is
        // -50 and pixel (255,1) is 205.25. Quarters are exact in float, so the arrays can be
        // compared with no tolerance.
        for (int i = 0; i < ramp.length; i++) ramp[i] = -50 + i % 256 + 0.25f * (i / 256);
        serve(root, 5, 16, 10, ramp);
        try (var tiles = source(server, cache)) {
            // tile() runs the full cleaning, so equality also shows that a smooth ramp through sea
            // level comes back unchanged.
            assertArrayEquals(ramp, tiles.tile(5, 16, 10));
        }
    }

    @Test
    void cleaningRemovesArtefactsAndKeepsRealGround() throws Exception {
        // Zoom 12 tile 2059/2040 lies near 0.7N, with the 1E meridian on column 96.
        float[] metres = flat(50);
        // One pixel 100 m above ground with no neighbour at that height, which despiking is
        // expected to flatten.
        at(metres, 200, 100, 150);               // a lone 100 m spike
        // A 3x3 block counts as ground, so neither its centre (21,21) nor its corner (20,20) may
        // be lowered.
        for (int y = 20; y < 23; y++)            // a 3x3 hill: real high ground
            for (int x = 20; x < 23; x++) at(metres, x, y, 250);
        at(metres, 100, 220, 1050);              // a pixel 1000 m off
        for (int y = 0; y < 256; y++) {
            at(metres, 96, y, 250);              // a seam along the 1E meridian
            at(metres, 150, y, 250);             // the same line off the meridian: a ridge
        }
        // Two zero pixels side by side are too few to count as sea, unlike the 6x6 block below.
        at(metres, 30, 200, 0);                  // a two-pixel hole
        at(metres, 31, 200, 0);
        for (int y = 180; y < 186; y++)          // 36 zero pixels: sea
            for (int x = 180; x < 186; x++) at(metres, x, y, 0);
        serve(root, 12, 2059, 2040, metres);

        try (var tiles = source(server, cache)) {
            float[] cleaned = tiles.cleaned(12, 2059, 2040);
            float[] served = tiles.tile(12, 2059, 2040);

            // Mending fixes the far-off pixel; the spike waits for despiking, which only tile() does.
            assertEquals(50, get(cleaned, 100, 220), 1);
            // Exact 150: cleaned() leaves the spike alone, while the far-off pixel above only has
            // to land within 1 m of the ground.
            assertEquals(150, get(cleaned, 200, 100));
            assertEquals(50, get(served, 200, 100), 0.01);
            // The hill is checked at its centre and at a corner, where a despiker would see the
            // most low neighbours.
            assertEquals(250, get(served, 21, 21));
            assertEquals(250, get(served, 20, 20));
            // The seam is fitted out only on the whole-degree meridian.
            assertEquals(50, get(served, 96, 128), 0.01);
            // The same values one column off the meridian must stay exact.
            assertEquals(250, get(served, 150, 128));
            // The hole is filled from around it; the sea stays zero.
            assertEquals(50, get(served, 30, 200), 0.01);
            // 36 zeros are enough to be kept as sea at zoom 12, while the two-pixel hole is not.
            assertEquals(0, get(served, 182, 182));
        }
    }

    @Test
    void smallSeaAtZoom15IsFollowedOneTileIntoItsNeighbour() throws Exception {
        // A 5x5 zero patch on the south edge, and a one-pixel zero line through the tile below it.
        float[] tile = flat(50);
        // Rows 251 to 255 reach the south edge, so the zero patch touches the tile below.
        for (int y = 251; y < 256; y++)
            for (int x = 100; x < 105; x++) at(tile, x, y, 0);
        float[] below = flat(50);
        // Column 100 of the lower tile meets column 100 of the patch across the shared edge, so
        // the zero region carries on into the neighbour.
        for (int y = 0; y < 256; y++) at(below, 100, y, 0);
        serve(root, 15, 16400, 12000, tile);
        serve(root, 15, 16400, 12001, below);
        try (var tiles = source(server, cache)) {
            // 25 + 256 zeros fall short of the 1024 that make sea at zoom 15: the patch is filled.
            assertEquals(50, get(tiles.cleaned(15, 16400, 12000), 102, 253), 0.01);
        }
    }

    @Test
    void deepTileIsRepairedAgainstTheZoom11Reference() throws Exception {
        // Zoom 13 tiles with a 20x20 block 900 m off; only the first has its zoom 11 parent served.
        float[] broken = flat(50);
        for (int y = 100; y < 120; y++)
            for (int x = 100; x < 120; x++) at(broken, x, y, 950);
        // The same broken grid sits under two tiles, but only 4100/3000 gets a parent.
        serve(root, 13, 4100, 3000, broken);
        serve(root, 13, 4200, 3000, broken);
        // A shift by 2 drops two zoom levels: 4100 >> 2 = 1025 and 3000 >> 2 = 750 give the zoom
        // 11 parent, while 4200 >> 2 = 1050 is never served.
        serve(root, 11, 4100 >> 2, 3000 >> 2, flat(50));
        try (var tiles = source(server, cache)) {
            assertEquals(50, get(tiles.tile(13, 4100, 3000), 110, 110), 0.01);
            // Without a reference the tile stays as read.
            assertEquals(950, get(tiles.tile(13, 4200, 3000), 110, 110));
        }
    }

    /**
     * Row-major index y * 256 + x, the layout the source returns. An x outside 0..255 lands on a
     * neighbouring row instead of being clipped.
     */
    static void at(float[] tile, int x, int y, float metres) {
        tile[y * 256 + x] = metres;
    }

    /**
     * Reads with the same row-major layout that at writes.
     */
    static float get(float[] tile, int x, int y) {
        return tile[y * 256 + x];
    }
}
