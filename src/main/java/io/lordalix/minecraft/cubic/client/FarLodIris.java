package io.lordalix.minecraft.cubic.client;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.uniforms.SystemTimeUniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Gives Iris shader packs the far terrain's depth texture and matrices under Voxy's names
 * ({@code vxDepthTexOpaque}, {@code vxProj} and the rest), when those are in use.
 */
public final class FarLodIris {
    private FarLodIris() {}

    public static void addSamplers(SamplerHolder samplers) {
        // Without Voxy's names nothing is registered, so the pack's vx samplers stay unbound.
        if (!FarLod.voxyDefined()) {
            return;
        }
        samplers.addDynamicSampler(
                TextureType.TEXTURE_2D,
                FarLod::depthTexture,
                null,
                "vxDepthTexOpaque",
                // The translucent slot gets the same depth texture.
                "vxDepthTexTrans");
    }

    public static void addUniforms(DynamicUniformHolder uniforms) {
        if (!FarLod.voxyDefined()) {
            return;
        }
        // Every supplier goes through current(), directly or via views(), so the far projection is
        // refreshed before any matrix is read.
        uniforms
                .uniformMatrix(UniformUpdateFrequency.PER_FRAME, "vxProj", () -> current(FarLod.projection()))
                .uniformMatrix(UniformUpdateFrequency.PER_FRAME, "vxProjInv", () -> current(FarLod.projectionInverse()))
                .uniformMatrix(
                        UniformUpdateFrequency.PER_FRAME, "vxProjPrev", () -> current(FarLod.previousProjection()))
                .uniform1i(UniformUpdateFrequency.PER_FRAME, "vxRenderDistance", FarLod::renderDistance)
                .uniformMatrix(
                        UniformUpdateFrequency.PER_FRAME,
                        "vxModelView",
                        () -> views().modelView)
                .uniformMatrix(
                        UniformUpdateFrequency.PER_FRAME,
                        "vxModelViewInv",
                        () -> views().modelViewInverse)
                .uniformMatrix(
                        UniformUpdateFrequency.PER_FRAME,
                        "vxModelViewPrev",
                        () -> views().previousModelView)
                .uniformMatrix(
                        UniformUpdateFrequency.PER_FRAME,
                        "vxViewProj",
                        () -> views().viewProjection)
                .uniformMatrix(
                        UniformUpdateFrequency.PER_FRAME,
                        "vxViewProjInv",
                        () -> views().viewProjectionInverse)
                .uniformMatrix(
                        UniformUpdateFrequency.PER_FRAME,
                        "vxViewProjPrev",
                        () -> views().previousViewProjection);
    }

    /** A copy of the far projection, brought up to date with the current gbuffer projection first. */
    public static Matrix4f dhProjection() {
        return new Matrix4f(current(FarLod.projection()));
    }

    /** The far terrain's depth texture. */
    public static int dhDepthTexture() {
        return FarLod.depthTexture();
    }

    private static final class Views {
        final Matrix4f modelView = new Matrix4f();
        final Matrix4f modelViewInverse = new Matrix4f();
        final Matrix4f previousModelView = new Matrix4f();
        final Matrix4f viewProjection = new Matrix4f();
        final Matrix4f viewProjectionInverse = new Matrix4f();
        final Matrix4f previousViewProjection = new Matrix4f();
        /**
         * Starts at a value the counter is unlikely to hold, so the first read recomputes.
         */
        int frame = Integer.MIN_VALUE;
        /**
         * False until the first recomputation; it decides whether the previous matrices come from
         * the last frame or copy the current ones.
         */
        boolean seen;
    }

    private static final Views VIEWS = new Views();

    /**
     * The model-view and view-projection matrices, their inverses and last frame's values,
     * recomputed on the first read of each frame. On the very first frame the previous matrices
     * equal the current ones.
     */
    private static Views views() {
        int frame = SystemTimeUniforms.COUNTER.getAsInt();
        Views views = VIEWS;
        // Keyed on the frame counter, so the six matrix uniforms read in one frame share a single
        // recomputation.
        if (frame != views.frame) {
            views.frame = frame;
            Matrix4fc projection = current(FarLod.projection());
            Matrix4fc view = CapturedRenderingState.INSTANCE.getGbufferModelView();
            // Must run before the current matrices are overwritten below, or "previous" would
            // equal "current".
            if (views.seen) {
                views.previousModelView.set(views.modelView);
                views.previousViewProjection.set(views.viewProjection);
            }
            // With no captured model view, the last one is kept. Before the first capture that is
            // the identity.
            if (view != null) {
                views.modelView.set(view);
            }
            views.modelView.invert(views.modelViewInverse);
            // View-projection = projection × model-view, written into viewProjection; the
            // projection itself is left unchanged.
            projection.mul(views.modelView, views.viewProjection);
            views.viewProjection.invert(views.viewProjectionInverse);
            // On the first frame there is no last frame, so the previous matrices copy the current
            // ones.
            if (!views.seen) {
                views.previousModelView.set(views.modelView);
                views.previousViewProjection.set(views.viewProjection);
                views.seen = true;
            }
        }
        return views;
    }

    /**
     * Brings the far projections up to date with Iris' captured gbuffer projection, then returns
     * the given matrix.
     */
    private static Matrix4fc current(Matrix4fc matrix) {
        // The matrix argument is fetched before this update runs. Callers get fresh values only if
        // the update changes that same object.
        FarLod.projectIfNeeded(CapturedRenderingState.INSTANCE.getGbufferProjection());
        return matrix;
    }

    static void unbindSampler(int unit) {
        // Sampler object 0 means none, so the unit falls back to the bound texture's own sampling
        // parameters.
        IrisRenderSystem.bindSamplerToUnit(unit, 0);
    }

    /**
     * The pack's sun path rotation.
     *
     * @return the pipeline's sun path rotation, or zero when there is no pipeline
     */
    static float sunPathRotation() {
        WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
        // With no pipeline the sun path is not rotated.
        return pipeline == null ? 0 : pipeline.getSunPathRotation();
    }
}
