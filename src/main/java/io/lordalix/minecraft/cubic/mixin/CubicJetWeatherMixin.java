/*
 * Scales client-side rain and thunder by a factor JetStream.weather derives from the local
 * player's Y. This only applies while a client cube world exists and the level queried is the
 * player's own. Server levels, other levels and zero weather are returned unchanged.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.jet.JetStream;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On the client in a cube world, scales rain and thunder in the local player's level by the player's height.
 */
@Mixin(class_1937.class)
abstract class CubicJetWeatherMixin {

    /**
     * One handler serves both methods because they share the same float-in, float-out signature.
     */
    @Inject(method = {"getRainLevel", "getThunderLevel"}, at = @At("RETURN"), cancellable = true)
    private void lordalix$clearAbove(final float partialTick, final CallbackInfoReturnable<Float> result) {
        // Bails out on server levels, when the weather is already zero (nothing to scale), or when
        // no client cube world is active.
        if (!((class_1937)(Object) this).field_9236 || result.getReturnValueF() <= 0.0F || ClientCubeWorld.current() == null) return;
        final class_746 player = class_310.method_1551().field_1724;
        // Other client levels, such as one the player is not in, keep their unscaled weather.
        if (player == null || player.method_37908() != (class_1937)(Object) this) return;
        result.setReturnValue(result.getReturnValueF() * JetStream.weather(player.method_23318()));
    }
}
