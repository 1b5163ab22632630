/*
 * Makes Nature's Compass search a level whose generator EarthBiomes reports, rather than the
 * vanilla biome source. The constructor's height scan is swapped for EarthBiomes.heights, and each
 * biome lookup in the search worker asks the generator first. Both wraps look up the generator
 * from the shadowed level each time, so a level with no generator takes the original calls in
 * full.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.compat.EarthBiomes;
import io.lordalix.minecraft.cubic.gen.CubeGenerator;

import java.util.stream.IntStream;

import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_3218;
import net.minecraft.class_5742;
import net.minecraft.class_6544;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Feeds Nature's Compass the generator's biomes, falling back to the vanilla
 *  sampler wherever the generator has none. */
@Pseudo
@Mixin(targets = "com.chaosthedude.naturescompass.util.BiomeSearchWorker", remap = false)
abstract class NaturesCompassMixin {

    /**
     * The worker's target level, which both wraps use to find the generator.
     */
    @Shadow private class_3218 level;

    /** Use the generator's search heights instead of the vanilla outward scan. */
    @WrapOperation(method = "<init>", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;outFromOrigin(IIII)Ljava/util/stream/IntStream;"))
    private IntStream lordalix$heights(int origin, int lower, int upper, int step, Operation<IntStream> original) {
        // With a generator, the stream holds exactly the heights EarthBiomes.heights gives for
        // origin and step; lower and upper are not passed on.
        return EarthBiomes.generator(level) != null
                ? IntStream.of(EarthBiomes.heights(origin, step))
                : original.call(origin, lower, upper, step);
    }

    @WrapOperation(method = {"doWork", "checkConnections"}, require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/biome/BiomeSource;getNoiseBiome"
                    + "(IIILnet/minecraft/world/level/biome/Climate$Sampler;)"
                    + "Lnet/minecraft/core/Holder;"))
    private class_6880<class_1959> lordalix$biome(class_1966 source, int x, int y, int z,
                                                       class_6544.class_6552 sampler, Operation<class_6880<class_1959>> original) {
        // x, y and z arrive in the units getNoiseBiome takes, and each one is passed through
        // class_5742.method_33101 before generator.biome is called; a null generator and a null
        // biome both fall through to the original call.
        CubeGenerator generator = EarthBiomes.generator(level);
        class_6880<class_1959> modded = generator == null ? null
                : generator.biome(class_5742.method_33101(x), class_5742.method_33101(y), class_5742.method_33101(z));
        return modded != null ? modded : original.call(source, x, y, z, sampler);
    }
}
