// Stand-in for Iris (an absent mod, not served by any registry): a program's samplers; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.program;

import java.util.Set;
import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.state.ValueUpdateNotifier;
import net.irisshaders.iris.gl.texture.TextureType;

/** The samplers bound for one program. */
public class ProgramSamplers {

    public static Builder builder(int program, Set<Integer> reservedTextureUnits) {
        // Both arguments are ignored.
        return new Builder();
    }

    /** Clears Iris' record of the active samplers. */
    public static void clearActiveSamplers() {
    }

    public void update() {
    }

    public void removeListeners() {
    }

    /** Collects a program's samplers. */
    public static class Builder implements SamplerHolder {
        @Override
        public boolean addDynamicSampler(TextureType type, IntSupplier texture, ValueUpdateNotifier notifier,
                                         String... names) {
            // Always false here; Iris returns true when the program uses one of the names.
            return false;
        }

        public ProgramSamplers build() {
            return new ProgramSamplers();
        }
    }
}
