// Stand-in for Iris (an absent mod, not served by any registry): a program's sources; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;

import net.irisshaders.iris.shaderpack.properties.ProgramDirectives;

/** The stage sources of one pack program. */
public abstract class ProgramSource {

    public abstract String getName();

    public abstract Optional<String> getVertexSource();

    public abstract Optional<String> getGeometrySource();

    public abstract Optional<String> getTessControlSource();

    public abstract Optional<String> getTessEvalSource();

    public abstract Optional<String> getFragmentSource();

    public abstract ProgramDirectives getDirectives();
}
