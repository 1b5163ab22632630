/*
 * Gives EarthClouds the first chance at every cloud draw, and cancels vanilla's clouds only when
 * it reports that it drew.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.play.client.EarthClouds;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Earth's clouds replace the vanilla clouds whenever {@link EarthClouds#render} draws them; when it returns false the
 * vanilla draw runs.
 */
@Mixin(value = class_761.class, priority = 950)
abstract class EarthCloudsMixin {
    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
    private void lordalix$earthClouds(class_4587 pose, org.joml.Matrix4f view, org.joml.Matrix4f projection,
                                           float partialTick, double camX, double camY, double camZ, CallbackInfo ci) {
        // Passes the client's current level, which can be null, together with the camera matrices
        // and position. A true result cancels the vanilla clouds.
        if (EarthClouds.render(class_310.method_1551().field_1687, view, projection, partialTick, camX, camY, camZ)) ci.cancel();
    }
}
