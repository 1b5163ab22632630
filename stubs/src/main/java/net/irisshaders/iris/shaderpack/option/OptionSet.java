// Stand-in for Iris (an absent mod, not served by any registry): a pack's option set; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.option;

import java.util.Map;

/** A shader pack's options by name. */
public class OptionSet {

    public Map<String, Object> getStringOptions() {
        // Always empty; Iris lists the pack's options.
        return Map.of();
    }
}
