/*
 * Four wraps replace Create's build-height reads with cubic bounds: CubeWorld.MIN_Y for the bottom
 * and 16384 for the top whenever CubicLevel.of finds the level cubic. The first pair wraps calls
 * made on Level. The second pair wraps calls made on LevelAccessor in gatherAll, where the
 * accessor must first prove to be a full Level before the cubic lookup. Levels that are not cubic
 * get the original value.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1936;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Create's mechanical arms, pulleys, metal scaffolding and elevator columns compare Y against
 * the level's build height. In a cubic level they see the cubic range instead.
 */
@Pseudo
@Mixin(targets = {
        "com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity",
        "com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity",
        "com.simibubi.create.content.decoration.MetalScaffoldingBlockItem",
        "com.simibubi.create.content.contraptions.elevator.ElevatorColumn"
}, remap = false)
abstract class CreateBuildHeightMixin {
    // Each listed method name is matched against every target class. With require = 0, a class
    // lacking a name is skipped instead of failing.
    @WrapOperation(
            method = { "isAreaActuallyLoaded", "getExtensionRange", "getMinValue" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMinBuildHeight()I"),
            require = 0
    )
    private int lordalix$cubicBottom(class_1937 level, Operation<Integer> original) {
        // The level is looked up on each call, so the answer follows the level that Create passes
        // in, not a cached one.
        return CubicLevel.of(level) != null ? CubeWorld.MIN_Y : original.call(level);
    }

    @WrapOperation(
            method = { "isAreaActuallyLoaded", "updatePlacementContext" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMaxBuildHeight()I"),
            require = 0
    )
    private int lordalix$cubicTop(class_1937 level, Operation<Integer> original) {
        // The top is the literal 16384, the same ceiling the other compat wraps use for cubic
        // levels. It is not read from the level.
        return CubicLevel.of(level) != null ? 16384 : original.call(level);
    }

    @WrapOperation(
            method = "gatherAll",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelAccessor;getMinBuildHeight()I"),
            require = 0
    )
    private int lordalix$columnBottom(class_1936 level, Operation<Integer> original) {
        // An accessor that is not a Level cannot be given to CubicLevel.of, so it keeps its
        // original bottom.
        return level instanceof class_1937 real && CubicLevel.of(real) != null
                ? CubeWorld.MIN_Y
                : original.call(level);
    }

    @WrapOperation(
            method = "gatherAll",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelAccessor;getMaxBuildHeight()I"),
            require = 0
    )
    private int lordalix$columnTop(class_1936 level, Operation<Integer> original) {
        // Uses the same test as the bottom wrap, so a column range is either fully cubic or fully
        // vanilla, never mixed.
        return level instanceof class_1937 real && CubicLevel.of(real) != null
                ? 16384
                : original.call(level);
    }
}
