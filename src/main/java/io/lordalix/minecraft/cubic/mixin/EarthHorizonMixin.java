/*
 * Replaces the sky's horizon height with EarthClouds.horizon() for levels that
 * EarthClouds.earthSky accepts.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.play.client.EarthClouds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Under Earth's sky the horizon height comes from {@link EarthClouds#horizon}; other levels keep vanilla's.
 */
@Mixin(net.minecraft.class_638.class_5271.class)
abstract class EarthHorizonMixin {
    @Inject(method = "getHorizonHeight", at = @At("HEAD"), cancellable = true)
    private void lordalix$lowHorizon(net.minecraft.class_5539 level, CallbackInfoReturnable<Double> result) {
        // When earthSky is false no value is set, so the vanilla height is returned.
        if (EarthClouds.earthSky(level)) result.setReturnValue(EarthClouds.horizon());
    }
}
