// Stand-in for Iris (an absent mod, not served by any registry): the shader mod's entry class; loads a pack's options from a folder, renders nothing.
package net.irisshaders.iris;

import com.google.common.collect.ImmutableList;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/** Iris' global state: the pack loaded from the shader pack folder, if any; no pipeline. */
public final class Iris {
    private static final PipelineManager PIPELINES = new PipelineManager();
    private static final IrisConfig CONFIG = new IrisConfig();
    private static ShaderPack currentPack;
    private static String currentPackName = "(off)";

    private Iris() {
    }

    public static PipelineManager getPipelineManager() {
        return PIPELINES;
    }

    public static Optional<ShaderPack> getCurrentPack() {
        return Optional.ofNullable(currentPack);
    }

    public static String getCurrentPackName() {
        return currentPackName;
    }

    public static NamespacedId getCurrentDimension() {
        // Always the overworld here, whereas Iris reports the dimension of the world the client is
        // currently in.
        return new NamespacedId("minecraft", "overworld");
    }

    public static IrisConfig getIrisConfig() {
        return CONFIG;
    }

    public static Path getShaderpacksDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve("shaderpacks");
    }

    /** Whether a shader pack is in use. */
    public static boolean isPackInUseQuick() {
        return currentPack != null;
    }

    /** Drops the pack and loads the chosen one again (Iris also rebuilds its pipeline). */
    public static void reload() throws IOException {
        currentPack = null;
        currentPackName = "(off)";
        // The chosen pack is loaded without first checking whether shaders are switched on in the
        // config, a check Iris makes before loading and which leaves shaders off when it fails.
        Optional<String> name = CONFIG.getShaderPackName();
        if (name.isPresent() && loadExternalShaderpack(name.get())) {
            currentPackName = name.get();
        }
    }

    /**
     * Loads the pack of that name from the shader pack folder with the option values in its .txt beside it, then
     * writes back the values the pack took up (Iris also reads zip packs and takes queued option changes).
     */
    @SuppressWarnings("unchecked")
    private static boolean loadExternalShaderpack(String name) {
        Path shaderPackRoot = getShaderpacksDirectory().resolve(name);
        Path shaderPackConfigTxt = getShaderpacksDirectory().resolve(name + ".txt");
        boolean isZip = false;
        Path shaderPackPath = shaderPackRoot.resolve("shaders");
        if (!Files.exists(shaderPackPath)) {
            return false;
        }
        Map<String, String> changedConfigs = tryReadConfigProperties(shaderPackConfigTxt)
                .map(properties -> (Map<String, String>) (Object) properties).orElse(new HashMap<>());
        try {
            currentPack = new ShaderPack(shaderPackPath, changedConfigs, ImmutableList.of(), isZip);
            Properties configsToSave = new Properties();
            currentPack.getShaderPackOptions().getOptionValues().forEach(configsToSave::setProperty);
            tryUpdateConfigPropertiesFile(shaderPackConfigTxt, configsToSave);
        } catch (IOException | RuntimeException failed) {
            System.out.println("[host] Iris could not load the shader pack " + name + ": " + failed);
            currentPack = null;
            return false;
        }
        return true;
    }

    /** The option values saved for a pack; empty ones when there is no file, none when it cannot be read. */
    private static Optional<Properties> tryReadConfigProperties(Path path) {
        Properties properties = new Properties();
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                properties.load(in);
            } catch (IOException unreadable) {
                return Optional.empty();
            }
        }
        return Optional.of(properties);
    }

    /** Saves a pack's option values; no file when there are none. */
    private static void tryUpdateConfigPropertiesFile(Path path, Properties properties) {
        try {
            if (properties.isEmpty()) {
                Files.deleteIfExists(path);
                return;
            }
            try (OutputStream out = Files.newOutputStream(path)) {
                properties.store(out, null);
            }
        } catch (IOException unwritable) {
            // Left as it was.
        }
    }
}
