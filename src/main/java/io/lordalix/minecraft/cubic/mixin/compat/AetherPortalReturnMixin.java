/*
 * Hooks the Aether portal's destination choice and hands both halves of a round trip to
 * PortalReturn under one shared key. On a given call, recording and substituting never both
 * happen: an Earth entry is recorded and returns early, and any other entry may be redirected to
 * the remembered point.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.compat.PortalReturn;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_5454;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entering an Aether portal from Earth records where the entity came from. Otherwise, a
 * remembered return point replaces the destination Aether would pick.
 */
@Pseudo
@Mixin(targets = "com.aetherteam.aether.block.portal.AetherPortalBlock", remap = false)
abstract class AetherPortalReturnMixin {
    /**
     * The record and the lookup must use this same key, or a stored return point is never found.
     */
    private static final String LORDALIX$RETURN = "lordalix:aether_return";

    @Inject(
            method = "getPortalDestination",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void lordalix$earthReturn(
            class_3218 level, class_1297 entity, class_2338 portal,
            CallbackInfoReturnable<class_5454> result
    ) {
        if (PortalReturn.rememberIfEarth(LORDALIX$RETURN, level, entity, portal)) {
            // Returning without a value keeps the Aether's own destination for the trip out.
            return;
        }

        class_5454 back = PortalReturn.back(LORDALIX$RETURN, level, entity);
        // With no remembered point the callback is not cancelled, so the Aether picks its usual
        // destination.
        if (back != null) {
            result.setReturnValue(back);
        }
    }
}
