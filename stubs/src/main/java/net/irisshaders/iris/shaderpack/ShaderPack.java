// Stand-in for Iris (an absent mod, not served by any registry): a shader pack; holds its option values, reads no programs.
package net.irisshaders.iris.shaderpack;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Map;

import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;

/** A loaded shader pack: its options take up the values they were given; no programs are read. */
public class ShaderPack {
    private final ShaderPackOptions options;

    /** The pack whose shaders directory is root, with the option values changed from the pack's defaults. */
    public ShaderPack(Path root, Map<String, String> changedConfigs, ImmutableList<StringPair> environmentDefines,
            boolean isZip) throws IOException {
        if (!Files.isDirectory(root)) {
            throw new NoSuchFileException(root.toString());
        }
        this.options = new ShaderPackOptions(changedConfigs);
    }

    public ProgramSet getProgramSet(NamespacedId dimension) {
        return null;
    }

    public IdMap getIdMap() {
        return null;
    }

    public ShaderPackOptions getShaderPackOptions() {
        return options;
    }
}
