/*
 * Replaces the build-height test in the turtle's move check for columns that CubicLevel.at reports
 * as cubic. Every other column keeps the level's own answer.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A turtle refuses to move outside the level's build height. In a cubic column it may move
 * anywhere within the cubic Y range.
 */
@Pseudo
@Mixin(targets = "dan200.computercraft.shared.turtle.core.TurtleMoveCommand", remap = false)
abstract class ComputerCraftTurtleMoveMixin {
    /**
     * The At sets remap = true so the vanilla ServerLevel target is resolved through mappings,
     * while the mixin as a whole uses remap = false for the turtle class.
     */
    @WrapOperation(
            method = "canEnter",
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/server/level/ServerLevel;isOutsideBuildHeight(Lnet/minecraft/core/BlockPos;)Z"),
            require = 0
    )
    private static boolean lordalix$outside(
            class_3218 level,
            class_2338 pos,
            Operation<Boolean> original
    ) {
        // The lookup uses only X and Z, so the column decides. In a cubic column a target at Y =
        // 1000 is blocked only if CubeWorld.inRange(1000) is false.
        return CubicLevel.at(level, pos.method_10263(), pos.method_10260()) != null
                ? !CubeWorld.inRange(pos.method_10264())
                : original.call(level, pos);
    }
}
