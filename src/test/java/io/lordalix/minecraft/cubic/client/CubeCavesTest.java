/*
 * Tests the camera-side search that decides which cubes can be seen. It uses a visibility map of
 * face-to-face masks, where an absent cube counts as open and 0 lets light through no face. It
 * also tests the swept-box check shadowReaches.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.CubeKey;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CubeCavesTest {
    /** Direction ordinals: down, up, north, south, west, east. */
    static final int UP = 1, SOUTH = 3, WEST = 4;

    /** Visibility joining only faces {@code a} and {@code b}. */
    static long joining(int a, int b) {
        // Bit a*6+b says light entering face a can leave by face b. Both orders are set, so the
        // join works both ways.
        return 1L << (a * 6 + b) | 1L << (b * 6 + a);
    }

    @Test
    void everyCubeOfAnOpenBoxIsReached() {
        // The camera at block 8 stands in cube 0, 0, 0, and with no entries every cube is open, so
        // all 5 by 3 by 5 cubes are reached.
        assertEquals(5 * 3 * 5, CubeCaves.reach(8, 8, 8, new Long2LongOpenHashMap(), -2, -1, -2, 2, 1, 2).size());
    }

    @Test
    void cubesPassLightOnlyBetweenJoinedFacesAndNeverBack() {
        // Row y 0 from x 0 to 3 under row y 1, whose first cube is solid: the top row is reached
        // only through cube (1, 0, 0), which joins its west face to its top.
        Long2LongOpenHashMap visibility = new Long2LongOpenHashMap();
        // This cube joins no faces: it can be entered but passes nothing on.
        visibility.put(CubeKey.pack(0, 1, 0), 0L);
        visibility.put(CubeKey.pack(1, 0, 0), joining(WEST, UP));
        LongOpenHashSet reached = CubeCaves.reach(8, 8, 8, visibility, 0, 0, 0, 3, 1, 0);
        for (int x = 0; x < 4; x++) assertTrue(reached.contains(CubeKey.pack(x, 1, 0)), "top " + x);
        // Past the turn only by going up and coming down again, which a sight line never does.
        assertFalse(reached.contains(CubeKey.pack(2, 0, 0)));
        // The six are cubes 0 and 1 of the bottom row and all four of the top row, including the
        // closed cube entered from below.
        assertEquals(6, reached.size());
    }

    @Test
    void farCubesNeedALineBackThroughReachedCubes() {
        // Rows z 0 and z 1; cube (1, 0, 0) turns south, so row z 0 is not reached past it.
        Long2LongOpenHashMap visibility = new Long2LongOpenHashMap();
        visibility.put(CubeKey.pack(1, 0, 0), joining(WEST, SOUTH));
        LongOpenHashSet reached = CubeCaves.reach(8, 8, 8, visibility, 0, 0, 0, 5, 0, 1);
        // The turn joins only west and south, so nothing leaves cube 1 eastwards.
        assertFalse(reached.contains(CubeKey.pack(2, 0, 0)));
        // Within 60 blocks row z 1 is seen; beyond, its cubes look back across the unreached row.
        assertTrue(reached.contains(CubeKey.pack(3, 0, 1)));
        assertFalse(reached.contains(CubeKey.pack(4, 0, 1)));
        assertFalse(reached.contains(CubeKey.pack(5, 0, 1)));
    }

    @Test
    void noSearchOutsideOrBeyondTheLimit() {
        Long2LongOpenHashMap none = new Long2LongOpenHashMap();
        // Null when the camera's cube, here 0, 0, 0, lies outside the box, or when the box is 65
        // by 64 by 65 cubes.
        assertNull(CubeCaves.reach(8, 8, 8, none, 1, 0, 0, 3, 0, 0));
        assertNull(CubeCaves.reach(8, 8, 8, none, 0, 0, 0, 64, 63, 64));
        // Just below zero is the cube at -1, not 0.
        assertNotNull(CubeCaves.reach(-0.5, 8, 8, none, -1, 0, 0, -1, 0, 0));
        assertNull(CubeCaves.reach(-0.5, 8, 8, none, 0, 0, 0, 1, 0, 0));
    }

    @Test
    void aShadowReachesOnlyForward() {
        double[] cave = {5, 0, 0, 6, 1, 1};
        // The cave array holds the low corner and then the high one. The box slides along the
        // given step, here 2 in x, to the cave at x 5 to 6, but never by moving backwards.
        assertTrue(CubeCaves.shadowReaches(0, 0, 0, 1, 1, 1, 2, 0, 0, cave));
        assertFalse(CubeCaves.shadowReaches(0, 0, 0, 1, 1, 1, -2, 0, 0, cave));
        // Touching at a single distance counts; passing above it, or standing beside it on an axis
        // it does not slide along, does not.
        assertTrue(CubeCaves.shadowReaches(0, 0, 0, 1, 1, 1, 1, 1, 0, new double[] {5, 3, 0, 6, 4, 1}));
        // Here y needs distances -1 to 1 while x needs 4 to 6, so the box passes over the cave.
        assertFalse(CubeCaves.shadowReaches(0, 0, 0, 1, 1, 1, 1, 1, 0, cave));
        // With no y step the box stays at y 0 to 1 and never reaches the cave at 2 to 3.
        assertFalse(CubeCaves.shadowReaches(0, 0, 0, 1, 1, 1, 1, 0, 0, new double[] {5, 2, 0, 6, 3, 1}));
    }
}
