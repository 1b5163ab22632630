package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1314;
import net.minecraft.class_2338;
import net.minecraft.class_5493;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In cube worlds a goal target is outside limits only when its height is outside the cube world's range.
 */
@Mixin(class_5493.class)
abstract class CubicGoalLimitsMixin {

    @Inject(method = "isOutsideLimits", at = @At("HEAD"), cancellable = true)
    private static void lordalix$cubicLimits(final class_2338 pos, final class_1314 mob, final CallbackInfoReturnable<Boolean> result) {
        // In cube worlds this replaces vanilla's whole result, so only the height of pos decides.
        // Other levels fall through to vanilla.
        if (CubicLevel.of(mob.method_37908()) != null) result.setReturnValue(!CubeWorld.inRange(pos.method_10264()));
    }
}
