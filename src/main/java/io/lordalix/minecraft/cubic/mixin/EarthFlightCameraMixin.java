package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.play.client.EarthFlight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** During Earth flight the camera takes the position and rotation from {@link EarthFlight#camera} after vanilla's
 * setup.
 */
@Mixin(net.minecraft.class_4184.class)
abstract class EarthFlightCameraMixin {
    /**
     * This hook only ever sets the flag to true; it never clears it.
     */
    @Shadow private boolean field_18719;  // detached (third-person)

    @Shadow protected abstract void method_19322(net.minecraft.class_243 position);

    @Shadow protected abstract void method_19325(float yaw, float pitch);

    /**
     * Applied at TAIL, so the flight view replaces everything vanilla set, third-person offset
     * included.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void lordalix$flight(net.minecraft.class_1922 level, net.minecraft.class_1297 entity, boolean detached,
                                      boolean mirrored, float partialTick, CallbackInfo info) {
        // Null means no flight, and vanilla's camera stays. Otherwise the array must hold at least
        // six entries, since index 5 is read.
        double[] view = EarthFlight.camera(entity, partialTick);
        if (view == null) return;
        // view: x, y, z, yaw, pitch, and a positive fifth entry to detach the camera
        if (view[5] > 0) field_18719 = true;
        method_19325((float) view[3], (float) view[4]);
        method_19322(new net.minecraft.class_243(view[0], view[1], view[2]));
    }
}
