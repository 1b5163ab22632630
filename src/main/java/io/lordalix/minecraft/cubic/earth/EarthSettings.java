package io.lordalix.minecraft.cubic.earth;

/**
 * The geographic anchor for an Earth Platform generated world.
 *
 * <p>This is also the projection contract. Earth Platform derives the metres-per-block scale from
 * the requested latitude, using the local Web Mercator scale.
 */
public record EarthSettings(double latitude, double longitude, double metresPerBlock) {

    /** Yosemite Valley. */
    public static final double DEFAULT_LATITUDE = 37.724;

    public static final double DEFAULT_LONGITUDE = -119.6365;

    public EarthSettings {
        // The check is written as a negation so that NaN fails it too, because every comparison
        // with NaN is false.
        if (!(Math.abs(latitude) <= 80.0 && Double.isFinite(longitude) && metresPerBlock > 0.0)) {
            throw new IllegalArgumentException("Invalid Earth settings");
        }
    }

    public static EarthSettings at(final double latitude, final double longitude) {
        // The local Web Mercator scale factor. At 60° it gives 2.0; at the default home it gives
        // about 1.26.
        final double metresPerBlock = 1.0 / Math.cos(Math.toRadians(latitude));
        return new EarthSettings(latitude, longitude, metresPerBlock);
    }

    public static EarthSettings defaults() {
        // The home can be overridden by a "latitude,longitude" system property.
        final String home = System.getProperty("lordalix.earth.home");
        if (home != null) {
            final String[] parts = home.split(",");
            // A value with no comma or a non-number throws here instead of falling back to the
            // default home.
            return at(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        }
        return at(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
    }

    public String projection() {
        return "web-mercator-v1";
    }
}
