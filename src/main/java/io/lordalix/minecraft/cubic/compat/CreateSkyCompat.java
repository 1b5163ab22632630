package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.cubic.Cubic;

import net.minecraft.class_1937;

/**
 * The cloud offset Create's sky rendering uses: a fixed value in cubic
 * dimensions, zero everywhere else.
 */
public final class CreateSkyCompat {
    /** The cloud offset in a cubic dimension. */
    private static final int CLOUD_OFFSET = 2371;

    private CreateSkyCompat() {}

    public static int cloudOffset(class_1937 level) {
        // A null level gets 0, the same as a non-cubic dimension.
        return level != null && Cubic.isCubic(level.method_27983()) ? CLOUD_OFFSET : 0;
    }
}
