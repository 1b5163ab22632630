/*
 * Widens the vertical limits that isValidPosition of class_4625 reads in cubic levels. Both
 * build-height calls are wrapped, and when the accessor is a class_1937 with a non-null
 * CubicLevel.of result, each returns a fixed bound instead of the level's own.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_4625;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_4625.class)
abstract class CubicMushroomGrowthMixin {

    @WrapOperation(
            method = "isValidPosition",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelAccessor;getMinBuildHeight()I")
    )
    private int lordalix$cubicBottom(final class_1936 level, final Operation<Integer> original) {
        // 1 << 14 is 16384, so the floor is -16384; accessors that are not class_1937 always use
        // the original call.
        return level instanceof class_1937 live && CubicLevel.of(live) != null
                ? -(1 << 14) // the cubic floor
                : original.call(level);
    }

    @WrapOperation(
            method = "isValidPosition",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelAccessor;getMaxBuildHeight()I")
    )
    private int lordalix$cubicTop(final class_1936 level, final Operation<Integer> original) {
        // Mirrors the floor at +16384, so the check spans 32768 blocks.
        return level instanceof class_1937 live && CubicLevel.of(live) != null
                ? 1 << 14 // the cubic ceiling
                : original.call(level);
    }
}
