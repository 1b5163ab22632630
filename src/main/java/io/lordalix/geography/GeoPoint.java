/*
 * Validates a latitude and longitude at construction, rejecting non-finite values and latitudes
 * outside [-90, 90], and stores the longitude wrapped into [-180, 180).
 */
package io.lordalix.geography;

/** A finite WGS84 position with longitude normalized to [-180, 180). */
public record GeoPoint(double latitude, double longitude) {

    public GeoPoint {
        if (!Double.isFinite(latitude) || latitude < -90 || latitude > 90 || !Double.isFinite(longitude)) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }
        longitude = wrapLongitude(longitude);
    }

    public static double wrapLongitude(double degrees) {
        if (!Double.isFinite(degrees)) {
            throw new IllegalArgumentException("Non-finite longitude");
        }
        // Java's % keeps the dividend's sign, so r starts in (-360, 360); for example 190 becomes
        // -170, and -190 becomes 170.
        double r = degrees % 360.0;
        if (r >= 180.0) {
            r -= 360.0;
        }
        if (r < -180.0) {
            r += 360.0;
        }
        // Maps -0.0 to 0.0 so that two records for the same position compare equal.
        return r == 0.0 ? 0.0 : r;
    }
}
