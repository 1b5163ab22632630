/*
 * Runs after every call of onBlockStateChange on the mixed-in class and forwards the position with
 * the old and new state to SableCompat.worldEdit. It does so only while SableCompat.LOADED is true
 * and SableCompat.cubes returns a cube world for the position.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.compat.SableCompat;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes block state changes inside cube worlds on to Sable. */
@Mixin(class_3218.class)
abstract class SablePhysicsEditsMixin {
    @Inject(method = "onBlockStateChange", at = @At("TAIL"))
    private void lordalix$tellSable(class_2338 pos, class_2680 old, class_2680 state, CallbackInfo ci) {
        // old == state compares references, so only a call carrying the very same state object is
        // skipped.
        if (!SableCompat.LOADED || old == state) return;

        class_3218 level = (class_3218)(Object)this;
        CubeWorld cubes = SableCompat.cubes(level, pos.method_10263(), pos.method_10260());
        if (cubes != null) SableCompat.worldEdit(level, cubes, pos, old, state);
    }
}
