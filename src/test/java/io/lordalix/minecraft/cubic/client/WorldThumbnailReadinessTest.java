/*
 * Checks WorldThumbnailReadiness.ready: 11 in the first argument, or 11 in the third with 100 in
 * the fourth, reads as ready, while a second argument of 1 holds it back even with 500 in the
 * first and third.
 */
package io.lordalix.minecraft.cubic.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WorldThumbnailReadinessTest {
    @Test
    void readyOnEnoughNearMeshesOrASettledFarViewWithNothingPending() {
        assertTrue(WorldThumbnailReadiness.ready(11, 0, 0, 0));
        assertTrue(WorldThumbnailReadiness.ready(0, 0, 11, 100));
        assertFalse(WorldThumbnailReadiness.ready(10, 0, 11, 99));
        assertFalse(WorldThumbnailReadiness.ready(10, 0, 10, 100));
        assertFalse(WorldThumbnailReadiness.ready(500, 1, 500, 100));
    }
}
