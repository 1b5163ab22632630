package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Waystones reads {@code Level.getHeight()} while choosing the placement state of a waystone. On a cubic
 * level that read reports 16384; elsewhere the original height is used.
 */
@Pseudo
@Mixin(targets = "net.blay09.mods.waystones.block.WaystoneBlockBase", remap = false)
abstract class WaystonesPlacementMixin {

    /** Reports a height of 16384 on a cubic level. */
    @WrapOperation(method = "getStateForPlacement",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getHeight()I"),
            require = 0)
    private int lordalix$cubicHeight(class_1937 level, Operation<Integer> original) {
        // CubicLevel.of is null off a cubic level, which selects the original. 16384 is fixed and
        // does not depend on the level's own build range.
        return CubicLevel.of(level) != null ? 16384 : original.call(level);
    }
}
