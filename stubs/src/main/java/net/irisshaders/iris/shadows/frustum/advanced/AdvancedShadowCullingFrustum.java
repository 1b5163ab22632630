// Stand-in for Iris (an absent mod, not served by any registry): the shadow culling frustum; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shadows.frustum.advanced;

import net.minecraft.class_4604;

import org.joml.Matrix4f;

/** The frustum Iris culls the shadow pass with. */
public abstract class AdvancedShadowCullingFrustum extends class_4604 {

    protected AdvancedShadowCullingFrustum(Matrix4f modelView, Matrix4f projection) {
        super(modelView, projection);
    }
}
