/*
 * Makes Iris's Distant Horizons compat report the far field's depth texture while FarLod says the
 * DH define is set. With @Pseudo and require = 0, a missing Iris class or method does not stop the
 * game from loading.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.client.FarLod;
import io.lordalix.minecraft.cubic.client.FarLodIris;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands Iris the far field's depth texture in place of the Distant Horizons one while the DH define is set.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.compat.dh.DHCompat", remap = false)
abstract class CubicIrisDhDepthMixin {

    @Inject(method = "getDepthTex", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void lordalix$farDepth(final CallbackInfoReturnable<Integer> result) {
        if (FarLod.dhDefined()) result.setReturnValue(FarLodIris.dhDepthTexture());
    }

    /**
     * The no-translucent variant gets the same far-field texture as getDepthTex; there is no
     * separate opaque texture here.
     */
    @Inject(method = "getDepthTexNoTranslucent", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void lordalix$farDepthOpaque(final CallbackInfoReturnable<Integer> result) {
        if (FarLod.dhDefined()) result.setReturnValue(FarLodIris.dhDepthTexture());
    }
}
