// Stand-in for Iris (an absent mod, not served by any registry): a fog mode; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.state;

/** How fog is applied. */
public enum FogMode {
    OFF,
    PER_VERTEX,
    PER_FRAGMENT
}
