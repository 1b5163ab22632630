/*
 * Makes the distance manager skip players JetStream reports as outrunning the terrain. For
 * everyone else the original skipPlayer decides.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.jet.JetStream;

import net.minecraft.class_3222;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips jet riders who outrun the terrain when the distance manager handles players. */
@Mixin(class_3898.class)
abstract class CubicJetTicketMixin {

    @Inject(method = "skipPlayer", at = @At("HEAD"), cancellable = true)
    private void lordalix$skipJetRiders(final class_3222 player, final CallbackInfoReturnable<Boolean> info) {
        // Only true is forced; false is never set here.
        if (JetStream.outrunsTerrain(player)) info.setReturnValue(true);
    }
}
