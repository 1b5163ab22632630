/*
 * Supplies fixed height metrics for any class_4538 that is a SableCarrier whose
 * lordalix$tallCarrier flag is set.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.compat.SableCarrier;

import net.minecraft.class_4538;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tall carrier levels report fixed height metrics (minimum -64, height 384). */
@Mixin(class_4538.class)
interface SableCarrierHeightMixin {

    /**
     * The instanceof test holds only for objects that implement SableCarrier; all other objects
     * fall through to the original method.
     */
    @Inject(method = "getMinBuildHeight()I", at = @At("HEAD"), cancellable = true)
    private void lordalix$carrierBottom(CallbackInfoReturnable<Integer> result) {
        if (this instanceof SableCarrier carrier && carrier.lordalix$tallCarrier())
            result.setReturnValue(-64);
    }

    /**
     * A caller that adds this height to the minimum of -64 gets 320 as the top.
     */
    @Inject(method = "getHeight()I", at = @At("HEAD"), cancellable = true)
    private void lordalix$carrierHeight(CallbackInfoReturnable<Integer> result) {
        if (this instanceof SableCarrier carrier && carrier.lordalix$tallCarrier())
            result.setReturnValue(384);
    }
}
