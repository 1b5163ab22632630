// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): keeps its NativeImage; uploads do nothing.
package net.minecraft;

import com.mojang.blaze3d.platform.TextureUtil;

public class class_1043 extends class_1044 {
    private class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
        TextureUtil.prepareImage(method_4624(), image.method_4307(), image.method_4323());
    }

    public class_1043(int width, int height, boolean useStb) {
        this.image = new class_1011(width, height, useStb);
        TextureUtil.prepareImage(method_4624(), width, height);
    }

    /** Uploads the image to the texture: nothing to do without GL. */
    public void method_4524() {
        method_23207();
    }

    public class_1011 method_4525() {
        return image;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            method_4528();
            image = null;
        }
    }
}
