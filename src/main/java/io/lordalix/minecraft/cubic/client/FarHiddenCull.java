/*
 * Decides on the GPU, for each far-terrain range, whether its indirect draw command draws
 * anything, by testing the range's box against a max-depth mipmap pyramid built from the depth
 * faces. cull() recreates the pyramid when the face size changes, uploads boxes and commands only
 * when the recording or its version changed, builds every pyramid level, then runs the cull
 * program that writes each command's verdict. With TWO_PHASE on, lastShown() exposes the first
 * verdicts, and rest() rebuilds the pyramid from later faces and marks only the ranges that turn
 * visible. Each GL-touching entry point saves and restores the program, active unit and the
 * bindings it overwrites.
 */
package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;

import io.lordalix.minecraft.LordaLixMod;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Decides on the GPU which far-terrain ranges can be seen at all.
 *
 * <p>The depth faces are reduced to a mipmap stack by max: each texel keeps the farthest depth of
 * the texels below it. Each range's box, grown by its faces' reach, is projected to the screen and
 * its nearest depth compared with the farthest depth of the pyramid texels it covers; the verdict is
 * written into the range's indirect draw command.
 */
final class FarHiddenCull {
    /**
     * On unless the property is exactly "false"; an absent property or any other value leaves it
     * on.
     */
    static final boolean ENABLED = !"false".equals(System.getProperty("lordalix.far.hiddenCull"));

    // Slack for rounding in the depth compare.
    private static final float DEPTH_MARGIN = 1.0E-6F;

    /**
     * Each invocation writes one texel of the target level as the max of its 2x2 source block, and
     * the last row or column widens to take the odd texel. For example, with a source 5 wide and a
     * target 2 wide, texel 0 reads 0 to 1 and texel 1 reads 2 to 4. Starting from 0.0 relies on
     * depths not being negative.
     */
    private static final String REDUCE = """
            #version 430 core
            layout(local_size_x = 8, local_size_y = 8) in;
            uniform sampler2D earth_From;
            uniform int earth_FromLevel;
            uniform ivec2 earth_FromSize;
            uniform ivec2 earth_ToSize;
            layout(r32f) uniform writeonly image2D earth_To;

            void main() {
                ivec2 to = ivec2(gl_GlobalInvocationID.xy);
                if (to.x >= earth_ToSize.x || to.y >= earth_ToSize.y) return;
                ivec2 from = to * 2;
                // The last texel of a row or column also takes the odd one left over below it.
                ivec2 last = ivec2(to.x == earth_ToSize.x - 1 ? earth_FromSize.x - 1 : min(from.x + 1, earth_FromSize.x - 1),
                                   to.y == earth_ToSize.y - 1 ? earth_FromSize.y - 1 : min(from.y + 1, earth_FromSize.y - 1));
                float farthest = 0.0;
                for (int y = from.y; y <= last.y; y++)
                    for (int x = from.x; x <= last.x; x++)
                        farthest = max(farthest, texelFetch(earth_From, ivec2(x, y), earth_FromLevel).r);
                imageStore(earth_To, to, vec4(farthest));
            }
            """;

    // Shared by both cull programs; WRITE is replaced with each one's output.
    private static final String CULL = """
            #version 430 core
            layout(local_size_x = 64) in;
            layout(std430, binding = 0) readonly buffer EarthBoxes { vec4 earth_boxes[]; };
            layout(std430, binding = 1) buffer EarthCommands { uint earth_commands[]; };
            uniform mat4 earth_ViewProjection;
            uniform vec2 earth_Screen;
            uniform int earth_Ranges;
            uniform int earth_Levels;
            uniform float earth_Grow;
            uniform float earth_Margin;
            uniform sampler2D earth_Pyramid;

            void main() {
                uint i = gl_GlobalInvocationID.x;
                if (i >= uint(earth_Ranges)) return;
                vec3 low = earth_boxes[i * 2u].xyz, high = earth_boxes[i * 2u + 1u].xyz;
                // Faces reach past their columns' edges by a share of their distance (see FarGpu#grow).
                float grow = earth_Grow * 1.5 * length(max(abs(low), abs(high))) + 1.0;
                low -= grow;
                high += grow;
                bool shown = false;
                vec2 from = vec2(1e30), to = vec2(-1e30);
                float nearest = 1e30;
                for (int corner = 0; corner < 8; corner++) {
                    vec4 clip = earth_ViewProjection * vec4((corner & 1) != 0 ? high.x : low.x, (corner & 2) != 0 ? high.y : low.y,
                            (corner & 4) != 0 ? high.z : low.z, 1.0);
                    // Up to or behind the camera's plane its pixels can't be bounded: drawn.
                    if (clip.w <= 1.0) { shown = true; break; }
                    vec3 ndc = clip.xyz / clip.w;
                    from = min(from, ndc.xy);
                    to = max(to, ndc.xy);
                    nearest = min(nearest, ndc.z);
                }
                if (!shown) {
                    // In pixels, with two to spare for the pack's jitter and rounding.
                    vec2 a = (from * 0.5 + 0.5) * earth_Screen - 2.0, b = (to * 0.5 + 0.5) * earth_Screen + 2.0;
                    if (b.x < 0.0 || b.y < 0.0 || a.x >= earth_Screen.x || a.y >= earth_Screen.y) shown = true;
                    else {
                        a = clamp(a, vec2(0.0), earth_Screen - 1.0);
                        b = clamp(b, vec2(0.0), earth_Screen - 1.0);
                        // The level whose texels (2^(level + 1) pixels) the box spans at most two of each way.
                        float span = max(b.x - a.x, b.y - a.y);
                        int level = clamp(int(ceil(log2(max(span, 1.0)))) - 1, 0, earth_Levels - 1);
                        ivec2 size = textureSize(earth_Pyramid, level);
                        ivec2 t0 = min(ivec2(a) >> (level + 1), size - 1), t1 = min(ivec2(b) >> (level + 1), size - 1);
                        float farthest = 0.0;
                        for (int y = t0.y; y <= t1.y; y++)
                            for (int x = t0.x; x <= t1.x; x++)
                                farthest = max(farthest, texelFetch(earth_Pyramid, ivec2(x, y), level).r);
                        shown = nearest * 0.5 + 0.5 <= farthest + earth_Margin;
                    }
                }
                WRITE
            }
            """;

    /**
     * Index 1 of each five-uint command is the instance count in an OpenGL elements-indirect
     * command, so 0 suppresses the draw and 1 lets it through.
     */
    private static final String WRITE_SHOWN = "earth_commands[i * 5u + 1u] = shown ? 1u : 0u;";
    // The same decision, kept only for the ranges the first pass left out.
    private static final String WRITE_REST =
            "earth_rest[i * 5u + 1u] = shown && earth_commands[i * 5u + 1u] == 0u ? 1u : 0u;";
    // Declared only in the second pass's program.
    private static final String REST_BUFFER =
            "layout(std430, binding = 2) buffer EarthRest { uint earth_rest[]; };\n";

    // Off unless asked for.
    static final boolean TWO_PHASE = "true".equals(System.getProperty("lordalix.far.twoPhase"));

    /**
     * Program names stay 0 until programs() succeeds, and a nonzero reduce is what marks them as
     * built.
     */
    private int reduce;
    private int cull;
    private int cullRest;
    /**
     * R32F texture whose level 0 is half the face size in each direction, so a level-L texel
     * covers 2^(L+1) face pixels each way.
     */
    private int pyramid;
    /**
     * Storage buffer holding two vec4s per range (low then high corner), of which the cull shader
     * reads only xyz.
     */
    private int boxes;
    /**
     * Five uints per range; the first pass overwrites the instance count in place, so this buffer
     * is both input and output.
     */
    private int commands;
    /**
     * Second-pass output, refilled with the uploaded commands on every upload so that all its
     * fields except the instance count match.
     */
    private int rest;
    // Whether the commands have been tested since they were last uploaded.
    private boolean tested;

    /**
     * Face size the pyramid was made for. close() zeroes it so the next cull() calls resize().
     */
    private int width;
    private int height;
    /**
     * Mip level count of the pyramid, down to a single texel.
     */
    private int levels;
    /**
     * Set when a program fails to compile or link. Nothing clears it, not even close(), so cull()
     * keeps returning false and lastShown() keeps returning 0 for this instance.
     */
    private boolean failed;
    /**
     * Together with uploadedVersion, identifies which recording's data sits in the buffers; a
     * newer version of the same recording counts as different.
     */
    private @Nullable FarGpu.Recording uploaded;
    private int uploadedVersion = -1;
    /**
     * Range count of the last upload; sets the dispatch size and the shader's bounds check.
     */
    private int ranges;
    /**
     * True only between a successful cull() and the next done() or cull() call; commandsFor()
     * depends on it.
     */
    private boolean ready;

    /**
     * Compute shaders, shader storage buffers and glDispatchCompute all need OpenGL 4.3.
     */
    static boolean supported() {
        return GL.getCapabilities().OpenGL43;
    }

    /** Builds the pyramid from the faces and tests {@code recording} against it. */
    boolean cull(FarGpu.Recording recording, int faces, int faceWidth, int faceHeight, Matrix4f viewProjection, float grow) {
        // Cleared first, so any early return or exception leaves commandsFor() returning 0 rather
        // than stale commands.
        ready = false;
        // A failed instance, an empty recording or faces under 2 texels in either direction all
        // skip culling, and the caller receives false.
        if (failed || recording.rangeCount() == 0 || faceWidth < 2 || faceHeight < 2) return false;
        if (!programs()) return false;
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        // The active unit is read before Bindings.save(), because save() switches the active unit
        // to unit 31.
        int unit = GlStateManager._getActiveTexture();
        Bindings bindings = Bindings.save();
        try {
            // glTexStorage2D textures are immutable, so a size change has to make a new pyramid
            // rather than reallocate the old one.
            if (width != faceWidth || height != faceHeight) resize(faceWidth, faceHeight);

            // Uploaded only when the recording has changed.
            if (uploaded != recording || uploadedVersion != recording.version()) upload(recording);

            // The pyramid must be complete before the test, which fetches from every level.
            build(faces);
            test(cull, viewProjection, grow);
            ready = true;
            // Unlike ready, tested survives done(), so lastShown() can still hand out the first
            // pass's commands later in the frame.
            tested = true;
            return true;
        } finally {
            bindings.restore();
            GL20C.glUseProgram(program);
            GlStateManager._activeTexture(unit);
        }
    }

    /**
     * The command buffer the last test wrote for {@code recording}, or 0 if two-phase culling is off
     * or there is none for it.
     */
    int lastShown(FarGpu.Recording recording) {
        // Only a first pass run on this exact recording and version counts, since upload() resets
        // tested.
        return TWO_PHASE && tested && !failed && uploaded == recording && uploadedVersion == recording.version()
                ? commands : 0;
    }

    /**
     * Tests again, against a pyramid rebuilt from {@code faces}, and marks the ranges shown now that
     * the first pass left out; returns the buffer of their commands, or 0.
     */
    int rest(FarGpu.Recording recording, int faces, int faceWidth, int faceHeight, Matrix4f viewProjection, float grow) {
        // rest() never resizes, so faces of a different size than the pyramid give 0. It reuses
        // the boxes and the first-pass commands already in the buffers without uploading.
        if (lastShown(recording) == 0 || faceWidth != width || faceHeight != height) return 0;
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int unit = GlStateManager._getActiveTexture();
        Bindings bindings = Bindings.save();
        try {
            build(faces);
            test(cullRest, viewProjection, grow);
            // The rest buffer equals the commands except that its instance count is 1 only where
            // the range is shown now but had 0 after the first pass. For example, first 0 and now
            // shown gives 1, while first 1 gives 0 whatever the second test finds.
            return rest;
        } finally {
            bindings.restore();
            GL20C.glUseProgram(program);
            GlStateManager._activeTexture(unit);
        }
    }

    int commandsFor(FarGpu.Recording recording) {
        // Returns 0 whenever this recording's buffers weren't the ones just tested, so the caller
        // can't draw with another recording's verdicts.
        return ready && uploaded == recording && uploadedVersion == recording.version() ? commands : 0;
    }

    void done() {
        // Only ready is cleared. The buffers and tested stay, so lastShown() still works.
        ready = false;
    }

    private void upload(FarGpu.Recording recording) {
        ranges = recording.rangeCount();
        // 32 bytes per range is two four-float corners, and 20 bytes per command is five ints,
        // matching the shader's i * 2u and i * 5u indexing.
        ByteBuffer boxData = MemoryUtil.memAlloc(ranges * 32);
        ByteBuffer commandData = MemoryUtil.memAlloc(ranges * 20);
        try {
            // Both views start at position 0 of off-heap memory that the finally block frees,
            // whether or not the upload succeeds.
            recording.writeRanges(boxData.asFloatBuffer(), commandData.asIntBuffer());
            GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, boxes);
            GL15C.glBufferData(GL43C.GL_SHADER_STORAGE_BUFFER, boxData, GL15C.GL_DYNAMIC_DRAW);
            GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, commands);
            GL15C.glBufferData(GL43C.GL_SHADER_STORAGE_BUFFER, commandData, GL15C.GL_DYNAMIC_DRAW);
            // The rest buffer starts as a copy of the commands.
            GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, rest);
            GL15C.glBufferData(GL43C.GL_SHADER_STORAGE_BUFFER, commandData, GL15C.GL_DYNAMIC_DRAW);
            // Unbinds the generic storage target so later code doesn't write into these buffers by
            // accident.
            GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, 0);
        } finally {
            MemoryUtil.memFree(boxData);
            MemoryUtil.memFree(commandData);
        }
        uploaded = recording;
        uploadedVersion = recording.version();
        // New commands haven't been tested yet, so lastShown() returns 0 until the next cull().
        tested = false;
    }

    /**
     * Level 0 reads mip 0 of the faces texture at the full face size; each later level reads the
     * pyramid's previous level while writing the next through the image unit. Only texels of the
     * read level are fetched, so reading and writing different levels of the same texture don't
     * overlap.
     */
    private void build(int faces) {
        GL20C.glUseProgram(reduce);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + Bindings.TEXTURE_UNIT);
        GL20C.glUniform1i(GL20C.glGetUniformLocation(reduce, "earth_From"), Bindings.TEXTURE_UNIT);
        GL20C.glUniform1i(GL20C.glGetUniformLocation(reduce, "earth_To"), Bindings.IMAGE_UNIT);
        int fromLevel = GL20C.glGetUniformLocation(reduce, "earth_FromLevel");
        int fromSize = GL20C.glGetUniformLocation(reduce, "earth_FromSize");
        int toSize = GL20C.glGetUniformLocation(reduce, "earth_ToSize");
        int fromWidth = width;
        int fromHeight = height;
        for (int level = 0; level < levels; level++) {
            int toWidth = Math.max(1, fromWidth / 2);
            int toHeight = Math.max(1, fromHeight / 2);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, level == 0 ? faces : pyramid);
            GL20C.glUniform1i(fromLevel, level == 0 ? 0 : level - 1);
            GL20C.glUniform2i(fromSize, fromWidth, fromHeight);
            GL20C.glUniform2i(toSize, toWidth, toHeight);
            GL42C.glBindImageTexture(Bindings.IMAGE_UNIT, pyramid, level, false, 0,
                    GL15C.GL_WRITE_ONLY, GL30C.GL_R32F);
            // Groups of 8 round up, so a 961-wide target needs 121 groups and the surplus
            // invocations return early.
            GL43C.glDispatchCompute((toWidth + 7) / 8, (toHeight + 7) / 8, 1);
            // The next level fetches what this one wrote, and the cull pass fetches all levels,
            // hence both barrier bits.
            GL42C.glMemoryBarrier(GL42C.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT | GL42C.GL_TEXTURE_FETCH_BARRIER_BIT);
            fromWidth = toWidth;
            fromHeight = toHeight;
        }
    }

    /**
     * Runs one invocation per range. It grows the box by grow times 1.5 times its farthest
     * corner's distance from the origin plus one unit, then projects its eight corners. A corner
     * with w at or below 1 marks the range shown. So does a screen rectangle, widened 2 pixels,
     * that misses the screen entirely. Otherwise it picks the level at which the rectangle spans
     * at most two texels each way and compares the nearest depth with the farthest pyramid depth
     * there. For example, a span of 10 pixels gives ceil(log2 10) - 1 = level 3, whose 16-pixel
     * texels cover it.
     */
    private void test(int cull, Matrix4f viewProjection, float grow) {
        GL20C.glUseProgram(cull);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + Bindings.TEXTURE_UNIT);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, pyramid);
        GL20C.glUniform1i(GL20C.glGetUniformLocation(cull, "earth_Pyramid"), Bindings.TEXTURE_UNIT);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(cull, "earth_ViewProjection"), false,
                    viewProjection.get(matrix));
        }
        // The pixel scale is the face size, and the shader's level-L texels span 2^(L+1) of those
        // pixels.
        GL20C.glUniform2f(GL20C.glGetUniformLocation(cull, "earth_Screen"), width, height);
        GL20C.glUniform1i(GL20C.glGetUniformLocation(cull, "earth_Ranges"), ranges);
        GL20C.glUniform1i(GL20C.glGetUniformLocation(cull, "earth_Levels"), levels);
        GL20C.glUniform1f(GL20C.glGetUniformLocation(cull, "earth_Grow"), grow);
        GL20C.glUniform1f(GL20C.glGetUniformLocation(cull, "earth_Margin"), DEPTH_MARGIN);
        GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, Bindings.boxBinding(), boxes);
        // The blocks are attached to the top bindings chosen at run time;
        // glShaderStorageBlockBinding overrides the shader's binding = 0 and 1 layout values.
        GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, Bindings.commandBinding(), commands);
        GL43C.glShaderStorageBlockBinding(cull,
                GL43C.glGetProgramResourceIndex(cull, GL43C.GL_SHADER_STORAGE_BLOCK, "EarthBoxes"),
                Bindings.boxBinding());
        GL43C.glShaderStorageBlockBinding(cull,
                GL43C.glGetProgramResourceIndex(cull, GL43C.GL_SHADER_STORAGE_BLOCK, "EarthCommands"),
                Bindings.commandBinding());
        // EarthRest exists only in the second pass's program.
        if (cull == cullRest) {
            // The program passed in is compared with the second-pass program because only that
            // program declares EarthRest; resolving the block in the first-pass program would find
            // no such resource.
            GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, Bindings.restBinding(), rest);
            GL43C.glShaderStorageBlockBinding(cull,
                    GL43C.glGetProgramResourceIndex(cull, GL43C.GL_SHADER_STORAGE_BLOCK, "EarthRest"),
                    Bindings.restBinding());
        }
        // Groups of 64 round up; for example, 130 ranges dispatch 3 groups and the last 62
        // invocations return at the bounds check.
        GL43C.glDispatchCompute((ranges + 63) / 64, 1, 1);
        // The commands are read by the indirect draws that follow.
        GL42C.glMemoryBarrier(GL42C.GL_COMMAND_BARRIER_BIT);
    }

    /**
     * Levels are counted by halving until both sides reach 1. For example, 1920x1080 faces give a
     * 960x540 base and 10 levels (960, 480, 240, 120, 60, 30, 15, 7, 3, 1 wide), the same widths
     * build() computes.
     */
    private void resize(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        if (pyramid != 0) GL11C.glDeleteTextures(pyramid);

        int baseWidth = Math.max(1, width / 2);
        int baseHeight = Math.max(1, height / 2);
        // One level per halving, down to a single texel.
        levels = 1;
        int h = baseHeight;
        for (int w = baseWidth; w > 1 || h > 1; w = Math.max(1, w / 2), h = Math.max(1, h / 2)) levels++;

        // Nearest filtering: texels are only ever fetched whole.
        pyramid = GL11C.glGenTextures();
        // This changes the unit-31 binding and active unit, which the calling cull() puts back
        // through Bindings.restore() and its finally block.
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + Bindings.TEXTURE_UNIT);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, pyramid);
        GL42C.glTexStorage2D(GL11C.GL_TEXTURE_2D, levels, GL30C.GL_R32F, baseWidth, baseHeight);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST_MIPMAP_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
    }

    private boolean programs() {
        // Programs and buffers are made once; later calls return at once.
        if (reduce != 0) return true;
        try {
            reduce = compute(REDUCE, "far depth pyramid");
            cull = compute(CULL.replace("WRITE", WRITE_SHOWN), "far hidden ranges");
            // The second program is the same cull source with the EarthRest declaration inserted
            // before the pyramid sampler and the rest-marking write in place of WRITE.
            cullRest = compute(CULL
                            .replace("uniform sampler2D earth_Pyramid;",
                                    REST_BUFFER + "uniform sampler2D earth_Pyramid;")
                            .replace("WRITE", WRITE_REST),
                    "far ranges a first pass left out");
            // Buffers are generated only after all three programs have compiled and linked.
            boxes = GL15C.glGenBuffers();
            commands = GL15C.glGenBuffers();
            rest = GL15C.glGenBuffers();
            return true;
        } catch (IllegalStateException failure) {
            // Once failed is set, every later cull() returns false before reaching this method.
            failed = true;
            if (reduce != 0) GL20C.glDeleteProgram(reduce);
            reduce = 0;
            if (cull != 0) GL20C.glDeleteProgram(cull);
            cull = 0;
            LordaLixMod.LOGGER.warn("Far terrain can't leave hidden faces out of its shading pass; it shades them all", failure);
            return false;
        }
    }

    /**
     * Compiles a single compute shader into its own program and throws IllegalStateException with
     * the driver's log on failure, which programs() catches.
     */
    private static int compute(String source, String name) {
        int shader = GL20C.glCreateShader(GL43C.GL_COMPUTE_SHADER);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
            String log = GL20C.glGetShaderInfoLog(shader);
            GL20C.glDeleteShader(shader);
            throw new IllegalStateException("Could not compile " + name + ": " + log);
        }
        int program = GL20C.glCreateProgram();
        GL20C.glAttachShader(program, shader);
        GL20C.glLinkProgram(program);
        // The linked program keeps its code, so the shader object can be detached and deleted
        // straight away.
        GL20C.glDetachShader(program, shader);
        GL20C.glDeleteShader(shader);
        if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0) {
            String log = GL20C.glGetProgramInfoLog(program);
            GL20C.glDeleteProgram(program);
            throw new IllegalStateException("Could not link " + name + ": " + log);
        }
        return program;
    }

    /**
     * Frees every GL object and zeroes the size and upload state, so the next cull() rebuilds
     * programs, pyramid and buffers from scratch.
     */
    void close() {
        if (reduce != 0) GL20C.glDeleteProgram(reduce);
        if (cull != 0) GL20C.glDeleteProgram(cull);
        if (cullRest != 0) GL20C.glDeleteProgram(cullRest);
        if (rest != 0) GL15C.glDeleteBuffers(rest);
        if (pyramid != 0) GL11C.glDeleteTextures(pyramid);
        if (boxes != 0) GL15C.glDeleteBuffers(boxes);
        if (commands != 0) GL15C.glDeleteBuffers(commands);
        rest = commands = boxes = pyramid = cullRest = cull = reduce = 0;
        tested = false;
        width = height = 0;
        uploaded = null;
        uploadedVersion = -1;
    }

    /**
     * The texture, image unit and storage buffer bindings a dispatch overwrites, saved so that they
     * can be put back afterwards.
     */
    private static final class Bindings {
        /**
         * Every texture read goes through unit 31, so saving and restoring that one unit's 2D
         * binding is enough.
         */
        static final int TEXTURE_UNIT = 31;

        /**
         * The highest image unit, filled in by the first save().
         */
        static int IMAGE_UNIT;
        /**
         * Maximum number of storage buffer bindings, queried on the first save() and -1 before
         * that.
         */
        private static int buffers = -1;

        // The top three storage buffer bindings: boxes, commands and rest.
        static int boxBinding() {
            // Uses the top three binding points, for example 5, 6 and 7 when the implementation
            // offers 8.
            return buffers - 3;
        }
        static int commandBinding() {
            return buffers - 2;
        }
        static int restBinding() {
            return buffers - 1;
        }

        private final int texture;
        private final int image;
        private final int imageLevel;
        private final int imageLayer;
        private final int imageAccess;
        private final int imageFormat;
        private final boolean imageLayered;
        private final int[] buffer = new int[3];
        private final long[] start = new long[3];
        private final long[] size = new long[3];

        private Bindings() {
            // The limits are read lazily because a GL context must be current, which holds inside
            // a dispatch.
            if (buffers < 0) {
                buffers = GL11C.glGetInteger(GL43C.GL_MAX_SHADER_STORAGE_BUFFER_BINDINGS);
                IMAGE_UNIT = GL11C.glGetInteger(GL42C.GL_MAX_IMAGE_UNITS) - 1;
            }

            // The texture binding query reads the active unit, so unit 31 has to be made active
            // before it.
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + TEXTURE_UNIT);
            texture = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);

            image = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_NAME, IMAGE_UNIT);
            imageLevel = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LEVEL, IMAGE_UNIT);
            imageLayered = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LAYERED, IMAGE_UNIT) != 0;
            imageLayer = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LAYER, IMAGE_UNIT);
            imageAccess = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_ACCESS, IMAGE_UNIT);
            imageFormat = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_FORMAT, IMAGE_UNIT);

            for (int i = 0; i < 3; i++) {
                int binding = boxBinding() + i;
                // The start and size are kept too, so a range binding made by other code can be
                // restored exactly.
                buffer[i] = GL30C.glGetIntegeri(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING, binding);
                start[i] = GL40C.glGetInteger64i(GL43C.GL_SHADER_STORAGE_BUFFER_START, binding);
                size[i] = GL40C.glGetInteger64i(GL43C.GL_SHADER_STORAGE_BUFFER_SIZE, binding);
            }
        }

        static Bindings save() {
            return new Bindings();
        }

        void restore() {
            // Puts the unit-31 texture back; the caller restores the previously active unit
            // afterwards.
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + TEXTURE_UNIT);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
            GL42C.glBindImageTexture(IMAGE_UNIT, image, imageLevel, imageLayered, imageLayer,
                    imageAccess == 0 ? GL15C.GL_READ_ONLY : imageAccess, imageFormat == 0 ? GL30C.GL_R32F : imageFormat);
            for (int i = 0; i < 3; i++) {
                int binding = boxBinding() + i;
                // A zero buffer or zero size means a whole-buffer binding or none, which
                // glBindBufferBase restores; anything else goes back as its saved range.
                if (buffer[i] == 0 || size[i] <= 0L) GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, binding, buffer[i]);
                else GL30C.glBindBufferRange(GL43C.GL_SHADER_STORAGE_BUFFER, binding, buffer[i], start[i], size[i]);
            }
        }
    }
}
