// Stand-in for Iris (an absent mod, not served by any registry): a shader pack; holds its option values and one program set
// for the pack folder, whose files it reads on request.
package net.irisshaders.iris.shaderpack;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Map;

import net.irisshaders.iris.shaderpack.include.AbsolutePackPath;

import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.properties.ShaderProperties;

/** A loaded shader pack: its options take up the values they were given; its program set is the pack folder's. */
public class ShaderPack {
    private final ShaderPackOptions options;
    private final ProgramSet base;

    /** The pack whose shaders directory is root, with the option values changed from the pack's defaults. */
    public ShaderPack(Path root, Map<String, String> changedConfigs, ImmutableList<StringPair> environmentDefines,
            boolean isZip) throws IOException {
        if (!Files.isDirectory(root)) {
            throw new NoSuchFileException(root.toString());
        }
        // environmentDefines and isZip are ignored, and changed values are kept without checking
        // them against the pack's options.
        this.options = new ShaderPackOptions(changedConfigs);
        this.base = new ProgramSet(AbsolutePackPath.fromAbsolutePath("/"), path -> {
            try {
                return Files.readString(root.resolve(path.getPathString().substring(1)));
            } catch (IOException missing) {
                return null;
            }
        }, new ShaderProperties(), this);
    }

    public ProgramSet getProgramSet(NamespacedId dimension) {
        // The same set for every dimension; Iris picks a set per dimension.
        return base;
    }

    public IdMap getIdMap() {
        // Null; Iris returns the pack's id tables.
        return null;
    }

    public ShaderPackOptions getShaderPackOptions() {
        return options;
    }
}
