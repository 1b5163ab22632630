package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;

import io.lordalix.minecraft.LordaLixMod;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Culls far terrain's ranges by occlusion queries: each range's grown box is drawn, without colour or depth
 * writes, against the depth already drawn, and ranges whose box showed no sample are left out of the draw.
 *
 * <p>Hidden ranges are drawn in groups, each under conditional rendering on its group's query. The answers of
 * ranges tested alone are read a few frames later and decide which ranges are seen.</p>
 */
final class FarQueryCull {

	/**
	 * Off unless the system property {@code lordalix.far.queryCull} is {@code true}.
	 */
	static final boolean ENABLED = "true".equals(System.getProperty("lordalix.far.queryCull"));

	/**
	 * Hidden ranges tested and drawn together under one query.
	 */
	private static final int GROUP = 32;

	/**
	 * Ranges tested alone in one frame at most.
	 */
	private static final int BUDGET = 128;

	/**
	 * Frames' queries kept waiting for their answers before the oldest unanswered one is dropped.
	 */
	private static final int WAITING = 3;

	/**
	 * Each instance is one range's box; its corners come from gl_VertexID through CORNERS.
	 */
	private static final String VERTEX = """
			#version 150
			uniform mat4 earth_ViewProjection;
			uniform samplerBuffer earth_Boxes;
			uniform int earth_Base;
			uniform float earth_Grow;
			uniform float earth_Moved;
			// A box's twelve triangles, by corner: bit 0 is x, bit 1 y, bit 2 z.
			const int CORNERS[36] = int[36](0, 2, 6, 0, 6, 4, 1, 5, 7, 1, 7, 3, 0, 4, 5, 0, 5, 1,
			                                2, 3, 7, 2, 7, 6, 0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5);
			void main() {
			    int box = (earth_Base + gl_InstanceID) * 2;
			    vec4 first = texelFetch(earth_Boxes, box), second = texelFetch(earth_Boxes, box + 1);
			    vec3 low = first.xyz, high = second.xyz;
			    // The widest column's width (first.w), the faces' reach past their edges and the jitter, a block to spare.
			    float grow = first.w + earth_Grow * (length(max(abs(low), abs(high))) + earth_Moved) + 1.0;
			    low -= grow;
			    high += grow;
			    bool cut = false;
			    for (int c = 0; c < 8; c++) {
			        vec4 clip = earth_ViewProjection * vec4((c & 1) != 0 ? high.x : low.x, (c & 2) != 0 ? high.y : low.y,
			                                                (c & 4) != 0 ? high.z : low.z, 1.0);
			        if (clip.w <= 0.0 || clip.z < -clip.w) cut = true;
			    }
			    int corner = CORNERS[gl_VertexID];
			    if (cut) {
			        // Up to or through the near plane the box's sides are clipped away: the whole screen, nearest, stands in.
			        gl_Position = vec4((corner & 1) != 0 ? 1.0 : -1.0, (corner & 2) != 0 ? 1.0 : -1.0, (corner & 4) != 0 ? 0.0 : -0.999, 1.0);
			        return;
			    }
			    vec3 at = vec3((corner & 1) != 0 ? high.x : low.x, (corner & 2) != 0 ? high.y : low.y, (corner & 4) != 0 ? high.z : low.z);
			    gl_Position = earth_ViewProjection * vec4(at, 1.0);
			}
			""";

	/**
	 * Colour and depth writes are masked off while this runs, so only the query counts its
	 * samples.
	 */
	private static final String FRAGMENT = """
			#version 150
			uniform sampler2D earth_GameDepth;
			uniform int earth_Own;
			out vec4 earth_Colour;
			void main() {
			    // Under far terrain's own depth its fragments are dropped wherever the game drew (see FarShaders): a box
			    // shows nothing there either, and a dropped fragment does not count for the query.
			    if (earth_Own != 0 && texelFetch(earth_GameDepth, ivec2(gl_FragCoord.xy), 0).r < 1.0) discard;
			    earth_Colour = vec4(0.0);
			}
			""";

	private int program;
	private int array;
	private int buffer;
	private int texture;
	private int viewProjection;
	private int boxes;
	private int base;
	private int grow;
	private int moved;
	private int gameDepth;
	private int own;
	private boolean failed;

	/** The queries of one frame's test, and what each asked about: a group, or {@code -1 - range} for a range alone. */
	private static final class Asked {

		/**
		 * Kept in step: ids[i] is the query asking about what[i].
		 */
		final IntArrayList ids = new IntArrayList();
		final IntArrayList what = new IntArrayList();
		/**
		 * The epoch and version at the time of asking decide whether the answers still apply.
		 */
		int epoch;
		int geometry;

	}

	/**
	 * Query names free for reuse, taken from the end.
	 */
	private final IntArrayList spare = new IntArrayList();
	/**
	 * Oldest frame first.
	 */
	private final ArrayDeque<Asked> pending = new ArrayDeque<>();
	private final ArrayDeque<Asked> spareAsks = new ArrayDeque<>();
	private FarGpu.Recording recording;
	private int geometry = -1;
	private int ranges;
	/** Each draw's first range, and the total after the last draw. */
	private int[] draw = new int[16];
	/** Whether each range passed its last test. */
	private boolean[] seen = new boolean[0];
	/** Which hidden ranges are to be tested alone, their group having passed. */
	private boolean[] recheck = new boolean[0];
	/** Which ranges' boxes lie close to the camera; those are not tested alone while seen. */
	private boolean[] close = new boolean[0];
	/**
	 * Bumped on reset and whenever a range's verdict changes; the lists are remade when it differs
	 * from listed.
	 */
	private int epoch;
	/** The epoch the lists were last made for. */
	private int listed = -1;
	/** The first seen range of a draw, and how many there are. */
	private int[] seenFrom = new int[16];
	private int[] seenCount = new int[16];
	/** The first group of a draw, and how many there are. */
	private int[] groupFrom = new int[16];
	private int[] groupCount = new int[16];
	/**
	 * Seen ranges first, then hidden ones, by their place in the list.
	 */
	private IntBuffer counts = MemoryUtil.memAllocInt(1024);
	private IntBuffer bases = MemoryUtil.memAllocInt(1024);
	/**
	 * Zeroed once and never written, so every offset is zero.
	 */
	private PointerBuffer offsets = MemoryUtil.memCallocPointer(1024);
	/** Each group's first place in {@link #ordered}, and its size. */
	private final IntArrayList groupFirst = new IntArrayList();
	private final IntArrayList groupRanges = new IntArrayList();
	private final IntArrayList groupQuery = new IntArrayList();
	/** The hidden ranges, in listed order. */
	private final IntArrayList ordered = new IntArrayList();
	private FloatBuffer boxData = MemoryUtil.memAllocFloat(1024);
	/** The next range to try for a test alone, round the ranges in turn. */
	private int ask;
	private int lastHidden;

	/**
	 * Read as a boolean system property.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("lordalix.far.queryCull.debug");
	private int debugFrames;
	private int debugRead;
	private int debugPassed;
	private int debugResets;

	/** How many ranges were hidden at the last test. */
	int hiddenCount() {
		return lastHidden;
	}

	/**
	 * OpenGL 3.3 brings GL_ANY_SAMPLES_PASSED, along with conditional rendering, texture buffers
	 * and base-vertex multi-draws.
	 */
	static boolean supported() {
		return GL.getCapabilities().OpenGL33;
	}

	private boolean programs() {
		if (program != 0) return true;
		// A failed link is not retried.
		if (failed) return false;
		try {
			program = link();
			array = GL30C.glGenVertexArrays();
			buffer = GL15C.glGenBuffers();
			texture = GL11C.glGenTextures();
			viewProjection = GL20C.glGetUniformLocation(program, "earth_ViewProjection");
			boxes = GL20C.glGetUniformLocation(program, "earth_Boxes");
			base = GL20C.glGetUniformLocation(program, "earth_Base");
			grow = GL20C.glGetUniformLocation(program, "earth_Grow");
			moved = GL20C.glGetUniformLocation(program, "earth_Moved");
			gameDepth = GL20C.glGetUniformLocation(program, "earth_GameDepth");
			own = GL20C.glGetUniformLocation(program, "earth_Own");
			return true;
		} catch (IllegalStateException failure) {
			failed = true;
			// Not tried again: every range is then drawn.
			LordaLixMod.LOGGER.warn("Far terrain's hidden ranges can't be culled by occlusion queries; every range in view is drawn", failure);
			return false;
		}
	}

	/**
	 * Readies the lists for this recording: starts over when the recording or its version changed, reads the
	 * answers that have arrived and lists the ranges again when any range's verdict changed.
	 *
	 * @return whether the ranges are to be drawn through this cull
	 */
	boolean prepare(FarGpu.Recording recording, FarGpu.RangeSource source) {
		if (!programs()) return false;
		if (this.recording != recording || geometry != recording.version()) reset(recording, source);
		if (ranges == 0) return false;

		read();

		if (listed != epoch) list(source);

		return true;
	}

	/** Starts over for a new recording or version: the waiting queries are dropped and every range is seen. */
	private void reset(FarGpu.Recording recording, FarGpu.RangeSource source) {

		this.recording = recording;
		geometry = recording.version();

		++debugResets;

		forget();

		int draws = source.draws();
		if (draw.length < draws + 1) {
			draw = new int[draws + 1];
			seenFrom = new int[draws];
			seenCount = new int[draws];
			groupFrom = new int[draws];
			groupCount = new int[draws];
		}
		ranges = 0;
		for (int i = 0; i < draws; i++) {
			draw[i] = ranges;
			ranges += source.ranges(i);
		}
		draw[draws] = ranges;

		// The arrays only grow; entries past ranges keep old values and are never read.
		if (seen.length < ranges) {
			seen = new boolean[ranges];
			recheck = new boolean[ranges];
			close = new boolean[ranges];
		}
		Arrays.fill(seen, 0, ranges, true);
		// close needs no clearing, as the loop below sets it for every range.
		Arrays.fill(recheck, 0, ranges, false);

		// Every range's box first, then room for a copy of each hidden range's.
		if (boxData.capacity() < ranges * 16) {
			MemoryUtil.memFree(boxData);
			// Rounded up to a power of two: 100 ranges need 1600 floats and get 2048.
			boxData = MemoryUtil.memAllocFloat(Integer.highestOneBit(Math.max(1, ranges * 16 - 1)) << 1);
		}

		if (counts.capacity() < ranges) {
			// Room for every range's count and base, seen and hidden together: 1500 ranges get
			// 2048.
			int size = Integer.highestOneBit(Math.max(1, ranges - 1)) << 1;
			MemoryUtil.memFree(counts);
			MemoryUtil.memFree(bases);
			MemoryUtil.memFree(offsets);
			counts = MemoryUtil.memAllocInt(size);
			bases = MemoryUtil.memAllocInt(size);
			offsets = MemoryUtil.memCallocPointer(size);
		}

		for (int i = 0; i < draws; i++) {
			int count = source.ranges(i);
			for (int r = 0; r < count; r++) {

				// Each box is eight floats, two RGBA32F texels: the low corner with the widest
				// column's width, then the high corner.
				int range = draw[i] + r, at = range * 8;
				source.box(i, r, boxData, at);

				// Close when the camera's distance from the box is under its widest side plus twice its widest column.
				float spanX = boxData.get(at + 4) - boxData.get(at);
				float spanY = boxData.get(at + 5) - boxData.get(at + 1);
				float spanZ = boxData.get(at + 6) - boxData.get(at + 2);
				// The camera is taken to be at the origin: a box spanning 10 to 20 on x lies 10
				// away on x, one spanning -5 to 5 lies 0 away.
				float reachX = Math.max(0, Math.max(boxData.get(at), -boxData.get(at + 4)));
				float reachY = Math.max(0, Math.max(boxData.get(at + 1), -boxData.get(at + 5)));
				float reachZ = Math.max(0, Math.max(boxData.get(at + 2), -boxData.get(at + 6)));
				float range_ = Math.max(spanX, Math.max(spanY, spanZ)) + 2 * boxData.get(at + 3);
				close[range] = reachX * reachX + reachY * reachY + reachZ * reachZ < range_ * range_;
			}
		}

		// The bumped epoch marks asks made before this reset as stale, and listed at -1 makes
		// prepare list again.
		ask = 0;
		++epoch;
		listed = -1;
	}

	private void forget() {
		for (Asked asked : pending) recycle(asked);
		pending.clear();
	}

	private void recycle(Asked asked) {
		spare.addAll(asked.ids);
		asked.ids.clear();
		asked.what.clear();
		spareAsks.add(asked);
	}

	/** Reads the oldest frames' answers as they arrive; an unanswered oldest frame is dropped while more than {@link #WAITING} wait. */
	private void read() {
		while (!pending.isEmpty()) {
			Asked asked = pending.peekFirst();
			int count = asked.ids.size();
			// A frame is taken as answered once its last query is; a frame that asked nothing is
			// taken off at once.
			if (count == 0 || GL15C.glGetQueryObjecti(asked.ids.getInt(count - 1), GL15C.GL_QUERY_RESULT_AVAILABLE) != 0) {

				pending.removeFirst();
				boolean changed = false;

				// Answers asked under another recording version are dropped unread, since their
				// range numbers may refer to other ranges.
				for (int i = 0; i < count && asked.geometry == geometry; i++) {
					boolean passed = GL15C.glGetQueryObjecti(asked.ids.getInt(i), GL15C.GL_QUERY_RESULT) != 0;
					++debugRead;
					if (passed) ++debugPassed;
					int what = asked.what.getInt(i);
					if (what >= 0) {
						// A group that passed has its ranges tested alone, if the lists are still the ones it was asked of.
						if (passed && asked.epoch == epoch && listed == epoch) {
							for (int k = groupFirst.getInt(what), end = k + groupRanges.getInt(what); k < end; k++) {
								recheck[ordered.getInt(k)] = true;
							}
						}
					} else {
						int range = -1 - what;

						recheck[range] = false;

						if (seen[range] != passed) {
							seen[range] = passed;
							changed = true;
						}
					}
				}

				recycle(asked);

				// A changed verdict bumps the epoch, so the next prepare lists the ranges again
				// and older groups' answers are ignored.
				if (changed) ++epoch;

			} else if (pending.size() > WAITING) {
				pending.removeFirst();
				recycle(asked);
			} else {
				break;
			}
		}
	}

	/** Lists every draw's seen ranges first and the hidden ones after them, in groups of {@link #GROUP}, and uploads the boxes. */
	private void list(FarGpu.RangeSource source) {
		listed = epoch;

		int draws = source.draws();
		int at = 0;
		for (int i = 0; i < draws; i++) {
			seenFrom[i] = at;
			int r = 0, count = source.ranges(i);
			for (int range = draw[i]; r < count; r++, range++) {
				if (!seen[range]) continue;
				// A range with count 10 from first 3 draws 60 indices from base vertex 12.
				counts.put(at, source.count(i, r) * 6);
				bases.put(at, source.first(i, r) * 4);
				++at;
			}
			seenCount[i] = at - seenFrom[i];
		}

		ordered.clear();
		groupFirst.clear();
		groupRanges.clear();
		for (int i = 0; i < draws; i++) {
			groupFrom[i] = groupFirst.size();
			// Starting full makes the first hidden range open a group, and groups never span two
			// draws: 70 hidden ranges make groups of 32, 32 and 6.
			int inGroup = GROUP, r = 0, count = source.ranges(i);
			for (int range = draw[i]; r < count; r++, range++) {
				if (seen[range]) continue;
				if (inGroup == GROUP) {
					groupFirst.add(ordered.size());
					groupRanges.add(0);
					inGroup = 0;
				}
				int won = ordered.size();
				ordered.add(range);
				// Hidden ranges' counts and bases follow all the seen ones, at seenTotal plus
				// their place in ordered.
				counts.put(at + won, source.count(i, r) * 6);
				bases.put(at + won, source.first(i, r) * 4);
				// The hidden ranges' boxes are copied after all the boxes, so a group's boxes follow one another.
				for (int k = 0; k < 8; k++) boxData.put((ranges + won) * 8 + k, boxData.get(range * 8 + k));
				groupRanges.set(groupRanges.size() - 1, ++inGroup);
			}
			groupCount[i] = groupFirst.size() - groupFrom[i];
		}
		seenTotal = at;

		GL15C.glBindBuffer(GL31C.GL_TEXTURE_BUFFER, buffer);
		// Every range's box plus one copy per hidden range is uploaded.
		boxData.clear().limit((ranges + ordered.size()) * 8);
		GL15C.glBufferData(GL31C.GL_TEXTURE_BUFFER, boxData, GL15C.GL_DYNAMIC_DRAW);
		boxData.clear();
		GL15C.glBindBuffer(GL31C.GL_TEXTURE_BUFFER, 0);
	}

	int seenRanges(int draw) {
		return seenCount[draw];
	}

	void drawSeen(int draw) {
		if (seenCount[draw] != 0) multiDraw(seenFrom[draw], seenCount[draw]);
	}

	/** How many groups of hidden ranges a draw has. */
	int groups(int draw) {
		return groupCount[draw];
	}

	/** Draws one group of a draw's hidden ranges under conditional rendering on the group's query, and returns how many ranges it has. */
	int drawGroup(int draw, int group) {
		int g = groupFrom[draw] + group;
		int size = groupRanges.getInt(g);
		// GL_QUERY_WAIT holds the draw until the group's answer is known and skips it if no sample
		// passed. groupQuery is filled by test, so test must have run since the last list.
		GL30C.glBeginConditionalRender(groupQuery.getInt(g), GL30C.GL_QUERY_WAIT);
		multiDraw(seenTotal + groupFirst.getInt(g), size);
		GL30C.glEndConditionalRender();
		return size;
	}

	/** How many seen ranges lead the counts and bases; the hidden ones follow. */
	private int seenTotal;

	private void multiDraw(int at, int count) {
		// The draw count comes from the buffers' remaining entries, so counts, bases and offsets
		// must cover the same span.
		counts.position(at).limit(at + count);
		bases.position(at).limit(at + count);
		offsets.position(0).limit(count);
		// The offsets stay zero: each range is placed by its base vertex.
		GL32C.glMultiDrawElementsBaseVertex(GL11C.GL_TRIANGLES, counts, GL11C.GL_UNSIGNED_INT, offsets, bases);
		// Clearing brings back full limits for the absolute puts in list.
		counts.clear();
		bases.clear();
		offsets.clear();
	}

	/** Whether any range is hidden. */
	boolean anyHidden() {
		return !ordered.isEmpty();
	}

	/**
	 * Draws the boxes under occlusion queries: every group of hidden ranges, then, while fewer than
	 * {@link #WAITING} frames wait and up to {@link #BUDGET}, ranges alone: hidden ones whose group passed first,
	 * then seen ones that aren't close, in turn. The game's draw state is restored after.
	 */
	void test(Matrix4f viewProjection, float growing, float offsetting, boolean depth) {
		lastHidden = ordered.size();
		if (DEBUG && ++debugFrames % 20 == 0) {
			int seenNow = 0, closeNow = 0;
			for (int i = 0; i < ranges; i++) {
				if (seen[i]) ++seenNow;
				if (close[i]) ++closeNow;
			}
			LordaLixMod.LOGGER.info("far query cull: {} ranges, {} seen, {} close, {} hidden in {} groups, {} waiting, version {} epoch {}, read {} passed {} resets {}",
					ranges, seenNow, closeNow, ordered.size(), groupFirst.size(), pending.size(), geometry, epoch, debugRead, debugPassed, debugResets);
		}

		Asked asked = spareAsks.isEmpty() ? new Asked() : spareAsks.removeFirst();
		asked.epoch = epoch;
		asked.geometry = geometry;

		// The game's program, vertex array, texture unit, masks, culling and blending are saved
		// here and put back in finally.
		int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
		int array = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int unit = GlStateManager._getActiveTexture();
		boolean writing = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
		boolean culling = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
		boolean blending = GL11C.glIsEnabled(GL11C.GL_BLEND);
		boolean[] masks = new boolean[4];

		try (MemoryStack stack = MemoryStack.stackPush()) {
			ByteBuffer drawMasks = stack.malloc(4);
			GL11C.glGetBooleanv(GL11C.GL_COLOR_WRITEMASK, drawMasks);
			for (int i = 0; i < 4; i++) masks[i] = drawMasks.get(i) != 0;

			GlStateManager._colorMask(false, false, false, false);
			GlStateManager._depthMask(false);
			GlStateManager._disableCull();
			GlStateManager._disableBlend();

			GlStateManager._glUseProgram(this.program);
			GL30C.glBindVertexArray(this.array);
			GlStateManager._activeTexture(GL13C.GL_TEXTURE3);
			int bound = GL11C.glGetInteger(GL31C.GL_TEXTURE_BINDING_BUFFER);
			GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, texture);
			GL31C.glTexBuffer(GL31C.GL_TEXTURE_BUFFER, GL30C.GL_RGBA32F, buffer);
			// Unit 3 matches the GL_TEXTURE3 made active above.
			GL20C.glUniform1i(boxes, 3);
			GL20C.glUniformMatrix4fv(this.viewProjection, false, viewProjection.get(stack.mallocFloat(16)));
			GL20C.glUniform1f(grow, growing);
			GL20C.glUniform1f(moved, offsetting);
			GL20C.glUniform1i(gameDepth, FarLod.vanillaUnit());
			GL20C.glUniform1i(own, depth ? 1 : 0);

			groupQuery.clear();
			for (int g = 0; g < groupFirst.size(); g++) {
				int id = query();
				groupQuery.add(id);
				asked.ids.add(id);
				asked.what.add(g);
				// The shader reads texel (base + instance) * 2, so the group's copied boxes,
				// placed after all ranges' boxes, are read in turn.
				GL20C.glUniform1i(base, ranges + groupFirst.getInt(g));
				GL15C.glBeginQuery(GL33C.GL_ANY_SAMPLES_PASSED, id);
				// Twelve triangles a box, one instance a range, the corners made from the vertex index.
				GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLES, 0, 36, groupRanges.getInt(g));
				GL15C.glEndQuery(GL33C.GL_ANY_SAMPLES_PASSED);
			}

			// Ranges are tested alone only while few frames wait for their answers.
			int budget = pending.size() < WAITING ? BUDGET : 0;
			// Hidden ranges whose group passed come first, in listed order.
			for (int i = 0; i < ordered.size() && budget > 0; i++) {
				int range = ordered.getInt(i);
				if (recheck[range]) {
					alone(asked, range);
					--budget;
				}
			}
			// Whatever is left of the budget goes to seen ranges that aren't close, in turn.
			for (int checked = 0; checked < ranges && budget > 0; checked++) {
				int range = ask;
				ask = ask + 1 == ranges ? 0 : ask + 1;
				// Close ranges are never tested alone while seen, so they stay seen until the next
				// reset.
				if (seen[range] && !close[range]) {
					alone(asked, range);
					--budget;
				}
			}

			GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, bound);
		} finally {
			GlStateManager._activeTexture(unit);
			GL30C.glBindVertexArray(array);
			GlStateManager._glUseProgram(program);
			GlStateManager._colorMask(masks[0], masks[1], masks[2], masks[3]);
			GlStateManager._depthMask(writing);
			if (culling) GlStateManager._enableCull(); else GlStateManager._disableCull();
			if (blending) GlStateManager._enableBlend(); else GlStateManager._disableBlend();
		}

		pending.addLast(asked);
	}

	/** Tests one range's box by itself. */
	private void alone(Asked asked, int range) {
		int id = query();
		asked.ids.add(id);
		// Range 0 is stored as -1 and range 5 as -6, so they never clash with group numbers, which
		// are 0 or more.
		asked.what.add(-1 - range);
		GL20C.glUniform1i(base, range);
		GL15C.glBeginQuery(GL33C.GL_ANY_SAMPLES_PASSED, id);
		GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLES, 0, 36, 1);
		GL15C.glEndQuery(GL33C.GL_ANY_SAMPLES_PASSED);
	}

	private int query() {
		return spare.isEmpty() ? GL15C.glGenQueries() : spare.removeInt(spare.size() - 1);
	}

	private static int link() {

		int vertex = shader(GL20C.GL_VERTEX_SHADER, VERTEX);
		int fragment = shader(GL20C.GL_FRAGMENT_SHADER, FRAGMENT);

		int linked = GL20C.glCreateProgram();
		GL20C.glAttachShader(linked, vertex);
		GL20C.glAttachShader(linked, fragment);
		GL20C.glLinkProgram(linked);
		// The linked program keeps working once its shaders are detached and deleted.
		GL20C.glDetachShader(linked, vertex);
		GL20C.glDetachShader(linked, fragment);
		GL20C.glDeleteShader(vertex);
		GL20C.glDeleteShader(fragment);

		if (GL20C.glGetProgrami(linked, GL20C.GL_LINK_STATUS) == 0) {
			String log = GL20C.glGetProgramInfoLog(linked);
			GL20C.glDeleteProgram(linked);
			throw new IllegalStateException("Could not link the far range box test: " + log);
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
			throw new IllegalStateException("Could not compile the far range box test: " + log);
		}

		return shader;
	}

	void close() {

		forget();

		for (int i = 0; i < spare.size(); i++) GL15C.glDeleteQueries(spare.getInt(i));
		spare.clear();

		if (program != 0) GL20C.glDeleteProgram(program);
		if (array != 0) GL30C.glDeleteVertexArrays(array);
		if (buffer != 0) GL15C.glDeleteBuffers(buffer);
		if (texture != 0) GL11C.glDeleteTextures(texture);
		texture = 0;
		program = buffer = array = 0;

		MemoryUtil.memFree(counts);
		MemoryUtil.memFree(bases);
		MemoryUtil.memFree(offsets);
		MemoryUtil.memFree(boxData);
		recording = null;
	}

}
