// Stand-in for Iris (an absent mod, not served by any registry): a uniform's update rate; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.uniform;

/** How often a uniform is updated. */
public enum UniformUpdateFrequency {
    ONCE,
    PER_TICK,
    PER_FRAME,
    CUSTOM
}
