// Stand-in for Iris (an absent mod, not served by any registry): the shader mod's entry class; does nothing useful, only lets the mod compile.
package net.irisshaders.iris;

import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/** Iris' global state: no pack, no pipeline. */
public final class Iris {
    private static final PipelineManager PIPELINES = new PipelineManager();
    private static final IrisConfig CONFIG = new IrisConfig();

    private Iris() {
    }

    public static PipelineManager getPipelineManager() {
        return PIPELINES;
    }

    /** The loaded shader pack; none here. */
    public static Optional<ShaderPack> getCurrentPack() {
        return Optional.empty();
    }

    public static String getCurrentPackName() {
        return "(off)";
    }

    public static NamespacedId getCurrentDimension() {
        return new NamespacedId("minecraft", "overworld");
    }

    public static IrisConfig getIrisConfig() {
        return CONFIG;
    }

    public static Path getShaderpacksDirectory() {
        return Path.of("shaderpacks");
    }

    /** Whether a shader pack is in use; never here. */
    public static boolean isPackInUseQuick() {
        return false;
    }

    /** Reloads the shader pack; nothing to reload here. */
    public static void reload() throws IOException {
    }
}
