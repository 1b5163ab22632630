/*
 * Supplies the geometry of a camera flight across a globe. along places points on the great circle
 * between two latitude/longitude pairs, farZoom picks the outer zoom from their separation, and
 * smooth eases a stage's progress. along and farZoom share the private angle and unit helpers,
 * which work on unit vectors with z along the polar axis.
 */
package io.lordalix.minecraft.cubic.play.client;

/**
 * The route of a flight over the globe: the great circle between its ends, the globe zoom that
 * shows both ends at once, and the easing that every stage of the flight moves by.
 */
final class FlightPath {

    private FlightPath() {
    }

    /**
     * The zoom that frames both ends, centred between them: the globe shows about one radian
     * around its centre at zoom 0, half of that at each zoom further in. Never closer than
     * {@code nearZoom}, never further out than the whole globe.
     */
    static double farZoom(final double fromLat, final double fromLon, final double toLat, final double toLon,
                          final double nearZoom) {
        final double half = angle(fromLat, fromLon, toLat, toLon) / 2.0D;
        if (half <= 0.0D) {
            return nearZoom;
        }
        // A fifth of margin around the ends.
        final double zoom = Math.log(0.8D / half) / Math.log(2.0D);
        return Math.clamp(zoom, 0.0D, nearZoom);
    }

    /** Smoothstep of {@code t}, clamped to [0, 1] first, so stages before or after hold still. */
    static double smooth(final double t) {
        final double x = Math.clamp(t, 0.0D, 1.0D);
        return x * x * (3.0D - 2.0D * x);
    }

    /**
     * The point a fraction {@code f} of the way along the great circle between the ends.
     *
     * @return {@code {latitude, longitude}} in degrees, longitude in [-180, 180)
     */
    static double[] along(final double fromLat, final double fromLon, final double toLat, final double toLon,
                          final double f) {
        final double[] a = unit(fromLat, fromLon);
        final double[] b = unit(toLat, toLon);
        final double omega = angle(fromLat, fromLon, toLat, toLon);
        final double wa;
        final double wb;
        // For nearly equal ends sin(omega) is close to zero, so plain linear weights are used
        // instead of the slerp ones; for identical ends they return the start point.
        if (omega < 1.0E-9D) {
            wa = 1.0D - f;
            wb = f;
        } else {
            wa = Math.sin((1.0D - f) * omega) / Math.sin(omega);
            wb = Math.sin(f * omega) / Math.sin(omega);
        }
        final double x = wa * a[0] + wb * b[0];
        final double y = wa * a[1] + wb * b[1];
        final double z = wa * a[2] + wb * b[2];
        // atan2 against the horizontal length ignores the vector's length, so the slightly short
        // vector from linear weights still yields the right latitude.
        final double lat = Math.toDegrees(Math.atan2(z, Math.hypot(x, y)));
        double lon = Math.toDegrees(Math.atan2(y, x));
        // atan2 can return exactly 180 degrees, which is folded to -180 to keep the half-open
        // range.
        if (lon >= 180.0D) {
            lon -= 360.0D;
        }
        return new double[]{lat, lon};
    }

    /** The central angle between two points, in radians. */
    private static double angle(final double fromLat, final double fromLon, final double toLat, final double toLon) {
        final double[] a = unit(fromLat, fromLon);
        final double[] b = unit(toLat, toLon);
        final double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        final double cx = a[1] * b[2] - a[2] * b[1];
        final double cy = a[2] * b[0] - a[0] * b[2];
        final double cz = a[0] * b[1] - a[1] * b[0];
        // Taking atan2 of the cross product's length against the dot product keeps precision at
        // both tiny and near-antipodal angles, where acos of the dot loses it.
        return Math.atan2(Math.sqrt(cx * cx + cy * cy + cz * cz), dot);
    }

    private static double[] unit(final double lat, final double lon) {
        final double phi = Math.toRadians(lat);
        final double lambda = Math.toRadians(lon);
        return new double[]{Math.cos(phi) * Math.cos(lambda), Math.cos(phi) * Math.sin(lambda), Math.sin(phi)};
    }
}
