/*
 * Checks FlightPath's flight maths between two points on the globe against a separate haversine
 * reference. farZoom must frame both ends with a fifth of margin and stay between 0 and its last
 * argument. smooth must ease from 0 to 1 and hold still outside [0, 1]. along must give the point
 * a set fraction of the way along the great circle. Points are {latitude, longitude} arrays in
 * degrees.
 */
package io.lordalix.minecraft.cubic.play.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FlightPathTest {
    static final double[] PARIS = {48.8566, 2.3522}, NEW_YORK = {40.7128, -74.0060};

    /** Central angle in radians, by the haversine formula. */
    static double central(final double[] a, final double[] b) {
        final double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        final double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        // h is the haversine of the central angle, and 2·asin(√h) recovers that angle on a unit
        // sphere, so results compare directly with f times the full angle.
        return 2 * Math.asin(Math.sqrt(h));
    }

    @Test
    void farZoomFramesBothEndsWithAFifthToSpare() {
        final double zoom = FlightPath.farZoom(PARIS[0], PARIS[1], NEW_YORK[0], NEW_YORK[1], 7);
        // At zoom z the globe shows 2^-z radians around its centre, half-way between the ends.
        assertEquals(0.8, central(PARIS, NEW_YORK) / 2 * Math.pow(2, zoom), 1e-9);
        // Identical ends, and ends 0.001° apart, both return the last argument, 7: a 0.001° gap is
        // about 1.7e-5 rad, so 0.8 over its half would ask for a zoom of about 16.5. Ends 179°
        // apart on the equator would need about −0.97 (0.8 / 1.562 rad ≈ 0.51), so the zoom stops
        // at 0.
        assertEquals(7, FlightPath.farZoom(10, 20, 10, 20, 7));
        assertEquals(7, FlightPath.farZoom(10, 20, 10.001, 20, 7));
        assertEquals(0, FlightPath.farZoom(0, 0, 0, 179, 7));
    }

    @Test
    void smoothHoldsStillOutsideItsStage() {
        assertEquals(0, FlightPath.smooth(-3));
        assertEquals(1, FlightPath.smooth(4));
        // 0.15625 is 3t² − 2t³ at t = 0.25 (0.1875 − 0.03125), and that curve gives 0.5 at the
        // midpoint.
        assertEquals(0.15625, FlightPath.smooth(0.25), 1e-12);
        assertEquals(0.5, FlightPath.smooth(0.5), 1e-12);
    }

    @Test
    void alongFollowsTheGreatCircle() {
        final double omega = central(PARIS, NEW_YORK);
        // For a total angle ω, a point can be f·ω from Paris and (1 − f)·ω from New York at once
        // only on the shorter great-circle arc, so these two checks pin the route.
        for (final double f : new double[] {0, 0.3, 0.5, 1}) {
            final double[] at = FlightPath.along(PARIS[0], PARIS[1], NEW_YORK[0], NEW_YORK[1], f);
            assertEquals(f * omega, central(PARIS, at), 1e-9, "from " + f);
            assertEquals((1 - f) * omega, central(at, NEW_YORK), 1e-9, "to " + f);
        }
        // Between two points on one parallel the route leans poleward: over the pole from 0 to 180.
        assertEquals(90, FlightPath.along(45, 0, 45, 180, 0.5)[0], 1e-9);
        // Across the date line the longitude stays in [-180, 180).
        assertArrayEquals(new double[] {0, -180}, FlightPath.along(0, 170, 0, -170, 0.5), 1e-9);
        // Equal ends give back that point for any fraction, so a zero angle between them must
        // still yield a defined position.
        assertArrayEquals(new double[] {12, 34}, FlightPath.along(12, 34, 12, 34, 0.7), 1e-9);
    }
}
