/*
 * Builds a seamlessly tiling 64-cube of byte noise for a 3D texture. writeNoise visits every texel
 * and sums three octave calls, and each of those is a trilinear blend of lattice values eased by
 * fade. The tiling comes from wrapping lattice indices modulo the cell count. frac is the separate
 * helper that wraps world positions into [0, 1) texture coordinates.
 */
package io.lordalix.minecraft.cubic.play.client;

import java.nio.ByteBuffer;

/**
 * The weather texture of the cloud bands: a 64³ block of value noise that tiles in every
 * direction, so that it can be sampled as a repeating 3D texture, and the wrapping of world
 * positions into texture coordinates.
 */
final class CloudWeather {

    private static final int SIZE = 64;

    private CloudWeather() {
    }

    /**
     * Fills 64³ bytes, x fastest then y then z, with relative puts. Three octaves of lattice
     * noise whose periods divide 64, so the block repeats without a seam.
     */
    static void writeNoise(final ByteBuffer bytes) {
        for (int z = 0; z < SIZE; z++) {
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // The weights sum to 1 and each octave stays in [0, 1], so value is in [0, 1]
                    // and the clamp only guards rounding; for example, 0.5 rounds to 128.
                    final double value = 0.5 * octave(x, y, z, 16) + 0.3 * octave(x, y, z, 8)
                            + 0.2 * octave(x, y, z, 4);
                    bytes.put((byte) Math.clamp(Math.round(value * 255), 0, 255));
                }
            }
        }
    }

    /** The fractional part of {@code x}, in [0, 1) for negative values too. */
    static double frac(final double x) {
        return x - Math.floor(x);
    }

    /** Trilinear value noise with a lattice cell {@code cell} texels wide, periodic over 64. */
    private static double octave(final int x, final int y, final int z, final int cell) {
        final int cells = SIZE / cell;
        final int x0 = x / cell;
        final int y0 = y / cell;
        final int z0 = z / cell;
        final double fx = fade((x % cell) / (double) cell);
        final double fy = fade((y % cell) / (double) cell);
        final double fz = fade((z % cell) / (double) cell);
        double sum = 0;
        for (int k = 0; k <= 1; k++) {
            for (int j = 0; j <= 1; j++) {
                for (int i = 0; i <= 1; i++) {
                    final double w = (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fy : fy) * (k == 0 ? 1 - fz : fz);
                    // Example with cell 16: cells is 4, so at x 63 x0 is 3 and x0 + 1 wraps to 0,
                    // the same lattice point x 0 starts from.
                    sum += w * lattice((x0 + i) % cells, (y0 + j) % cells, (z0 + k) % cells, cell);
                }
            }
        }
        return sum;
    }

    private static double fade(final double t) {
        return t * t * (3 - 2 * t);
    }

    /** A fixed pseudo-random value in [0, 1] for a lattice point. */
    private static double lattice(final int x, final int y, final int z, final int cell) {
        int h = x * 374_761_393 + y * 668_265_263 + z * 1_274_126_177 + cell * 2_147_483_629;
        h = (h ^ (h >>> 13)) * 1_274_126_177;
        h ^= h >>> 16;
        // Only the low 16 bits are kept, and dividing by 65535 maps them onto [0, 1] inclusive;
        // int overflow in the mixing above simply wraps.
        return (h & 0xFFFF) / 65_535.0;
    }
}
