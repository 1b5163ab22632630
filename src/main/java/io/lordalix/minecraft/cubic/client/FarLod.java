/*
 * Keeps a separate float depth buffer and a face-depth texture for far terrain while a shader pack
 * is in use, and runs full-screen and geometry passes over them, saving and restoring GL state
 * around each one. Within a frame the calls come in order. beginPass clears the buffers, and
 * project builds the far projection. beginDraw sends drawing to the far framebuffer with the
 * game's colour texture attached. beginPrepass, beginShade and endShade can split the draw into a
 * face-depth pass and a colour pass. endDraw smooths the depth and traces sun shadows and
 * occlusion, which the next beginDraw reprojects. Around the pack's water, beginWater merges both
 * depths for testing, beginDeepen and endDeepen write a floor into the far depth, and endWater
 * writes the water surface back into the game's own depth. All state is static and shared between
 * these calls, including texture units 6 and 7, one saved-state slot and the last projections.
 */
package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.platform.Loader;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

// Far terrain's own depth buffer under shader packs, with the passes that smooth it, merge it
// with the game's depth around water and shade it with screen-space sun shadows and occlusion.
public final class FarLod {
    /**
     * Read once at class load; any value other than "true" (case ignored) turns the far depth off,
     * and lodDefine then returns null.
     */
    private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("lordalix.far.lodDepth", "true"));
    /**
     * Near plane, in blocks, of the far projection built by project; the shaders' earth_NearFar
     * and dhNearPlane use the same value, so linearised depths agree.
     */
    static final float NEAR = 8f;

    /**
     * Unit tied to every program's earth_Game sampler by the Program constructor; bind and unbind
     * keep its old binding in previous2d.
     */
    private static final int VANILLA_UNIT = 6;
    /**
     * Unit tied to every program's earth_Far sampler; while far terrain draws it holds the
     * shadows, read through shadowUniforms' earth_SunShadows.
     */
    private static final int SCRATCH_UNIT = 7;

    /**
     * Set by lodDefine and read by the other gates; volatile, so a read on another thread sees the
     * latest call.
     */
    private static volatile boolean defined;

    /**
     * Size of all four textures, set by resize from the target's field_1482 and field_1481; 0
     * until the first resize.
     */
    private static int width;
    private static int height;
    /**
     * The far depth, DEPTH_COMPONENT32F, cleared to 1 where no far terrain is drawn; every shader
     * here reads 1 as empty.
     */
    private static int depth;
    /**
     * Far terrain framebuffer: depth and the faces at attachment 1 stay attached, while colour 0
     * and any extra outputs are attached only between beginDraw and endDraw.
     */
    private static int framebuffer;
    /**
     * R32F face depth written through the far terrain's draw buffers; beginShade copies it into
     * scratch as depth.
     */
    private static int faces;
    /**
     * Second depth texture: ping-pong target for smooth, merged depth for the water, and the
     * copied faces during shading.
     */
    private static int scratch;
    /**
     * Holds only scratch, with no draw buffers, for depth-only full-screen writes.
     */
    private static int waterFramebuffer;
    /**
     * No fixed attachment; smooth, beginDeepen and endWater attach the depth they write and detach
     * it afterwards.
     */
    private static int restoreFramebuffer;
    /**
     * Empty vertex array for fullScreen, whose vertices come from gl_VertexID alone.
     */
    private static int vao;
    /**
     * RG8: sun shadow in red and occlusion in green, written by shadows() and sampled linearly.
     */
    private static int shadows;
    private static int shadowFramebuffer;
    private static @Nullable Program merge;
    private static @Nullable Program surface;
    private static @Nullable Program smooth;
    private static @Nullable Program deepen;
    private static @Nullable Program sun;
    /**
     * Program that offset() sets earth_Offset on: deepen after beginDeepen, surface inside
     * endWater.
     */
    private static @Nullable Program drawing;
    private static boolean failed;
    /**
     * Framebuffer bound at beginDraw, rebound by endDraw.
     */
    private static int drawnFrom;
    /**
     * Depth texture of the framebuffer bound at beginDraw, or 0 when it has none; beginDeepen
     * samples it.
     */
    private static int gameDepth;
    /**
     * Framebuffer and its own depth texture taken by beginWater, so endWater can put that depth
     * back.
     */
    private static int waterFrom;
    private static int waterDepth;
    /**
     * Active texture unit saved by beginDraw and beginWater; both write this one field.
     */
    private static int previousActive;

    /**
     * One shared slot, so a save holds only until the next save; shadows(), beginDeepen and
     * endWater each use it, so their save and restore pairs can't overlap.
     */
    private static final State saved = new State();
    /**
     * Texture bound before bind, by unit index; only units 6 and 7 are ever used.
     */
    private static final int[] previous2d = new int[8];
    /**
     * Far projection from project, its inverse, and the far projection of the same level pass in
     * the frame before.
     */
    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix4f inverse = new Matrix4f();
    private static final Matrix4f previous = new Matrix4f();
    // The game's own projection, as last handed to project.
    private static final Matrix4f vanilla = new Matrix4f();
    // The last far projection of each level pass in a frame, by LevelPasses.inFrame().
    private static final Matrix4f[] history = new Matrix4f[8];
    /**
     * Far projection at the last shadows() call, one factor of the reprojection in beginDraw.
     */
    private static final Matrix4f shadowProjection = new Matrix4f();
    /**
     * Reset by beginPass; the first project after it picks the previous projection and marks the
     * pass projected.
     */
    private static boolean projected;
    /**
     * False until shadows() finishes, and again after resize or a frame drawn on the dh path;
     * while false, shadowUniforms sends zero shade and occlusion.
     */
    private static boolean shadowsReady;
    /**
     * Set by sun(): whether the world sun direction's y exceeds 0.02.
     */
    private static boolean sunUp;

    /**
     * Set by lodDefine: the define asked for the dh path.
     */
    private static boolean dh;
    /**
     * GL_MAX_DRAW_BUFFERS, at least 2, read once by targets.
     */
    private static int maxDrawBuffers;
    // Set while far colour is drawn with Distant Horizons' own targets bound.
    private static @Nullable int[] dhTargets;
    /**
     * Whether blending was on at beginDraw, so endDraw turns it back on only then.
     */
    private static boolean dhBlend;
    /**
     * Full-screen copy of the faces into depth, linked on the first prepassReady call.
     */
    private static @Nullable Program faceDepth;
    private static boolean faceDepthFailed;

    private FarLod() {
    }

    /**
     * Sets defined and dh as it goes; the other gates only read those fields, so they reflect the
     * property and the loaded mods only after this has run.
     */
    public static @Nullable String lodDefine() {
        // Off when the distanthorizons mod is loaded or the lordalix.far.lodDepth property is
        // false. dh also needs FarDhPack.wanted().
        defined = ENABLED && !Loader.INSTANCE.isModLoaded("distanthorizons");
        dh = defined && FarDhPack.wanted();
        return !defined ? null : dh ? "DISTANT_HORIZONS" : "VOXY";
    }

    static boolean voxyDefined() {
        return defined;
    }

    public static boolean dhDefined() {
        return dh;
    }

    /**
     * True only with the dh define, a pack in use and a pack patch whose dh() holds; beginDraw
     * uses it to choose the pack's targets over the game's colour.
     */
    public static boolean dhActive() {
        if (dh && ShaderBlocks.packInUse()) {
            FarShaders.PackPatch patch = ShaderBlocks.voxyPatch();
            return patch != null && patch.dh();
        }
        return false;
    }

    /**
     * Same near plane that project builds, so a pack given these planes linearises the far depth
     * as the far projection wrote it.
     */
    public static float dhNearPlane() {
        return NEAR;
    }

    public static float dhFarPlane() {
        return FarRenderer.depthFar();
    }

    public static int dhRenderDistance() {
        // Example: depthFar 4096 gives (int) 1945.6 = 1945 blocks, just under half the far plane.
        return (int) (0.475f * FarRenderer.depthFar());
    }

    static boolean active() {
        // Needs the define, a pack in use and a pack patch; replacesFar reports the same.
        return defined && ShaderBlocks.packInUse() && ShaderBlocks.voxyPatch() != null;
    }

    public static boolean replacesFar() {
        return active();
    }

    static int depthTexture() {
        // Makes 1x1 textures on first use, so a caller always gets a real texture name; beginPass
        // or beginDraw later resize them to the target.
        if (depth == 0) {
            resize(1, 1);
        }
        return depth;
    }

    /**
     * Returns the shared matrix itself, which the next project call overwrites in place.
     */
    static Matrix4fc projection() {
        return projection;
    }

    static Matrix4fc projectionInverse() {
        return inverse;
    }

    static Matrix4fc previousProjection() {
        return previous;
    }

    // In chunks; without a cube world, the game's own view distance.
    static int renderDistance() {
        if (ClientCubeWorld.current() == null) return class_310.method_1551().field_1690.method_38521();
        // Example: depthFar 4096 gives ceil(1945.6 / 16) = ceil(121.6) = 122 chunks.
        return (int) Math.ceil(0.475f * FarRenderer.depthFar() / 16f);
    }

    // In blocks, the game's view distance capped at twelve chunks.
    public static float nearReach() {
        // Example: a view distance of 32 chunks gives 12 * 16 = 192 blocks, and 8 chunks gives
        // 128. smooth keeps the depth steps only past this reach minus 32 blocks.
        return Math.min(12, class_310.method_1551().field_1690.method_38521()) * 16f;
    }

    static void beginPass() {
        // Reset even when the far depth is off, so the next project starts a new pass.
        projected = false;
        // Does nothing until the textures exist; beginDraw or depthTexture makes them first.
        if (!defined || depth == 0) {
            return;
        }
        class_276 target = class_310.method_1551().method_1522();
        // Follows the target's size so the far depth lines up texel for texel with it, as
        // texelFetch at gl_FragCoord in every shader here needs.
        if (target.field_1482 != width || target.field_1481 != height) {
            resize(target.field_1482, target.field_1481);
        }
        int bound = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        // Detaching colour 0 leaves only the depth and the faces for the clear to touch.
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, 0, 0);
        clear();
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, bound);
    }

    // Clears the far depth and the faces to 1.
    private static void clear() {
        // Index 1 of this list is attachment 1, the faces, which glClearBufferfv clears below;
        // index 0 is NONE, so no other colour is written.
        GL30C.glDrawBuffers(new int[]{GL11C.GL_NONE, GL30C.GL_COLOR_ATTACHMENT0 + 1});
        boolean[] mask = colourMask();
        // Clears obey the write masks, so both are opened first; the colour mask is restored
        // after.
        GL11C.glColorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        GL30C.glClearBufferfv(GL30C.GL_DEPTH, 0, new float[]{1});
        // R32F keeps only the red 1, which becomes depth 1, read as empty, once beginShade copies
        // it.
        GL30C.glClearBufferfv(GL30C.GL_COLOR, 1, new float[]{1, 1, 1, 1});
        GL11C.glColorMask(mask[0], mask[1], mask[2], mask[3]);
    }

    private static boolean[] colourMask() {
        // Reads GL_COLOR_WRITEMASK into four stack bytes; any non-zero byte counts as true.
        boolean[] colourMask = new boolean[4];
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer mask = stack.malloc(4);
            GL11C.glGetBooleanv(GL11C.GL_COLOR_WRITEMASK, mask);
            for (int i = 0; i < 4; i++) {
                colourMask[i] = mask.get(i) != 0;
            }
        }
        return colourMask;
    }

    static void projectIfNeeded(Matrix4fc game) {
        // Only the first call in a pass projects; the copy exists because project takes a mutable
        // Matrix4f.
        if (!projected) {
            project(new Matrix4f(game));
        }
    }

    // The game's projection with its depth range pushed out from NEAR to the far depth's reach;
    // returns a copy.
    static Matrix4f project(Matrix4f game) {
        vanilla.set(game);
        float near = NEAR;
        float far = FarRenderer.depthFar();
        // Only the depth rows of the game's perspective change, so x, y and the field of view stay
        // the same. Example: near 8 and far 4096 give m22 = 4104 / -4088 ≈ -1.0039 and m32 = 65536
        // / -4088 ≈ -16.03, which map view distance 8 to depth 0 and 4096 to depth 1.
        projection.set(game).m22((far + near) / (near - far)).m32(2 * far * near / (near - far));
        // The inverse is kept so the shaders can turn far depth back into view positions.
        projection.invert(inverse);

        // history holds one matrix per level pass index, so each pass compares against its own
        // last frame and not against another pass.
        Matrix4f last = history[LevelPasses.inFrame()];
        if (!projected) {
            // On a pass's first project, previous takes this pass's projection from the last
            // frame, or the current one when there is none yet, so the first frame sees no change.
            previous.set(last == null ? projection : last);
            projected = true;
        }
        if (last == null) {
            // Allocated once per index, then updated in place.
            history[LevelPasses.inFrame()] = new Matrix4f(projection);
        } else {
            last.set(projection);
        }

        // A fresh copy, so the caller can change it without touching the shared projection.
        return new Matrix4f(projection);
    }

    /**
     * Must be paired with endDraw. It records the bound framebuffer with its colour and depth
     * textures, then draws into the far framebuffer with that colour texture, or the pack's
     * targets on the dh path, beside the far depth.
     */
    static void beginDraw(Matrix4fc view, double x, double y, double z) {
        class_276 target = class_310.method_1551().method_1522();
        if (depth == 0 || target.field_1482 != width || target.field_1481 != height) {
            resize(target.field_1482, target.field_1481);
        }
        drawnFrom = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        // GL_DRAW_BUFFER0 gives the attachment the game writes colour to; attached turns it into
        // its texture, or 0 when it isn't one.
        int colour = attached(GL11C.glGetInteger(GL20C.GL_DRAW_BUFFER0));
        gameDepth = attached(GL30C.GL_DEPTH_ATTACHMENT);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        // On the dh path the pack's own targets replace the game's colour, with output i at
        // dhAttachment(i).
        dhTargets = dhActive() ? FarDhPack.targets() : null;
        if (dhTargets != null) {
            for (int i = 0; i < dhTargets.length; i++) {
                GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, dhAttachment(i), GL11C.GL_TEXTURE_2D, dhTargets[i], 0);
            }
            dhBlend = GL11C.glIsEnabled(GL11C.GL_BLEND);
            // Blending is turned off for the pack's targets.
            GL11C.glDisable(GL11C.GL_BLEND);
        } else {
            GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, colour, 0);
        }
        // Colour and faces both, until beginPrepass or beginShade narrows them.
        GL30C.glDrawBuffers(targets(true, true));

        // bind changes the active unit, so the unit is saved here and restored right after and
        // again in endDraw.
        previousActive = GlStateManager._getActiveTexture();
        // The game's depth on unit 6 and the far shadows on unit 7.
        bind(VANILLA_UNIT, gameDepth);
        bind(SCRATCH_UNIT, shadows);
        GlStateManager._activeTexture(previousActive);

        // The shadows were drawn from the last camera; this carries them to the current one.
        shadowFrame.set(shadowProjection).mul(lastView).translate(
            (float) (x - lastX), (float) (y - lastY), (float) (z - lastZ));
        // Kept so that endDraw's shadows() can store it as lastView, together with the camera
        // position, for the next frame's reprojection.
        modelView.set(view);
        cameraX = x;
        cameraY = y;
        cameraZ = z;

        // Must follow modelView.set above, since it turns the sun and up into this frame's view
        // space.
        sun();
    }

    /**
     * Sets uniforms on the pack's far program while beginDraw's bindings hold, with the shadows on
     * unit 7. Shade is 1 - 0.65 = 0.35 with shadows ready and the sun up, and 0 otherwise.
     * Occlusion is 0.8 only when shadows are ready. earth_ShadowFrame shifts a point relative to
     * the current camera by the camera's move since the last shadows() call, then takes it through
     * that call's view and far projection.
     */
    static void shadowUniforms(ToIntFunction<String> location) {
        GL20C.glUniform1i(location.applyAsInt("earth_SunShadows"), SCRATCH_UNIT);
        GL20C.glUniform1f(location.applyAsInt("earth_ShadowShade"), shadowsReady && sunUp ? 1 - SHADE : 0f);
        GL20C.glUniform1f(location.applyAsInt("earth_Occlusion"), shadowsReady ? OCCLUSION : 0f);
        GL20C.glUniform1f(location.applyAsInt("earth_Detail"), DETAIL);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20C.glUniformMatrix4fv(location.applyAsInt("earth_ShadowFrame"), false, shadowFrame.get(stack.mallocFloat(16)));
        }
    }

    /**
     * View matrix from the last beginDraw.
     */
    private static final Matrix4f modelView = new Matrix4f();
    /**
     * Maps this frame's camera-relative positions into the clip space of the last shadows() pass.
     */
    private static final Matrix4f shadowFrame = new Matrix4f();
    /**
     * View of the last shadows() pass.
     */
    private static final Matrix4f lastView = new Matrix4f();
    // The sun and the up direction in view space.
    private static final Vector3f sunView = new Vector3f();
    /**
     * Sun direction in world space, before the view turns it.
     */
    private static final Vector3f sunWorld = new Vector3f();
    /**
     * World up in view space, against which occlusion measures how far neighbours rise.
     */
    private static final Vector3f upView = new Vector3f();
    /**
     * Camera position of the last beginDraw, which shadows() copies into lastX, lastY and lastZ.
     */
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static double lastX;
    private static double lastY;
    private static double lastZ;

    private static void sun() {
        class_638 level = class_310.method_1551().field_1687;
        // Without a level the sun counts as down, and the view vectors keep their last values.
        if (level == null) {
            sunUp = false;
            return;
        }
        // The sun's direction from the day's angle, tilted by the pack's sun path rotation under Iris.
        float day = level.method_30274(class_310.method_1551().method_60646().method_60637(false));
        float tilt = ShaderBlocks.IRIS ? FarLodIris.sunPathRotation() : 0f;
        // Only the turn about X by the day angle and the tilt about Z change y, so y = cos(day *
        // 360°) * cos(tilt). Day 0 gives 1, day 0.24 gives about 0.063 (up), and day 0.25 gives 0
        // (down).
        sunWorld.set(0, 1, 0).rotateX((float) Math.toRadians(day * 360)).rotateZ((float) Math.toRadians(tilt))
            .rotateY((float) Math.toRadians(-90f));
        // Needs y above 0.02, not merely above 0, before any shadow is cast.
        sunUp = sunWorld.y > 0.02f;
        // transformDirection ignores translation, so only the view's rotation applies; normalize
        // undoes any scale.
        modelView.transformDirection(sunWorld, sunView).normalize();
        modelView.transformDirection(upView.set(0, 1, 0)).normalize();
    }

    static int vanillaUnit() {
        return VANILLA_UNIT;
    }

    static int facesTexture() {
        return faces;
    }

    static int width() {
        return width;
    }

    static int height() {
        return height;
    }

    // Output 0 is colour attachment 0; the others start at attachment 2, past the faces at 1.
    private static int dhAttachment(int output) {
        // Example: output 1 goes to attachment 2 and output 3 to attachment 4.
        return output == 0 ? GL30C.GL_COLOR_ATTACHMENT0 : GL30C.GL_COLOR_ATTACHMENT0 + 1 + output;
    }

    // Whether the pack's outputs and the faces fit the driver's draw buffer and attachment limits.
    static boolean dhFits(int outputs) {
        // Example: seven outputs fit when both limits are at least 8; eight outputs don't.
        return outputs + 1 <= Math.min(
            GL11C.glGetInteger(GL20C.GL_MAX_DRAW_BUFFERS),
            GL11C.glGetInteger(GL30C.GL_MAX_COLOR_ATTACHMENTS));
    }

    // Draw buffers for the colour outputs and the faces, the faces at the pack's face depth location.
    private static int[] targets(boolean colour, boolean faces) {
        FarShaders.PackPatch patch = ShaderBlocks.voxyPatch();
        // Read once and kept; at least 2, so colour and faces both have a slot off the dh path.
        if (maxDrawBuffers == 0) {
            maxDrawBuffers = Math.max(2, GL11C.glGetInteger(GL20C.GL_MAX_DRAW_BUFFERS));
        }
        if (dhTargets != null) {
            int location = patch == null ? dhTargets.length : patch.faceDepthLocation();
            // Long enough for every output and the face location, capped at the driver's limit; a
            // location at or past the cap leaves the faces out.
            int[] buffers = new int[Math.min(Math.max(dhTargets.length, location + 1), maxDrawBuffers)];
            Arrays.fill(buffers, GL11C.GL_NONE);
            if (colour) {
                for (int i = 0; i < dhTargets.length && i < buffers.length; i++) {
                    buffers[i] = dhAttachment(i);
                }
            }
            if (faces && location < buffers.length) {
                buffers[location] = GL30C.GL_COLOR_ATTACHMENT0 + 1;
            }
            return buffers;
        }
        // Off the dh path, colour always goes to index 0 and the faces to the pack's location,
        // clamped to the last buffer. Location 3 gives [0, NONE, NONE, 1], and no patch gives [0,
        // 1].
        int location = Math.min(patch == null ? 1 : patch.faceDepthLocation(), maxDrawBuffers - 1);
        int[] buffers = new int[location + 1];
        Arrays.fill(buffers, GL11C.GL_NONE);
        if (colour) {
            buffers[0] = GL30C.GL_COLOR_ATTACHMENT0;
        }
        if (faces) {
            buffers[location] = GL30C.GL_COLOR_ATTACHMENT0 + 1;
        }
        return buffers;
    }

    /**
     * Sun shade strength and occlusion strength sent by shadowUniforms, which also passes
     * earth_Detail as it is.
     */
    private static final float SHADE = 0.65f;
    private static final float OCCLUSION = 0.8f;
    private static final float DETAIL = 0.5f;

    // Whether the face depth copy is linked; once linking has failed, never.
    static boolean prepassReady() {
        if (faceDepth != null) {
            return true;
        }
        if (faceDepthFailed) {
            return false;
        }
        try {
            // Same full-screen triangle as the other passes; the fragment writes as depth the
            // faces' red value, read on unit 7 through earth_Far.
            faceDepth = Program.link("""
                #version 330 core
                out vec2 earth_uv;
                void main() {
                    vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
                    earth_uv = corner;
                    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
                }
                """, """
                #version 330 core
                uniform sampler2D earth_Far;
                void main() {
                    gl_FragDepth = texelFetch(earth_Far, ivec2(gl_FragCoord.xy), 0).r;
                }
                """, "far terrain face depth copy");
            return true;
        } catch (IllegalStateException failure) {
            faceDepthFailed = true;
            LordaLixMod.LOGGER.warn("Far terrain's depth pre-pass can't copy its depth; far terrain draws in one pass",
                failure);
            return false;
        }
    }

    static void beginPrepass() {
        // Colour off and faces on, so the pre-pass fills only the faces and the far depth.
        GL30C.glDrawBuffers(targets(false, true));
    }

    // Copies the faces into scratch as depth, then draws colour only against scratch.
    static void beginShade() {
        // Saved by hand and restored below without touching saved, so a save a caller holds stays
        // intact.
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        boolean depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        int depthFunc = GL11C.glGetInteger(GL11C.GL_DEPTH_FUNC);
        boolean depthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
        int active = GlStateManager._getActiveTexture();
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, waterFramebuffer);
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        // ALWAYS with writes on gives every covered pixel the copied value, so scratch becomes an
        // exact copy of the faces.
        GL11C.glDepthFunc(GL11C.GL_ALWAYS);
        GL11C.glDepthMask(true);
        // Unit 7 is faceDepth's earth_Far; its binding, the shadows from beginDraw, is held and
        // put back.
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + 7);
        int held = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, faces);
        // faceDepth must already be linked, which prepassReady returning true shows.
        GL20C.glUseProgram(faceDepth.id);
        long timer = FarGpuTimers.begin("far face depth copy");
        try {
            // The GPU timer is ended in finally, so a throw from the draw still closes it.
            fullScreen();
        } finally {
            FarGpuTimers.end(timer);
        }
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, held);
        GlStateManager._activeTexture(active);
        GL20C.glUseProgram(program);
        if (depthTest) {
            GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        } else {
            GL11C.glDisable(GL11C.GL_DEPTH_TEST);
        }
        GL11C.glDepthFunc(depthFunc);
        GL11C.glDepthMask(depthMask);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        // The colour pass that follows depth-tests against the pre-pass faces in scratch, not
        // against the far depth.
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, scratch, 0);
        GL30C.glDrawBuffers(targets(true, false));
    }

    static void endShade() {
        // Puts the far depth back as the attachment, and colour plus faces back as the draw
        // buffers, as beginDraw left them.
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, depth, 0);
        GL30C.glDrawBuffers(targets(true, true));
    }

    static void endDraw() {
        // Colour 0 holds the game's texture or the dh path's output 0; either is detached here,
        // and outputs 1 and up in the loop.
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, 0, 0);
        if (dhTargets != null) {
            for (int i = 1; i < dhTargets.length; i++) {
                GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, dhAttachment(i), GL11C.GL_TEXTURE_2D, 0, 0);
            }
            if (dhBlend) {
                GL11C.glEnable(GL11C.GL_BLEND);
            }
        }
        boolean dhDrawn = dhTargets != null;
        dhTargets = null;
        // Units 7 and 6 are restored before smooth and shadows(), which bind those units again for
        // their own inputs.
        unbind(SCRATCH_UNIT);
        unbind(VANILLA_UNIT);
        // Smoothing runs first, so the shadows are traced over the smoothed depth.
        smooth();
        // On the dh path nothing is traced, and shadowUniforms then sends zeros.
        if (dhDrawn) shadowsReady = false;
        else shadows();
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawnFrom);
        GlStateManager._activeTexture(previousActive);
    }

    // Screen-space sun shadows and ambient occlusion of the far terrain, into the shadows texture.
    private static void shadows() {
        // View, projection and camera are stored before the program check, so the next beginDraw
        // reprojects from this frame either way.
        lastView.set(modelView);
        shadowProjection.set(projection);
        lastX = cameraX;
        lastY = cameraY;
        lastZ = cameraZ;
        if (!programs()) {
            shadowsReady = false;
            return;
        }
        saved.save();
        boolean[] mask = colourMask();
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, shadowFramebuffer);
        GL11C.glDisable(GL11C.GL_DEPTH_TEST);
        GL11C.glDepthMask(false);
        GL11C.glColorMask(true, true, true, true);
        boolean blend = GL11C.glIsEnabled(GL11C.GL_BLEND);
        GL11C.glDisable(GL11C.GL_BLEND);
        // The smoothed far depth becomes the sun program's earth_Game on unit 6.
        bind(VANILLA_UNIT, depth);
        GL20C.glUseProgram(sun.id);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(sun.id, "earth_Projection"), false, projection.get(matrix));
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(sun.id, "earth_FarInverse"), false, inverse.get(matrix));
        }
        GL20C.glUniform3f(GL20C.glGetUniformLocation(sun.id, "earth_Sun"), sunView.x, sunView.y, sunView.z);
        GL20C.glUniform1i(GL20C.glGetUniformLocation(sun.id, "earth_SunUp"), sunUp ? 1 : 0);
        GL20C.glUniform3f(GL20C.glGetUniformLocation(sun.id, "earth_Up"), upView.x, upView.y, upView.z);
        // Pixels per view unit at distance 1 along each axis. With m11 ≈ 1.428 (a 70° vertical
        // field) and 1080 rows, that is about 771. Occlusion divides it by distance to get its
        // sample radius in pixels.
        GL20C.glUniform2f(GL20C.glGetUniformLocation(sun.id, "earth_Focal"),
            projection.m00() * 0.5f * width, projection.m11() * 0.5f * height);
        long timer = FarGpuTimers.begin("sun+occlusion");
        try {
            fullScreen();
        } finally {
            FarGpuTimers.end(timer);
        }
        unbind(VANILLA_UNIT);
        if (blend) {
            GL11C.glEnable(GL11C.GL_BLEND);
        }
        GL11C.glColorMask(mask[0], mask[1], mask[2], mask[3]);
        // restore brings back the framebuffer, program, depth state and active unit; blend and
        // colour mask were handled just above.
        saved.restore();
        shadowsReady = true;
    }

    // Depth-aware blur of the far depth.
    private static void smooth() {
        // Without programs, the far depth is left unsmoothed.
        if (!programs()) {
            return;
        }
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        boolean depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        int depthFunc = GL11C.glGetInteger(GL11C.GL_DEPTH_FUNC);
        boolean depthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
        // Two separable passes: depth into scratch along x, then scratch back into depth along y.
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, restoreFramebuffer);
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        GL11C.glDepthFunc(GL11C.GL_ALWAYS);
        GL11C.glDepthMask(true);
        GL20C.glUseProgram(smooth.id);
        GL20C.glUniform2f(GL20C.glGetUniformLocation(smooth.id, "earth_NearFar"), NEAR, FarRenderer.depthFar());
        // Pixels per view unit at distance 1, vertically; the shader divides twice this by z to
        // get how many pixels two blocks cover.
        GL20C.glUniform1f(GL20C.glGetUniformLocation(smooth.id, "earth_Focal"), projection.m11() * 0.5f * height);
        GL20C.glUniform1f(GL20C.glGetUniformLocation(smooth.id, "earth_NearReach"), nearReach());

        int step = GL20C.glGetUniformLocation(smooth.id, "earth_Step");
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 reads depth on unit 6 and writes scratch along x. Pass 1 reads scratch and
            // writes back into depth along y, so the result ends in depth.
            int from = pass == 0 ? depth : scratch;
            int to = pass == 0 ? scratch : depth;
            GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, to, 0);
            bind(VANILLA_UNIT, from);
            GL20C.glUniform2i(step, pass == 0 ? 1 : 0, pass == 0 ? 0 : 1);
            long timer = FarGpuTimers.begin(pass == 0 ? "depth smooth x" : "depth smooth y");
            try {
                fullScreen();
            } finally {
                FarGpuTimers.end(timer);
            }
            unbind(VANILLA_UNIT);
        }

        // Leaves restoreFramebuffer with nothing attached, as beginDeepen and endWater attach
        // their own depth.
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, 0, 0);
        GL20C.glUseProgram(program);
        if (depthTest) {
            GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        } else {
            GL11C.glDisable(GL11C.GL_DEPTH_TEST);
        }
        GL11C.glDepthFunc(depthFunc);
        GL11C.glDepthMask(depthMask);
    }

    /**
     * Leaves the deepen program in use with the far depth attached to restoreFramebuffer. The
     * caller draws the water geometry, calling offset per draw, then endDeepen.
     */
    static boolean beginDeepen(Matrix4fc modelView) {
        if (!programs()) {
            return false;
        }
        saved.save();
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, restoreFramebuffer);
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, depth, 0);
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        GL11C.glDepthFunc(GL11C.GL_ALWAYS);
        GL11C.glDepthMask(true);
        // Culling is off, so faces are drawn whichever way they wind.
        GL11C.glDisable(GL11C.GL_CULL_FACE);

        bind(VANILLA_UNIT, gameDepth);
        // depthSteps queries the texture bound on the active unit, so it must follow bind, which
        // leaves unit 6 active with gameDepth.
        float steps = depthSteps(gameDepth);
        bind(SCRATCH_UNIT, faces);
        GL20C.glUseProgram(deepen.id);
        drawing = deepen;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(deepen.id, "earth_ModelView"), false, modelView.get(matrix));
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(deepen.id, "earth_Projection"), false, projection.get(matrix));
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(deepen.id, "earth_GameProjection"), false, vanilla.get(matrix));
        }
        GL20C.glUniform1f(GL20C.glGetUniformLocation(deepen.id, "earth_GameSteps"), steps);
        // For a standard perspective, m32 / (m22 - 1) is 2fn/(n-f) divided by 2f/(n-f), which is
        // n: the game's near plane, used for the depth step size.
        GL20C.glUniform1f(GL20C.glGetUniformLocation(deepen.id, "earth_GameNear"), vanilla.m32() / (vanilla.m22() - 1));
        GL20C.glUniform2f(GL20C.glGetUniformLocation(deepen.id, "earth_NearFar"), NEAR, FarRenderer.depthFar());
        return true;
    }

    /**
     * drawing's program must be in use. With FarRenderer.FAST_WATER the location cached by Program
     * is used; otherwise it is looked up on each call.
     */
    static void offset(float x, float y, float z) {
        GL20C.glUniform3f(FarRenderer.FAST_WATER ? drawing.offset : GL20C.glGetUniformLocation(drawing.id, "earth_Offset"), x, y, z);
    }

    static void endDeepen() {
        unbind(SCRATCH_UNIT);
        unbind(VANILLA_UNIT);
        // Detached before restore, so restoreFramebuffer is empty again.
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, 0, 0);
        saved.restore();
    }

    // Merges the game's depth with the far depth into scratch and swaps scratch in as the bound
    // framebuffer's depth for the water; false where the framebuffer has no depth texture.
    static boolean beginWater() {
        if (!programs()) {
            return false;
        }
        // GL_FRAMEBUFFER_BINDING is the draw binding, the same framebuffer that attached reads.
        waterFrom = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        waterDepth = attached(GL30C.GL_DEPTH_ATTACHMENT);
        // Returns false with nothing bound or changed, when the bound framebuffer is the default
        // one or its depth isn't a texture.
        if (waterFrom == 0 || waterDepth == 0) {
            return false;
        }
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        previousActive = GlStateManager._getActiveTexture();
        boolean depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        int depthFunc = GL11C.glGetInteger(GL11C.GL_DEPTH_FUNC);
        boolean depthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);

        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, waterFramebuffer);
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        GL11C.glDepthFunc(GL11C.GL_ALWAYS);
        GL11C.glDepthMask(true);

        bind(VANILLA_UNIT, waterDepth);
        // Called right after bind, as depthSteps queries the active unit's texture.
        waterSteps = depthSteps(waterDepth);
        bind(SCRATCH_UNIT, depth);
        GL20C.glUseProgram(merge.id);
        // Sends the far inverse and the game's projection to the locations cached by Program.
        merge.matrices();

        long timer = FarGpuTimers.begin("water depth merge");
        try {
            fullScreen();
        } finally {
            FarGpuTimers.end(timer);
        }

        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, waterFrom);
        // The water now depth-tests against game and far terrain together; endWater must put
        // waterDepth back.
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, scratch, 0);

        GL20C.glUseProgram(program);
        unbind(SCRATCH_UNIT);
        unbind(VANILLA_UNIT);
        GlStateManager._activeTexture(previousActive);

        if (depthTest) {
            GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        } else {
            GL11C.glDisable(GL11C.GL_DEPTH_TEST);
        }
        GL11C.glDepthFunc(depthFunc);
        GL11C.glDepthMask(depthMask);
        return true;
    }

    /**
     * water must draw the water geometry with surface in use, calling offset as needed; only depth
     * is written.
     */
    static void endWater(Matrix4fc modelView, Runnable water) {
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, waterFrom);
        // The framebuffer gets its own depth back first and is still bound when saved.save() runs,
        // so restore returns to it.
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, waterDepth, 0);

        saved.save();
        boolean[] colourMask = colourMask();

        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, restoreFramebuffer);
        // The game's own depth is now the target. With LESS, only nearer surface depths land, and
        // colour is masked off.
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, waterDepth, 0);
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        GL11C.glDepthFunc(GL11C.GL_LESS);
        GL11C.glDepthMask(true);
        GL11C.glDisable(GL11C.GL_CULL_FACE);
        GL11C.glColorMask(false, false, false, false);

        bind(SCRATCH_UNIT, depth);
        GL20C.glUseProgram(surface.id);
        drawing = surface;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(surface.id, "earth_ModelView"), false, modelView.get(matrix));
            // Both projections are the game's, so the written depth stays in the game's own range.
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(surface.id, "earth_Projection"), false, vanilla.get(matrix));
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(surface.id, "earth_GameProjection"), false, vanilla.get(matrix));
        }
        GL20C.glUniform1f(GL20C.glGetUniformLocation(surface.id, "earth_GameSteps"), waterSteps);
        GL20C.glUniform2f(GL20C.glGetUniformLocation(surface.id, "earth_NearFar"), NEAR, FarRenderer.depthFar());

        long timer = FarGpuTimers.begin("water depth restore");
        try {
            water.run();
        } finally {
            FarGpuTimers.end(timer);
        }

        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, 0, 0);
        unbind(SCRATCH_UNIT);
        saved.restore();
        GL11C.glColorMask(colourMask[0], colourMask[1], colourMask[2], colourMask[3]);
    }

    // The steps of a normalised depth texture of at most 24 bits, or 0 for any other; kept for
    // the last texture asked about.
    private static int stepsOf = -1;
    private static float stepsFound;
    /**
     * Steps of the water framebuffer's depth, found by beginWater for endWater's surface pass.
     */
    private static float waterSteps;

    private static float depthSteps(int texture) {
        if (texture != stepsOf) {
            stepsOf = texture;
            int type = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_TEXTURE_DEPTH_TYPE);
            int bits = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL14C.GL_TEXTURE_DEPTH_SIZE);
            // Example: a 24-bit unsigned normalised depth gives 2^24 - 1 = 16777215 steps and a
            // 16-bit one gives 65535. A float depth gives 0, and the shaders then use the depth
            // unrounded.
            stepsFound = type == GL30C.GL_UNSIGNED_NORMALIZED && bits > 0 && bits <= 24 ? (1 << bits) - 1 : 0;
        }
        return stepsFound;
    }

    // The texture at the draw framebuffer's attachment, or 0 when there's none or it isn't a texture.
    private static int attached(int attachment) {
        if (attachment == GL11C.GL_NONE) {
            return 0;
        }
        int type = GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER, attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        // Renderbuffer attachments give 0 as well, since the passes can only sample textures.
        if (type != GL11C.GL_TEXTURE) {
            return 0;
        }
        return GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER, attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
    }

    /**
     * Saves the unit's old 2D texture for unbind, and leaves that unit active. A second bind on
     * the same unit before unbind replaces what was saved.
     */
    private static void bind(int unit, int texture) {
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + unit);
        previous2d[unit] = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
        if (ShaderBlocks.IRIS) {
            FarLodIris.unbindSampler(unit);
        }
    }

    /**
     * Leaves the unit active; callers restore the active unit themselves.
     */
    private static void unbind(int unit) {
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + unit);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, previous2d[unit]);
    }

    /**
     * Texture and framebuffer names are made once and kept; later calls reallocate storage at the
     * new size and rewire the attachments. The new contents are undefined, so the far depth and
     * faces are cleared and the shadows marked not ready.
     */
    private static void resize(int newWidth, int newHeight) {
        RenderSystem.assertOnRenderThread();
        width = newWidth;
        height = newHeight;

        // Unit 0 is used for the allocations; its binding and the active unit are put back
        // afterwards.
        int active = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        int bound2d = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);

        if (depth == 0) {
            depth = GL11C.glGenTextures();
        }
        if (scratch == 0) {
            scratch = GL11C.glGenTextures();
        }
        if (faces == 0) {
            faces = GL11C.glGenTextures();
        }
        if (shadows == 0) {
            shadows = GL11C.glGenTextures();
        }
        storage(depth, GL30C.GL_DEPTH_COMPONENT32F, GL11C.GL_DEPTH_COMPONENT);
        storage(scratch, GL30C.GL_DEPTH_COMPONENT32F, GL11C.GL_DEPTH_COMPONENT);
        storage(faces, GL30C.GL_R32F, GL11C.GL_RED);
        storage(shadows, GL30C.GL_RG8, GL30C.GL_RG);
        // The shadows, still bound, are sampled linearly.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
        shadowsReady = false;

        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, bound2d);
        GlStateManager._activeTexture(active);

        int bound = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        if (framebuffer == 0) {
            framebuffer = GL30C.glGenFramebuffers();
        }
        if (waterFramebuffer == 0) {
            waterFramebuffer = GL30C.glGenFramebuffers();
        }
        if (restoreFramebuffer == 0) {
            restoreFramebuffer = GL30C.glGenFramebuffers();
        }
        if (shadowFramebuffer == 0) {
            shadowFramebuffer = GL30C.glGenFramebuffers();
        }
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, shadowFramebuffer);
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, shadows, 0);
        // Draw buffers are framebuffer state, so setting them once here holds for every later
        // shadows() pass.
        GL20C.glDrawBuffers(GL30C.GL_COLOR_ATTACHMENT0);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, depth, 0);
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0 + 1, GL11C.GL_TEXTURE_2D, faces, 0);
        // Runs on framebuffer, with the depth and faces just attached.
        clear();
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, waterFramebuffer);
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, scratch, 0);
        // No colour draw buffer, matching its single depth attachment.
        GL20C.glDrawBuffers(GL11C.GL_NONE);

        // Depth only, for drawing and reading alike.
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, restoreFramebuffer);
        GL20C.glDrawBuffers(GL11C.GL_NONE);
        int read = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, restoreFramebuffer);
        GL11C.glReadBuffer(GL11C.GL_NONE);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);

        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, bound);
    }

    private static void storage(int texture, int format, int pixelFormat) {
        // Allocates level 0 only, with no data; nearest filtering and clamped edges suit passes
        // that read exact texels.
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, format, width, height, 0, pixelFormat, GL11C.GL_FLOAT, (FloatBuffer) null);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL13C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL13C.GL_CLAMP_TO_EDGE);
        // Depth textures are read as plain values rather than compared.
        if (pixelFormat == GL11C.GL_DEPTH_COMPONENT) {
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, GL11C.GL_NONE);
        }
    }

    // One triangle covering the screen, its corners made from gl_VertexID.
    private static void fullScreen() {
        // A core profile draw needs a vertex array bound, so an empty one is used and the caller's
        // is put back. Vertices 0, 1 and 2 give corners (0,0), (2,0) and (0,2), at clip (-1,-1),
        // (3,-1) and (-1,3). That one triangle covers the screen, with uv running 0 to 1 over the
        // visible part.
        int boundVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        if (vao == 0) {
            vao = GL30C.glGenVertexArrays();
        }
        GL30C.glBindVertexArray(vao);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        GL30C.glBindVertexArray(boundVao);
    }

    private static boolean programs() {
        // Links merge, surface, smooth, deepen and sun in that order. sun is last, so a set sun
        // means all five are linked; a failure partway leaves the earlier ones assigned but sun
        // null.
        if (sun != null) {
            return true;
        }
        // A failed link isn't retried.
        if (failed) {
            return false;
        }
        try {
            // Where far terrain exists, its depth goes back to a view position through the far
            // inverse and forward through the game's projection, and the nearer of that and the
            // game's depth wins. Elsewhere the game's depth passes through.
            merge = Program.link("""
                #version 330 core
                out vec2 earth_uv;
                void main() {
                    vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
                    earth_uv = corner;
                    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
                }
                """, """
                #version 330 core
                uniform sampler2D earth_Game;
                uniform sampler2D earth_Far;
                uniform mat4 earth_FarInverse;
                uniform mat4 earth_GameProjection;
                in vec2 earth_uv;
                void main() {
                    ivec2 texel = ivec2(gl_FragCoord.xy);
                    float game = texelFetch(earth_Game, texel, 0).r;
                    float far = texelFetch(earth_Far, texel, 0).r;
                    float merged = game;
                    if (far < 1.0) {
                        vec4 view = earth_FarInverse * vec4(vec3(earth_uv, far) * 2.0 - 1.0, 1.0);
                        vec4 clip = earth_GameProjection * vec4(view.xyz / view.w, 1.0);
                        merged = min(game, clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0));
                    }
                    gl_FragDepth = merged;
                }
                """, "far water depth");

            // The far depth is linearised with NEAR and depthFar. A water fragment more than 2
            // blocks behind the far terrain there is discarded; the rest write the game's depth,
            // rounded up to the next step when earth_GameSteps is set (0.5 with 65535 steps
            // becomes 32768/65535).
            surface = Program.link("""
                #version 330 core
                layout(location = 0) in vec3 Position;
                uniform mat4 earth_ModelView;
                uniform mat4 earth_Projection;
                uniform vec3 earth_Offset;
                out vec3 earth_view;
                void main() {
                    vec4 view = earth_ModelView * vec4(Position + earth_Offset, 1.0);
                    earth_view = view.xyz;
                    gl_Position = earth_Projection * view;
                }
                """, """
                #version 330 core
                uniform sampler2D earth_Far;
                uniform vec2 earth_NearFar;
                in vec3 earth_view;
                uniform mat4 earth_GameProjection;
                uniform float earth_GameSteps;
                float earth_gameDepth(vec3 view) {
                    vec4 clip = earth_GameProjection * vec4(view, 1.0);
                    float depth = clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0);
                    return earth_GameSteps > 0.0 ? min(ceil(depth * earth_GameSteps) / earth_GameSteps, 1.0) : depth;
                }
                void main() {
                    float far = texelFetch(earth_Far, ivec2(gl_FragCoord.xy), 0).r;
                    float n = earth_NearFar.x, f = earth_NearFar.y;
                    float front = 2.0 * n * f / (f + n - (far * 2.0 - 1.0) * (f - n));
                    if (far < 1.0 && -earth_view.z > front + 2.0) discard;
                    gl_FragDepth = earth_gameDepth(earth_view);
                }
                """, "far water surface depth");

            // Gaussian weights exp(-i²/8) over four texels on each side are 0.88, 0.61, 0.32 and
            // 0.14. A neighbour counts only if it holds far terrain within 3% of the centre's
            // linear depth (30 blocks at 1000). At 771 pixels of focal length and z = 1000, two
            // blocks cover 1.5 pixels, below smoothstep's 2, so the pixel is fully smoothed.
            smooth = Program.link("""
                #version 330 core
                out vec2 earth_uv;
                void main() {
                    vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
                    earth_uv = corner;
                    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
                }
                """, """
                #version 330 core
                uniform sampler2D earth_Game;
                uniform ivec2 earth_Step;
                uniform vec2 earth_NearFar;
                uniform float earth_Focal;
                uniform float earth_NearReach;
                in vec2 earth_uv;

                float earth_linear(float depth) {
                    float n = earth_NearFar.x, f = earth_NearFar.y;
                    return 2.0 * n * f / (f + n - (depth * 2.0 - 1.0) * (f - n));
                }

                void main() {
                    ivec2 texel = ivec2(gl_FragCoord.xy);
                    float centre = texelFetch(earth_Game, texel, 0).r;
                    if (centre >= 1.0) {
                        gl_FragDepth = centre;
                        return;
                    }
                    float z = earth_linear(centre), sum = z, weights = 1.0;
                    ivec2 size = textureSize(earth_Game, 0);
                    for (int i = 1; i <= 4; i++) {
                        float weight = exp(-float(i * i) / 8.0);
                        for (int sign = -1; sign <= 1; sign += 2) {
                            ivec2 at = clamp(texel + earth_Step * i * sign, ivec2(0), size - 1);
                            float other = texelFetch(earth_Game, at, 0).r;
                            if (other >= 1.0) continue;
                            float zo = earth_linear(other);
                            if (abs(zo - z) > 0.03 * z) continue;
                            sum += zo * weight;
                            weights += weight;
                        }
                    }
                    // Close to the game's blocks, where the finest far voxels (two blocks) span plenty of
                    // pixels, the steps keep their depth so the pack shadows them step by step as it does
                    // the blocks in front (see FarShaders' earth_faceShare); smaller, they're smoothed.
                    // Only from the blocks' edge out, as in FarShaders' earth_slopeDepth.
                    float steps = smoothstep(2.0, 10.0, earth_Focal * 2.0 / z) * smoothstep(earth_NearReach - 32.0, earth_NearReach - 8.0, z);
                    float n = earth_NearFar.x, f = earth_NearFar.y, smoothed = mix(sum / weights, z, steps);
                    gl_FragDepth = clamp(((f + n - 2.0 * n * f / smoothed) / (f - n)) * 0.5 + 0.5, 0.0, 1.0);
                }
                """, "far terrain depth smoothing");

            // Writes only where far terrain lies and the game has drawn nothing. front is the view
            // distance at which the game's rounded depth lands, from ndc = -m22 + m32/d solved for
            // d. The point is pushed along its view ray to front plus deep, projected through the
            // far projection, and never written nearer than the bed.
            deepen = Program.link("""
                #version 330 core
                layout(location = 0) in vec3 Position;
                uniform mat4 earth_ModelView;
                uniform mat4 earth_Projection;
                uniform vec3 earth_Offset;
                out vec3 earth_view;
                void main() {
                    vec4 view = earth_ModelView * vec4(Position + earth_Offset, 1.0);
                    earth_view = view.xyz;
                    gl_Position = earth_Projection * view;
                }
                """, """
                #version 330 core
                uniform sampler2D earth_Game;
                uniform sampler2D earth_Far;
                uniform mat4 earth_Projection;
                uniform float earth_GameNear;
                uniform vec2 earth_NearFar;
                in vec3 earth_view;
                uniform mat4 earth_GameProjection;
                uniform float earth_GameSteps;
                float earth_gameDepth(vec3 view) {
                    vec4 clip = earth_GameProjection * vec4(view, 1.0);
                    float depth = clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0);
                    return earth_GameSteps > 0.0 ? min(ceil(depth * earth_GameSteps) / earth_GameSteps, 1.0) : depth;
                }
                void main() {
                    ivec2 texel = ivec2(gl_FragCoord.xy);
                    float bed = texelFetch(earth_Far, texel, 0).r;
                    if (bed >= 1.0 || texelFetch(earth_Game, texel, 0).r < 1.0) discard;
                    // Far water lies level with the top of its bed's voxel, so it may sit a little behind it.
                    float n = earth_NearFar.x, f = earth_NearFar.y;
                    float behind = 2.0 * n * f / (f + n - (bed * 2.0 - 1.0) * (f - n));
                    if (-earth_view.z > behind + 2.0) discard;
                    // The pack's water is tested against this floor through the game's projection (see
                    // beginWater), where one step of a float depth spans z * z * 2^-24 / near blocks: a
                    // hundred at 10 km. Within a few steps the surface and floor round alike and the
                    // water drew on alternate rows and flickered as the camera moved.
                    // A least depth of its own read shallow seas deeper far off than near by, a darker
                    // ring around the blocks' lighter disk.
                    float distance = length(earth_view);
                    float surface = -earth_view.z;
                    float step = distance * distance * 5.96e-8 / earth_GameNear;
                    float deep = max(4.0 * step * surface / distance, behind - surface);
                    float game = earth_gameDepth(earth_view) * 2.0 - 1.0;
                    float front = earth_GameProjection[3][2] / (game + earth_GameProjection[2][2]);
                    vec4 clip = earth_Projection * vec4(earth_view * ((front + deep) / surface), 1.0);
                    gl_FragDepth = max(clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0), bed);
                }
                """, "far water depth floor");
            // earth_sun marches from just off the surface toward the sun in 32 steps, t starting
            // at (2 + 0.002d)(1 + noise) and growing by 1.3 each step. At d = 1000 with no noise
            // that runs from 4 to about 4 · 1.3^31 ≈ 13600 blocks, stopping off screen or behind
            // the camera. Occlusion takes 12 samples within 24 + 0.02d blocks, 44 at d = 1000.
            sun = Program.link("""
                #version 330 core
                out vec2 earth_uv;
                void main() {
                    vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
                    earth_uv = corner;
                    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
                }
                """, """
                #version 330 core
                uniform sampler2D earth_Game;
                uniform mat4 earth_Projection;
                uniform mat4 earth_FarInverse;
                uniform vec3 earth_Sun;
                uniform bool earth_SunUp;
                uniform vec3 earth_Up;
                uniform vec2 earth_Focal;
                in vec2 earth_uv;
                out vec2 earth_shadow;

                vec3 earth_view(vec2 uv, float depth) {
                    vec4 view = earth_FarInverse * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
                    return view.xyz / view.w;
                }

                float earth_sun(vec3 start, float distance, float noise) {
                    if (!earth_SunUp) return 0.0;
                    start += earth_Sun * (1.0 + 0.004 * distance);
                    float t = (2.0 + 0.002 * distance) * (1.0 + noise);
                    for (int i = 0; i < 32; i++, t *= 1.3) {
                        vec3 at = start + earth_Sun * t;
                        vec4 clip = earth_Projection * vec4(at, 1.0);
                        if (clip.w <= 0.0) break;
                        vec2 uv = clip.xy / clip.w * 0.5 + 0.5;
                        if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) break;
                        float other = texture(earth_Game, uv).r;
                        if (other >= 1.0) continue;
                        float behind = -at.z, front = -earth_view(uv, other).z;
                        // Behind far terrain, but not so far behind it that the step passed beyond a ridge.
                        if (front < behind - 0.5 - 0.001 * behind && behind - front < 30.0 + 0.3 * t) return 1.0;
                    }
                    return 0.0;
                }

                // How far the terrain round the pixel rises above it, out to a share of its distance: the
                // ambient light a valley floor or a wall at the foot of a cliff doesn't get.
                float earth_occlusion(vec3 centre, float distance, float noise) {
                    float radius = 24.0 + 0.02 * distance, total = 0.0;
                    vec2 pixels = earth_Focal * radius / distance;
                    for (int i = 0; i < 12; i++) {
                        float angle = (float(i) + noise) * 2.39996323;
                        float reach = sqrt((float(i) + 0.5) / 12.0);
                        vec2 uv = earth_uv + vec2(cos(angle), sin(angle)) * reach * pixels / vec2(textureSize(earth_Game, 0));
                        float other = texture(earth_Game, uv).r;
                        if (other >= 1.0) continue;
                        vec3 step = earth_view(uv, other) - centre;
                        float span = length(step);
                        if (span < 1.0 || span > 2.0 * radius) continue;
                        total += clamp(dot(step, earth_Up) / span - 0.1, 0.0, 1.0);
                    }
                    return total / 12.0;
                }

                void main() {
                    float depth = texelFetch(earth_Game, ivec2(gl_FragCoord.xy), 0).r;
                    earth_shadow = vec2(0.0);
                    if (depth >= 1.0) return;
                    vec3 start = earth_view(earth_uv, depth);
                    float distance = length(start);
                    // Interleaved noise spreads the steps between neighbouring pixels.
                    float noise = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));
                    earth_shadow = vec2(earth_sun(start, distance, noise), earth_occlusion(start, distance, noise));
                }
                """, "far terrain sun shadows");
            return true;
        } catch (IllegalStateException failure) {
            // After this, programs() stops linking; calls that find sun null return false.
            failed = true;
            LordaLixMod.LOGGER.error("Far water can't be hidden behind far terrain under shaders; far water may show through far hills", failure);
            return false;
        }
    }

    /**
     * A linked program with uniform locations cached for each draw; a name the program lacks gives
     * -1, which GL ignores when set.
     */
    private static final class Program {
        final int id;
        private final int offset;
        private final int inverse;
        private final int game;

        private Program(int id) {
            this.id = id;
            offset = GL20C.glGetUniformLocation(id, "earth_Offset");
            inverse = GL20C.glGetUniformLocation(id, "earth_FarInverse");
            game = GL20C.glGetUniformLocation(id, "earth_GameProjection");
            int previous = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            GL20C.glUseProgram(id);
            // Sampler units are program state, so setting them once here holds for every later
            // use.
            GL20C.glUniform1i(GL20C.glGetUniformLocation(id, "earth_Game"), VANILLA_UNIT);
            GL20C.glUniform1i(GL20C.glGetUniformLocation(id, "earth_Far"), SCRATCH_UNIT);
            GL20C.glUseProgram(previous);
        }

        /**
         * The program must be in use; it sets earth_FarInverse and earth_GameProjection from the
         * shared matrices.
         */
        void matrices() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer matrix = stack.mallocFloat(16);
                GL20C.glUniformMatrix4fv(inverse, false, FarLod.inverse.get(matrix));
                GL20C.glUniformMatrix4fv(game, false, FarLod.vanilla.get(matrix));
            }
        }

        static Program link(String vertex, String fragment, String name) {
            return new Program(GlShaders.link(vertex, fragment, name));
        }

        void close() {
            GL20C.glDeleteProgram(id);
        }
    }

    /**
     * Snapshot of program, draw framebuffer, active unit, depth test, depth function, depth mask
     * and culling. Blend, colour mask and texture bindings aren't in it, and the callers handle
     * those themselves.
     */
    private static final class State {
        private int program;
        private int framebuffer;
        private int active;
        private int depthFunc;
        private boolean depthTest;
        private boolean depthMask;
        private boolean cull;

        void save() {
            program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            // The draw binding is read and restored to GL_DRAW_FRAMEBUFFER only; the read binding
            // is left as it is.
            framebuffer = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
            active = GlStateManager._getActiveTexture();
            depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
            depthFunc = GL11C.glGetInteger(GL11C.GL_DEPTH_FUNC);
            depthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
            cull = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
        }

        void restore() {
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL20C.glUseProgram(program);
            GlStateManager._activeTexture(active);
            if (depthTest) {
                GL11C.glEnable(GL11C.GL_DEPTH_TEST);
            } else {
                GL11C.glDisable(GL11C.GL_DEPTH_TEST);
            }
            GL11C.glDepthFunc(depthFunc);
            GL11C.glDepthMask(depthMask);
            if (cull) {
                GL11C.glEnable(GL11C.GL_CULL_FACE);
            } else {
                GL11C.glDisable(GL11C.GL_CULL_FACE);
            }
        }
    }
}
