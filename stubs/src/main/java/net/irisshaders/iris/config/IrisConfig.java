// Stand-in for Iris (an absent mod, not served by any registry): Iris' settings: the shader pack chosen.
package net.irisshaders.iris.config;

import java.util.Optional;

/** Iris' settings: the shader pack chosen, none until one is set. */
public class IrisConfig {
    private String shaderPackName;

    public Optional<String> getShaderPackName() {
        return Optional.ofNullable(shaderPackName);
    }

    public void setShaderPackName(String name) {
        this.shaderPackName = name;
    }
}
