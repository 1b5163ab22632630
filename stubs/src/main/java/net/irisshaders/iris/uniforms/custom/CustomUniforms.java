// Stand-in for Iris (an absent mod, not served by any registry): a pack's custom uniforms; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.uniforms.custom;

import net.irisshaders.iris.gl.uniform.LocationalUniformHolder;

/** The custom uniforms and variables a pack defines. */
public class CustomUniforms {

    public boolean hasVariable(String name) {
        // Always false, and getVariable always null; Iris looks up the pack's variables.
        return false;
    }

    /** The variable named {@code name}, or null. */
    public Object getVariable(String name) {
        return null;
    }

    public void assignTo(LocationalUniformHolder targetHolder) {
    }

    public void mapholderToPass(LocationalUniformHolder holder, Object pass) {
    }

    public void push(Object pass) {
    }
}
