// Stand-in for Iris (an absent mod, not served by any registry): the shader-pack pipeline; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.pipeline;

import com.google.common.collect.ImmutableSet;

import java.util.function.Supplier;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.uniforms.FrameUpdateNotifier;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

/** The pipeline of a loaded shader pack; never made here. */
public abstract class IrisRenderingPipeline implements WorldRenderingPipeline {

    public abstract CustomUniforms getCustomUniforms();

    public abstract FrameUpdateNotifier getFrameUpdateNotifier();

    public abstract ImmutableSet<Integer> getFlippedAfterPrepare();

    public abstract void addGbufferOrShadowSamplers(SamplerHolder samplers, ImageHolder images,
            Supplier<ImmutableSet<Integer>> flipped, boolean isShadowPass, boolean hasTexture, boolean hasLightmap,
            boolean hasOverlay);

    public abstract GlFramebuffer createDHFramebuffer(ProgramSource sources, boolean trans);
}
