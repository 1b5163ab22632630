/*
 * Turns a linear RGB colour into a Lab-based Reading and picks a block from one of the fixed
 * palettes by weighted Lab distance. Each Ground works out its Lab once from its sRGB bytes
 * through ImagerySource.LINEAR. read applies the same Lab conversion to the sample and shifts a
 * and b by the cast constants. match then returns the nearest candidate or, when the runner-up is
 * close, sometimes the runner-up, depending on the caller's roll.
 */
package io.lordalix.geography.globe;

import java.util.Locale;

public final class GroundPalette {
    private GroundPalette() {}

    public enum Ground {
        STONE(0x7e, 0x7e, 0x7e),
        ANDESITE(0x89, 0x89, 0x8a),
        DIORITE(0xc1, 0xc1, 0xc1),
        GRANITE(0x98, 0x6a, 0x59),
        TUFF(0x6f, 0x6f, 0x69),
        CALCITE(0xe1, 0xe2, 0xde),
        DEEPSLATE(0x53, 0x53, 0x55),
        SMOOTH_BASALT(0x4b, 0x4b, 0x4f),
        SANDSTONE(0xe0, 0xd6, 0xab),
        RED_SANDSTONE(0xb6, 0x62, 0x20),
        TERRACOTTA(0x98, 0x5e, 0x44),
        WHITE_TERRACOTTA(0xd2, 0xb2, 0xa1),
        LIGHT_GRAY_TERRACOTTA(0x87, 0x6b, 0x62),
        ORANGE_TERRACOTTA(0xa2, 0x54, 0x26),
        YELLOW_TERRACOTTA(0xba, 0x85, 0x23),
        RED_TERRACOTTA(0x8f, 0x3d, 0x2f),
        BROWN_TERRACOTTA(0x4d, 0x33, 0x24),
        SAND(0xdb, 0xd0, 0xa4),
        RED_SAND(0xbf, 0x67, 0x21),
        GRAVEL(0x85, 0x81, 0x80),
        COARSE_DIRT(0x7d, 0x5a, 0x3f),
        DIRT(0x8a, 0x63, 0x46),
        PACKED_MUD(0x8f, 0x6b, 0x50),
        SNOW_BLOCK(0xf9, 0xfe, 0xfe);

        public final int rgb;
        final double l, a, b;

        Ground(int red, int green, int blue) {
            // rgb packs the three bytes as 0xRRGGBB, and each byte indexes ImagerySource.LINEAR
            // before the Lab conversion.
            rgb = red << 16 | green << 8 | blue;
            double[] lab =
                    Lab.of(
                            ImagerySource.LINEAR[red],
                            ImagerySource.LINEAR[green],
                            ImagerySource.LINEAR[blue]);
            l = lab[0];
            a = lab[1];
            b = lab[2];
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Rock blocks. */
    public static final Ground[] ROCK = {Ground.STONE, Ground.ANDESITE, Ground.DIORITE, Ground.GRANITE, Ground.TUFF, Ground.CALCITE, Ground.DEEPSLATE, Ground.SMOOTH_BASALT};

    /** Rock, sandstone and terracotta. */
    public static final Ground[] DESERT_ROCK = {Ground.STONE, Ground.ANDESITE, Ground.DIORITE, Ground.GRANITE, Ground.TUFF, Ground.DEEPSLATE, Ground.SMOOTH_BASALT, Ground.SANDSTONE, Ground.RED_SANDSTONE, Ground.TERRACOTTA, Ground.WHITE_TERRACOTTA, Ground.LIGHT_GRAY_TERRACOTTA, Ground.ORANGE_TERRACOTTA, Ground.YELLOW_TERRACOTTA, Ground.RED_TERRACOTTA, Ground.BROWN_TERRACOTTA};

    /** Loose ground: gravel, sand and dirt, with some rock. */
    public static final Ground[] LOOSE = {Ground.STONE, Ground.ANDESITE, Ground.DIORITE, Ground.TUFF, Ground.GRAVEL, Ground.SAND, Ground.COARSE_DIRT, Ground.DIRT};

    /** Sand, red sand, gravel and coarse dirt. */
    public static final Ground[] DESERT_LOOSE = {Ground.SAND, Ground.RED_SAND, Ground.GRAVEL, Ground.COARSE_DIRT};

    /** Dirt, mud and sand. */
    public static final Ground[] SOIL = {Ground.COARSE_DIRT, Ground.DIRT, Ground.PACKED_MUD, Ground.SAND, Ground.RED_SAND};

    static final double LIGHTNESS_WEIGHT = 0.45;
    static final double CAST_A = 2d, CAST_B = 10d;
    static final double MIX_RATIO = 1.3d, GREY = 8d, SHADOW = 25d;

    /**
     * The fields a and b hold values shifted by CAST_A and CAST_B, so a + CAST_A and b + CAST_B in
     * the tests below recover the unshifted Lab chroma around the neutral axis.
     */
    public record Reading(double lightness, double a, double b, double greenness) {
        public boolean shadow() {
            return lightness < SHADOW;
        }

        public boolean snow() {
            return lightness > 82d && Math.hypot(a + CAST_A, b + CAST_B) < 10d;
        }

        public boolean grey() {
            return Math.hypot(a + CAST_A, b + CAST_B) < GREY;
        }

        public boolean green() {
            return !shadow() && greenness > 0.04d;
        }

        public double vegetation() {
            // Shadowed readings get 0.5; otherwise greenness maps linearly from 0 at 0.01 to 1 at
            // 0.15, clamped outside that span.
            return shadow() ? 0.5 : Math.clamp((greenness - 0.01d) / 0.14d, 0d, 1d);
        }
    }

    public static Reading read(double[] linear) {
        double[] lab = lab(linear[0], linear[1], linear[2]);
        // Greenness is (2g - r - b)/(r+g+b) on sRGB-encoded channels; 0.3, 0.5, 0.2 give 0.5. When
        // green does not exceed red, or all channels are zero, it is capped at 0, so positive
        // values come only from colours where green beats red.
        double red = srgb(linear[0]), green = srgb(linear[1]), blue = srgb(linear[2]);
        double brightness = red + green + blue;
        double greenness =
                brightness <= 0 || green <= red
                        ? Math.min(0, (2 * green - red - blue) / Math.max(brightness, 1e-6))
                        : (2 * green - red - blue) / brightness;
        return new Reading(lab[0], lab[1] - CAST_A, lab[2] - CAST_B, greenness);
    }

    /**
     * Tracks the two nearest candidates in one pass; an empty array yields null and a single
     * candidate is returned as is.
     */
    public static Ground match(Reading reading, Ground[] candidates, double roll) {
        Ground best = null, second = null;
        double bestDistance = Double.MAX_VALUE, secondDistance = Double.MAX_VALUE;
        for (Ground ground : candidates) {
            double distance = distance(reading, ground);
            if (distance < bestDistance) {
                second = best;
                secondDistance = bestDistance;
                best = ground;
                bestDistance = distance;
            } else if (distance < secondDistance) {
                second = ground;
                secondDistance = distance;
            }
        }
        if (second == null || bestDistance <= 0) return best;
        // The runner-up's share falls linearly from 0.5 at equal distances to 0 at a distance
        // ratio of MIX_RATIO; best 10 and second 11.5 give a ratio of 1.15 and a share of 0.25, so
        // a roll below 0.75 picks best.
        double share = Math.clamp((MIX_RATIO - secondDistance / bestDistance) / (MIX_RATIO - 1) * 0.5, 0d, 0.5);
        return roll < 1 - share ? best : second;
    }

    static double distance(Reading reading, Ground ground) {
        // Scaling lightness down lets hue and chroma dominate; the reading's a and b carry the
        // cast shift, while the palette's values do not.
        double dl = (reading.lightness() - ground.l) * LIGHTNESS_WEIGHT;
        double da = reading.a() - ground.a;
        double db = reading.b() - ground.b;
        return Math.sqrt(dl * dl + da * da + db * db);
    }

    public static double srgb(double linear) {
        // Standard sRGB transfer curve from linear to encoded values.
        return linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
    }

    public static double[] lab(double red, double green, double blue) {
        return Lab.of(red, green, blue);
    }

    private static final class Lab {
        static double[] of(double red, double green, double blue) {
            // Linear RGB to CIE XYZ, with X and Z normalised by the D65 white point, then to L*,
            // a* and b*.
            double x = (0.4124 * red + 0.3576 * green + 0.1805 * blue) / 0.95047;
            double y = 0.2126 * red + 0.7152 * green + 0.0722 * blue;
            double z = (0.0193 * red + 0.1192 * green + 0.9505 * blue) / 1.08883;
            double fx = f(x), fy = f(y), fz = f(z);
            return new double[] {116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
        }

        private static double f(double value) {
            // The cube root above the CIE threshold and the linear segment below it keep f
            // continuous near zero.
            return value > 0.008856 ? Math.cbrt(value) : 7.787 * value + 16d / 116d;
        }
    }
}
