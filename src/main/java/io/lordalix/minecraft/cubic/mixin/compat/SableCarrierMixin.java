/*
 * Adds the tall-carrier flag that SableCarrierHeightMixin reads, set once when a level is built.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.compat.SableCarrier;
import io.lordalix.minecraft.cubic.compat.SableCompat;

import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks tall carrier levels at the end of construction. */
@Mixin(class_1937.class)
abstract class SableCarrierMixin implements SableCarrier {

    /**
     * Starts false and is set to true only in the constructor hook below, so it never changes
     * after construction.
     */
    @Unique private boolean lordalix$tallCarrier;

    @Override
    public boolean lordalix$tallCarrier() {
        return lordalix$tallCarrier;
    }

    /**
     * Runs at TAIL, so the level's constructor has finished before SableCompat.tallCarrier
     * inspects it.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void lordalix$sizeCarrier(CallbackInfo info) {
        class_1937 level = (class_1937) (Object) this;
        if (!SableCompat.tallCarrier(level)) return;
        lordalix$tallCarrier = true;
        // keepPlots runs only for tall carriers, after the flag is set.
        SableCompat.keepPlots(level);
    }
}
