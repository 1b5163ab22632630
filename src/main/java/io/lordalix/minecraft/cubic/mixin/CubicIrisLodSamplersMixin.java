/*
 * Appends the far field's samplers to the holder Iris fills for render targets. TAIL places them
 * after every sampler Iris registered in that call, and this runs again each time Iris calls
 * addRenderTargetSamplers. @Pseudo with require = 0 keeps the mod loading without Iris.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.google.common.collect.ImmutableSet;

import io.lordalix.minecraft.cubic.client.FarLodIris;

import java.util.function.Supplier;

import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.targets.RenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the far field's samplers after Iris has added its render target samplers. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.samplers.IrisSamplers", remap = false)
abstract class CubicIrisLodSamplersMixin {

    /**
     * The parameters only match the target's signature so the injection can bind. Only the sampler
     * holder is used.
     */
    @Inject(method = "addRenderTargetSamplers", at = @At("TAIL"), require = 0, remap = false)
    private static void lordalix$farDepth(final SamplerHolder samplers, final Supplier<ImmutableSet<Integer>> flipped,
            final RenderTargets targets, final boolean fullScreen, final WorldRenderingPipeline pipeline, final CallbackInfo info) {
        FarLodIris.addSamplers(samplers);
    }
}
