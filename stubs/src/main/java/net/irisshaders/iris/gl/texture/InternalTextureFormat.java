// Stand-in for Iris (an absent mod, not served by any registry): a texture format; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.texture;

/** A GL internal texture format. */
public enum InternalTextureFormat {
    /**
     * Only four of Iris' many formats.
     */
    RGBA,
    RGBA8,
    RGBA16F,
    R32F
}
