// Stand-in for Iris (an absent mod, not served by any registry): a program's uniforms; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.program;

import java.util.OptionalInt;

import net.irisshaders.iris.gl.state.ValueUpdateNotifier;
import net.irisshaders.iris.gl.uniform.DynamicLocationalUniformHolder;
import net.irisshaders.iris.gl.uniform.LocationalUniformHolder;
import net.irisshaders.iris.gl.uniform.Uniform;
import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformType;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;

/** The uniforms uploaded for one program. */
public class ProgramUniforms {

    public static Builder builder(String name, int program) {
        return new Builder();
    }

    /** Clears Iris' record of the active uniforms. */
    public static void clearActiveUniforms() {
    }

    public void update() {
    }

    public void removeListeners() {
    }

    /** Collects a program's uniforms. */
    public static class Builder implements DynamicLocationalUniformHolder {
        @Override
        public DynamicLocationalUniformHolder addDynamicUniform(Uniform uniform, ValueUpdateNotifier notifier) {
            // The uniform is dropped, not kept as in Iris.
            return this;
        }

        @Override
        public LocationalUniformHolder addUniform(UniformUpdateFrequency frequency, Uniform uniform) {
            return this;
        }

        @Override
        public OptionalInt location(String name, UniformType type) {
            // Always empty here; Iris looks up the uniform's GL location in the program.
            return OptionalInt.empty();
        }

        @Override
        public UniformHolder externallyManagedUniform(String name, UniformType type) {
            return this;
        }

        public ProgramUniforms buildUniforms() {
            // Holds no uniforms, so update uploads nothing, unlike Iris.
            return new ProgramUniforms();
        }
    }
}
