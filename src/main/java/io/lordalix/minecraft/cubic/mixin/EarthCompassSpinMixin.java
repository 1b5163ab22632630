/*
 * Makes compass needles spin during a round by reporting every target as invalid, whatever the
 * entity or position.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.play.client.EarthCompassHud;

import javax.annotation.Nullable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While a round is on, no compass target counts as valid, so the needle spins.
 */
@Mixin(net.minecraft.class_7391.class)
abstract class EarthCompassSpinMixin {
    @Inject(method = "isValidCompassTargetPos", at = @At("HEAD"), cancellable = true)
    private void lordalix$spinInRound(net.minecraft.class_1297 entity, @Nullable net.minecraft.class_4208 pos,
                                           CallbackInfoReturnable<Boolean> result) {
        // Outside a round nothing is set, so vanilla's own validity check decides.
        if (EarthCompassHud.inRound()) result.setReturnValue(false);
    }
}
