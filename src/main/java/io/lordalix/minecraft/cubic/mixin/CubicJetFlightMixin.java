package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.jet.GliderTrack;
import io.lordalix.minecraft.cubic.jet.JetStream;

import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_3417;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the jet stream move its riders in place of vanilla travel, with crash damage on the server when
 * they run into something, and slows fall flying in cube worlds.
 */
@Mixin(class_1309.class)
abstract class CubicJetFlightMixin {

    /** Follows the rider's run to work out how hard a crash hits. */
    @Unique private final GliderTrack lordalix$track = new GliderTrack();

    @Inject(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true)
    private void lordalix$jet(final class_243 input, final CallbackInfo info) {
        final class_1309 self = (class_1309)(Object) this;
        // When not riding, or when method_5787() is false, the track is cleared so a later crash
        // counts only the current run. Vanilla travel then proceeds.
        if (!JetStream.riding(self) || !self.method_5787()) {
            lordalix$track.reset();
            return;
        }
        final boolean server = !self.method_37908().field_9236;
        // The track is fed only on the server, the only side where crash damage is dealt.
        if (server) lordalix$track.at(self.method_37908().method_8510(), self.method_23317(), self.method_23321());
        self.method_18799(JetStream.carry(self.method_18798(), self.method_5720(), self.method_23318()));
        // The jet velocity is set first, then used as the move.
        self.method_5784(class_1313.field_6308, self.method_18798());
        // Running into something sideways on the server ends the run with the track's crash damage.
        if (server && self.field_5976) {
            final float damage = lordalix$track.crash();
            // A zero-damage collision leaves the track running. A damaging one resets it, so the
            // next collision starts from a fresh track.
            if (damage > 0.0F) {
                lordalix$track.reset();
                // Damage above 4 plays the other sound; 4 or less plays field_15018.
                self.method_5783(damage > 4.0F ? class_3417.field_14928 : class_3417.field_15018, 1.0F, 1.0F);
                self.method_5643(self.method_48923().method_48828(), damage);
            }
        }
        self.method_29242(false);
        // Cancelling skips vanilla travel, so the move above is the only movement this tick.
        info.cancel();
    }

    @Inject(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("TAIL"))
    private void lordalix$thickAir(final class_243 input, final CallbackInfo info) {
        final class_1309 self = (class_1309)(Object) this;
        // A travel cancelled at HEAD never reaches TAIL, so the slowdown only applies on ticks the
        // jet stream did not handle.
        if (self.method_6128() && JetStream.inCubic(self)) self.method_18799(JetStream.slow(self.method_18798()));
    }
}
