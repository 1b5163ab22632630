package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_5689;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Dripstone walks up and down to find its anchor ({@code
 * findBlockVertical}), stopping at the build height; in a cubic level the
 * cubic range -16384..16383 is used instead.
 */
@Mixin(class_5689.class)
abstract class CubicDripstoneMixin {

    @WrapOperation(method = "findBlockVertical", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/level/LevelAccessor;isOutsideBuildHeight(I)Z"))
    private static boolean lordalix$cubicRange(class_1936 level, int y,
            Operation<Boolean> original) {

        // Other accessors, and non-cubic levels, keep the original check.
        if (level instanceof class_1937 live && CubicLevel.of(live) != null) {
            // Y 16383 is still inside; 16384 and -16385 count as outside.
            return y < CubeWorld.MIN_Y || y > CubeWorld.MAX_Y;
        }

        return original.call(level, y);
    }
}
