/*
 * Replaces the vanilla build-height queries made inside the listed Quark and Handcrafted methods.
 * Each wrap checks whether CubicLevel.of resolves the level and, if it does, returns a cube-range
 * answer; otherwise it calls the original query. The wraps share no state, and because of require
 * = 0 a target class that lacks a named method just skips that wrap.
 */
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

/** Quark and Handcrafted gate a few interactions (item frames, ladders, totem
 *  of holding, statue trophies) on the vanilla build-height checks; in cubic
 *  levels those checks use the cube range instead. */
@Pseudo
@Mixin(targets = {
        "org.violetmoon.quark.content.building.item.QuarkItemFrameItem",
        "org.violetmoon.quark.content.tweaks.module.EnhancedLaddersModule",
        "org.violetmoon.quark.addons.oddities.module.TotemOfHoldingModule",
        "earth.terrarium.handcrafted.common.blocks.trophies.StatueTrophyBlock"
}, remap = false)
abstract class QuarkBuildHeightMixin {

    // A position counts as outside when its Y fails CubeWorld.inRange; X and Z play no part.
    @WrapOperation(method = { "canPlace", "onInteract" }, require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;isOutsideBuildHeight(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean lordalix$outside(class_1937 level, class_2338 pos, Operation<Boolean> original) {
        return CubicLevel.of(level) != null ? !CubeWorld.inRange(pos.method_10264())
                : original.call(level, pos);
    }

    // The lowest Y is CubeWorld.MIN_Y, the same bound used by the range checks.
    @WrapOperation(method = "onPlayerDrops", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getMinBuildHeight()I"))
    private int lordalix$bottom(class_1937 level, Operation<Integer> original) {
        return CubicLevel.of(level) != null ? CubeWorld.MIN_Y : original.call(level);
    }

    // The top is the fixed value 16384 here, not a value from CubeWorld.
    @WrapOperation(method = "getStateForPlacement", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getMaxBuildHeight()I"))
    private int lordalix$top(class_1937 level, Operation<Integer> original) {
        return CubicLevel.of(level) != null ? 16384 : original.call(level);
    }
}
