package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.jet.JetStream;

import net.minecraft.class_1309;
import net.minecraft.class_1671;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In a cubic level a firework rocket that is not attached to an entity has
 * its velocity capped at sixteen blocks per tick; a non-finite velocity is
 * zeroed. The boost it gives a gliding shooter there is the jet stream's.
 */
@Mixin(class_1671.class)
abstract class CubicFireworkSpeedMixin {

    @Unique
    private static final double MAX_SPEED = 16.0d;

    @Shadow
    private boolean method_7476() {
        // Never runs once the mixin applies, because the shadow binds to the real method.
        throw new AssertionError();
    }

    /**
     * Injected at HEAD, so the cap is in place before the rest of this tick.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void lordalix$capSpeed(CallbackInfo info) {
        class_1671 rocket = (class_1671) (Object) this;

        // Rockets where method_7476 is true, and rockets outside cubic levels, keep their
        // velocity.
        if (method_7476() || CubicLevel.of(rocket.method_37908()) == null) {
            return;
        }

        class_243 motion = rocket.method_18798();
        double speed = motion.method_1033();

        // A NaN or infinite speed cannot be scaled, so the motion is reset to field_1353.
        if (!Double.isFinite(speed)) {
            rocket.method_18799(class_243.field_1353);
        } else if (speed > MAX_SPEED) {
            // Direction is kept. Example: (30, 0, 40) has speed 50 and scales by 0.32 to (9.6, 0,
            // 12.8), length 16.
            rocket.method_18799(motion.method_1021(MAX_SPEED / speed));
        }
    }

    /** In a cubic level the boost a rocket gives its gliding shooter is the jet stream's rocket instead. */
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private void lordalix$jetRocket(class_1309 shooter, class_243 boosted, Operation<Void> setDeltaMovement) {
        setDeltaMovement.call(shooter, JetStream.inCubic(shooter)
                ? JetStream.rocket(shooter.method_18798(), shooter.method_5720(), shooter.method_23318()) : boosted);
    }
}
