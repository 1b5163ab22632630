/*
 * Gives CubicClient the list of lines that class_340's getGameInformation returns, after the
 * method has built it.
 */
package io.lordalix.minecraft.fabric.mixin;

import io.lordalix.minecraft.cubic.client.CubicClient;

import java.util.List;

import net.minecraft.class_340;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_340.class)
abstract class DebugScreenMixin {

    /**
     * RETURN injects at every return point, so each list the method produces passes through here.
     */
    @Inject(method = "getGameInformation", at = @At("RETURN"))
    private void lordalix$cubicLines(CallbackInfoReturnable<List<String>> ci) {
        // The return value is never replaced, so this hook can affect the result only by changing
        // the list it hands over.
        CubicClient.debugText(ci.getReturnValue());
    }
}
