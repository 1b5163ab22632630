// Stand-in for Iris (an absent mod, not served by any registry): a pack's directives; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.properties;

import java.util.Map;

/** Settings a pack declares for all its programs. */
public class PackDirectives {

    /** Custom textures by stage and sampler name. */
    public Map<Object, String> getTextureMap() {
        // Always empty; Iris returns the pack's map.
        return Map.of();
    }
}
