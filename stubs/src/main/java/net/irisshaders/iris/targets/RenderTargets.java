// Stand-in for Iris (an absent mod, not served by any registry): a pipeline's render targets; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.targets;

/** A pipeline's color and depth targets. */
public class RenderTargets {
}
