/*
 * Adjusts Create Skys' sky-frame computation on the client by CreateSkyCompat.cloudOffset for the
 * level passed into compute. The configured cloud height is raised by that offset. The storm band
 * handed to Storms is lowered by the same offset, so Storms keeps working in unshifted heights,
 * and the view-height shift in the storms mixin matches this.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.compat.CreateSkyCompat;

import net.minecraft.class_638;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Create Skys builds its sky frame around {@code SkySettings.cloudHeight}. The cloud deck is
 * raised by the level's cloud offset, while the storm deck handed to {@code Storms} is kept
 * relative to it.
 */
@Pseudo
@Mixin(targets = "com.createskys.client.SkyFrame", remap = false)
abstract class CreateSkyFrameMixin {
    @ModifyExpressionValue(
            method = "compute",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                    target = "Lcom/createskys/config/SkySettings;cloudHeight:I"),
            require = 0
    )
    private int lordalix$earthDeck(int height, @Local(argsOnly = true) class_638 level) {
        // For example, a configured height of 192 with an offset of 1000 makes the frame use 1192.
        // An offset of 0 leaves it unchanged.
        return height + CreateSkyCompat.cloudOffset(level);
    }

    @WrapOperation(
            method = "compute",
            at = @At(value = "INVOKE",
                    target = "Lcom/createskys/weather/Storms;setClientClouds(DD)V"),
            require = 0
    )
    private void lordalix$relativeStormDeck(
            double base,
            double top,
            Operation<Void> original,
            @Local(argsOnly = true) class_638 level
    ) {
        // The offset is read once, so both storm bounds move by exactly the same amount.
        int offset = CreateSkyCompat.cloudOffset(level);
        // Subtracting undoes the raise applied to the cloud height. The storm band therefore stays
        // relative to the unshifted deck that Storms compares against.
        original.call(base - offset, top - offset);
    }
}
