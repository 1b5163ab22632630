/*
 * Defines three cloud bands and a tileable density field used to paint their textures. bands
 * derives each band's altitude and thickness from the configured height. density sums five octaves
 * of wrapped value noise and maps the average through smooth into 0..1. Each octave's lattice
 * wraps at its own cell count, so density repeats with period 1 in both u and v.
 */
package io.lordalix.minecraft.cubic.play.client;

public final class CloudField {
    /** Configured height at which every band reaches its full thickness. */
    private static final double FULL_THICKNESS_HEIGHT = 2500.0;

    private CloudField() {
    }

    public record Band(
            double height,
            double thickness,
            double period,
            double opacity,
            double turn,
            double wind
    ) {
    }

    /** Three independent cloud bands: low, middle and high. */
    public static Band[] bands(final double configuredHeight) {
        // Band thickness shrinks proportionally while the configured height is below the full-thickness height.
        final double thin = Math.min(1.0, configuredHeight / FULL_THICKNESS_HEIGHT);
        // Example: a configured height of 1000 gives thin 0.4, so the low band sits at 63 + 650 =
        // 713 with thickness 180.
        return new Band[]{
                new Band(63.0 + configuredHeight * 0.65, 450.0 * thin, 24_576.0, 0.82, 0.35, 0.4),
                new Band(63.0 + configuredHeight * 1.50, 850.0 * thin, 40_960.0, 0.64, 1.20, 0.65),
                new Band(63.0 + configuredHeight * 3.00, 360.0 * thin, 65_536.0, 0.22, -0.6, 0.9)
        };
    }

    /**
     * The five amplitudes sum to 1.065625, so value lies in [0,1) after the division. Values below
     * covered give 0 and values above covered plus feather give 1. For kind 0, a value of 0.575
     * maps to (0.575 - 0.46) / 0.23 = 0.5, which smooth leaves at 0.5.
     */
    public static double density(final int kind, final double u, final double v) {
        double value = 0.0;
        double amplitude = 0.55;
        double total = 0.0;

        for (int octave = 0; octave < 5; octave++) {
            final int sampleX = 8 << octave;
            final int sampleZ = (kind == 2 ? 6 : 8) << octave;
            value += noise(u * sampleX, v * sampleZ, sampleX, sampleZ, kind * 53 + octave) * amplitude;
            total += amplitude;
            amplitude *= 0.5;
        }

        value /= total;
        final double covered = kind == 1 ? 0.430 : 0.460;
        final double feather = kind == 2 ? 0.280 : 0.230;
        return smooth((value - covered) / feather);
    }

    /**
     * Blends the four surrounding lattice hashes bilinearly, using smoothstep weights so cell
     * edges do not show.
     */
    private static double noise(
            final double x,
            final double z,
            final int periodX,
            final int periodZ,
            final int salt
    ) {
        final int left = (int) Math.floor(x);
        final int top = (int) Math.floor(z);
        final double tx = smooth(x - left);
        final double tz = smooth(z - top);

        final double a = hash(left, top, periodX, periodZ, salt);
        final double b = hash(left + 1, top, periodX, periodZ, salt);
        final double c = hash(left, top + 1, periodX, periodZ, salt);
        final double d = hash(left + 1, top + 1, periodX, periodZ, salt);
        return (a + (b - a) * tx) * (1.0 - tz) + (c + (d - c) * tx) * tz;
    }

    /**
     * floorMod wraps each coordinate into its period, which makes the lattice tile. The top 53
     * bits of the mixed 64-bit value, scaled by 2^-53, give a double in [0,1).
     */
    private static double hash(final int x, final int z, final int periodX, final int periodZ, final int salt) {
        long h = (long) Math.floorMod(x, periodX) * 0x9E3779B97F4A7C15L
                ^ (long) Math.floorMod(z, periodZ) * 0xC2B2AE3D27D4EB4FL
                ^ (long) salt * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return ((h ^ (h >>> 31)) >>> 11) * 0x1.0p-53;
    }

    /**
     * Clamps first, so inputs outside 0..1 saturate. Example: 0.25 gives 0.0625 * 2.5 = 0.15625.
     */
    public static double smooth(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
