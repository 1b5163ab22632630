/*
 * Intercepts the server level's closest-biome search at its start. When the level resolves to a
 * ServerCubeWorld, the cube generator's answer becomes the return value and the level's own search
 * is skipped.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.mojang.datafixers.util.Pair;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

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
 * In a cubic level the closest-biome search is answered by the cube
 * generator instead of the level's biome source.
 */
@Mixin(class_3218.class)
abstract class CubicBiomeLocateMixin {

    /**
     * Setting the return value at HEAD also cancels the rest of the method, so the vanilla search
     * never runs when the branch is taken.
     */
    @Inject(method = "findClosestBiome3d", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubicBiome(Predicate<class_6880<class_1959>> predicate, class_2338 origin,
            int maxDistance, int horizontalStep, int verticalStep,
            CallbackInfoReturnable<Pair<class_2338, class_6880<class_1959>>> cir) {

        // A null result or a cube world that is not a ServerCubeWorld fails the pattern match,
        // which leaves the vanilla search untouched.
        if (CubicLevel.of((class_3218) (Object) this) instanceof ServerCubeWorld world) {
            // Only the horizontal step goes to the generator; the vertical step is not passed on.
            cir.setReturnValue(world.generator().findBiome(predicate, origin, maxDistance, horizontalStep));
        }
    }
}
