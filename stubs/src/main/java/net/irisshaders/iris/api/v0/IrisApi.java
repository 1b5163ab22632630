// Stand-in for Iris (an absent mod, not served by any registry): Iris' public API; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.api.v0;

/** Iris' public API. */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    /** Whether the shadow pass is being drawn; never here. */
    public boolean isRenderingShadowPass() {
        // Always false, unlike Iris during its shadow pass.
        return false;
    }
}
