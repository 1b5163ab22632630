/*
 * Two wraps replace the Aether's return-dimension lookup: one where a player lights a portal, one
 * in the check for water poured into a frame. Each returns the current level's own key when
 * Cubic.isCubic accepts it, so the Aether's comparison against the return dimension matches inside
 * that level. Otherwise the original lookup runs unchanged.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.Cubic;

import javax.annotation.Nullable;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_5321;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Aether portals may only be lit in their return dimension. A cubic level counts as the
 * return dimension for portals lit inside it, so frames can be lit there as well.
 */
@Pseudo
@Mixin(targets = "com.aetherteam.aether.event.hooks.DimensionHooks", remap = false)
abstract class AetherPortalCreationMixin {
    /**
     * Both wraps target this same descriptor. With require = 0 either wrap simply does not apply
     * if the target call is absent, rather than failing.
     */
    private static final String LORDALIX$RETURN_DIMENSION =
            "Lcom/aetherteam/aether/world/LevelUtil;returnDimension()Lnet/minecraft/resources/ResourceKey;";

    @WrapOperation(
            method = "createPortal",
            at = @At(value = "INVOKE", target = LORDALIX$RETURN_DIMENSION),
            require = 0
    )
    private static class_5321<class_1937> lordalix$earthLights(
            Operation<class_5321<class_1937>> original,
            class_1657 player, class_1937 level, class_2338 pos, @Nullable class_2350 direction,
            class_1799 item, class_1268 hand
    ) {
        // The player, position, direction, item and hand are captured only to match the target's
        // signature. Only the level decides which key is returned.
        return Cubic.isCubic(level.method_27983()) ? level.method_27983() : original.call();
    }

    @WrapOperation(
            method = "detectWaterInFrame",
            at = @At(value = "INVOKE", target = LORDALIX$RETURN_DIMENSION),
            require = 0
    )
    private static class_5321<class_1937> lordalix$earthWaterLights(
            Operation<class_5321<class_1937>> original,
            class_1936 levelAccessor, class_2338 pos,
            class_2680 state, class_3610 fluid
    ) {
        // detectWaterInFrame receives an accessor that need not be a full level. A non-level
        // accessor leaves level null and falls through to the original lookup.
        class_1937 level = levelAccessor instanceof class_1937 candidate ? candidate : null;
        // The null check must come first, because method_27983 is only called on a real level.
        return level != null && Cubic.isCubic(level.method_27983()) ? level.method_27983() : original.call();
    }
}
