// Stand-in for Iris (an absent mod, not served by any registry): a shader pack; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;

/** A loaded shader pack; never made here. */
public abstract class ShaderPack {

    public abstract ProgramSet getProgramSet(NamespacedId dimension);

    public abstract IdMap getIdMap();

    public abstract ShaderPackOptions getShaderPackOptions();
}
