/*
 * Calls CubicClient.respawn once class_634 has finished handleRespawn. The packet argument is
 * received but not passed on.
 */
package io.lordalix.minecraft.fabric.mixin;

import io.lordalix.minecraft.cubic.client.CubicClient;

import net.minecraft.class_2724;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Client respawn, hooked at the end of {@code handleRespawn}. */
@Mixin(class_634.class)
abstract class ClientRespawnMixin {

    /**
     * TAIL injects only before the method's final return, so an early return elsewhere in
     * handleRespawn skips this call.
     */
    @Inject(method = "handleRespawn", at = @At("TAIL"))
    private void lordalix$respawned(class_2724 packet, CallbackInfo ci) {
        CubicClient.respawn();
    }
}
