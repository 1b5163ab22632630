// Stand-in for Iris (an absent mod, not served by any registry): a pack's programs; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;
import java.util.function.Function;

import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.include.AbsolutePackPath;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.irisshaders.iris.shaderpack.properties.ShaderProperties;

/** The programs of a pack for one dimension. */
public abstract class ProgramSet {

    /** The programs of the pack folder {@code directory}, whose files {@code sources} reads. */
    protected ProgramSet(AbsolutePackPath directory, Function<AbsolutePackPath, String> sources,
            ShaderProperties properties, ShaderPack pack) {
    }

    public abstract Optional<ProgramSource> get(ProgramId id);

    public abstract PackDirectives getPackDirectives();
}
