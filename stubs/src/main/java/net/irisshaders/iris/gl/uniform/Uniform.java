// Stand-in for Iris (an absent mod, not served by any registry): a uniform; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.uniform;

/** One uniform of a program. */
public abstract class Uniform {
}
