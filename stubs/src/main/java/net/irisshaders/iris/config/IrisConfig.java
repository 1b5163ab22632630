// Stand-in for Iris (an absent mod, not served by any registry): Iris' settings: the shader pack chosen, read from
// config/iris.properties.
package net.irisshaders.iris.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/** Iris' settings: the shader pack chosen, none until one is set. */
public class IrisConfig {
    private String shaderPackName;

    /** Reads the chosen pack ({@code shaderPack}) from {@code config/iris.properties}, when there is one. */
    public void initialize() throws IOException {
        // Only the shaderPack key is read; Iris also reads its other settings from this file.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("iris.properties");
        if (Files.exists(file)) {
            Properties properties = new Properties();
            try (Reader in = Files.newBufferedReader(file)) {
                properties.load(in);
            }
            shaderPackName = properties.getProperty("shaderPack");
        }
    }

    public Optional<String> getShaderPackName() {
        return Optional.ofNullable(shaderPackName);
    }

    public void setShaderPackName(String name) {
        this.shaderPackName = name;
    }
}
