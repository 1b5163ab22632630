/*
 * Hands the server level's closest-biome search to EarthBiomes whenever EarthBiomes yields a
 * generator for that level, and returns its result directly. Otherwise the vanilla search
 * proceeds.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.mojang.datafixers.util.Pair;

import io.lordalix.minecraft.cubic.compat.EarthBiomes;
import io.lordalix.minecraft.cubic.gen.CubeGenerator;

import java.util.function.Predicate;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Where {@link EarthBiomes} supplies a generator for the level, the
 * closest-biome search is handed to it, with the vertical step included.
 */
@Mixin(class_3218.class)
abstract class CubicBiomeSearchMixin {

    /**
     * Head injection: once a return value is set, the rest of findClosestBiome3d is skipped.
     */
    @Inject(method = "findClosestBiome3d", at = @At("HEAD"), cancellable = true)
    private void lordalix$earthBiomes(Predicate<class_6880<class_1959>> predicate, class_2338 origin,
            int maxDistance, int horizontalStep, int verticalStep,
            CallbackInfoReturnable<Pair<class_2338, class_6880<class_1959>>> cir) {

        CubeGenerator generator = EarthBiomes.generator((class_3218) (Object) this);

        // A null generator means EarthBiomes has nothing for this level, so the callback returns
        // without touching the result and vanilla runs.
        if (generator != null) {
            // The generator and all five search arguments are passed through unchanged.
            cir.setReturnValue(EarthBiomes.closest(generator, predicate, origin,
                    maxDistance, horizontalStep, verticalStep));
        }
    }
}
