// Stand-in for Iris (an absent mod, not served by any registry): the captured camera matrices; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.uniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Matrices Iris captured from the frame being drawn. */
public final class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    private CapturedRenderingState() {
    }

    /** The world model-view matrix; none captured here. */
    public Matrix4fc getGbufferModelView() {
        return null;
    }

    /** The world projection matrix; identity here. */
    public Matrix4fc getGbufferProjection() {
        // A new identity matrix each call, not Iris' captured projection.
        return new Matrix4f();
    }
}
