/*
 * Registers the far field's uniforms in the same holder Iris fills with its dynamic uniforms, once
 * per call of addDynamicUniforms. No condition is checked here, so FarLodIris decides what to add.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.client.FarLodIris;

import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the far field's uniforms after Iris has added its dynamic uniforms. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms", remap = false)
abstract class CubicIrisLodUniformsMixin {

    /**
     * TAIL runs after Iris has added its own uniforms.
     */
    @Inject(method = "addDynamicUniforms", at = @At("TAIL"), require = 0, remap = false)
    private static void lordalix$farProjection(final DynamicUniformHolder uniforms, final FogMode fog, final CallbackInfo info) {
        FarLodIris.addUniforms(uniforms);
    }
}
