// Stand-in for Iris (an absent mod, not served by any registry): a pack's properties file; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.properties;

/** A pack's {@code shaders.properties}. */
public class ShaderProperties {
}
