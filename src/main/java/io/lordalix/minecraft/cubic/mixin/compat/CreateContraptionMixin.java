package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Create contraptions stop at blocks outside the level's build height. In a cubic level a
 * block is outside only when it leaves the cubic Y range.
 */
@Pseudo
@Mixin(targets = {
        "com.simibubi.create.content.contraptions.Contraption",
        "com.simibubi.create.content.contraptions.piston.PistonContraption"
}, remap = false)
abstract class CreateContraptionMixin {
    @WrapOperation(
            method = {
                "moveBlock",
                "addToInitialFrontier"
            },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isOutsideBuildHeight(Lnet/minecraft/core/BlockPos;)Z"),
            require = 0
    )
    private boolean lordalix$cubicHeight(class_1937 level, class_2338 pos, Operation<Boolean> original) {
        // In a cubic level only Y matters. moveBlock and addToInitialFrontier share this check, so
        // gathering and moving blocks apply the same limit.
        return CubicLevel.of(level) != null
                ? !CubeWorld.inRange(pos.method_10264())
                : original.call(level, pos);
    }
}
