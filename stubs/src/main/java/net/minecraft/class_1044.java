// Stand-in for Minecraft's AbstractTexture (intermediary class_1044): a texture name handed out on first use; binding does nothing.
package net.minecraft;

import com.mojang.blaze3d.platform.TextureUtil;

public abstract class class_1044 implements AutoCloseable {
    protected int field_5204 = -1;

    public int method_4624() {
        if (field_5204 == -1) {
            field_5204 = TextureUtil.generateTextureId();
        }
        return field_5204;
    }

    public void method_4528() {
        if (field_5204 != -1) {
            TextureUtil.releaseTextureId(field_5204);
            field_5204 = -1;
        }
    }

    public void method_23207() {
        method_4624();
    }

    @Override
    public void close() {
    }
}
