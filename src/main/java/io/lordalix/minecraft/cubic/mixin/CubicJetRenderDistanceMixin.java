/*
 * Forces remote gliders to render when the squared distance is below a reach JetStream derives
 * from their per-tick movement. Other entities, and gliders outside that reach, fall through to
 * the normal distance check.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.jet.JetStream;

import net.minecraft.class_1297;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps remote gliders rendered out to a reach that depends on how far they moved since last tick. */
@Mixin(class_1297.class)
abstract class CubicJetRenderDistanceMixin {

    @Inject(method = "shouldRenderAtSqrDistance", at = @At("HEAD"), cancellable = true)
    private void lordalix$fastGlider(final double distance, final CallbackInfoReturnable<Boolean> result) {
        if (!(((Object) this) instanceof final class_1309 living) || !JetStream.remoteGlider(living)) return;
        // Each delta is the current position minus the stored previous-tick position, so a glider
        // that didn't move gives zero deltas.
        final double dx = living.method_23317() - living.field_6014;
        final double dy = living.method_23318() - living.field_6036;
        final double dz = living.method_23321() - living.field_5969;
        // This only ever forces true; it never hides an entity the normal check would draw.
        if (distance < JetStream.drawReachSqr(dx, dy, dz)) result.setReturnValue(true);
    }
}
