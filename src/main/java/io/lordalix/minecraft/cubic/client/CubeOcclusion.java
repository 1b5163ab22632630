package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.minecraft.LordaLixMod;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

/**
 * Occlusion culls near cubes: each cube's box is drawn against the depth buffer with colour
 * and depth writes off inside a query, and the cube's terrain is then gated on that query
 * with a conditional render.
 *
 * <p>Opt in with {@code -Dlordalix.cubes.occlusion=true}.
 */
final class CubeOcclusion {

    /** Whether occlusion culling is switched on. */
    static final boolean ON = "true".equals(System.getProperty("lordalix.cubes.occlusion"));

    static final int RECHECK_EVERY = 4;

    /** How far the test box is grown on every side. */
    static final float GROW = 1.0F;

    /**
     * Whether the box's front faces are culled, so only its back faces are tested.  Switched
     * off with {@code -Dlordalix.cubes.occlusionFront=false}.
     */
    static final boolean FRONT_ONLY = !"false".equals(System.getProperty("lordalix.cubes.occlusionFront"));

    private static final String VERTEX = """
            #version 150
            uniform mat4 earth_ViewProjection;
            uniform vec3 earth_Low;
            uniform vec3 earth_High;
            // A box's twelve triangles, by corner: bit 0 is x, bit 1 y, bit 2 z.
            const int CORNERS[36] = int[36](0, 2, 6, 0, 6, 4, 1, 5, 7, 1, 7, 3, 0, 4, 5, 0, 5, 1,
                                            2, 3, 7, 2, 7, 6, 0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5);
            void main() {
                int corner = CORNERS[gl_VertexID];
                vec3 at = vec3((corner & 1) != 0 ? earth_High.x : earth_Low.x, (corner & 2) != 0 ? earth_High.y : earth_Low.y,
                               (corner & 4) != 0 ? earth_High.z : earth_Low.z);
                gl_Position = earth_ViewProjection * vec4(at, 1.0);
            }
            """;

    private static final String FRAGMENT = """
            #version 150
            out vec4 earth_Colour;
            void main() { earth_Colour = vec4(0.0); }
            """;

    private int program;
    private int array;
    private int viewProjection;
    private int low;
    private int high;
    private boolean failed;

    boolean ready() {
        if (program != 0) return true;
        if (failed) return false;
        // GL_ANY_SAMPLES_PASSED, used by test, needs GL 3.3; without it failed is set once and
        // later calls return false without building anything.
        if (!GL.getCapabilities().OpenGL33) {
            failed = true;
            return false;
        }
        try {
            program = link();
            array = GL30C.glGenVertexArrays();
            viewProjection = GL20C.glGetUniformLocation(program, "earth_ViewProjection");
            low = GL20C.glGetUniformLocation(program, "earth_Low");
            high = GL20C.glGetUniformLocation(program, "earth_High");
            return true;
        } catch (IllegalStateException failure) {
            failed = true;
            LordaLixMod.LOGGER.warn("Near cubes can't be occlusion culled; every cube in view is drawn", failure);
            return false;
        }
    }

    /**
     * Saves the GL state and sets up drawing boxes with no colour and no depth writes.  The
     * returned state puts back what was changed.
     */
    State begin(Matrix4f modelView, Matrix4f projection) {
        // State reads the current GL state as it is built, so it has to come before any of the
        // changes below.
        State state = new State();
        // With colour and depth writes off the box marks nothing, so it can neither show up nor
        // hide terrain drawn after it.
        GlStateManager._colorMask(false, false, false, false);
        GlStateManager._depthMask(false);
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(GL11C.GL_LEQUAL);
        if (FRONT_ONLY) {
            GlStateManager._enableCull();
            GL11C.glCullFace(GL11C.GL_FRONT);
        } else {
            // Both sides of the box are tested.
            GlStateManager._disableCull();
        }
        GlStateManager._disableBlend();
        GlStateManager._glUseProgram(program);
        // Core GL still needs a vertex array bound to draw, even one with no attributes.
        GL30C.glBindVertexArray(array);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            // Projection times model-view maps straight to clip space, so test takes corners in
            // modelView's input space; the copy keeps mul from changing the caller's projection.
            GL20C.glUniformMatrix4fv(viewProjection, false, new Matrix4f(projection).mul(modelView).get(matrix));
        }
        return state;
    }

    /**
     * Draws one cube's box, grown by {@link #GROW} on every side, inside the given query.
     */
    void test(int query, float x0, float y0, float z0, float x1, float y1, float z1) {
        // Example: a box from 0 to 16 on each axis is tested from -1 to 17.
        GL20C.glUniform3f(low, x0 - GROW, y0 - GROW, z0 - GROW);
        GL20C.glUniform3f(high, x1 + GROW, y1 + GROW, z1 + GROW);
        GL15C.glBeginQuery(GL33C.GL_ANY_SAMPLES_PASSED, query);
        // 36 vertices are the twelve triangles of CORNERS, built in the shader from gl_VertexID,
        // so no vertex attributes are needed.
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 36);
        GL15C.glEndQuery(GL33C.GL_ANY_SAMPLES_PASSED);
    }

    /** Whether the query's result is available yet. */
    static boolean answered(int query) {
        return GL15C.glGetQueryObjecti(query, GL15C.GL_QUERY_RESULT_AVAILABLE) != 0;
    }

    /** Whether any sample of the box passed the depth test. */
    static boolean seen(int query) {
        // Reading the result stalls until it is available, so answered should be checked first.
        return GL15C.glGetQueryObjecti(query, GL15C.GL_QUERY_RESULT) != 0;
    }

    static int newQuery() {
        return GL15C.glGenQueries();
    }

    static void deleteQuery(int query) {
        if (query != 0) GL15C.glDeleteQueries(query);
    }

    /**
     * The GL state that {@link #begin} changes, saved so {@link #end} can put it back.
     */
    static final class State {

        private final int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        private final int array = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        private final boolean[] colour = new boolean[4];
        private final boolean depthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
        private final boolean depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        private final boolean cull = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
        private final boolean blend = GL11C.glIsEnabled(GL11C.GL_BLEND);
        private final int depthFunc = GL11C.glGetInteger(GL11C.GL_DEPTH_FUNC);
        private final int cullFace = GL11C.glGetInteger(GL11C.GL_CULL_FACE_MODE);

        State() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer bytes = stack.malloc(4);
                GL11C.glGetBooleanv(GL11C.GL_COLOR_WRITEMASK, bytes);
                for (int i = 0; i < 4; i++) {
                    colour[i] = bytes.get(i) != 0;
                }
            }
        }

        void end() {
            GL30C.glBindVertexArray(array);
            GlStateManager._glUseProgram(program);
            GlStateManager._colorMask(colour[0], colour[1], colour[2], colour[3]);
            GlStateManager._depthMask(depthMask);
            if (depthTest) GlStateManager._enableDepthTest();
            else GlStateManager._disableDepthTest();
            GlStateManager._depthFunc(depthFunc);
            // The cull face mode goes back even when culling was off, since begin may have set it
            // to GL_FRONT.
            GL11C.glCullFace(cullFace);
            if (cull) GlStateManager._enableCull();
            else GlStateManager._disableCull();
            if (blend) GlStateManager._enableBlend();
            else GlStateManager._disableBlend();
        }
    }

    /**
     * Draws what follows only if the query saw any samples, waiting for its result.
     */
    static void beginConditional(int query) {
        // With GL_QUERY_WAIT the GPU waits for the query's result, so a box with no passing
        // samples always skips the draws up to endConditional.
        GL30C.glBeginConditionalRender(query, GL30C.GL_QUERY_WAIT);
    }

    static void endConditional() {
        GL30C.glEndConditionalRender();
    }

    private static int link() {
        int vertex = shader(GL20C.GL_VERTEX_SHADER, VERTEX);
        int fragment = shader(GL20C.GL_FRAGMENT_SHADER, FRAGMENT);
        int linked = GL20C.glCreateProgram();
        GL20C.glAttachShader(linked, vertex);
        GL20C.glAttachShader(linked, fragment);
        GL20C.glLinkProgram(linked);
        // The linked program keeps the compiled code, so the shaders are freed now and only the
        // program is deleted in close.
        GL20C.glDetachShader(linked, vertex);
        GL20C.glDetachShader(linked, fragment);
        GL20C.glDeleteShader(vertex);
        GL20C.glDeleteShader(fragment);
        if (GL20C.glGetProgrami(linked, GL20C.GL_LINK_STATUS) == 0) {
            String log = GL20C.glGetProgramInfoLog(linked);
            // A program that failed to link is freed before throwing, so nothing is left to
            // delete.
            GL20C.glDeleteProgram(linked);
            throw new IllegalStateException("Could not link the near cube box test: " + log);
        }
        return linked;
    }

    private static int shader(int type, String source) {
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
            String log = GL20C.glGetShaderInfoLog(shader);
            GL20C.glDeleteShader(shader);
            throw new IllegalStateException("Could not compile the near cube box test: " + log);
        }
        return shader;
    }

    void close() {
        RenderSystem.assertOnRenderThread();
        if (program != 0) GL20C.glDeleteProgram(program);
        if (array != 0) GL30C.glDeleteVertexArrays(array);
        // Zeroed so a second close deletes nothing and ready builds fresh objects on its next
        // call.
        array = 0;
        program = 0;
    }
}
