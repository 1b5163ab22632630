package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.minecraft.LordaLixMod;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

/**
 * A depth target of the far terrain's own, drawn under a projection with its near and far planes moved,
 * and merged into the game's depth afterwards.
 *
 * <p>The far terrain draws colour into the game's own colour attachment and depth into this target; {@link
 * #end} writes the nearer of the game's depth and the far terrain's back into the game's depth.
 */
final class FarPlainDepth {

	/** The near plane of the far terrain's own projection. */
	private static final float NEAR = 8.0F;

	private int texture;
	private int framebuffer;
	private int vao;
	private int merge;
	private int width;
	private int height;
	private int drawnFrom;
	private int gameUnit;
	private int farUnit;
	private int farInverse;
	private int gameMatrix;
	private boolean failed;
	private final Matrix4f game = new Matrix4f();
	private final Matrix4f far = new Matrix4f();
	private final Matrix4f inverse = new Matrix4f();

	/**
	 * The game's projection with only its depth range changed: near plane at {@link #NEAR}, far plane at
	 * {@link FarRenderer#depthFar}.
	 */
	static Matrix4f projection(Matrix4f game) {
		// The perspective depth terms for near n and far f: m22 = (f + n) / (n - f), m32 = 2fn /
		// (n - f). With f = 1000: m22 = 1008 / -992 ≈ -1.016, m32 = 16000 / -992 ≈ -16.13. A reach
		// of exactly 8 divides by zero.
		float reach = FarRenderer.depthFar();
		return new Matrix4f(game)
				.m22((reach + NEAR) / (NEAR - reach))
				.m32(2.0F * reach * NEAR / (NEAR - reach));
	}

	/** The game's projection as given to the last {@link #begin}. */
	Matrix4f gameProjection() {
		return this.game;
	}

	/** The depth texture itself. */
	int texture() {
		return this.texture;
	}

	/** The projection the far terrain is drawn under since the last {@link #begin}. */
	Matrix4f projection() {
		return this.far;
	}

	boolean begin(Matrix4f projection) {
		class_276 target = class_310.method_1551().method_1522();
		return begin(projection, target.field_1482, target.field_1481);
	}

	/**
	 * Binds this target for the far terrain to draw into, at the given size, with the game's colour
	 * attachment borrowed and its depth copied for the merge. Says whether it did.
	 */
	boolean begin(Matrix4f projection, int targetWidth, int targetHeight) {
		// After one failure this target is never tried again; close does not reset it.
		if (this.failed) {
			return false;
		}
		RenderSystem.assertOnRenderThread();
		// Kept for end and for the failure path, which both bind it back.
		this.drawnFrom = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
		if (this.drawnFrom == 0) {
			return false; // The default framebuffer has no colour texture to borrow.
		}
		// The colour attachment the game is drawing into is attached here as well.
		int attachment = GL11C.glGetInteger(GL30C.GL_DRAW_BUFFER0);
		if (attachment < GL30C.GL_COLOR_ATTACHMENT0 || attachment > GL30C.GL_COLOR_ATTACHMENT15) {
			return false;
		}
		if (GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER,
				attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
				!= GL11C.GL_TEXTURE) {
			return false; // Only a texture attachment can be borrowed.
		}
		int colour = GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER,
				attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
		// end samples FarBlockDepth's texture as the game's depth, so without that copy there is
		// nothing to merge against.
		if (!FarBlockDepth.copy(targetWidth, targetHeight)) {
			return false;
		}
		this.game.set(projection);
		this.far.set(projection(projection));
		int active = GlStateManager._getActiveTexture();
		GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
		int bound = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
		try {
			// Made once. Vertex IDs 0, 1 and 2 give corners (0,0), (2,0) and (0,2), a triangle
			// covering the screen with uv 0 to 1 across it. A far depth of 1.0, the clear value,
			// keeps the game's depth; any other is taken back to view space and into the game's
			// projection.
			if (this.merge == 0) {
				// A fullscreen triangle made from the vertex ID alone.
				this.merge = GlShaders.link("""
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
						""", "far terrain's own depth merge");
				this.gameUnit = GL20C.glGetUniformLocation(this.merge, "earth_Game");
				this.farUnit = GL20C.glGetUniformLocation(this.merge, "earth_Far");
				this.farInverse = GL20C.glGetUniformLocation(this.merge, "earth_FarInverse");
				this.gameMatrix = GL20C.glGetUniformLocation(this.merge, "earth_GameProjection");
			}
			if (this.texture == 0) {
				this.texture = GL11C.glGenTextures();
			}
			if (this.framebuffer == 0) {
				this.framebuffer = GL30C.glGenFramebuffers();
			}
			// Storage is remade only when the size changes; close zeroes the size so the next
			// begin remakes it.
			if (this.width != targetWidth || this.height != targetHeight) {
				this.width = targetWidth;
				this.height = targetHeight;
				GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, this.texture);
				GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_DEPTH_COMPONENT32F, this.width, this.height, 0,
						GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, (FloatBuffer) null);
				// The texture has a single level, so a mipmapped filter would leave it incomplete
				// for sampling.
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
				// The merge reads raw depth through a plain sampler2D, which needs comparison off.
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, GL11C.GL_NONE);
			}
			GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, this.framebuffer);
			GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D,
					colour, 0);
			// The game's colour texture, with this target's own depth.
			GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D,
					this.texture, 0);
			GL20C.glDrawBuffers(GL30C.GL_COLOR_ATTACHMENT0);
			if (GL30C.glCheckFramebufferStatus(GL30C.GL_DRAW_FRAMEBUFFER)
					!= GL30C.GL_FRAMEBUFFER_COMPLETE) {
				throw new IllegalStateException("Far terrain's own depth target is incomplete");
			}
			boolean mask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
			boolean scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
			// The clear writes depth only while the depth mask is on; mask and scissor are put
			// back after.
			GL11C.glDepthMask(true);
			// The clear has to cover the whole target.
			if (scissor) {
				GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
			}
			try (MemoryStack stack = MemoryStack.stackPush()) {
				// Cleared to 1.0, the value the merge treats as untouched.
				GL30C.glClearBufferfv(GL11C.GL_DEPTH, 0, stack.floats(1.0F));
			}
			if (scissor) {
				GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
			}
			GL11C.glDepthMask(mask);
			// This target stays bound for the far terrain's draws; end has to follow.
			return true;
		} catch (IllegalStateException error) {
			this.failed = true;
			// The game's colour texture is detached so it does not stay attached to this target.
			if (GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING) == this.framebuffer) {
				GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, 0, 0);
			}
			GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, this.drawnFrom);
			LordaLixMod.LOGGER.warn(
					"Far terrain can't draw in its own depth; it stays in the game's", error);
			return false;
		} finally {
			GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, bound);
			GlStateManager._activeTexture(active);
		}
	}

	/**
	 * Only meant after a begin that returned true: it uses the drawnFrom and merge program that
	 * begin set up.
	 */
	void end() {
		// Writes the nearer of the game's depth and the far terrain's, brought into the game's projection,
		// into the framebuffer the game was drawing to, without touching its colour, then restores the GL
		// state it changed.
		int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
		int active = GlStateManager._getActiveTexture();
		int heldVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int depthFunc = GL11C.glGetInteger(GL11C.GL_DEPTH_FUNC);
		boolean depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
		boolean cull = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
		boolean mask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
		boolean[] colours = new boolean[4];
		try (MemoryStack stack = MemoryStack.stackPush()) {
			ByteBuffer bits = stack.malloc(4);
			GL11C.glGetBooleanv(GL11C.GL_COLOR_WRITEMASK, bits);
			for (int i = 0; i < 4; i++) {
				colours[i] = bits.get(i) != 0;
			}
		}
		int[] textures = new int[2];
		// Unit 0 holds the game's depth copy and unit 1 this target's depth, matching the samplers
		// set to 0 and 1 below.
		for (int i = 0; i < 2; i++) {
			GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + i);
			textures[i] = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
			GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, i == 0 ? FarBlockDepth.texture() : this.texture);
		}
		GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, this.drawnFrom);
		try {
			GL11C.glColorMask(false, false, false, false);
			GL11C.glEnable(GL11C.GL_DEPTH_TEST);
			// Every pixel is written; the shader picks the nearer depth itself.
			GL11C.glDepthFunc(GL11C.GL_ALWAYS);
			GL11C.glDepthMask(true);
			GL11C.glDisable(GL11C.GL_CULL_FACE);

			GlStateManager._glUseProgram(this.merge);
			GL20C.glUniform1i(this.gameUnit, 0);
			GL20C.glUniform1i(this.farUnit, 1);
			try (MemoryStack stack = MemoryStack.stackPush()) {
				FloatBuffer matrix = stack.mallocFloat(16);
				// invert writes into inverse, leaving far as it was; the one buffer serves both
				// uploads, each read at its call.
				GL20C.glUniformMatrix4fv(this.farInverse, false, this.far.invert(this.inverse).get(matrix));
				GL20C.glUniformMatrix4fv(this.gameMatrix, false, this.game.get(matrix));
			}
			// A core profile needs a vertex array bound even for a draw without attributes.
			if (this.vao == 0) {
				this.vao = GL30C.glGenVertexArrays();
			}
			GL30C.glBindVertexArray(this.vao);
			GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
		} finally {
			for (int i = 0; i < 2; i++) {
				GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + i);
				GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, textures[i]);
			}
			GlStateManager._activeTexture(active);
			GL30C.glBindVertexArray(heldVao);
			GlStateManager._glUseProgram(program);
			GL11C.glColorMask(colours[0], colours[1], colours[2], colours[3]);
			GL11C.glDepthFunc(depthFunc);
			GL11C.glDepthMask(mask);
			if (depthTest) {
				GL11C.glEnable(GL11C.GL_DEPTH_TEST);
			} else {
				GL11C.glDisable(GL11C.GL_DEPTH_TEST);
			}
			if (cull) {
				GL11C.glEnable(GL11C.GL_CULL_FACE);
			} else {
				GL11C.glDisable(GL11C.GL_CULL_FACE);
			}
			// The game's colour is detached from this target, and drawnFrom is left bound as it
			// was before begin.
			GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, this.framebuffer);
			GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, 0, 0);
			GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, this.drawnFrom);
		}
	}

	/**
	 * Names are zeroed so a later begin makes new ones, but a recorded failure stays.
	 */
	void close() {
		if (this.texture != 0) {
			GL11C.glDeleteTextures(this.texture);
		}
		if (this.framebuffer != 0) {
			GL30C.glDeleteFramebuffers(this.framebuffer);
		}
		if (this.vao != 0) {
			GL30C.glDeleteVertexArrays(this.vao);
		}
		if (this.merge != 0) {
			GL20C.glDeleteProgram(this.merge);
		}
		this.height = 0;
		this.width = 0;
		this.merge = 0;
		this.vao = 0;
		this.framebuffer = 0;
		this.texture = 0;
	}
}
