package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.far.Far;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.IrisRenderSystem;
import net.minecraft.class_1723;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_310;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL43C.*;
import static org.lwjgl.system.MemoryUtil.*;

/**
 * The far terrain's GPU side: one vertex array, the column and look buffer textures, and the quad arenas the columns upload into.
 *
 * <p>{@link #begin} binds everything for a window of draws, {@link #fade} switches the fade level between draws, {@link #add} queues
 * ranges, and {@link #end} draws what is left and restores the state it displaced.
 */
final class FarGpu {

	/** Where the arenas' quad buffers bind. */
	private static final int QUAD_UNIT = 3;
	/** Where the per-face look table binds. */
	private static final int LOOK_UNIT = 4;
	/** Where the per-column placement table binds. */
	private static final int COLUMN_UNIT = 5;

	/** The block atlas. */
	private static final int ATLAS_UNIT = 0;
	/** The lightmap. */
	private static final int LIGHT_UNIT = 2;
	/** Where the game's own block-face depth binds for {@code earth_Blocks}. */
	private static final int BLOCKS_UNIT = 1;

	/** The most quads one arena holds; the GPU's texture buffer limit may lower it. */
	private static final int ARENA_QUADS = 1 << 22;

	/**
	 * This class sets no vertex attributes on it; the only buffer begin attaches to it is the
	 * shared index buffer.
	 */
	private final int vao;

	/** One shared index buffer for every arena, or 0 where drawing reads the vertices in order instead. */
	private int indices;
	/** The quads the shared index buffer covers, and so the most one indexed draw may span. */
	static final int INDEX_QUADS = 64 * 1024;

	/** {@code -Dlordalix.far.indexed=false} draws the quads without the index buffer. */
	static final boolean INDEXED = !"false".equals(System.getProperty("lordalix.far.indexed"));
	/** Passed on to each arena's {@link FarArenaRanges}; {@code -Dlordalix.far.indexedAllocator=false} turns it off. */
	private static final boolean INDEXED_ALLOCATOR =
			!"false".equals(System.getProperty("lordalix.far.indexedAllocator", "true"));
	/** The arena's capacity in quads. */
	private final int arenaQuads;

	private final List<Arena> arenas = new ArrayList<>();

	/** The per-column placement table: origin, base, level and a time stamp, four integers per slot. */
	private final TextureBuffer columns = new TextureBuffer(TextureBuffer.RGBA32I, 4096, true);

	/** {@code -Dlordalix.far.batchStamps=false} uploads every stamp on its own instead of batching them. */
	private static final boolean BATCH_STAMPS =
			!"false".equals(System.getProperty("lordalix.far.batchStamps", "true"));

	/** The rows stamped during the open batch. */
	private final DirtyTexels stamped = new DirtyTexels();

	/** True while {@link #beginStamps} is open. */
	private boolean stamping;

	/** The per-face look table, two texels per look. */
	private final TextureBuffer looks = new TextureBuffer(TextureBuffer.RGBA32UI, 8192, true);

	/** Column slots given back, reused before new ones are handed out. */
	private final IntArrayList freeSlots = new IntArrayList();
	/**
	 * This is the high-water mark of slots handed out; it never goes down.
	 */
	private int nextSlot;
	/** The looks sent by the last upload. */
	private int looksUploaded;
	/** The rebind count {@code looksUploaded} was measured against; a change sends the whole table again. */
	private int looksRebinds;

	private final String version;

	/** One slot per fade level, built on first use. */
	private final Program[] vanilla = new Program[3], pack = new Program[3], packNear = new Program[3];
	private final boolean[] vanillaFailed = new boolean[3];
	private final boolean[] packFailed = new boolean[3], packNearFailed = new boolean[3];
	private final Program[] vanillaGround = new Program[3], packGround = new Program[3], packNearGround = new Program[3];
	private final boolean[] vanillaGroundFailed = new boolean[3];
	private final boolean[] packGroundFailed = new boolean[3], packNearGroundFailed = new boolean[3];

	/** The programs drawing far terrain in its own depth, {@code null} until first asked for. */
	private @Nullable Program[] precise;
	/** Which of {@link #precise}'s builds failed, so they are not tried again. */
	private @Nullable boolean[] preciseFailed;
	/** The game's projection, while the plain-depth programs are in use. */
	private @Nullable Matrix4f gameProjection;
	/** Whether the game's block-face depth is bound at {@link #BLOCKS_UNIT} and must be restored at {@link #end}. */
	private boolean blocksBound;
	private float curvature;
	private float atmosphere;

	/** The pack patch, Iris pipeline and depth mode the pack programs were built against; a change throws them out. */
	private @Nullable FarShaders.PackPatch packSource;
	private @Nullable Object packPipeline;
	private boolean packOwnDepth;
	/** Whether the live pack programs mirror the game's TAA jitter. */
	private boolean packJittered;
	private long quadBytes;

	/** The depth pre-pass: {@code true}, {@code false}, or {@code auto}, which leaves it off on Apple GPUs. */
	private static final String DEPTH_PREPASS = System.getProperty("lordalix.far.depthPrepass", "auto");
	final boolean depthPrepass;

	/** Drawing in one pass, the depth pre-pass, and the shading pass after it. */
	static final int ONE_PASS = 0, PREPASS = 1, SHADE = 2;

	private int phase = ONE_PASS;

	/** The pack programs of the pre-pass and of the shading pass after it, one per fade level. */
	private final Program[] prepass = new Program[3], shading = new Program[3];
	private final boolean[] phasedFailed = new boolean[3];

	/** The time draws use while a two-phase pass pins it, or 0. */
	private int frozenNow;
	/** Whether the next pre-pass {@link #begin} draws the rest of an already started frame, keeping its pinned time. */
	private boolean secondPass;
	/** The depth function saved for the shading pass and put back at {@link #end}. */
	private int shadeDepthFunc;

	static final int NO_FADE = 0, FADE_OUT = 1, FADE_IN = 2;
	/** The column stamp's merging flag. */
	static final int MERGING = Integer.MIN_VALUE;

	private boolean packMode, near, ground;
	private @Nullable FarShaders.PackPatch patch;
	private Matrix4f modelView, projection;
	private class_243 camera;
	private float[] shade;
	private int frame;

	/** {@code -Dlordalix.far.splitRanges=true} queues every face group as its own range instead of merging neighbours. */
	private static final boolean SPLIT_RANGES = Boolean.getBoolean("lordalix.far.splitRanges");
	/** The ranges drawn since {@link #begin}. */
	int ranges;

	/** The bound program and the state {@link #end} restores. */
	private @Nullable Program current;
	private int previousProgram, previousVao, previousActive;
	/** The 2D bindings displaced, by unit. */
	private final int[] previous2d = new int[16];

	/** The pack patch {@link #patchSafe} was worked out for. */
	private @Nullable FarShaders.PackPatch checkedPatch;
	private boolean patchSafe;

	record Allocation(
		Arena arena,
		FarArenaRanges.Allocation range,
		int start,
		int size,
		int[] counts,
		int[] firsts,
		boolean smooth
	) {}

	/** The ranges a culling pass reads. */
	interface RangeSource {
		int draws();
		int ranges(int draw);
		int count(int draw, int range);
		int first(int draw, int range);
		/** Writes the range's min corner and reach, then its max corner and a zero: eight floats from {@code at}. */
		void box(int draw, int range, java.nio.FloatBuffer into, int at);
	}

	FarGpu() {
		RenderSystem.assertOnRenderThread();
		// The vendor and renderer strings require a current context, which is why the render
		// thread is asserted first.
		this.depthPrepass = prepassByDefault(DEPTH_PREPASS, glGetString(GL_VENDOR), glGetString(GL_RENDERER));

		this.vao = glGenVertexArrays();

		if (INDEXED) {
			// Two triangles per quad, over four vertices each.
			this.indices = glGenBuffers();
			// 65536 quads times 6 indices is 393216 ints, or 1.5 MiB.
			IntBuffer quad = memAllocInt(INDEX_QUADS * 6);

			try {
				for (int q = 0; q < INDEX_QUADS; q++) {
					int c = 4 * q;
					// Quad q uses vertices 4q to 4q+3 as triangles (0,1,2) and (0,2,3). For q = 1
					// that gives 4,5,6,4,6,7. With a base vertex of first*4, one buffer serves
					// every quad position in an arena.
					quad.put(c).put(c + 1).put(c + 2).put(c).put(c + 2).put(c + 3);
				}

				quad.flip();

				// Filled through the copy target, so no vertex array's element binding changes here.
				glBindBuffer(GL_COPY_WRITE_BUFFER, this.indices);
				glBufferData(GL_COPY_WRITE_BUFFER, quad, GL_STATIC_DRAW);
				glBindBuffer(GL_COPY_WRITE_BUFFER, 0);
			} finally {
				memFree(quad);
			}
		}

		// An arena must fit in a texture buffer the GPU will bind.
		int max = glGetInteger(GL_MAX_TEXTURE_BUFFER_SIZE);
		// This is never below INDEX_QUADS and at most ARENA_QUADS. A limit of 2^27 texels gives
		// 4194304 quads, which is 64 MiB at one 16-byte texel per quad.
		this.arenaQuads = Math.max(INDEX_QUADS, Math.min(ARENA_QUADS, max));

		this.version = glslVersion() + (INDEXED ? "#define EARTH_INDEXED\n" : "");

		if (this.version.startsWith("#version 150")) {
			LordaLixMod.LOGGER.info("Far terrain uses GLSL 1.50; this OpenGL context is 3.2");
		}
	}

	/** Whether the depth pre-pass is on: as set, or, by default, unless the vendor or renderer mentions Apple. */
	static boolean prepassByDefault(String setting, @Nullable String vendor, @Nullable String renderer) {
		if ("true".equals(setting)) {
			return true;
		}

		if ("false".equals(setting)) {
			return false;
		}

		return !mentionsApple(vendor) && !mentionsApple(renderer);
	}

	private static boolean mentionsApple(@Nullable String text) {
		return text != null && text.toLowerCase(Locale.ROOT).contains("apple");
	}

	/** Whether this context can run the far terrain at all. */
	static boolean supported() {
		GLCapabilities caps = GL.getCapabilities();

		// The multi-draw needed depends on INDEXED: base-vertex elements or plain arrays.
		boolean multiDraw = INDEXED ? caps.glMultiDrawElementsBaseVertex != 0 : caps.glMultiDrawArrays != 0;

		return supported(
			caps.glGenVertexArrays != 0,
			caps.glTexBuffer != 0,
			caps.glUniform1ui != 0,
			multiDraw,
			caps.OpenGL33 || caps.GL_ARB_shader_bit_encoding
		);
	}

	static boolean supported(
		boolean vertexArrays,
		boolean bufferTextures,
		boolean uintUniforms,
		boolean multiDraw,
		boolean bitCast
	) {
		return vertexArrays && bufferTextures && uintUniforms && multiDraw && bitCast;
	}

	/** The GLSL header for this context. */
	static String glslVersion() {
		GLCapabilities caps = GL.getCapabilities();

		return glslVersion(
			caps.OpenGL46,
			caps.OpenGL45,
			caps.OpenGL44,
			caps.OpenGL43,
			caps.OpenGL42,
			caps.OpenGL41,
			caps.OpenGL40,
			caps.OpenGL33,
			caps.GL_ARB_shader_bit_encoding,
			caps.GL_ARB_explicit_attrib_location
		);
	}

	static String glslVersion(
		boolean gl46,
		boolean gl45,
		boolean gl44,
		boolean gl43,
		boolean gl42,
		boolean gl41,
		boolean gl40,
		boolean gl33,
		boolean bitEncoding,
		boolean explicitLocations
	) {
		// Below 3.3, GLSL 1.50 with the extensions that stand in for what 3.3 brings.
		if (!gl46 && !gl45 && !gl44 && !gl43 && !gl42 && !gl41 && !gl40 && !gl33) {
			StringBuilder header = new StringBuilder("#version 150 core\n");

			if (bitEncoding) {
				header.append("#extension GL_ARB_shader_bit_encoding : enable\n");
			}

			if (explicitLocations) {
				header.append("#extension GL_ARB_explicit_attrib_location : enable\n");
			}

			return header.toString();
		}

		// The highest version reported wins; for example, 4.3 without 4.4 or later gives "430".
		String number = gl46 ? "460" : gl45 ? "450" : gl44 ? "440" : gl43 ? "430"
			: gl42 ? "420" : gl41 ? "410" : gl40 ? "400" : "330";

		return "#version " + number + " core\n";
	}

	/** The GPU bytes the uploaded quads hold. */
	long quadBytes() {
		return this.quadBytes;
	}

	/** A column slot with the column's placement written into it. */
	int slot(int x0, int baseY, int z0, int level) {
		int slot;

		if (this.freeSlots.isEmpty()) {
			slot = this.nextSlot++;
		} else {
			slot = this.freeSlots.popInt();
		}

		// The table grows to cover slot + 1 texels before the write.
		this.columns.ensure(slot + 1);
		// Writing the level as all of component 3 also clears the time and merging bits a previous
		// holder of a reused slot left there. The slot therefore starts unstamped, as long as the
		// level fits in the low four bits.
		this.columns.upload(slot, new int[] { x0, baseY, z0, level });

		return slot;
	}

	/** Gives a column's slot back for reuse. */
	void freeSlot(int slot) {
		this.freeSlots.add(slot);
	}

	/** The current time in hundredths of a second, 27 bits wide, or {@link Flawless}'s clock while it is active. */
	static int now() {
		if (Flawless.active()) {
			return Flawless.clock();
		}

		// Hundredths of a second masked to 27 bits. The count wraps every 2^27 hundredths, about
		// 1,342,177 seconds or 15.5 days. Shifted past the four kept bits, 27 bits leave exactly
		// the sign bit free for MERGING.
		int now = (int) (System.nanoTime() / 10_000_000) & 0x7ffffff;

		return now != 0 ? now : 1; // Zero is reserved for an unstamped column.
	}

	/** Stamps a column's time (zero for none) and whether it is merging. */
	void stamp(int slot, int now, boolean merging) {
		// A negative slot is ignored.
		if (slot < 0) return;

		if (this.stamping) {
			int at = slot * TextureBuffer.VEC4 + TextureBuffer.TIME;

			// In a batch only the CPU copy changes here; nothing reaches the GPU until endStamps
			// uploads the marked rows. Component 3 keeps its low four bits, holds the time in bits
			// 4 to 30 and the merging flag in the sign bit. now must fit in 27 bits or it spills
			// into that flag.
			this.columns.contents[at] =
				(this.columns.contents[at] & TextureBuffer.SIZE_MASK) | (now << TextureBuffer.SIZE_BITS)
					| ((merging && now != 0) ? MERGING : 0);
			this.stamped.mark(slot);
		} else {
			int[] texel = this.columns.texel(slot);

			texel[TextureBuffer.TIME] =
				(texel[TextureBuffer.TIME] & TextureBuffer.SIZE_MASK) | (now << TextureBuffer.SIZE_BITS)
					| ((merging && now != 0) ? MERGING : 0);
			this.columns.upload(slot, texel);
		}
	}

	/** Opens a batch: stamps until {@link #endStamps} are uploaded together. */
	void beginStamps() {
		if (!BATCH_STAMPS) return;

		// Batches do not nest.
		if (this.stamping) {
			throw new IllegalStateException("Column stamp batch already open");
		}

		this.stamping = true;
	}

	/** Closes the batch and uploads every stamped row. */
	void endStamps() {
		if (!BATCH_STAMPS) return;

		if (!this.stamping) {
			throw new IllegalStateException("Column stamp batch not open");
		}

		// The flag is cleared before the flush so that stamps made later upload on their own.
		this.stamping = false;
		this.stamped.flush(this.columns::uploadRange);
	}

	/** Whether the live pack program jitters with the game's TAA. */
	boolean jittered() {
		return this.packJittered;
	}

	/** Uploads a column's faces, and the grid after them if there is one, into an arena; {@code null} if there is no room or no face. */
	@Nullable Allocation upload(int[] quads, int[] counts, @Nullable int[] grid) {
		int faces = quads.length / 4;
		int size = faces + (grid == null ? 0 : grid.length / 4);

		// A column with no faces gets no allocation even when it has a grid.
		if (faces == 0) {
			return null;
		}

		Arena arena = null;
		FarArenaRanges.Allocation range = null;

		for (Arena candidate : this.arenas) {
			if ((range = candidate.allocate(size)) != null) {
				arena = candidate;
				break;
			}
		}

		// Every arena is full, so a fresh arena is appended. Arenas are only removed by close.
		if (arena == null) {
			arena = new Arena(this.arenaQuads);
			this.arenas.add(arena);
			range = arena.allocate(size);

			if (range == null) {
				return null;
			}
		}

		int start = range.start();

		if (grid != null) {
			// Faces with a side of 6 or more read the grid, which is placed right after the faces.
			for (int i = 0; i < quads.length; i += 4) {
				// A face's grid index is absolute within the arena. It can only be written once
				// the allocation's start is known, and it rewrites the caller's quads array in
				// place.
				if (((quads[i] >> 10) & 0x7) >= 6) {
					quads[i + 1] = start + faces;
				}
			}

			arena.buffer.upload(start + faces, grid);
		}

		arena.buffer.upload(start, quads);

		int[] firsts = new int[counts.length];
		int at = start;

		for (int i = 0; i < counts.length; i++) {
			// firsts and counts are indexed by group number, but the groups are laid out in the
			// arena in STORED order.
			firsts[FarMesher.STORED[i]] = at;
			at += counts[FarMesher.STORED[i]];
		}

		// Sixteen bytes per quad, as one RGBA32UI texel of four ints. For example, 1000 quads
		// count as 16000 bytes.
		this.quadBytes += size * 16L;

		// counts is cloned so the caller may reuse its array.
		return new Allocation(arena, range, start, size, counts.clone(), firsts, grid != null);
	}

	/** Frees a column's quads. */
	void free(@Nullable Allocation allocation) {
		if (allocation == null) {
			return;
		}

		allocation.arena.release(allocation.range);
		this.quadBytes -= allocation.size * 16L;
	}

	/** Binds everything for a window of draws; {@code false} if no program builds, and then nothing is bound. */
	boolean begin(boolean packMode, @Nullable FarShaders.PackPatch patch, Matrix4f modelView, Matrix4f projection,
			class_243 camera, float[] shade, int frame, boolean near, boolean ground) {
		this.near = near;
		this.ground = ground;
		// The program is looked up before any window state is stored. On failure nothing is bound
		// and the fields from the last window remain.
		Program program = packMode ? packProgram(patch, NO_FADE) : vanillaProgram(NO_FADE);

		// If ground mode has no program, the window falls back to ordinary far terrain instead of
		// drawing nothing.
		if (program == null && ground) {
			this.ground = false;
			program = packMode ? packProgram(patch, NO_FADE) : vanillaProgram(NO_FADE);
		}

		if (program == null) {
			return false;
		}

		uploadLooks();
		// These are set before use, which reads modelView, projection, camera, shade and packMode
		// (through precise()) to fill its uniforms.
		this.packMode = packMode;
		this.patch = patch;
		this.modelView = modelView;
		this.projection = projection;
		this.camera = camera;
		this.shade = shade;
		this.frame = frame;
		this.previousProgram = glGetInteger(GL_CURRENT_PROGRAM);
		use(program);

		int atlas = class_310.method_1551().method_1531().method_4619(class_1723.field_21668).method_4624();
		int lightmap = RenderSystem.getShaderTexture(2);
		this.previousActive = GlStateManager._getActiveTexture();
		bind2d(ATLAS_UNIT, atlas, packMode);
		bind2d(LIGHT_UNIT, lightmap, packMode);
		// The game's block depth is needed by ground programs and by own-depth programs without a
		// pack.
		this.blocksBound = this.ground || precise();

		if (this.blocksBound) {
			bind2d(BLOCKS_UNIT, FarBlockDepth.texture(), packMode);
		}

		bindBuffer(LOOK_UNIT, this.looks.texture);
		bindBuffer(COLUMN_UNIT, this.columns.texture);
		GlStateManager._activeTexture(this.previousActive);

		this.previousVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
		// The element buffer binding is part of vertex array state. Binding the index buffer only
		// after this.vao is bound keeps it out of whatever array the game had bound.
		glBindVertexArray(this.vao);

		if (INDEXED) {
			glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, this.indices);
		}

		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();

		// A pre-pass pins the time so the shading pass after it draws the same fades.
		if (this.phase == PREPASS && !this.secondPass) {
			this.frozenNow = now();
		}

		this.secondPass = false;

		// The shading pass only shades what the pre-pass laid down.
		if (this.phase == SHADE) {
			// The game's depth function is saved here and put back by end.
			this.shadeDepthFunc = glGetInteger(GL_DEPTH_FUNC);
			RenderSystem.depthMask(false);
			RenderSystem.depthFunc(GL_EQUAL);
		}

		// Anything left queued from an earlier window is dropped.
		for (Arena arena : this.arenas) {
			arena.clearDraws();
		}

		this.ranges = 0;
		this.drawingFade = NO_FADE;

		return true;
	}

	/** Draws what is queued and switches to a fade level's program; {@code false} if that program did not build. */
	boolean fade(int fade) {
		// Queued ranges are drawn with the previous program before the switch.
		flush();
		this.drawingFade = fade;
		Program program = this.packMode ? packProgram(this.patch, fade) : vanillaProgram(fade);
		boolean built = program != null;

		// If a fade level fails to build, drawing goes on with the NO_FADE program, but false is
		// still returned.
		if (program == null) {
			program = this.packMode ? packProgram(this.patch, NO_FADE) : vanillaProgram(NO_FADE);
		}

		if (program != null && program != this.current) {
			// current is non-null here only inside a begin window. The old program's Iris state is
			// closed before the switch.
			if (this.current.irisUniforms != null) {
				this.current.irisUniforms.done();
			}

			use(program);
		}

		return built;
	}

	private float[] fadeTicks = new FarFade().table();
	static final double GROW_PIXELS = 0.46;

	void fadeTicks(float[] ticks) {
		this.fadeTicks = ticks;
	}

	/** How far faces grow in clip space to close the gaps between them, from the projection and the screen height. */
	static float grow(Matrix4f projection) {
		int height = Math.max(1, class_310.method_1551().method_1522().field_1481);
		double focal = Math.abs(projection.m11());

		// Written as !(focal > 0.0) so that a NaN focal also takes the fallback.
		if (!(focal > 0.0)) {
			return 0.0006F;
		}

		return (float) Math.min(0.0006, 0.92 / (focal * height));
	}

	private void use(Program program) {
		GlStateManager._glUseProgram(program.id);
		this.current = program;

		if (program.irisUniforms != null) {
			program.irisUniforms.apply();
		}

		try (MemoryStack stack = MemoryStack.stackPush()) {
			FloatBuffer matrix = stack.mallocFloat(16);
			// One stack buffer serves every matrix, since each glUniformMatrix call reads it
			// immediately.
			glUniformMatrix4fv(program.location("earth_ModelView"), false, this.modelView.get(matrix));
			glUniformMatrix4fv(program.location("earth_Projection"), false, this.projection.get(matrix));

			if (precise()) {
				glUniformMatrix4fv(program.location("earth_GameProjection"), false, this.gameProjection.get(matrix));
			}

			// Uniforms a program does not declare look up as -1, and GL ignores writes to -1. That
			// is why every program gets the same list.
			glUniform1fv(program.location("earth_Shade"), this.shade);

			if (program.dh) {
				// A Distant Horizons program reads Iris's matrices.
				Matrix4f inverse = new Matrix4f();
				glUniformMatrix4fv(program.location("iris_ModelViewMatrix"), false, this.modelView.get(matrix));
				glUniformMatrix4fv(program.location("iris_ModelViewMatrixInverse"), false,
						this.modelView.invert(inverse).get(matrix));
				glUniformMatrix4fv(program.location("iris_ProjectionMatrix"), false, this.projection.get(matrix));
				glUniformMatrix4fv(program.location("iris_ProjectionMatrixInverse"), false,
						this.projection.invert(inverse).get(matrix));
				glUniformMatrix3fv(program.location("iris_NormalMatrix"), false,
						this.modelView.invert(inverse).transpose3x3(new Matrix3f()).get(stack.mallocFloat(9)));
				glUniform1f(program.location("mircoOffset"), 0.01F);
				glUniform1f(program.location("clipDistance"), FarLod.nearReach());
			}
		}

		// The camera as a block and a fraction, so positions stay exact far from the origin.
		int bx = (int) Math.floor(this.camera.field_1352);
		int by = (int) Math.floor(this.camera.field_1351);
		int bz = (int) Math.floor(this.camera.field_1350);
		glUniform3i(program.location("earth_CameraBlock"), bx, by, bz);
		glUniform3f(program.location("earth_CameraFraction"), (float) (this.camera.field_1352 - bx),
				(float) (this.camera.field_1351 - by), (float) (this.camera.field_1350 - bz));
		glUniform1f(program.location("earth_Grow"), grow(this.projection));

		if (EarthView.ENABLED) {
			glUniform1f(program.location("earth_Curvature"), this.curvature);
		}

		if (FarAtmosphere.ENABLED) {
			glUniform1f(program.location("earth_Atmosphere"), this.atmosphere);
		}

		glUniform1i(program.location("earth_FogShape"), RenderSystem.getShaderFogShape().method_40036());
		glUniform1f(program.location("earth_FogStart"), RenderSystem.getShaderFogStart());
		glUniform1f(program.location("earth_FogEnd"), RenderSystem.getShaderFogEnd());
		float[] fog = RenderSystem.getShaderFogColor();
		float[] colour = RenderSystem.getShaderColor();
		glUniform4f(program.location("earth_FogColor"), fog[0], fog[1], fog[2], fog[3]);
		glUniform4f(program.location("earth_ColorModulator"), colour[0], colour[1], colour[2], colour[3]);
		glUniform1i(program.location("earth_Quads"), QUAD_UNIT);
		glUniform1i(program.location("earth_Looks"), LOOK_UNIT);
		glUniform1i(program.location("earth_Columns"), COLUMN_UNIT);
		glUniform1i(program.location("earth_Atlas"), ATLAS_UNIT);
		glUniform1i(program.location("earth_Lightmap"), LIGHT_UNIT);
		glUniform1i(program.location("earth_GameDepth"), FarLod.vanillaUnit());
		glUniform1i(program.location("earth_Blocks"), BLOCKS_UNIT);

		// Shadow uniforms are sent only to far pack programs drawing in their own depth.
		if (this.packMode && this.packOwnDepth && !this.near) {
			FarLod.shadowUniforms(program::location);
		}

		glUniform1f(program.location("earth_FadeHole"), Far.hole());
		glUniform1f(program.location("earth_Edge"), FarRenderer.edge());
		glUniform1f(program.location("earth_NearReach"), FarLod.nearReach());
		// While a two-phase pass has pinned the time, every program switch sends that same time.
		glUniform1ui(program.location("earth_Now"), this.frozenNow != 0 ? this.frozenNow : now());
		glUniform1fv(program.location("earth_FadeTicks"), this.fadeTicks);
		// frame & 0x3f cycles through 0 to 63. Programs without jitter always get 0.
		glUniform1f(program.location("earth_DitherFrame"), program.jittered ? this.frame & 0x3f : 0.0F);
	}

	void add(Allocation allocation, int groups) {
		add(allocation, groups, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
	}

	/** Queues the face groups set in {@code groups}, merging neighbours in stored order into one range. */
	void add(Allocation allocation, int groups, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
		Arena arena = allocation.arena;
		arena.box(minX, minY, minZ, maxX, maxY, maxZ);

		if (SPLIT_RANGES) {
			for (int group = 0; group < 10; group++) {
				int size = allocation.counts[group];

				if ((groups & 1 << group) != 0 && size > 0) {
					arena.queue(allocation.firsts[group], size);
				}
			}

			return;
		}

		int first = -1;
		int count = 0;
		int at = allocation.start;
		int[] counts = allocation.counts;

		for (int group : FarMesher.STORED) {
			int size = counts[group];

			// An empty group left out does not break a run.
			if ((groups & 1 << group) == 0 && (size != 0 || first < 0)) {
				if (first >= 0) {
					if (count > 0) {
						arena.queue(first, count);
					}

					first = -1;
					count = 0;
				}
			} else {
				if (first < 0) {
					first = at;
				}

				count += size;
			}

			at += size;
		}

		if (first >= 0 && count > 0) {
			arena.queue(first, count);
		}
	}

	/** {@link #add} over counts stored in stored order at {@code stored[at]}. */
	void add(Arena arena, int start, int[] stored, int at, int groups, float minX, float minY, float minZ, float maxX,
			float maxY, float maxZ) {
		arena.box(minX, minY, minZ, maxX, maxY, maxZ);

		if (SPLIT_RANGES) {
			int[] firsts = new int[10];
			int[] sizes = new int[10];
			int first = start;

			for (int k = 0; k < 10; k++) {
				firsts[FarMesher.STORED[k]] = first;
				sizes[FarMesher.STORED[k]] = stored[at + k];
				first += stored[at + k];
			}

			for (int group = 0; group < 10; group++) {
				if ((groups & 1 << group) != 0 && sizes[group] > 0) {
					arena.queue(firsts[group], sizes[group]);
				}
			}

			return;
		}

		int first = -1;
		int count = 0;
		int from = start;

		for (int k = 0; k < 10; k++) {
			int size = stored[at + k];

			// The mask is tested by group number (STORED[k]), while the sizes are walked in stored
			// order.
			if ((groups & 1 << FarMesher.STORED[k]) == 0 && (size != 0 || first < 0)) {
				if (first >= 0) {
					if (count > 0) {
						arena.queue(first, count);
					}

					first = -1;
					count = 0;
				}
			} else {
				if (first < 0) {
					first = from;
				}

				count += size;
			}

			from += size;
		}

		if (first >= 0 && count > 0) {
			arena.queue(first, count);
		}
	}

	/** Draws what is queued and restores the state {@link #begin} displaced. */
	void end() {
		flush();
		// The recording is closed first, so flushes after this window are not kept.
		this.recording = null;

		// This leaves the active unit at COLUMN_UNIT; it is put back below.
		for (int unit : new int[] { QUAD_UNIT, LOOK_UNIT, COLUMN_UNIT }) {
			bindBuffer(unit, 0);
		}

		restore2d(ATLAS_UNIT);
		restore2d(LIGHT_UNIT);

		// Restored only if begin bound it, or the saved binding would be stale.
		if (this.blocksBound) {
			restore2d(BLOCKS_UNIT);
		}

		GlStateManager._activeTexture(this.previousActive);
		glBindVertexArray(this.previousVao);
		class_286.method_43436();

		// current must be set, so end only follows a begin that returned true.
		if (this.current.irisUniforms != null) {
			this.current.irisUniforms.done();
		}

		GlStateManager._glUseProgram(this.previousProgram);
		this.current = null;

		// This puts back what the SHADE branch of begin changed.
		if (this.phase == SHADE) {
			RenderSystem.depthFunc(this.shadeDepthFunc);
			RenderSystem.depthMask(true);
		}
	}

	/** Whether the bound program leaves out what lies within the near reach. */
	boolean dropsNearReach() {
		return this.packMode && !this.near && this.packPatched && this.packOwnDepth;
	}

	void phase(int phase) {
		this.phase = phase;

		// Leaving two-phase drawing unpins the time.
		if (phase == ONE_PASS) {
			this.frozenNow = 0;
		}
	}

	/** Whether the pack can draw in two phases: every fade level that builds has its pre-pass and shading programs. */
	boolean prepassReady(@Nullable FarShaders.PackPatch patch) {
		// Two phases need the one-pass program to be patched and in its own depth. Fades whose
		// one-pass program does not build are skipped, not required.
		if (this.depthPrepass && patch != null && !patch.dh() && prepassSafe(patch) && !glIsEnabled(GL_BLEND)) {
			boolean wasNear = this.near;
			boolean wasGround = this.ground;
			int was = this.phase;
			this.ground = false;
			this.near = false;

			// near, ground and phase are restored in finally, even on an early return.
			try {
				for (int fade = 0; fade <= 2; fade++) {
					this.phase = ONE_PASS;

					if (packProgram(patch, fade) != null) {
						if (!this.packPatched || !this.packOwnDepth) {
							return false;
						}

						this.phase = PREPASS;

						if (packProgram(patch, fade) == null) {
							return false;
						}

						this.phase = SHADE;

						if (packProgram(patch, fade) == null) {
							return false;
						}
					}
				}

				return true;
			} finally {
				this.near = wasNear;
				this.ground = wasGround;
				this.phase = was;
			}
		}

		return false;
	}

	private boolean prepassSafe(FarShaders.PackPatch patch) {
		// The result is cached by identity of the patch object.
		if (patch != this.checkedPatch) {
			this.checkedPatch = patch;
			this.patchSafe = FarShaders.prepassSafe(patch.fragment());
		}

		return this.patchSafe;
	}

	/** The pre-pass or shading program for the current phase, built from the one-pass program's outcome. */
	private @Nullable Program phasedProgram(FarShaders.PackPatch patch, int fade) {
		Program[] programs = this.phase == PREPASS ? this.prepass : this.shading;

		// One failure flag per fade covers both the pre-pass and the shading program. If the
		// one-pass program is unusable, null is returned without setting it, so the build is tried
		// again.
		if (programs[fade] == null && !this.phasedFailed[fade]) {
			int was = this.phase;
			this.phase = ONE_PASS;
			Program main = packProgram(patch, fade);
			this.phase = was;

			if (main != null && this.packPatched && this.packOwnDepth) {
				String jitter = main.jittered && ShaderBlocks.IRIS ? FarIrisUniforms.jitter(patch.taaOffset()) : null;
				// Both passes must place every vertex identically.
				String header = this.version + FarShaders.fade(fade) + "invariant gl_Position;\n";
				String fragment = this.phase == PREPASS
						? FarShaders.packPrepassFragment(this.version, packCode(patch), fade)
						: FarShaders.packShadeFragment(this.version, packCode(patch), fade);
				Program built = linkPack(jitter, fragment,
						this.phase == PREPASS ? "far terrain depth pre-pass" : "far terrain after its pre-pass", header,
						this.phase != PREPASS && this.packSamplers);

				// A pass that jitters differently from the other would not meet it.
				if (built != null && built.jittered != main.jittered) {
					built.close();
					built = null;
				}

				if (built == null) {
					this.phasedFailed[fade] = true;
					LordaLixMod.LOGGER.warn("Far terrain's depth pre-pass does not build with the shader pack; it draws in one pass");
				}

				programs[fade] = built;

				return built;
			}

			return null;
		}

		return programs[fade];
	}

	/** Draws every arena's queued ranges, keeping them first if a recording is open. */
	private void flush() {
		for (Arena arena : this.arenas) {
			if (arena.draws == 0) {
				continue;
			}

			// The ranges are copied into the recording before draw, while they are still queued.
			if (this.recording != null) {
				keep(this.recording, arena);
			}

			GlStateManager._activeTexture(GL_TEXTURE0 + QUAD_UNIT);
			glBindTexture(GL_TEXTURE_BUFFER, arena.buffer.texture);
			GlStateManager._activeTexture(this.previousActive);
			arena.draw();
			this.ranges += arena.draws;
			arena.clearDraws();
		}
	}

	static final boolean REPLAY = !"false".equals(System.getProperty("lordalix.far.replayPrepass"));
	/** The fade level the queued draws are for. */
	private int drawingFade;
	/** The recording the draws are kept in, while one is open. */
	private @Nullable Recording recording;
	static final int QUERY_BOX_UNIT = 3;
	private @Nullable FarQueryCull queryCull;
	private boolean queryCullChecked;
	private @Nullable FarHiddenCull hiddenCull;
	private boolean hiddenCullChecked;
	/** The per-face look table a {@link #begin} window uploads. */
	private @Nullable FarLooks lookSource;
	/** Whether the pack programs use the pack's own fragment code rather than plain colours. */
	private boolean packPatched;
	private @Nullable String packCode;
	/** Whether the pack code reads samplers Iris has to bind. */
	private boolean packSamplers;

	/** The draws of a window, kept so the same frame can draw them again. */
	static final class Recording implements RangeSource {
		@Override
		public int draws() {
			return count;
		}

		@Override
		public int ranges(int draw) {
			return draws.get(draw).draws;
		}

		@Override
		public int count(int draw, int range) {
			return draws.get(draw).counts[range];
		}

		@Override
		public int first(int draw, int range) {
			return draws.get(draw).firsts[range];
		}

		@Override
		public void box(int draw, int range, java.nio.FloatBuffer into, int at) {
			Kept kept = draws.get(draw);
			float[] boxes = kept.boxes;
			// Six floats per range in boxes and one reach each. The eight written floats are the
			// min corner, the reach, the max corner and 0.
			int from = range * 6;
			into.put(at, boxes[from]).put(at + 1, boxes[from + 1]).put(at + 2, boxes[from + 2]).put(at + 3, kept.reaches[range]);
			into.put(at + 4, boxes[from + 3]).put(at + 5, boxes[from + 4]).put(at + 6, boxes[from + 5]).put(at + 7, 0);
		}

		private final List<Kept> draws = new ArrayList<>();
		private int count;
		/** What was last drawn from this recording, or {@code -1}. */
		private int pick = -1;
		private long setting;
		/** Bumped each time a recording opens. */
		private int version;

		int version() {
			return version;
		}

		/** Every range recorded. */
		int rangeCount() {
			int ranges = 0;

			for (int i = 0; i < count; i++) {
				ranges += draws.get(i).draws;
			}

			return ranges;
		}

		/** Writes every range's box, eight floats with zeros after each corner, and its five-int indirect draw command. */
		void writeRanges(java.nio.FloatBuffer boxes, java.nio.IntBuffer commands) {
			for (int i = 0; i < count; i++) {
				Kept draw = draws.get(i);

				for (int r = 0; r < draw.draws; r++) {
					for (int k = 0; k < 6; k++) {
						boxes.put(draw.boxes[r * 6 + k]);

						if (k == 2 || k == 5) {
							boxes.put(0);
						}
					}

					// This is the standard indexed indirect command: index count, one instance,
					// first index 0, base vertex, base instance 0. That is five ints, 20 bytes,
					// which matches the stride in playCulled.
					commands.put(draw.counts[r] * 6).put(1).put(0).put(draw.firsts[r] * 4).put(0);
				}
			}
		}

		/** Remembers what was just drawn from this recording, for {@link #holds}. */
		void drew(int pick, long setting) {
			this.pick = pick;
			this.setting = setting;
		}

		/** Whether {@link #drew} last noted exactly this. */
		boolean holds(int pick, long setting) {
			// A pick of -1 never holds, so a recording that has not been drawn never matches.
			return pick != -1 && this.pick == pick && this.setting == setting;
		}

		/** Forgets every draw. */
		void close() {
			draws.clear();
			count = 0;
			pick = -1;
		}
	}

	/** One arena's draws, kept by value along with the fade level they were drawn at. */
	private static final class Kept {
		Arena arena;
		int fade;
		int draws;
		int[] firsts = new int[256];
		int[] counts = new int[256];
		float[] boxes = new float[256 * 6];
		float[] reaches = new float[256];
	}

	/** Opens a recording: the draws from now until {@link #end} are kept in it. */
	void record(Recording recording) {
		recording.count = 0;
		recording.pick = -1;
		// version changes on each open, letting users of a recording tell a new one from an old
		// one.
		recording.version++;
		this.recording = recording;
	}

	/** Keeps the arena's queued ranges in the recording. */
	private void keep(Recording recording, Arena arena) {
		// Kept objects are reused across recordings; count, not the list size, says how many are
		// live.
		if (recording.count == recording.draws.size()) {
			recording.draws.add(new Kept());
		}

		Kept draw = recording.draws.get(recording.count++);

		// This grows to the exact size without copying, because all live entries are overwritten
		// just below.
		if (draw.firsts.length < arena.draws) {
			draw.firsts = new int[arena.draws];
			draw.counts = new int[arena.draws];
			draw.boxes = new float[6 * arena.draws];
			draw.reaches = new float[arena.draws];
		}

		System.arraycopy(arena.reaches, 0, draw.reaches, 0, arena.draws);
		System.arraycopy(arena.firsts, 0, draw.firsts, 0, arena.draws);
		System.arraycopy(arena.counts, 0, draw.counts, 0, arena.draws);
		System.arraycopy(arena.boxes, 0, draw.boxes, 0, 6 * arena.draws);
		draw.arena = arena;
		draw.fade = this.drawingFade;
		draw.draws = arena.draws;
	}

	/** Draws a recording again and ends the window; {@code false} if it holds nothing. */
	boolean play(Recording recording) {
		if (recording.count == 0) {
			return false;
		}

		// In the shading pass the hidden cull may hand back commands, and those replace the plain
		// replay.
		int commands = this.phase == SHADE && this.hiddenCull != null ? this.hiddenCull.commandsFor(recording) : 0;

		if (commands != 0) {
			playCulled(recording, commands);

			return true;
		}

		for (int i = 0; i < recording.count; i++) {
			Kept draw = recording.draws.get(i);

			if (draw.fade != this.drawingFade) {
				fade(draw.fade);
			}

			Arena arena = draw.arena;
			arena.clearDraws();

			// Only firsts and counts are copied back, the only arrays draw reads; boxes and
			// reaches stay as they were.
			if (arena.firsts.length < draw.draws) {
				arena.firsts = new int[draw.draws];
				arena.counts = new int[draw.draws];
				arena.boxes = new float[6 * draw.draws];
				arena.reaches = new float[draw.draws];
			}

			System.arraycopy(draw.firsts, 0, arena.firsts, 0, draw.draws);
			System.arraycopy(draw.counts, 0, arena.counts, 0, draw.draws);
			arena.draws = draw.draws;
			flush();
		}

		end();

		return true;
	}

	int queryHidden() {
		return this.queryCull == null ? 0 : this.queryCull.hiddenCount();
	}

	/**
	 * Draws a recording under occlusion queries and ends the window: what was seen last time first, then the rest as the queries
	 * allow. {@code false} if the queries cannot be used, and then nothing has been drawn.
	 */
	boolean playQueried(
		Recording recording, float shiftX, float shiftY, float shiftZ
	) {
		// Queries need indexed draws and a one-pass window.
		if (this.phase != ONE_PASS || !INDEXED || recording.count == 0) {
			return false;
		}

		if (!this.queryCullChecked) {
			this.queryCullChecked = true;

			if (FarQueryCull.ENABLED && FarQueryCull.supported()) {
				this.queryCull = new FarQueryCull();
			}
		}

		FarQueryCull cull = this.queryCull;

		// If prepare refuses, nothing has been drawn yet and the caller can still play the
		// recording another way.
		if (cull == null || !cull.prepare(recording, recording)) {
			return false;
		}

		// The ranges seen in the last test are drawn first; the test below then decides the rest.
		for (int i = 0; i < recording.count; i++) {
			if (cull.seenRanges(i) == 0) {
				continue;
			}

			Kept draw = recording.draws.get(i);

			if (draw.fade != this.drawingFade) {
				fade(draw.fade);
			}

			faces(draw.arena);
			cull.drawSeen(i);
			this.ranges += cull.seenRanges(i);
		}

		// The boxes are tested with the faces' grow and a few pixels more.
		int height = Math.max(1, class_310.method_1551().method_1522().field_1481);
		double focal = Math.abs(this.projection.m11());
		// Example: with focal 1.428 and height 1080, 0.000597 * 1.5 + 4 / 1542 gives about 0.0035.
		float share = grow(this.projection) * 1.5f + (focal > 0 ? (float) (4 / (focal * height)) : 0);

		// The matrix order is projection, then model view, then the shift, the same as the hidden
		// cull uses.
		cull.test(new Matrix4f(this.projection).mul(this.modelView).translate(shiftX, shiftY, shiftZ), share,
				(float) Math.sqrt(shiftX * shiftX + shiftY * shiftY + shiftZ * shiftZ), this.dropsNearReach());

		for (int i = 0; i < recording.count; i++) {
			int groups = cull.groups(i);

			if (groups == 0) {
				continue;
			}

			Kept draw = recording.draws.get(i);

			if (draw.fade != this.drawingFade) {
				fade(draw.fade);
			}

			faces(draw.arena);

			for (int group = 0; group < groups; group++) {
				this.ranges += cull.drawGroup(i, group);
			}
		}

		end();

		return true;
	}

	/** Binds an arena's quads, leaving the active unit as it was. */
	private void faces(Arena arena) {
		GlStateManager._activeTexture(GL_TEXTURE0 + QUAD_UNIT);
		glBindTexture(GL_TEXTURE_BUFFER, arena.buffer.texture);
		GlStateManager._activeTexture(this.previousActive);
	}

	/** Draws, in a pre-pass, the ranges the hidden cull last found shown, and ends the window; {@code false} if it has none. */
	boolean playLastShown(Recording recording) {
		int commands = this.phase == PREPASS && this.hiddenCull != null && recording.count != 0 ? this.hiddenCull
			.lastShown(recording) : 0;

		if (commands == 0) return false;

		playCulled(recording, commands);

		return true;
	}

	/** The indirect commands for the ranges not drawn first, or 0; the next {@link #begin} keeps the pinned time. */
	int restAfterFirst(
		Recording recording,
		int faces,
		int width,
		int height,
		Matrix4f modelView,
		Matrix4f projection,
		float shiftX,
		float shiftY,
		float shiftZ
	) {
		if (this.hiddenCull == null) return 0;

		// The flag is set here, ahead of the cull, so the next begin keeps frozenNow.
		this.secondPass = true;

		return this.hiddenCull.rest(recording, faces, width, height, new Matrix4f(projection).mul(modelView).translate(shiftX, shiftY,
				shiftZ), grow(projection));
	}

	/** Draws a recording through a buffer of indirect commands and ends the window. */
	void playCommands(Recording recording, int commands) {
		playCulled(recording, commands);
	}

	private void playCulled(Recording recording, int commands) {
		// The previous indirect buffer is saved and put back after the draws.
		int bound = glGetInteger(GL_DRAW_INDIRECT_BUFFER_BINDING);
		glBindBuffer(GL_DRAW_INDIRECT_BUFFER, commands);

		long offset = 0;
		for (int i = 0; i < recording.count; i++) {
			Kept draw = recording.draws.get(i);

			if (draw.fade != this.drawingFade) {
				fade(draw.fade);
			}

			GlStateManager._activeTexture(GL_TEXTURE0 + QUAD_UNIT);
			glBindTexture(GL_TEXTURE_BUFFER, draw.arena.buffer.texture);
			GlStateManager._activeTexture(this.previousActive);

			// One 20-byte command per range.
			glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, offset, draw.draws, 20);
			// The offset runs on across kept draws, so the command buffer must hold the ranges in
			// writeRanges' order: draw by draw, range by range.
			offset += 20L * draw.draws;
			this.ranges += draw.draws;
		}

		glBindBuffer(GL_DRAW_INDIRECT_BUFFER, bound);

		end();
	}

	boolean cullHidden(Recording recording, int faces, int width, int height, Matrix4f modelView, Matrix4f projection) {
		return cullHidden(recording, faces, width, height, modelView, projection, 0f, 0f, 0f);
	}

	/** Runs the hidden cull over a recording; {@code false} if it is unavailable or the recording is empty. */
	boolean cullHidden(
		Recording recording,
		int faces,
		int width,
		int height,
		Matrix4f modelView,
		Matrix4f projection,
		float shiftX,
		float shiftY,
		float shiftZ
	) {
		if (!this.hiddenCullChecked) {
			this.hiddenCullChecked = true;

			// The hidden cull needs indexed drawing; availability is checked only once.
			if (FarHiddenCull.ENABLED && INDEXED && FarHiddenCull.supported()) {
				this.hiddenCull = new FarHiddenCull();
			}
		}

		if (this.hiddenCull == null || recording.count == 0) {
			return false;
		}

		return this.hiddenCull.cull(recording, faces, width, height, new Matrix4f(projection).mul(modelView).translate(shiftX, shiftY,
				shiftZ), grow(projection));
	}

	void cullDone() {
		if (this.hiddenCull != null) this.hiddenCull.done();
	}

	/** Binds a 2D texture to a unit, saving what it held for {@link #restore2d}. */
	private void bind2d(int unit, int texture, boolean packMode) {
		GlStateManager._activeTexture(GL_TEXTURE0 + unit);
		// Only units that bind2d touched have valid entries; restore2d must only be called for
		// those.
		this.previous2d[unit] = glGetInteger(GL_TEXTURE_BINDING_2D);
		GlStateManager._bindTexture(texture);

		// Under a shader pack, a sampler object Iris left on the unit would override the texture's own sampling.
		if (packMode) IrisSamplers.unbind(unit);
	}

	private void restore2d(int unit) {
		GlStateManager._activeTexture(GL_TEXTURE0 + unit);
		GlStateManager._bindTexture(this.previous2d[unit]);
	}

	private static void bindBuffer(int unit, int texture) {
		GlStateManager._activeTexture(GL_TEXTURE0 + unit);
		glBindTexture(GL_TEXTURE_BUFFER, texture);
	}

	/** Uploads the looks added since the last upload, or all of them after the source was rebound. */
	private void uploadLooks(FarLooks source) {
		int rebinds = source.rebinds();
		// A changed rebind count means the table was rebuilt, so the upload starts again from 0.
		int from = rebinds == this.looksRebinds ? this.looksUploaded : 0;
		int count = source.count();
		this.looksRebinds = rebinds;

		if (count == from) return;

		// Two texels per look. Example: with 10 looks sent and 14 now, looks 10 to 13 go to texels
		// 20 to 27.
		this.looks.ensure(count * 2);
		this.looks.upload(from * 2, source.copy(from, count));
		this.looksUploaded = count;
	}

	/** Names the look table {@link #begin} uploads. */
	void looks(FarLooks source) {
		this.lookSource = source;
	}

	private void uploadLooks() {
		if (this.lookSource != null) uploadLooks(this.lookSource);
	}

	private @Nullable Program vanillaProgram(int fade) {
		// Ground takes precedence over the own-depth program, which takes precedence over the
		// plain one.
		if (this.ground) return vanillaGroundProgram(fade);

		if (this.gameProjection != null) return preciseProgram(fade);

		if (this.vanilla[fade] == null && !this.vanillaFailed[fade]) {
			String header = this.version + FarShaders.fade(fade);

			try {
				this.vanilla[fade] = Program.link(header + FarShaders.VERTEX, header + FarShaders.FRAGMENT, "far terrain");
			} catch (IllegalStateException failure) {
				// Failed builds are remembered so they are not retried every frame.
				this.vanillaFailed[fade] = true;
				if (fade == 0) {
					LordaLixMod.LOGGER.error("Far terrain shader failed to build; far terrain is off", failure);
				} else {
					LordaLixMod.LOGGER.warn("Far terrain's fade between levels failed to build; levels meet without it", failure);
				}
			}
		}

		return this.vanilla[fade];
	}

	/** The program drawing far terrain in its own depth, clipped against the game's projection. */
	private @Nullable Program preciseProgram(int fade) {
		// These arrays are created on first use; close allows for them being null.
		if (this.precise == null) {
			this.precise = new Program[3];
			this.preciseFailed = new boolean[3];
		}

		if (this.precise[fade] == null && !this.preciseFailed[fade]) {
			String header = this.version + "#define EARTH_PRECISE_DEPTH\n" + FarShaders.fade(fade);

			try {
				this.precise[fade] = Program.link(header + FarShaders.VERTEX, header + FarShaders.FRAGMENT, "far terrain in its own depth");
			} catch (IllegalStateException failure) {
				this.preciseFailed[fade] = true;

				if (fade == 0) LordaLixMod.LOGGER.warn("Far terrain in its own depth failed to build; it stays in the game's", failure);
			}
		}

		return this.precise[fade];
	}

	/** Whether the program for far terrain in its own depth builds. */
	boolean preciseReady() {
		return this.preciseProgram(NO_FADE) != null;
	}

	/** The game's projection while far terrain draws in its own depth, or {@code null}. */
	void plainDepth(@Nullable Matrix4f game) {
		this.gameProjection = game;
	}

	private boolean precise() {
		return this.gameProjection != null && !this.packMode;
	}

	void curvature(float value) {
		this.curvature = value;
	}

	void atmosphere(float value) {
		this.atmosphere = value;
	}

	private @Nullable Program vanillaGroundProgram(int fade) {
		if (this.vanillaGround[fade] == null && !this.vanillaGroundFailed[fade]) {
			String header = this.version + "#define EARTH_GROUND\n" + FarShaders.fade(fade);

			try {
				this.vanillaGround[fade] = Program.link(
					header + FarShaders.VERTEX,
					header + FarShaders.FRAGMENT,
					"far terrain under the game's blocks"
				);
			} catch (IllegalStateException failure) {
				this.vanillaGroundFailed[fade] = true;
				if (fade == 0) {
					LordaLixMod.LOGGER.warn(
						"Far terrain that leaves the game's blocks alone failed to build; it may cover them while they load",
						failure
					);
				}
			}
		}

		return this.vanillaGround[fade];
	}

	/** The pack program for the current near, phase and ground mode; every pack program is rebuilt when the pack changes. */
	private @Nullable Program packProgram(@Nullable FarShaders.PackPatch patch, int fade) {
		Object pipeline = ShaderBlocks.IRIS ? FarIrisUniforms.pipeline() : null;
		boolean ownDepth = FarLod.active();

		// patch changes are compared by equals, the pipeline by identity. Any change closes every
		// pack, near, ground and phased program and clears their failure flags.
		if (!Objects.equals(patch, this.packSource) || pipeline != this.packPipeline || ownDepth != this.packOwnDepth) {
			for (int i = 0; i < this.pack.length; i++) {
				for (Program[] programs : new Program[][] { this.pack, this.packNear, this.packGround, this.packNearGround }) {
					if (programs[i] != null) programs[i].close();
					programs[i] = null;
				}
				this.packNearGroundFailed[i] = false;
				this.packGroundFailed[i] = false;
				this.packNearFailed[i] = false;
				this.packFailed[i] = false;
				if (this.prepass[i] != null) this.prepass[i].close();
				if (this.shading[i] != null) this.shading[i].close();
				this.prepass[i] = null;
				this.shading[i] = null;
				this.phasedFailed[i] = false;
			}
			this.packSource = patch;
			this.packCode = null;
			this.packPipeline = pipeline;
			this.packOwnDepth = ownDepth;
			this.packPatched = patch != null;
			// Jitter is tried again on the next far build; that build's outcome then sets the
			// flag.
			this.packJittered = true;
		}

		// The order matters: near comes before phase, which comes before ground. Near and phased
		// programs each build the one-pass far program first.
		if (this.near) return nearProgram(patch, fade);

		if (this.phase != ONE_PASS) return patch == null ? null : phasedProgram(patch, fade);

		if (this.ground) return groundProgram(patch, fade);

		if (this.pack[fade] == null && !this.packFailed[fade]) {
			String jitter = this.packJittered && patch != null && ShaderBlocks.IRIS ? FarIrisUniforms.jitter(patch.taaOffset()) : null;
			String header = this.version + FarShaders.fade(fade);

			// packPatched implies patch is non-null, since it was set from patch != null when the
			// pack changed.
			if (this.packPatched && patch.dh()) {
				this.pack[fade] =
					this.packOwnDepth && FarLod.dhFits(patch.outputs())
						? this.linkPack(
							null,
							FarShaders.dhFragment(this.version, patch, true, fade, false),
							"far terrain (shader pack's Distant Horizons program)",
							header,
							true,
							patch
						)
						: null;

				if (this.pack[fade] == null) {
					if (fade != 0) {
						this.packFailed[fade] = true;
						LordaLixMod.LOGGER.warn("Far terrain's fade between levels does not build with the shader pack; levels meet without it");
						return null;
					}

					// A Distant Horizons failure at fade 0 turns patching off for this pack and
					// falls through to the plain program below.
					this.packPatched = false;
					LordaLixMod.LOGGER.warn("The shader pack's Distant Horizons terrain program does not build for far terrain; using plain colors");
					if (ShaderBlocks.IRIS) FarDhPack.failed(patch);
				} else {
					if (fade == 0) {
						// Distant Horizons programs never take the pack's TAA jitter.
						this.packJittered = false;
						LordaLixMod.LOGGER.info(
							"Far terrain uses the shader pack's Distant Horizons terrain program ({} targets)",
							patch.outputs()
						);
					}
					return this.pack[fade];
				}
			} else if (this.packPatched) {
				// this.packCode(patch) runs before this.packSamplers is read, because Java
				// evaluates arguments left to right. packCode sets packSamplers as a side effect,
				// so swapping these arguments would pass the previous pack's value.
				this.pack[fade] = this
					.linkPack(
						jitter,
						FarShaders.packFragment(this.version, this.packCode(patch), ownDepth, fade),
						"far terrain (shader pack)",
						header,
						this.packSamplers
					);

				if (this.pack[fade] == null) {
					if (fade != 0) {
						this.packFailed[fade] = true;
						LordaLixMod.LOGGER.warn("Far terrain's fade between levels does not build with the shader pack; levels meet without it");
						return null;
					}

					this.packPatched = false;
					LordaLixMod.LOGGER.warn("The shader pack's Voxy fragment code does not build for far terrain; using plain colors");
				} else {
					if (fade == 0) {
						this.packJittered = this.pack[fade].jittered;
						LordaLixMod.LOGGER.info(
							"Far terrain uses the shader pack's Voxy fragment code{}",
							this.packJittered ? ", jittered for its TAA" : ""
						);
					}
					return this.pack[fade];
				}
			}

			// This is reached when the pack is not patched, or when its fade-0 build failed.
			this.pack[fade] = this.linkPack(jitter, header + FarShaders.PACK_FALLBACK, "far terrain (plain, shader pack)", header, false);

			if (this.pack[fade] == null) {
				this.packFailed[fade] = true;
				if (fade == 0) {
					LordaLixMod.LOGGER.error("Far terrain shader failed to build");
				}
			} else if (fade == 0) {
				this.packJittered = this.pack[fade].jittered;
			}
		}

		return this.pack[fade];
	}

	/** The pack program for far terrain near by, built only over a patched pack drawing in its own depth. */
	private @Nullable Program nearProgram(@Nullable FarShaders.PackPatch patch, int fade) {
		Program[] programs = this.ground ? this.packNearGround : this.packNear;
		boolean[] failed = this.ground ? this.packNearGroundFailed : this.packNearFailed;

		if (programs[fade] == null && !failed[fade]) {
			// The far program decides whether the pack is patched and jittered.
			boolean keep = this.ground;
			this.ground = false;
			this.near = false;
			Program main = packProgram(patch, fade);
			this.near = true;
			this.ground = keep;

			// Near programs exist only over a patched pack drawing in its own depth; otherwise
			// failure is marked until the pack changes.
			if (main == null || patch == null || !this.packPatched || !this.packOwnDepth) {
				failed[fade] = true;
				return null;
			}

			String jitter = main.jittered && ShaderBlocks.IRIS ? FarIrisUniforms.jitter(patch.taaOffset()) : null;

			programs[fade] =
				patch.dh()
					? this
						.linkPack(
							null,
							FarShaders.dhNearFragment(
								this.version + (this.ground ? "#define EARTH_GROUND\n" : "") + FarShaders.fade(fade)
							),
							"far terrain near by (plain, shader pack)",
							this.version + FarShaders.fade(fade),
							false
						)
					: this
						.linkPack(
							jitter,
							FarShaders.packNearFragment(this.version, this.packCode(patch), fade, this.ground),
							this.ground ? "far terrain near by, under the game's blocks (shader pack)" : "far terrain near by (shader pack)",
							this.version + FarShaders.fade(fade),
							this.packSamplers
						);

			if (programs[fade] == null) {
				failed[fade] = true;
				if (this.ground) {
					LordaLixMod.LOGGER.warn(
						"Far terrain near by that leaves the game's blocks alone does not build with the shader pack; it may cover them while they load"
					);
				} else {
					LordaLixMod.LOGGER.warn(
						"Far terrain near by does not build with the shader pack; it is left out until the game's blocks load"
					);
				}
			}
		}

		return programs[fade];
	}

	/** The pack program that leaves the game's blocks alone. */
	private @Nullable Program groundProgram(@Nullable FarShaders.PackPatch patch, int fade) {
		if (this.packGround[fade] == null && !this.packGroundFailed[fade]) {
			// The main program decides whether the pack is patched and jittered.
			this.ground = false;
			Program main = packProgram(patch, fade);
			this.ground = true;

			if (main == null) {
				this.packGroundFailed[fade] = true;
				return null;
			}

			String jitter = main.jittered && patch != null && ShaderBlocks.IRIS ? FarIrisUniforms.jitter(patch.taaOffset()) : null;
			String header = this.version + "#define EARTH_GROUND\n" + FarShaders.fade(fade);
			this.packGround[fade] =
				this.packPatched && patch != null && patch.dh()
					? this
						.linkPack(
							null,
							FarShaders.dhFragment(this.version, patch, this.packOwnDepth, fade, true),
							"far terrain under the game's blocks (shader pack's Distant Horizons program)",
							header,
							true,
							patch
						)
					: this.packPatched && patch != null
						? this
							.linkPack(
								jitter,
								FarShaders.packFragment(this.version, this.packCode(patch), this.packOwnDepth, fade, true),
								"far terrain under the game's blocks (shader pack)",
								header,
								this.packSamplers
							)
						: this
							.linkPack(
								jitter,
								header + FarShaders.PACK_FALLBACK,
								"far terrain under the game's blocks (plain, shader pack)",
								header,
								false
							);

			if (this.packGround[fade] == null) {
				this.packGroundFailed[fade] = true;
				if (fade == 0) {
					LordaLixMod.LOGGER.warn(
						"Far terrain that leaves the game's blocks alone does not build with the shader pack; it may cover them while they load"
					);
				}
			}
		}

		return this.packGround[fade];
	}

	private @Nullable Program linkPack(
		@Nullable String jitter,
		String fragment,
		String name,
		String header,
		boolean samplers
	) {
		return this.linkPack(jitter, fragment, name, header, samplers, null);
	}

	/**
	 * Links a pack program: with the Distant Horizons vertex stage if {@code dh} is given, else with the TAA jitter if there is one,
	 * falling back to none; {@code null} if it does not build.
	 */
	private @Nullable Program linkPack(
		@Nullable String jitter,
		String fragment,
		String name,
		String header,
		boolean samplers,
		@Nullable FarShaders.PackPatch dh
	) {
		Program program = null;

		// A failed Distant Horizons build returns null without trying the other vertex stages.
		if (dh != null) {
			try {
				program = Program.link(FarShaders.dhVertex(header, dh), fragment, name);
				program.dh = true;
			} catch (IllegalStateException failure) {
				LordaLixMod.LOGGER.warn("Could not build {}", name, failure);
				return null;
			}
		}

		// If the jittered build fails, the program is linked again without jitter.
		if (program == null && jitter != null) {
			try {
				program = Program.link(FarShaders.packVertex(header, jitter), fragment, name);
				program.jittered = true;
			} catch (IllegalStateException failure) {
				LordaLixMod.LOGGER.warn("The shader pack's TAA jitter does not build for far terrain; far terrain goes without it", failure);
			}
		}

		if (program == null) {
			try {
				program = Program.link(FarShaders.packVertex(header, null), fragment, name);
			} catch (IllegalStateException failure) {
				LordaLixMod.LOGGER.warn("Could not build {}", name, failure);
				return null;
			}
		}

		if (ShaderBlocks.IRIS) {
			try {
				program.irisUniforms = FarIrisUniforms.create(program.id, name, samplers);
			} catch (FarIrisUniforms.TooManySamplers full) {
				// When the pack reads more samplers than are left, the program is dropped, so the
				// caller falls back to plain colours.
				LordaLixMod.LOGGER.warn(
					"Shader pack {}: its code for far terrain reads more textures than are left for far terrain ({}); far terrain uses plain colours",
					Iris.getCurrentPackName(),
					full.getMessage()
				);
				program.close();
				return null;
			}
		}

		return program;
	}

	/** The pack fragment, under Iris with the uniforms and samplers it reads declared ahead of it. */
	private String packCode(FarShaders.PackPatch patch) {
		if (this.packCode != null) return this.packCode;

		String declarations = "";
		// This is reset with the code, so packSamplers always matches the cached packCode.
		this.packSamplers = false;

		if (ShaderBlocks.IRIS && (!patch.uniforms().isEmpty() || !patch.samplers().isEmpty())) {
			declarations = FarShaders.voxyDeclarations(
				patch.fragment(),
				patch.uniforms(),
				FarIrisUniforms.types(patch.uniforms()),
				patch.samplers()
			);
			this.packSamplers = !FarShaders.declaredSamplers(patch.fragment(), patch.samplers()).isEmpty();
		}

		this.packCode = declarations + patch.fragment();

		return this.packCode;
	}

	/** Frees the GPU objects. */
	void close() {
		RenderSystem.assertOnRenderThread();

		for (Arena arena : this.arenas) {
			arena.close();
		}

		this.arenas.clear();
		this.columns.close();
		this.looks.close();

		for (Program[] programs : new Program[][] { this.vanilla, this.precise, this.pack, this.packNear, this.vanillaGround, this.packGround, this.packNearGround }) {
			if (programs != null) {
				for (Program program : programs) {
					if (program != null) program.close();
				}
			}
		}

		for (Program program : this.prepass) {
			if (program != null) program.close();
		}

		for (Program program : this.shading) {
			if (program != null) program.close();
		}

		if (this.hiddenCull != null) {
			this.hiddenCull.close();
			this.hiddenCull = null;
		}

		if (this.queryCull != null) {
			this.queryCull.close();
			this.queryCull = null;
		}

		glDeleteVertexArrays(this.vao);

		if (this.indices != 0) {
			glDeleteBuffers(this.indices);
		}
	}

	/** A linked program and its looked-up uniform locations. */
	private static final class Program {
		final int id;

		/** Each uniform's location, once looked up. */
		private final Map<String, Integer> locations = new HashMap<>();

		@Nullable FarIrisUniforms irisUniforms;

		/** Whether this program's vertex stage applies the pack's TAA jitter. */
		boolean jittered;

		/** Whether this is a Distant Horizons program, which reads Iris's matrices. */
		boolean dh;

		private Program(int id) {
			this.id = id;
		}

		int location(String name) {
			// Missing uniforms are cached as -1 too, so each name is looked up once per program.
			return this.locations.computeIfAbsent(name, key -> glGetUniformLocation(this.id, key));
		}

		static Program link(String vertexSource, String fragmentSource, String name) {
			return new Program(GlShaders.link(vertexSource, fragmentSource, name));
		}

		void close() {
			if (this.irisUniforms != null) this.irisUniforms.close();

			glDeleteProgram(this.id);
		}
	}

	/** A buffer texture of four-int texels, optionally with a CPU copy so it can grow and be read back. */
	private static final class TextureBuffer {
		private static final int RGBA32I = GL_RGBA32I;
		private static final int RGBA32UI = GL_RGBA32UI;
		private static final int VEC4 = 4;
		/** The texel component holding a column's time stamp, above four bits that are kept. */
		private static final int TIME = 3;
		private static final int SIZE_BITS = 4;
		private static final int SIZE_MASK = 0x0f;

		final int format;

		int buffer;
		int texture;

		/** Capacity in texels. */
		int capacity;

		/** The CPU copy, for the buffers that grow. */
		private @Nullable int[] contents;

		TextureBuffer(int format, int capacity, boolean copy) {
			this.format = format;
			this.capacity = capacity;
			// Only buffers with this CPU copy can grow, be read by texel or be range-uploaded.
			if (copy) this.contents = new int[capacity * VEC4];

			this.buffer = glGenBuffers();
			glBindBuffer(GL_COPY_WRITE_BUFFER, this.buffer);
			glBufferData(GL_COPY_WRITE_BUFFER, (long) capacity * VEC4 * Integer.BYTES, GL_DYNAMIC_DRAW);
			glBindBuffer(GL_COPY_WRITE_BUFFER, 0);

			this.texture = glGenTextures();
			attach();
		}

		private void attach() {
			// QUAD_UNIT is borrowed here and the active unit is put back. The binding there is
			// cleared, so flush and faces rebind the arena before drawing.
			int active = GlStateManager._getActiveTexture();
			GlStateManager._activeTexture(GL_TEXTURE0 + QUAD_UNIT);
			glBindTexture(GL_TEXTURE_BUFFER, this.texture);
			glTexBuffer(GL_TEXTURE_BUFFER, this.format, this.buffer);
			glBindTexture(GL_TEXTURE_BUFFER, 0);
			GlStateManager._activeTexture(active);
		}

		/** Grows the buffer to hold {@code texels}, preserving what was stored. */
		void ensure(int texels) {
			if (texels <= this.capacity) return;

			if (this.contents == null) throw new IllegalStateException("A fixed-size far buffer cannot grow");

			// Doubling, unless more is asked for: 4096 texels asked to hold 4097 become 8192, and
			// asked to hold 9000 become 9000.
			int grown = Math.max(texels, this.capacity * 2);
			this.contents = Arrays.copyOf(this.contents, grown * VEC4);

			int bigger = glGenBuffers();
			IntBuffer ints = memAllocInt(this.contents.length);

			try {
				glBindBuffer(GL_COPY_WRITE_BUFFER, bigger);
				glBufferData(GL_COPY_WRITE_BUFFER, ints.put(this.contents).flip(), GL_DYNAMIC_DRAW);
				glBindBuffer(GL_COPY_WRITE_BUFFER, 0);
			} finally {
				memFree(ints);
			}

			glDeleteBuffers(this.buffer);
			this.buffer = bigger;
			this.capacity = grown;

			// The texture has to be pointed at the new buffer.
			attach();
		}

		/** A copy of the texel as stored. */
		int[] texel(int texel) {
			return Arrays.copyOfRange(this.contents, texel * VEC4, texel * VEC4 + VEC4);
		}

		void upload(int texel, int[] data) {
			IntBuffer ints = memAllocInt(data.length);

			try {
				glBindBuffer(GL_COPY_WRITE_BUFFER, this.buffer);
				// The byte offset is computed in long; texel 5 starts at byte 80.
				glBufferSubData(GL_COPY_WRITE_BUFFER, texel * (long) VEC4 * Integer.BYTES, ints.put(data).flip());

				if (this.contents != null) System.arraycopy(data, 0, this.contents, texel * VEC4, data.length);

				glBindBuffer(GL_COPY_WRITE_BUFFER, 0);
			} finally {
				memFree(ints);
			}
		}

		/** Uploads the stored texels from {@code first} up to {@code end}. */
		void uploadRange(int first, int end) {
			// end is exclusive. The data comes from the CPU copy, so stamps must be written there
			// first.
			IntBuffer ints = memAllocInt((end - first) * VEC4);

			try {
				glBindBuffer(GL_COPY_WRITE_BUFFER, this.buffer);
				glBufferSubData(GL_COPY_WRITE_BUFFER, first * (long) VEC4 * Integer.BYTES, ints.put(this.contents, first * VEC4,
						(end - first) * VEC4).flip());
				glBindBuffer(GL_COPY_WRITE_BUFFER, 0);
			} finally {
				memFree(ints);
			}
		}

		void close() {
			glDeleteTextures(this.texture);
			glDeleteBuffers(this.buffer);
		}
	}

	/** One buffer of quads, its free ranges, and the draws queued against it. */
	static final class Arena {
		final TextureBuffer buffer;

		private final FarArenaRanges free;

		/** The initial size of the draw arrays; they grow as needed. */
		static final int MAX_DRAWS = 1024;
		/** The queued ranges, in queued order. */
		int[] firsts = new int[MAX_DRAWS];
		int[] counts = new int[MAX_DRAWS];
		/** The queued ranges' boxes, min xyz then max xyz, six floats per range. */
		float[] boxes = new float[6 * MAX_DRAWS];
		/** The queued ranges' reaches. */
		float[] reaches = new float[MAX_DRAWS];
		/** The bounds for the ranges queued next. */
		private float boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ;
		/** The reach for the ranges queued next. */
		private float boxReach;

		private IntBuffer drawCounts;
		private IntBuffer drawStarts;

		/** The index offsets of an indexed draw, all 0: every range reads the shared index buffer from its start. */
		private PointerBuffer offsets;

		/** Queued draws. */
		int draws;

		Arena(int quads) {
			// Without a CPU copy an arena's buffer cannot grow; its size is fixed at creation.
			this.buffer = new TextureBuffer(TextureBuffer.RGBA32UI, quads, false);
			this.free = new FarArenaRanges(quads, INDEXED_ALLOCATOR);
			this.drawCounts = memAllocInt(MAX_DRAWS);
			this.drawStarts = memAllocInt(MAX_DRAWS);
			this.offsets = memAllocPointer(MAX_DRAWS);
		}

		@Nullable FarArenaRanges.Allocation allocate(int size) {
			return this.free.allocate(size);
		}

		void release(FarArenaRanges.Allocation range) {
			this.free.release(range);
		}

		void clearDraws() {
			this.draws = 0;
		}

		/** The bounds and reach for the ranges queued next. */
		void box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
			this.boxMinX = minX;
			this.boxMinY = minY;
			this.boxMinZ = minZ;
			this.boxMaxX = maxX;
			this.boxMaxY = maxY;
			this.boxMaxZ = maxZ;
			// The reach is the larger of the x and z extents, and height is ignored. A box of 16
			// by 256 by 32 has a reach of 32.
			this.boxReach = Math.max(maxX - minX, maxZ - minZ);
		}

		/** Queues a range of faces, merging it into the previous one when they meet. */
		void queue(int first, int count) {
			// A range merges only if it starts exactly where the last queued one ends. When
			// indexed, the sum must also stay within INDEX_QUADS.
			if (!FarGpu.SPLIT_RANGES && this.draws > 0
				&& this.firsts[this.draws - 1] + this.counts[this.draws - 1] == first
				&& (!FarGpu.INDEXED || this.counts[this.draws - 1] + count <= FarGpu.INDEX_QUADS)) { // A merged draw must stay indexable.
				this.counts[this.draws - 1] += count;

				// The merged range's box covers both.
				int at = (this.draws - 1) * 6;
				this.boxes[at] = Math.min(this.boxes[at], this.boxMinX);
				this.boxes[at + 1] = Math.min(this.boxes[at + 1], this.boxMinY);
				this.boxes[at + 2] = Math.min(this.boxes[at + 2], this.boxMinZ);
				this.boxes[at + 3] = Math.max(this.boxes[at + 3], this.boxMaxX);
				this.boxes[at + 4] = Math.max(this.boxes[at + 4], this.boxMaxY);
				this.boxes[at + 5] = Math.max(this.boxes[at + 5], this.boxMaxZ);
				this.reaches[this.draws - 1] = Math.max(this.reaches[this.draws - 1], this.boxReach);

				return;
			}

			// An indexed draw spans at most INDEX_QUADS faces; a longer range goes out as several.
			for (; INDEXED && count > FarGpu.INDEX_QUADS; count -= FarGpu.INDEX_QUADS) {
				queue(first, FarGpu.INDEX_QUADS);
				first += FarGpu.INDEX_QUADS;
			}

			if (this.draws == this.firsts.length) {
				this.firsts = Arrays.copyOf(this.firsts, this.draws * 2);
				this.counts = Arrays.copyOf(this.counts, this.draws * 2);
				// Six floats per range, so twice the ranges is draws * 12 floats.
				this.boxes = Arrays.copyOf(this.boxes, this.draws * 12);
				this.reaches = Arrays.copyOf(this.reaches, this.draws * 2);
			}

			this.firsts[this.draws] = first;
			this.counts[this.draws] = count;
			int at = this.draws * 6;
			this.boxes[at] = this.boxMinX;
			this.boxes[at + 1] = this.boxMinY;
			this.boxes[at + 2] = this.boxMinZ;
			this.boxes[at + 3] = this.boxMaxX;
			this.boxes[at + 4] = this.boxMaxY;
			this.boxes[at + 5] = this.boxMaxZ;
			this.reaches[this.draws] = this.boxReach;
			this.draws++;
		}

		/** One multi-draw over the queued ranges. */
		void draw() {
			if (this.drawCounts.capacity() < this.draws) {
				// Grown to firsts.length, which is always at least draws.
				this.drawCounts = memRealloc(this.drawCounts, this.firsts.length);
				this.drawStarts = memRealloc(this.drawStarts, this.firsts.length);
				this.offsets = memRealloc(this.offsets, this.firsts.length);
			}

			this.drawCounts.clear().limit(this.draws);
			this.drawStarts.clear().limit(this.draws);

			for (int i = 0; i < this.draws; i++) {
				this.drawCounts.put(i, this.counts[i] * 6); // A quad is two triangles: 6 indices or vertices.
				this.drawStarts.put(i, INDEXED ? this.firsts[i] * 4 : this.firsts[i] * 6); // The base vertex when indexed, else the first vertex.
			}

			if (INDEXED) {
				// Every offset is 0, so each range indexes from the start of the shared buffer and
				// is placed by its base vertex. Example: first 100, count 10 gives 60 indices from
				// base vertex 400.
				this.offsets.clear().limit(this.draws);

				for (int i = 0; i < this.draws; i++) {
					this.offsets.put(i, 0);
				}

				glMultiDrawElementsBaseVertex(GL_TRIANGLES, this.drawCounts, GL_UNSIGNED_INT, this.offsets, this.drawStarts);
			} else {
				glMultiDrawArrays(GL_TRIANGLES, this.drawStarts, this.drawCounts);
			}
		}

		void close() {
			this.buffer.close();
			memFree(this.drawCounts);
			memFree(this.drawStarts);
			memFree(this.offsets);
		}
	}

	/** Clears the sampler object bound to a unit, under Iris only. */
	private static final class IrisSamplers {
		static void unbind(int unit) {
			// With no Iris present this does nothing.
			if (ShaderBlocks.IRIS) IrisRenderSystem.bindSamplerToUnit(unit, 0);
		}
	}
}
