/*
 * Keeps a private texture holding a copy of the depth buffer of whichever draw framebuffer is
 * bound on the render thread. The first approach blits into a framebuffer whose texture mirrors
 * the source's depth format. If GL reports an error on a frame that (re)allocated the texture,
 * copying switches for good to glCopyTexSubImage2D into a 32-bit float depth texture and retries
 * once. A second failure disables every later copy. The GL handles, size, format and both flags
 * are static and shared by all callers of copy and texture.
 */
package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.minecraft.LordaLixMod;

import java.nio.FloatBuffer;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

public final class FarBlockDepth {
    /**
     * GL texture name, 0 until the first allocation; kept across resizes and format changes.
     */
    private static int texture;
    /**
     * Blit destination only; the texture is its depth (and, for combined formats, stencil)
     * attachment.
     */
    private static int framebuffer;
    private static int width;
    private static int height;
    /**
     * Internal format of the current texture storage; a different wanted format forces
     * reallocation.
     */
    private static int format;
    /**
     * Set once the blit path fails; never cleared.
     */
    private static boolean copying;
    /**
     * Once set, copy returns false without touching GL.
     */
    private static boolean failed;

    private FarBlockDepth() {
    }

    public static int texture() {
        return texture;
    }

    // Copies the depth of the game's main render target into the texture.
    public static boolean copy() {
        class_276 target = class_310.method_1551().method_1522();
        return copy(target.field_1482, target.field_1481);
    }

    static boolean copy(int width, int height) {
        if (failed) return false;
        RenderSystem.assertOnRenderThread();
        int main = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        // Framebuffer 0, the default one, is never copied.
        if (main == 0) return false;

        // A depth blit needs matching formats, so the blit path mirrors the source; sourceFormat
        // returns 0 when no matching format is known, which makes copy return false.
        int wanted = copying ? GL30C.GL_DEPTH_COMPONENT32F : sourceFormat();
        if (wanted == 0) return false;

        boolean created = texture == 0 || width != FarBlockDepth.width || height != FarBlockDepth.height || wanted != format;
        if (created) {
            allocate(width, height, wanted);
            // Drains errors queued by earlier GL work, so the check after the copy sees only
            // errors from this allocation and copy.
            while (GL11C.glGetError() != GL11C.GL_NO_ERROR) {
            }
        }

        // The read binding is saved and restored; the draw binding ends up back on main in both
        // paths.
        int reading = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        boolean originalDepthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
        // The depth mask and scissor test would restrict the copy; lift both and
        // restore them afterwards.
        boolean scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
        GL11C.glDepthMask(true);
        if (scissor) GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main);
        if (copying) {
            int activeTexture = GlStateManager._getActiveTexture();
            // Unit 0 is selected and its old binding restored so the game's texture state is left
            // as it was.
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            int previousTexture = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
            // Copies width by height depth values from the read framebuffer's origin into the
            // texture.
            GL11C.glCopyTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, previousTexture);
            GlStateManager._activeTexture(activeTexture);
        } else {
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
            // GL_NEAREST is the only filter a depth blit accepts.
            GL30C.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11C.GL_DEPTH_BUFFER_BIT, GL11C.GL_NEAREST);
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, main);
        }
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, reading);
        if (scissor) GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        GL11C.glDepthMask(originalDepthMask);

        // Errors are probed only on frames that allocated. A failed blit sets copying, and the
        // recursive call reallocates, because the wanted format becomes DEPTH_COMPONENT32F, and
        // probes again; failing there sets failed.
        if (created && GL11C.glGetError() != GL11C.GL_NO_ERROR) {
            if (!copying) {
                copying = true;
                LordaLixMod.LOGGER.info("The game's depth does not blit into a matching format; far terrain copies it instead");
                return copy(width, height);
            }
            failed = true;
            LordaLixMod.LOGGER.warn("Could not copy the game's depth; far terrain may cover nearby blocks while they load");
            return false;
        }
        return true;
    }

    private static int sourceFormat() {
        // Queries the depth attachment of the currently bound draw framebuffer, which is main when
        // called from copy.
        int objectType = GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        if (objectType == GL11C.GL_NONE) return 0;

        int depth = GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_FRAMEBUFFER_ATTACHMENT_DEPTH_SIZE);
        int stencil = GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_FRAMEBUFFER_ATTACHMENT_STENCIL_SIZE);
        int kind = GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_FRAMEBUFFER_ATTACHMENT_COMPONENT_TYPE);
        // A 32-bit float depth matches only with 0 or 8 stencil bits; other stencil sizes give 0.
        if (kind == GL11C.GL_FLOAT && depth == 32) return stencil == 8 ? GL30C.GL_DEPTH32F_STENCIL8 : stencil == 0 ? GL30C.GL_DEPTH_COMPONENT32F : 0;
        if (kind != GL30C.GL_UNSIGNED_NORMALIZED) return 0;

        if (depth == 24) return stencil == 8 ? GL30C.GL_DEPTH24_STENCIL8 : stencil == 0 ? GL14C.GL_DEPTH_COMPONENT24 : 0;
        // Normalized 16- and 32-bit depth match only without stencil; for example depth 16 with
        // stencil 8 gives 0.
        return stencil != 0 ? 0 : depth == 16 ? GL14C.GL_DEPTH_COMPONENT16 : depth == 32 ? GL14C.GL_DEPTH_COMPONENT32 : 0;
    }

    private static void allocate(int width, int height, int format) {
        FarBlockDepth.width = width;
        FarBlockDepth.height = height;
        FarBlockDepth.format = format;
        if (texture == 0) texture = GL11C.glGenTextures();
        if (framebuffer == 0) framebuffer = GL30C.glGenFramebuffers();

        // Combined formats need the DEPTH_STENCIL layout with a packed type; depth-only formats
        // use FLOAT. Null data allocates storage only.
        boolean combined = format == GL30C.GL_DEPTH24_STENCIL8 || format == GL30C.GL_DEPTH32F_STENCIL8;
        int externalFormat = combined ? GL30C.GL_DEPTH_STENCIL : GL11C.GL_DEPTH_COMPONENT;
        int type = format == GL30C.GL_DEPTH24_STENCIL8
                ? GL30C.GL_UNSIGNED_INT_24_8
                : format == GL30C.GL_DEPTH32F_STENCIL8 ? GL30C.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL11C.GL_FLOAT;

        int activeTexture = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        int previousTexture = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, format, width, height, 0, externalFormat, type, (FloatBuffer) null);
        // Nearest filtering and no compare mode make sampling return raw depth values.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, GL11C.GL_NONE);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, previousTexture);
        GlStateManager._activeTexture(activeTexture);

        int binding = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, texture, 0);
        // Clearing the stencil attachment for depth-only formats detaches the texture left there
        // by an earlier combined format.
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_STENCIL_ATTACHMENT, GL11C.GL_TEXTURE_2D, combined ? texture : 0, 0);
        // The depth-only framebuffer has no colour output.
        GL20C.glDrawBuffers(GL11C.GL_NONE);
        // Restores the draw binding that was current on entry.
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, binding);
    }
}
