// Stand-in for Iris (an absent mod, not served by any registry): a texture target; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.texture;

/** A GL texture target. */
public enum TextureType {
    TEXTURE_1D,
    TEXTURE_2D,
    TEXTURE_2D_ARRAY,
    TEXTURE_3D
}
