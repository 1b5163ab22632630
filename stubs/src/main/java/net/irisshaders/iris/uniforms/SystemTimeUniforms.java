// Stand-in for Iris (an absent mod, not served by any registry): the time uniforms; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.uniforms;

import java.util.function.IntSupplier;

/** Frame counter and time uniforms. */
public final class SystemTimeUniforms {
    /** The frame counter. */
    public static final IntSupplier COUNTER = () -> 0;

    private SystemTimeUniforms() {
    }
}
