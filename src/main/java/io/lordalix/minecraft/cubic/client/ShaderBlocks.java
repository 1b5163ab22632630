package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.platform.Loader;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import javax.annotation.Nullable;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.shadows.frustum.advanced.AdvancedShadowCullingFrustum;
import net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_4604;

/**
 * The client's access to Iris: block ids for shader packs, whether a pack is in use, and the shadow pass.
 *
 * <p>Iris is optional, so its classes are only named inside the nested holders, which load only when Iris is
 * present.</p>
 *
 * @see Loader#isModLoaded
 */
final class ShaderBlocks {
    /**
     * Checked once when this class loads. Every accessor tests it before touching a holder, so
     * IrisIds and IrisShadow stay unloaded without Iris.
     */
    static final boolean IRIS = Loader.INSTANCE.isModLoaded("iris");

    private ShaderBlocks() {
    }

    /**
     * The pack's block state ids.
     *
     * @return The ids, or {@code null} without Iris or without a pack in use.
     */
    @Nullable
    static Object2IntMap<class_2680> ids() {
        return IRIS ? IrisIds.ids() : null;
    }

    /**
     * Answers whether a shader pack is in use.
     *
     * @return Whether a pack is in use.
     */
    static boolean packInUse() {
        // The && keeps Iris from being called at all when it isn't loaded.
        return IRIS && Iris.isPackInUseQuick();
    }

    /**
     * Returns the far-shader patch for the current pack, or {@code null} without Iris.
     *
     * @return The patch, or {@code null}.
     */
    @Nullable
    static FarShaders.PackPatch voxyPatch() {
        return IRIS ? FarPackPatch.current() : null;
    }

    /**
     * Answers whether Iris is drawing the shadow pass.
     *
     * @return Whether a shadow pass is drawing.
     */
    static boolean shadowPass() {
        return IRIS && IrisApi.getInstance().isRenderingShadowPass();
    }

    /**
     * Returns the frustum Iris's shadow renderer uses, or {@code null} without Iris.
     *
     * @return The frustum.
     */
    @Nullable
    static class_4604 shadowFrustum() {
        return IRIS ? IrisShadow.frustum() : null;
    }

    /**
     * Answers whether the frustum is Iris's culling shadow frustum.
     *
     * @param frustum The frustum reported for the current shadow pass.
     * @return Whether it culls.
     */
    static boolean shadowCulls(final class_4604 frustum) {
        return IRIS && IrisShadow.culls(frustum);
    }

    /**
     * Holds the Iris shadow classes so they load only with Iris.
     */
    private static final class IrisShadow {
        /**
         * Answers whether Iris reported a culling frustum.
         *
         * @param frustum The frustum to inspect.
         * @return Whether it is an advanced shadow culling frustum.
         */
        static boolean culls(final class_4604 frustum) {
            // A null frustum gives false.
            return frustum instanceof AdvancedShadowCullingFrustum;
        }

        /**
         * Returns Iris's current shadow frustum.
         *
         * @return The Iris shadow frustum.
         */
        @Nullable
        static class_4604 frustum() {
            return ShadowRenderer.FRUSTUM;
        }
    }

    /**
     * Tells {@code builder} which block the following vertices belong to, when there are ids.
     *
     * @param builder The buffer being written.
     * @param ids     The block state ids, or {@code null}.
     * @param state   The block being drawn.
     * @param fluid   Whether a fluid renderer is writing it.
     * @param x       The block's x.
     * @param y       The block's y.
     * @param z       The block's z.
     */
    static void begin(
        final class_287 builder,
        @Nullable final Object2IntMap<class_2680> ids,
        final class_2680 state,
        final boolean fluid,
        final int x,
        final int y,
        final int z
    ) {
        // Null ids make both begin and end no-ops. Callers pass the same ids to each, so the calls
        // stay paired.
        if (ids != null) IrisIds.begin(builder, ids, state, fluid, x, y, z);
    }

    /**
     * Ends the block begun on {@code builder}, when there are ids.
     */
    static void end(
        final class_287 builder,
        @Nullable final Object2IntMap<class_2680> ids
    ) {
        if (ids != null) IrisIds.end(builder);
    }

    /**
     * Holds the Iris block id classes so they load only with Iris.
     */
    private static final class IrisIds {
        /**
         * The pack's block state ids, or {@code null} when no pack is in use.
         */
        @Nullable
        static Object2IntMap<class_2680> ids() {
            // This can be null even with Iris loaded, whenever no pack is in use.
            if (!Iris.isPackInUseQuick()) return null;

            return WorldRenderingSettings.INSTANCE.getBlockStateIds();
        }

        /**
         * Begins the block on {@code builder} if it is one Iris tracks blocks on.
         */
        static void begin(
            final class_287 builder,
            final Object2IntMap<class_2680> ids,
            final class_2680 state,
            final boolean fluid,
            final int x,
            final int y,
            final int z
        ) {
            // Builders Iris doesn't track are skipped both here and in end, so beginBlock and
            // endBlock always pair.
            if (!(builder instanceof final BlockSensitiveBufferBuilder sensitive)) return;

            // States the pack doesn't map get -1.
            sensitive.beginBlock(
                ids.getOrDefault(state, -1),
                // 1 marks a fluid, -1 anything else.
                (byte) (fluid ? 1 : -1),
                (byte) state.method_26213(),
                x,
                y,
                z
            );
        }

        /**
         * Ends the block on {@code builder} if it is one Iris tracks blocks on.
         */
        static void end(final class_287 builder) {
            if (builder instanceof final BlockSensitiveBufferBuilder sensitive) sensitive.endBlock();
        }
    }
}
