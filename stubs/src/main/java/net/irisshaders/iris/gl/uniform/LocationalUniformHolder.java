// Stand-in for Iris (an absent mod, not served by any registry): a uniform collector with locations; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.uniform;

import java.util.OptionalInt;

/** Takes uniforms and knows where each one sits in the program. */
public interface LocationalUniformHolder extends UniformHolder {

    LocationalUniformHolder addUniform(UniformUpdateFrequency frequency, Uniform uniform);

    OptionalInt location(String name, UniformType type);

    UniformHolder externallyManagedUniform(String name, UniformType type);
}
