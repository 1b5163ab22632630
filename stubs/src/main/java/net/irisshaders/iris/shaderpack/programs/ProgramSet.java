// Stand-in for Iris (an absent mod, not served by any registry): a pack's programs; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;

import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;

/** The programs of a pack for one dimension. */
public abstract class ProgramSet {

    public abstract Optional<ProgramSource> get(ProgramId id);

    public abstract PackDirectives getPackDirectives();
}
