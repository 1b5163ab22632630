// Stand-in for Minecraft's Framebuffer (intermediary class_276): a size and GL names handed out once; binding and drawing do nothing.
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

public abstract class class_276 {
    public int field_1482;
    public int field_1481;
    public int field_1480;
    public int field_1477;
    public final boolean field_1478;
    public int field_1476;
    protected int field_1475;
    protected int field_1474;

    public class_276(boolean useDepth) {
        this.field_1478 = useDepth;
    }

    /**
     * Only stores the sizes. Minecraft rebuilds and reattaches its buffers on every resize.
     */
    public void method_1234(int width, int height, boolean getError) {
        field_1480 = width;
        field_1477 = height;
        field_1482 = width;
        field_1481 = height;
        if (field_1476 == 0) {
            field_1476 = GlStateManager.glGenFramebuffers();
            field_1475 = TextureUtil.generateTextureId();
            field_1474 = field_1478 ? TextureUtil.generateTextureId() : 0;
        }
    }
}
