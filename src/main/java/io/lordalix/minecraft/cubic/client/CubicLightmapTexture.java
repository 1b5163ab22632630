/*
 * Moves this lightmap's upload target through a LightmapRing of extra 16x16 textures, and falls
 * back to the original texture whenever conditions are not met. On the first eligible upload,
 * method_4524 reads the original's storage format and sampler state through captureParameters.
 * allocate copies that state onto each new ring texture, and the ring decides when to call
 * allocate and discard. field_5204 holds whichever texture is current, and shader texture slot 2
 * is repointed along with it. restore hands field_5204 back to the original, releases the ring and
 * clears the captured state, so the next activation captures it again.
 */
package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.minecraft.diagnostics.PerfFailures;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.class_1011;
import net.minecraft.class_1043;

import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL33C;

/**
 * Lightmap texture that uploads into a ring of textures with the original's storage format and sampler state,
 * falling back to the original texture whenever the ring is not usable.
 */
public final class CubicLightmapTexture extends class_1043 {
    /**
     * On unless the lordalix.cubic.lightmapRing property is exactly "false"; any other value, or
     * none, leaves it true.
     */
    public static final boolean ENABLED = !"false".equals(System.getProperty("lordalix.cubic.lightmapRing"));

    private static final int[] INT_PARAMETERS = {
            GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_TEXTURE_MAG_FILTER,
            GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_TEXTURE_WRAP_T,
            GL12C.GL_TEXTURE_BASE_LEVEL, GL12C.GL_TEXTURE_MAX_LEVEL,
            GL14C.GL_TEXTURE_COMPARE_MODE, GL14C.GL_TEXTURE_COMPARE_FUNC,
            GL33C.GL_TEXTURE_SWIZZLE_R, GL33C.GL_TEXTURE_SWIZZLE_G,
            GL33C.GL_TEXTURE_SWIZZLE_B, GL33C.GL_TEXTURE_SWIZZLE_A
    };
    private static final int[] FLOAT_PARAMETERS = {
            GL12C.GL_TEXTURE_MIN_LOD, GL12C.GL_TEXTURE_MAX_LOD, GL14C.GL_TEXTURE_LOD_BIAS
    };

    private final LightmapRing ring = new LightmapRing();
    private final IntSupplier allocate = this::allocate;
    private final IntConsumer discard = this::discard;
    private int[] intParameters;
    private float[] floatParameters;
    private float[] border;
    private int storageFormat;
    /**
     * NaN means the anisotropic filtering extension was absent at capture time, so allocate sets
     * no anisotropy.
     */
    private float anisotropy = Float.NaN;
    /**
     * Set for the duration of method_4524, so method_4624 does not restore the ring if it is
     * reached during the inherited upload.
     */
    private boolean uploading;
    /**
     * Once set, eligible stays false for the life of this texture, so a single failure disables
     * the ring for good.
     */
    private boolean failed;

    public CubicLightmapTexture(int width, int height, boolean clear) {
        super(width, height, clear);
    }

    private boolean eligible() {
        var pixels = method_4525();
        return !failed && pixels != null && pixels.method_4307() == 16 && pixels.method_4323() == 16
                && pixels.method_4318() == class_1011.class_1012.field_4997 && ClientCubeWorld.current() != null
                && !ShaderBlocks.packInUse() && GL.getCapabilities().OpenGL33;
    }

    private void captureParameters(int original) {
        GlStateManager._bindTexture(original);
        // Only a single-level 16x16 texture is copied; anything else throws, and method_4524
        // catches that as a failure.
        if (GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_WIDTH) != 16
                || GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_HEIGHT) != 16
                || GL11C.glGetTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_BASE_LEVEL) != 0
                || GL11C.glGetTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL) != 0) {
            throw new IllegalStateException("Unsupported lightmap storage");
        }
        storageFormat = GL11C.glGetTexLevelParameteri(
                GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT);
        anisotropy = GL.getCapabilities().GL_EXT_texture_filter_anisotropic
                ? GL11C.glGetTexParameterf(GL11C.GL_TEXTURE_2D,
                EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT)
                : Float.NaN;
        intParameters = new int[INT_PARAMETERS.length];
        for (int i = 0; i < intParameters.length; i++) {
            intParameters[i] = GL11C.glGetTexParameteri(GL11C.GL_TEXTURE_2D, INT_PARAMETERS[i]);
        }
        floatParameters = new float[FLOAT_PARAMETERS.length];
        for (int i = 0; i < floatParameters.length; i++) {
            floatParameters[i] = GL11C.glGetTexParameterf(GL11C.GL_TEXTURE_2D, FLOAT_PARAMETERS[i]);
        }
        border = new float[4];
        GL11C.glGetTexParameterfv(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_BORDER_COLOR, border);
    }

    private int allocate() {
        int texture = TextureUtil.generateTextureId();
        if (texture == 0 || texture == -1) throw new IllegalStateException("Lightmap texture allocation failed");
        try {
            TextureUtil.prepareImage(texture, 16, 16);
            // prepareImage leaves the new texture bound, so these queries check that its storage
            // matches the captured format and size.
            if (GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_WIDTH) != 16
                    || GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_HEIGHT) != 16
                    || GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0,
                    GL11C.GL_TEXTURE_INTERNAL_FORMAT) != storageFormat) {
                throw new IllegalStateException("Lightmap backing storage unavailable");
            }
            if (!Float.isNaN(anisotropy)) {
                GlStateManager._texParameter(GL11C.GL_TEXTURE_2D,
                        EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, anisotropy);
            }
            for (int i = 0; i < intParameters.length; i++) {
                GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, INT_PARAMETERS[i], intParameters[i]);
            }
            for (int i = 0; i < floatParameters.length; i++) {
                GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, FLOAT_PARAMETERS[i], floatParameters[i]);
            }
            GL11C.glTexParameterfv(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_BORDER_COLOR, border);
            return texture;
        } catch (RuntimeException failure) {
            try {
                TextureUtil.releaseTextureId(texture);
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    private void discard(int texture) {
        TextureUtil.releaseTextureId(texture);
    }

    private void restore(boolean synchronize) {
        if (!ring.active()) return;
        // Looks up the original texture behind the current ring texture before field_5204 is
        // overwritten.
        int original = ring.original(field_5204);
        if (ring.owns(RenderSystem.getShaderTexture(2))) RenderSystem.setShaderTexture(2, original);
        field_5204 = original;
        try {
            ring.release(discard);
        } finally {
            // Clearing the captured state here, even if release throws, forces captureParameters
            // to run on the next activation.
            intParameters = null;
            floatParameters = null;
            border = null;
        }
        // Earlier uploads went into ring textures, so the original is uploaded again to hold the
        // current pixels.
        if (synchronize && method_4525() != null) super.method_4524();
    }

    @Override
    public void method_4524() {
        uploading = true;
        try {
            if (eligible()) {
                try {
                    int current = super.method_4624();
                    // State is captured only when the ring starts, from the texture that is
                    // current at that moment.
                    if (!ring.active()) captureParameters(current);
                    field_5204 = ring.advance(current, allocate, discard);
                    // Slot 2 is repointed only if it still refers to the texture being replaced,
                    // so other textures bound there are left alone.
                    if (RenderSystem.getShaderTexture(2) == current) {
                        RenderSystem.setShaderTexture(2, field_5204);
                    }
                } catch (RuntimeException failure) {
                    failed = true;
                    PerfFailures.record(PerfFailures.Stage.LIGHTMAP_TEXTURE, failure);
                    restore(false);
                }
            } else {
                restore(false);
            }
            // Runs on every path, after field_5204 has been advanced or restored, so the pixels
            // always reach the texture now current.
            super.method_4524();
        } finally {
            uploading = false;
        }
    }

    @Override
    public int method_4624() {
        // ring is null if this runs from the superclass constructor, before field initializers.
        // When the ring is active but no longer eligible, the call restores and resynchronizes the
        // original before returning its id.
        if (ring != null && ring.active() && !uploading && !eligible()) restore(true);
        return super.method_4624();
    }

    @Override
    public void method_4528() {
        // Off the render thread, the same call is queued for the render thread, because restore
        // and the inherited method issue GL calls.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(this::method_4528);
            return;
        }
        try {
            restore(false);
        } finally {
            super.method_4528();
        }
    }

}
