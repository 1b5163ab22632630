// Stand-in for Iris (an absent mod, not served by any registry): image bindings; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.image;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.texture.InternalTextureFormat;

/** Takes image-unit bindings for a program. */
public interface ImageHolder {

    boolean hasImage(String name);

    void addTextureImage(IntSupplier textureId, InternalTextureFormat format, String name);
}
