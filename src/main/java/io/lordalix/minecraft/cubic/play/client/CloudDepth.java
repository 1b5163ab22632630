/*
 * Supplies the depth texture and projection that the cloud pass reads. SCENE yields the copied
 * block depth, or 0 when FarBlockDepth.copy() returns false. FAR yields the far renderer's plain
 * depth texture and projection, or 0 and the unchanged game projection when there is no current
 * world or far renderer.
 */
package io.lordalix.minecraft.cubic.play.client;

import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.client.FarBlockDepth;
import io.lordalix.minecraft.cubic.client.FarRenderer;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

interface CloudDepth {
    int texture();

    /**
     * SCENE keeps this default, so its projection is the game's own.
     */
    default Matrix4f projection(final Matrix4f game) {
        return game;
    }

    CloudDepth SCENE = () ->
            FarBlockDepth.copy() ? FarBlockDepth.texture() : 0;

    CloudDepth FAR = new CloudDepth() {
        @Override
        public int texture() {
            final FarRenderer far = far();
            return far == null ? 0 : far.plainDepthTexture();
        }

        @Override
        public Matrix4f projection(final Matrix4f game) {
            final FarRenderer far = far();
            return far == null ? game : far.plainDepthProjection(game);
        }
    };

    @Nullable
    static FarRenderer far() {
        final ClientCubeWorld world = ClientCubeWorld.current();
        return world == null ? null : world.far();
    }
}
