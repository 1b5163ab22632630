package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.compat.CreateSkyCompat;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Create Skys' ship strikes use the configured cloud top as their ceiling; it is shifted by
 * the level's cloud offset.
 */
@Pseudo
@Mixin(targets = "com.createskys.weather.ShipStrikes", remap = false)
abstract class CreateSkyShipStrikesMixin {
    @ModifyExpressionValue(
            method = "onStrike",
            at = @At(value = "INVOKE",
                    target = "Lcom/createskys/config/StormConfig;cloudTop()D"),
            require = 0
    )
    private static double lordalix$shipStrikeCeiling(double top, @Local(argsOnly = true) class_3218 level) {
        // Unlike the storm deck, this ceiling is raised, so it follows the cloud deck drawn in
        // CreateSkyFrameMixin. For example, top 256 with offset 64 gives 320.
        return top + CreateSkyCompat.cloudOffset(level);
    }
}
