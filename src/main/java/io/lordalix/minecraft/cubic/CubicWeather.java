/*
 * Adjusts a rolled precipitation value for levels carrying a cube world, swapping field_9383 for
 * field_9382 when the biome's temperature is at or above SNOW_BELOW.
 */
package io.lordalix.minecraft.cubic;

import javax.annotation.Nullable;

import net.minecraft.class_1937;
import net.minecraft.class_1959;

/**
 * Biome precipitation adjusted by biome temperature for cube worlds.
 */
public final class CubicWeather {
    private static final float SNOW_BELOW = 0.15f;

    private CubicWeather() {
    }

    public static class_1959.class_1963 precipitation(@Nullable class_1937 level, class_1959 biome, class_1959.class_1963 rolled) {
        if (rolled == class_1959.class_1963.field_9383 && level != null && CubicLevel.of(level) != null) {
            float t = biome.method_8712();
            // At a temperature of 0.8 the value switches; at 0.1 the rolled value is kept.
            if (t >= SNOW_BELOW) {
                return class_1959.class_1963.field_9382;
            }
        }
        return rolled;
    }
}
