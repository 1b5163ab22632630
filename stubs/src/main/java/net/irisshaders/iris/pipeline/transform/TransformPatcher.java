// Stand-in for Iris (an absent mod, not served by any registry): the shader source patcher; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.pipeline.transform;

import java.util.Map;

/** Rewrites shader pack sources. */
public final class TransformPatcher {
    private TransformPatcher() {
    }

    /** The Distant Horizons terrain program's stages, patched; nothing to patch here. */
    public static Map<PatchShaderType, String> patchDHTerrain(String name, String vertex, String tessControl,
            String tessEval, String geometry, String fragment, Map<?, String> textureMap) {
        // Always throws; Iris returns the patched source per stage.
        throw new UnsupportedOperationException("Iris is not present");
    }
}
