/*
 * Checks FarZoom, made by the static at from zoom, aspect, position and pitch; the previous view
 * is passed back in, and an input change too small to cross a step returns that same object. The
 * view then answers whether a column is across it or refined, with or without a height Box, and a
 * Horizon built by add and finish hides columns behind what was added. limited and bobHold are
 * checked as plain functions of their arguments.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.far.Far;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FarZoomTest {
    /** A view from (x, 0, z) looking toward +z, {@code pitch} degrees down. */
    static FarZoom view(double zoom, double aspect, double x, double z, float pitch) {
        // Fixes the second argument at 0.5, the flag false and every other number at 0, so only
        // zoom, aspect, x, z and pitch vary.
        return FarZoom.at(zoom, 0.5, aspect, false, 0, x, 0, z, 0, 0, pitch, null);
    }

    record Box(double lowY, double highY, double voxel) implements FarZoom.Box {}

    @Test
    void theViewChangesOnlyWithItsQuantizedInputs() {
        FarZoom view = view(3, 1.5, 100, 100, 0);
        assertEquals(3, view.steps());
        // Zoom 3.1 at x = 110 must give the same object back, while x = 120 builds a new view;
        // zooms past MAX equal MAX, and 1.5 or NaN give no view at all.
        assertSame(view, FarZoom.at(3.1, 0.5, 1.5, false, 0, 110, 0, 100, 0, 0, 0, view));
        assertNotSame(view, FarZoom.at(3, 0.5, 1.5, false, 0, 120, 0, 100, 0, 0, 0, view));
        assertEquals(view(FarZoom.MAX, 1.5, 0, 0, 0), view(1000, 1.5, 0, 0, 0));
        assertNull(view(1.5, 1.5, 0, 0, 0));
        assertNull(view(Double.NaN, 1.5, 0, 0, 0));
        // Bobbing holds the wider view a while after it stops; turning it off drops it at once.
        assertEquals(FarZoom.BOB_HOLD, FarZoom.bobHold(true, 0.5f, 0, 3));
        // With bobbing on, 0.5 gives the full BOB_HOLD and 0 takes the last hold of 3 down by one;
        // off gives 0 whatever the rest.
        assertEquals(2, FarZoom.bobHold(true, 0, 0, 3));
        assertEquals(0, FarZoom.bobHold(false, 0.5f, 0.5f, 3));
    }

    @Test
    void aLimitedViewKeepsItsAngle() {
        FarZoom view = view(8, 1.5, 0, 0, 0), limited = view.limited(1);
        double off = Math.toRadians(10);
        // At 5000 blocks, 0.02 radians off ahead is across the zoom-8 view and 10 degrees is not;
        // limiting to one step keeps that refusal, and limiting to 9 returns the view itself.
        assertTrue(view.across(5000 * Math.sin(0.02), 5000 * Math.cos(0.02), 128));
        assertFalse(view.across(5000 * Math.sin(off), 5000 * Math.cos(off), 128));
        assertEquals(1, limited.steps());
        assertFalse(limited.across(5000 * Math.sin(off), 5000 * Math.cos(off), 128));
        assertSame(view, view.limited(9));
    }

    @Test
    void refinedWithinTheZoomedHoleAndInView() {
        FarZoom view = view(2, 1.5, 0, 0, 0);
        // inside is one column short of the hole scaled by zoom 2; two columns further is outside,
        // and level 1 is not refined even at the origin.
        int level = 3, inside = (int) (Far.hole(level) * view.zoom) - 1;
        assertTrue(view.refined(level, 0, inside, null));
        assertFalse(view.refined(level, 0, inside + 2, null));
        assertFalse(view.refined(1, 0, 0, null));
        Box ground = new Box(-64, 0, 8);
        assertTrue(view.refined(level, 0, inside, ground));
        // Behind the eye is refused with aspect 1.5 and also with aspect 0.
        assertFalse(view.refined(level, 0, -inside, ground), "behind the eye");
        assertFalse(view(2, 0, 0, 0, 0).refined(level, 0, -inside, ground), "behind, in a cone alone");
        // Looking down on ground beneath: refined while the drop to it is within the zoomed hole.
        FarZoom down = view(2, 1.5, 0, 0, 87);
        // Pitched 87 degrees down from height 0, ground topped at -2000 still counts and ground
        // topped at -3000 does not.
        assertTrue(down.refined(level, 0, 2, new Box(-10000, -2000, 8)));
        assertFalse(down.refined(level, 0, 2, new Box(-10000, -3000, 8)));
    }

    @Test
    void theHorizonHidesLowColumnsBehindAWall() {
        FarZoom view = view(2, 1.5, 0, 0, 0);
        FarZoom.Horizon horizon = view.horizon();
        // A wall 1500 blocks ahead, 2000 high and 512 wide: its line from the eye rises 1.1 a block.
        horizon.add(0, 1500, 512, 2000, 8);
        horizon.finish();
        // A column 6000 ahead topped at 100 lies far under the wall's line and is hidden.
        assertTrue(horizon.hidden(0, 6000, 128, 100));
        // Counted from two voxels below the wall's top and its edges pulled in by the slack.
        assertFalse(horizon.hidden(0, 6000, 128, 6520), "above the line at its near edge");
        assertFalse(horizon.hidden(6000 * Math.sin(0.138), 6000 * Math.cos(0.138), 128, 100), "past the wall's edge");
        assertFalse(horizon.hidden(0, 1150, 128, 100), "before the wall");
        assertFalse(horizon.hidden(0, 40, 32, -1000), "at the eye");
        int width = Far.width(5);
        // The same place as a level-5 column is not refined once the horizon is passed, though it
        // is without one.
        assertFalse(view.refined(5, 0, 6000 / width, new Box(0, 100, 8), horizon));
        assertTrue(view.refined(5, 0, 6000 / width, new Box(0, 100, 8)));
    }
}
