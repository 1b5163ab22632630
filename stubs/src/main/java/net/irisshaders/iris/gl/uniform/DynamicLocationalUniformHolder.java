// Stand-in for Iris (an absent mod, not served by any registry): a uniform collector; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.uniform;

import net.irisshaders.iris.gl.state.ValueUpdateNotifier;

/** Both kinds of uniform collector. */
public interface DynamicLocationalUniformHolder extends LocationalUniformHolder, DynamicUniformHolder {

    @Override
    DynamicLocationalUniformHolder addDynamicUniform(Uniform uniform, ValueUpdateNotifier notifier);
}
