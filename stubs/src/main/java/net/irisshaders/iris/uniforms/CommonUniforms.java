// Stand-in for Iris (an absent mod, not served by any registry): the common uniforms; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.uniforms;

import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.shaderpack.IdMap;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;

/** The uniforms every program gets. */
public final class CommonUniforms {
    private CommonUniforms() {
    }

    /**
     * Adds nothing here; Iris registers its shared uniforms on the holder.
     */
    public static void addCommonUniforms(DynamicUniformHolder uniforms, IdMap idMap, PackDirectives directives,
                                         FrameUpdateNotifier updateNotifier, FogMode fogMode) {
    }
}
