// Stand-in for Iris (an absent mod, not served by any registry): a uniform collector; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.uniform;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.joml.Matrix4fc;

/** Takes uniforms by name; the stand-in keeps none. */
public interface UniformHolder {

    default UniformHolder uniform1i(UniformUpdateFrequency frequency, String name, IntSupplier value) {
        // Both defaults drop the value supplier; Iris registers such uniforms.
        return this;
    }

    default UniformHolder uniformMatrix(UniformUpdateFrequency frequency, String name, Supplier<Matrix4fc> value) {
        return this;
    }
}
