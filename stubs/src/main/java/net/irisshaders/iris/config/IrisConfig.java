// Stand-in for Iris (an absent mod, not served by any registry): Iris' settings; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.config;

import java.util.Optional;

/** Iris' settings: no pack chosen. */
public class IrisConfig {

    public Optional<String> getShaderPackName() {
        return Optional.empty();
    }
}
