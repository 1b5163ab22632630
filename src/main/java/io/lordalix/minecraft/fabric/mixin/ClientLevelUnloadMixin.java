/*
 * Passes the client's current level, held in field_1687, to CubicClient.unload at the start of
 * both setLevel and the two-argument disconnect, so cleanup sees the outgoing level before it is
 * replaced or cleared.
 */
package io.lordalix.minecraft.fabric.mixin;

import io.lordalix.minecraft.cubic.client.CubicClient;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Client world unload, hooked where the client replaces its level and where it leaves the world. */
@Mixin(class_310.class)
abstract class ClientLevelUnloadMixin {

    /**
     * Shadowed so the injected method can read class_310's existing field; nothing here writes to
     * it.
     */
    @Shadow public class_638 field_1687;

    /**
     * HEAD runs while the field still holds the level going away: before setLevel stores the new one (already built)
     * and before disconnect, where every way out of the world ends, drops it.
     */
    @Inject(method = {"setLevel", "disconnect(Lnet/minecraft/client/gui/screens/Screen;Z)V"}, at = @At("HEAD"))
    private void lordalix$unload(CallbackInfo ci) {
        CubicClient.unload(field_1687);
    }
}
