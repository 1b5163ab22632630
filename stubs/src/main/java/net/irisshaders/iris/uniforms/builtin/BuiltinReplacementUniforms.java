// Stand-in for Iris (an absent mod, not served by any registry): the replacement uniforms; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.uniforms.builtin;

import net.irisshaders.iris.gl.uniform.UniformHolder;

/** Uniforms standing in for removed GL built-ins. */
public final class BuiltinReplacementUniforms {
    private BuiltinReplacementUniforms() {
    }

    /**
     * Adds nothing; Iris adds its replacement uniforms.
     */
    public static void addBuiltinReplacementUniforms(UniformHolder uniforms) {
    }
}
