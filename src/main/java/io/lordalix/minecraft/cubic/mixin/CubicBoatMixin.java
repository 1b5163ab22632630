package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.jet.OceanCurrent;

import net.minecraft.class_1299;
import net.minecraft.class_1690;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_8836;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link OceanCurrent} drive a floating boat and keeps the boat ticking
 * while the current carries it; also stores the boat's riding state for
 * {@link OceanCurrent.Ride}.
 */
@Mixin(class_1690.class)
abstract class CubicBoatMixin extends class_8836 implements OceanCurrent.Ride {

    /**
     * Shrunk by a tenth on every floating step the current drives: 10 becomes 9, then 8.1.
     */
    @Shadow
    private float field_7690;

    CubicBoatMixin(class_1299<?> type, class_1937 level) {
        super(type, level);
    }

    /**
     * Replaces the vanilla floating step wherever the current supplies a motion.
     */
    @Inject(method = "floatBoat", at = @At("HEAD"), cancellable = true)
    private void lordalix$atSea(CallbackInfo ci) {
        // Null means the current gives no motion here, and the vanilla floating step then runs
        // unchanged.
        class_243 drift = OceanCurrent.floatBoat((class_1690) (Object) this);

        if (drift != null) {
            // The drift replaces the velocity outright rather than adding to it.
            this.method_18799(drift);

            this.field_7690 *= 0.9f;
            this.method_38785();

            // Cancelling keeps the vanilla floating step from also changing the velocity.
            ci.cancel();
        }
    }

    /**
     * super is consulted only when the current does not keep the boat ticking.
     */
    @Override
    public boolean method_31747() {
        // Keeps ticking while the current carries it.
        return OceanCurrent.keepsTicking((class_1690) (Object) this) || super.method_31747();
    }

    // ----- rowing -------------------------------------------------------

    @Unique
    private boolean lordalix$riding;

    @Unique
    private double lordalix$step;

    @Unique
    private long lordalix$steppedAt;

    @Override
    public boolean lordalix$riding() {
        return this.lordalix$riding;
    }

    @Override
    public void lordalix$setRiding(boolean riding) {
        this.lordalix$riding = riding;
    }

    @Override
    public double lordalix$step() {
        return this.lordalix$step;
    }

    @Override
    public long lordalix$steppedAt() {
        return this.lordalix$steppedAt;
    }

    @Override
    public void lordalix$stepped(double distance, long tick) {
        // Distance and tick are always written together, so lordalix$step pairs with the tick
        // in lordalix$steppedAt. Both start at zero.
        this.lordalix$step = distance;
        this.lordalix$steppedAt = tick;
    }

}
