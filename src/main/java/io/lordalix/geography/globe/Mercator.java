package io.lordalix.geography.globe;

/**
 * The Web Mercator mapping between rows of a square plane and latitude.
 */
final class Mercator {
    private Mercator() {
    }

    /** Latitude (degrees) of {@code row} in a plane {@code size} rows tall, 0 at the top. */
    static double latitude(double row, double size) {
        // Inverse of row() but in degrees: row 0 gives about 85.0511°, and row size/2 gives 0.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * row / size))));
    }

    /** Row for latitude {@code phi} (radians) in a plane {@code size} rows tall, 0 at the top. */
    static double row(double phi, double size) {
        // Takes radians although latitude() returns degrees. Example: phi = 0 gives size/2.
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * size;
    }
}
