package io.lordalix.minecraft.cubic.compat;

import com.mojang.datafixers.util.Pair;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.gen.CubeGenerator;

import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3532;
import net.minecraft.class_6880;

/**
 * Biome search in the Earth world, asking the generator directly.
 */
public final class EarthBiomes {
    /** How far above and below the origin the search looks, in blocks. */
    private static final int REACH = 256;

    private EarthBiomes() {}

    /** The level's cube generator, or {@code null} outside the Earth world. */
    @Nullable
    public static CubeGenerator generator(class_1937 level) {
        // Null for any level that is not a server cube world.
        return CubicLevel.of(level) instanceof ServerCubeWorld cubes
                ? cubes.generator() : null;
    }

    /**
     * Heights to test: the top of the world first, then outwards from the origin
     * every {@code step} blocks, within {@link #REACH}.
     */
    public static int[] heights(int originY, int step) {
        // The origin is clamped into -16384..16383.
        int y = class_3532.method_15340(originY, -(1 << 14), (1 << 14) - 1);
        // Example: origin 100 with step 64 gives 16383 first, then heights within -156..356. A
        // surface match is therefore found before any depth.
        return IntStream.concat(IntStream.of((1 << 14) - 1),
                        class_3532.method_42117(y, Math.max(-(1 << 14), y - REACH),
                                Math.min((1 << 14) - 1, y + REACH), step))
                .toArray();
    }

    /** The nearest position whose biome matches, spiralling out from the origin. */
    @Nullable
    public static Pair<class_2338, class_6880<class_1959>> closest(CubeGenerator generator,
                                                        Predicate<class_6880<class_1959>> filter, class_2338 origin, int radius, int horizontalStep, int verticalStep) {
        int[] heights = heights(origin.method_10264(), verticalStep);
        // The spiral runs floor(radius / horizontalStep) rings. Radius 6400 at step 32 gives 200.
        for (class_2338.class_2339 step : class_2338.method_30512(class_2338.field_10980,
                Math.floorDiv(radius, horizontalStep), class_2350.field_11034, class_2350.field_11035)) {
            int x = origin.method_10263() + step.method_10263() * horizontalStep;
            int z = origin.method_10260() + step.method_10260() * horizontalStep;
            // Every height at a position is tested before the spiral moves on.
            for (int y : heights) {
                class_6880<class_1959> biome = generator.biome(x, y, z);
                if (biome != null && filter.test(biome)) {
                    // The top of the world stands for the surface.
                    return Pair.of(new class_2338(x, y == (1 << 14) - 1
                            ? generator.surfaceY(x, z) + 1 : y, z), biome);
                }
            }
        }
        // Nothing matched within the radius.
        return null;
    }
}
