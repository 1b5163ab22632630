package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.jet.JetStream;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Shortens the interpolation of remote gliders, depending on how long ago they were last updated.
 */
@Mixin(class_1309.class)
abstract class CubicJetLerpMixin {

    /** Tick count at the previous position update. */
    @Unique private int lordalix$lastUpdate;

    // Ordinal 0 picks the step count, the first int parameter of lerpTo.
    @ModifyVariable(method = "lerpTo", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int lordalix$keepUp(final int steps) {
        final class_1309 self = (class_1309)(Object) this;
        // since counts field_6012 ticks between calls. On the first call it is measured from 0.
        final int since = self.field_6012 - lordalix$lastUpdate;
        // This is updated for every entity, glider or not, so since stays correct once one becomes
        // a remote glider.
        lordalix$lastUpdate = self.field_6012;
        // Entities that are not remote gliders keep vanilla's step count.
        return JetStream.remoteGlider(self) ? JetStream.easeSteps(steps, since) : steps;
    }
}
