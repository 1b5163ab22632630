// Stand-in for Minecraft's TextureUtil (com.mojang.blaze3d.platform): hands out texture names; never calls GL.
package com.mojang.blaze3d.platform;

public final class TextureUtil {
    private TextureUtil() {
    }

    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int id) {
    }

    /**
     * Uploads nothing; Minecraft allocates GL storage here.
     */
    public static void prepareImage(int id, int width, int height) {
    }
}
