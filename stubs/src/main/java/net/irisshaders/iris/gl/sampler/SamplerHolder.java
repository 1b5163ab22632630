// Stand-in for Iris (an absent mod, not served by any registry): sampler bindings; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.sampler;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.state.ValueUpdateNotifier;
import net.irisshaders.iris.gl.texture.TextureType;

/** Takes sampler bindings for a program. */
public interface SamplerHolder {

    /** Binds a texture that may change to the samplers named; false when none is used. */
    boolean addDynamicSampler(TextureType type, IntSupplier texture, ValueUpdateNotifier notifier, String... names);
}
