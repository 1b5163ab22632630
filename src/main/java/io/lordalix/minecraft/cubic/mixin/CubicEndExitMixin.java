/*
 * After the End portal has computed its destination, a server player leaving the End has that
 * destination passed through CubicTravel.home, whose result replaces it.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.portal.CubicTravel;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2334;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5454;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A player leaving the End through the portal is sent home via
 * {@link CubicTravel#home}.
 */
@Mixin(class_2334.class)
abstract class CubicEndExitMixin {

    /**
     * Runs at RETURN, so the vanilla transition is already built and can be handed to CubicTravel
     * as input.
     */
    @Inject(method = "getPortalDestination", at = @At("RETURN"), cancellable = true)
    private void lordalix$homeToCubic(class_3218 level, class_1297 entity, class_2338 portalPos,
            CallbackInfoReturnable<class_5454> cir) {

        // Only portals in the End dimension count. Non-player entities and a null vanilla
        // destination are left as they are.
        if (level.method_27983() != class_1937.field_25181 || !(entity instanceof class_3222 player)
                || cir.getReturnValue() == null) {
            return;
        }

        cir.setReturnValue(CubicTravel.home(player, cir.getReturnValue()));
    }
}
