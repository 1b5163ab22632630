package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** In a cubic level, {@code randomTeleport} searches down at most {@link #REACH} blocks below the target Y, but never
 * below -16384, instead of down to the level's minimum build height.
 */
@Mixin(net.minecraft.class_1309.class)
abstract class CubicTeleportMixin {
    /** How far below the target Y the search may go. */
    private static final int REACH = 256 + 128;

    @WrapOperation(method = "randomTeleport", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getMinBuildHeight()I"))
    private int lordalix$cubicBottom(net.minecraft.class_1937 level, Operation<Integer> original,
            @Local(argsOnly = true, ordinal = 1) double y) {
        // The floor of the target Y minus REACH, clamped at -16384. For y = 100.7 that is 100 -
        // 384 = -284; for y = -16200 it is -16384.
        return CubicLevel.of(level) != null ? Math.max(CubeWorld.MIN_Y, (int) Math.floor(y) - REACH)
                : original.call(level);
    }
}
