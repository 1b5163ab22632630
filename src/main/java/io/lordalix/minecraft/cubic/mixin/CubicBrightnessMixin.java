/*
 * Intercepts class_1920's two light queries at their start. When the receiver is a class_1937 and
 * CubicLevel.at resolves the position to a CubeWorld, the answer comes from that CubeWorld and the
 * original method is cancelled. In every other case, including a receiver that is not a
 * class_1937, the original lookup runs unchanged.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1920;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reroutes light lookups to the cube world that CubicLevel.at finds for the position.
 */
@Mixin(class_1920.class)
interface CubicBrightnessMixin {

    @Inject(method = "getBrightness(Lnet/minecraft/world/level/LightLayer;Lnet/minecraft/core/BlockPos;)I", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeLight(final class_1944 layer, final class_2338 pos, final CallbackInfoReturnable<Integer> info) {
        // Only the two coordinates from method_10263 and method_10260 pick the cube world, so the
        // third coordinate of pos never affects which CubeWorld answers; getRawBrightness below
        // routes the same way and passes ambientDarken through.
        if (this instanceof class_1937 level && CubicLevel.at(level, pos.method_10263(), pos.method_10260()) instanceof CubeWorld cubes) {
            info.setReturnValue(cubes.getBrightness(layer, pos));
        }
    }

    @Inject(method = "getRawBrightness(Lnet/minecraft/core/BlockPos;I)I", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeRawLight(final class_2338 pos, final int ambientDarken, final CallbackInfoReturnable<Integer> info) {
        if (this instanceof class_1937 level && CubicLevel.at(level, pos.method_10263(), pos.method_10260()) instanceof CubeWorld cubes) {
            info.setReturnValue(cubes.getRawBrightness(pos, ambientDarken));
        }
    }
}
