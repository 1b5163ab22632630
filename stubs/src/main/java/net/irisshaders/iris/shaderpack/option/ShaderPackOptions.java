// Stand-in for Iris (an absent mod, not served by any registry): a pack's options and their values.
package net.irisshaders.iris.shaderpack.option;

import java.util.Map;

/** A shader pack's options and the values they take. */
public class ShaderPackOptions {
    private final Map<String, String> values;

    public ShaderPackOptions(Map<String, String> values) {
        this.values = Map.copyOf(values);
    }

    public OptionSet getOptionSet() {
        // A fresh empty set each call, ignoring the values.
        return new OptionSet();
    }

    /** The values in use by name (Iris keeps them as option values). */
    public Map<String, String> getOptionValues() {
        return values;
    }
}
