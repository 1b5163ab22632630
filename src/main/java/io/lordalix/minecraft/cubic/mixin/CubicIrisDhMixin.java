/*
 * Replaces four static getters of Iris's Distant Horizons compat with far-field values, each gated
 * on FarLod.dhDefined(). When the define is off, every getter runs its own Iris body. The handlers
 * are static because the targets are. require = 0 lets a missing target method be skipped.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.client.FarLod;
import io.lordalix.minecraft.cubic.client.FarLodIris;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the DH define is set, Iris gets the far field's projection, near and far planes and render
 * distance in place of the Distant Horizons values.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.compat.dh.DHCompat", remap = false)
abstract class CubicIrisDhMixin {

    @Inject(method = "getProjection", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void lordalix$farProjection(final CallbackInfoReturnable<Matrix4f> result) {
        if (FarLod.dhDefined()) result.setReturnValue(FarLodIris.dhProjection());
    }

    /**
     * The far plane and near plane below come from FarLod, while the projection comes from
     * FarLodIris. Changing one source without the other could leave Iris with planes that don't
     * match the matrix.
     */
    @Inject(method = "getFarPlane", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void lordalix$farPlane(final CallbackInfoReturnable<Float> result) {
        if (FarLod.dhDefined()) result.setReturnValue(FarLod.dhFarPlane());
    }

    @Inject(method = "getNearPlane", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void lordalix$nearPlane(final CallbackInfoReturnable<Float> result) {
        if (FarLod.dhDefined()) result.setReturnValue(FarLod.dhNearPlane());
    }

    /**
     * The render distance here is FarLod's value, not the player's view distance.
     */
    @Inject(method = "getRenderDistance", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void lordalix$farReach(final CallbackInfoReturnable<Integer> result) {
        if (FarLod.dhDefined()) result.setReturnValue(FarLod.dhRenderDistance());
    }
}
