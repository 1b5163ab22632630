// Stand-in for Iris (an absent mod, not served by any registry): Iris' GL helpers; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl;

/** GL calls Iris wraps. */
public final class IrisRenderSystem {
    private IrisRenderSystem() {
    }

    /** Binds a sampler object to a texture unit; nothing here. */
    public static void bindSamplerToUnit(int unit, int sampler) {
    }
}
