/*
 * Replaces the build-height check in big dripleaf placement. In a live level that CubicLevel
 * recognises, a position counts as outside only when its Y lies beyond CubeWorld.MIN_Y..MAX_Y, and
 * other accessors keep vanilla's answer.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5539;
import net.minecraft.class_5801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Big dripleaf placement checks the level's build height; in a cubic level
 * the cubic range -16384..16383 is used instead.
 */
@Mixin(class_5801.class)
abstract class CubicDripleafMixin {

    @WrapOperation(method = "canPlaceAt", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/level/LevelHeightAccessor;isOutsideBuildHeight(Lnet/minecraft/core/BlockPos;)Z"))
    private static boolean lordalix$cubicRange(class_5539 level, class_2338 pos,
            Operation<Boolean> original) {

        // A height accessor that is not a Level can't be resolved through CubicLevel, so it always
        // gets the vanilla check.
        if (level instanceof class_1937 live && CubicLevel.of(live) != null) {
            int y = pos.method_10264();

            // Both bounds are inclusive: a Y equal to MIN_Y or MAX_Y is inside.
            return y < CubeWorld.MIN_Y || y > CubeWorld.MAX_Y;
        }

        return original.call(level, pos);
    }
}
