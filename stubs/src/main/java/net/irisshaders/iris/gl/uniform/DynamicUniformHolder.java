// Stand-in for Iris (an absent mod, not served by any registry): a uniform collector for changing values; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.uniform;

import net.irisshaders.iris.gl.state.ValueUpdateNotifier;

/** Takes uniforms whose values change when told. */
public interface DynamicUniformHolder extends UniformHolder {

    DynamicUniformHolder addDynamicUniform(Uniform uniform, ValueUpdateNotifier notifier);
}
