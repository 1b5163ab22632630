/*
 * Mixin that adds a "diagnostics frame" entry with no subject to JoinsChecks.CALLS at the head of
 * every PerformanceDiagnostics.frame call, so a test can check that a frame ran, in order with the
 * other recorded calls.
 */
package io.lordalix.minecraft.joinsprobe;

import io.lordalix.minecraft.JoinsChecks;
import io.lordalix.minecraft.cubic.client.PerformanceDiagnostics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Test only: tells JoinsChecks that PerformanceDiagnostics.frame ran. */
@Mixin(value = PerformanceDiagnostics.class, remap = false)
abstract class PerformanceDiagnosticsProbe {

    @Inject(method = "frame", at = @At("HEAD"), remap = false)
    private static void lordalix$probe(CallbackInfo info) {
        JoinsChecks.CALLS.add(new JoinsChecks.Call("diagnostics frame", null));
    }
}
