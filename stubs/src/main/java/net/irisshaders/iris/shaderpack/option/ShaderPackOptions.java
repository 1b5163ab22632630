// Stand-in for Iris (an absent mod, not served by any registry): a pack's options; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.option;

/** A shader pack's options. */
public class ShaderPackOptions {

    public OptionSet getOptionSet() {
        return new OptionSet();
    }
}
