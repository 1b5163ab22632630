// Stand-in for Iris (an absent mod, not served by any registry): a pack's programs; holds none.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;
import java.util.function.Function;

import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.include.AbsolutePackPath;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.irisshaders.iris.shaderpack.properties.ShaderProperties;

/** The programs of a pack for one dimension. */
public class ProgramSet {

    /** The programs of the pack folder {@code directory}, whose files {@code sources} reads. */
    public ProgramSet(AbsolutePackPath directory, Function<AbsolutePackPath, String> sources,
            ShaderProperties properties, ShaderPack pack) {
    }

    public Optional<ProgramSource> get(ProgramId id) {
        // Always empty, as no files are read; Iris returns the pack's program.
        return Optional.empty();
    }

    public PackDirectives getPackDirectives() {
        return null;
    }
}
