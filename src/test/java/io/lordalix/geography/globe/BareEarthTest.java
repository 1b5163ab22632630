/*
 * Tests BareEarth against synthetic elevation tiles and constant or split land-cover functions.
 * tiles turns a Surface into a GlobalElevation.Tiles that builds each tile on first request and
 * caches it in the given map, so repeated reads return the same array. The tests rely on that
 * identity to tell a tile passed through from a newly made one.
 */
package io.lordalix.geography.globe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/** What bare earth changes in the tiles under a land cover. */
class BareEarthTest {

    // Zoom 12 tile near 0.7N 1.5E.
    static final int X = 2065, Y = 2040;

    /** Rough town relief: 100 m ground with buildings of 0 to 12 m, the same wherever it is read. */
    static float town(long gx, long gy) {
        // Both coordinates are halved first, so each 2 by 2 block of pixels shares one height;
        // floorMod keeps the result in 0 to 12 even for a negative XOR, giving heights from 100 to
        // 112.
        long h = (gx / 2 * 73856093L) ^ (gy / 2 * 19349663L);
        return 100 + Math.floorMod(h, 13);
    }

    /** Zoom 12 tiles of a surface given by global pixel; other zooms flat 100 m. */
    static GlobalElevation.Tiles tiles(Surface surface, Map<Long, float[]> made) {
        // The key puts zoom above bit 58, x in bits 29 to 57 and y below them, so distinct tiles
        // never share a key while x and y stay under 2^29.
        return (zoom, x, y) -> made.computeIfAbsent(((long) zoom << 58) | ((long) x << 29) | y, key -> {
            float[] tile = new float[256 * 256];
            for (int i = 0; i < tile.length; i++)
                tile[i] = zoom == 12 ? surface.at(x * 256L + i % 256, y * 256L + i / 256) : 100;
            return tile;
        });
    }

    interface Surface {
        float at(long gx, long gy);
    }

    @Test
    void townIsLoweredTowardsItsGround() {
        Map<Long, float[]> made = new ConcurrentHashMap<>();
        var tiles = tiles(BareEarthTest::town, made);
        var bare = new BareEarth(tiles, (latitude, longitude) -> 50, 4, 4);
        float[] source = tiles.tile(12, X, Y);
        float[] out = bare.tile(12, X, Y);
        double before = 0, after = 0;
        for (int i = 0; i < out.length; i++) {
            before += source[i];
            after += out[i];
        }
        // Buildings average 6 m; bare ground keeps well under half of that.
        assertTrue((before - after) / out.length > 3, "lowered by " + (before - after) / out.length);
        // The tile it read is left as it was.
        assertEquals(town(X * 256L, Y * 256L), source[0]);
    }

    @Test
    void forestEdgeStepIsSmoothed() {
        // A straight forest edge down the tile's middle column, standing 15 m over the open ground.
        long edge = X * 256L + 128;
        double edgeLongitude = TerrariumFixtures.longitude(12, edge - 0.5);
        var tiles = tiles((gx, gy) -> gx < edge ? 115 : 100, new ConcurrentHashMap<>());
        var bare = new BareEarth(tiles, (latitude, longitude) -> longitude < edgeLongitude ? 10 : 30, 4, 4);
        float[] out = bare.tile(12, X, Y);
        // The step becomes a slope across the edge; ground far from it keeps its height.
        assertEquals(0, out[128 * 256 + 128] - out[128 * 256 + 127], 2);
        assertEquals(115, out[128 * 256], 0.01);
        assertEquals(100, out[128 * 256 + 255], 0.01);
    }

    @Test
    void surveyRefinesTheBareTileWithoutWritingIntoTheSource() {
        // Zoom 12 tile 2137/1311 holds Helgoland; the cover changes nothing there.
        var tiles = tiles((gx, gy) -> 5, new ConcurrentHashMap<>());
        // The source is a flat 5 m everywhere, so a peak near 52 m can only come from the
        // Dgm5Elevation survey passed to the six-argument constructor.
        var bare = new BareEarth(tiles, (latitude, longitude) -> 30, 4, 4, null, new Dgm5Elevation());
        float[] out = bare.tile(12, 2137, 1311);
        float highest = 0;
        for (float metres : out) highest = Math.max(highest, metres);
        assertEquals(52, highest, 1);
        for (float metres : tiles.tile(12, 2137, 1311)) assertEquals(5, metres);
    }

    @Test
    void tileIsLeftAloneWithoutTownsOrClearingsAndBelowZoom11() {
        Map<Long, float[]> made = new ConcurrentHashMap<>();
        var tiles = tiles(BareEarthTest::town, made);
        // Grassland only: no town and no forest edge.
        var open = new BareEarth(tiles, (latitude, longitude) -> 30, 4, 4);
        assertSame(tiles.tile(12, X, Y), open.tile(12, X, Y));
        var built = new BareEarth(tiles, (latitude, longitude) -> 50, 4, 4);
        // At zoom 10, X >> 2 and Y >> 2 name the tile holding the zoom-12 one; even under a town
        // cover it must come back as the very same cached array.
        assertSame(tiles.tile(10, X >> 2, Y >> 2), built.tile(10, X >> 2, Y >> 2));
    }
}
