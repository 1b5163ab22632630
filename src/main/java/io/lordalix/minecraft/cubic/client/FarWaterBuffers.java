/*
 * Uploads far water meshes, which must be unsorted quads, into vertex buffers and draws them with
 * a shared quad index buffer. With SHARED on (unless its system property is "false"), meshes of
 * one vertex format share a growable buffer whose quad ranges FarArenaRanges hands out; each Mesh
 * keeps its range, index count and base vertex. With BATCH also on, vertices are shifted to a
 * region-local origin and draws on one buffer queue for a single multi-draw. Each frame calls
 * begin, then draw per mesh, then end; draw flushes whenever the buffer changes.
 */
package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.class_286;
import net.minecraft.class_293;
import net.minecraft.class_296;
import net.minecraft.class_9801;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

final class FarWaterBuffers {
	static final boolean SHARED = !"false".equals(System.getProperty("lordalix.far.sharedWater"));
	static final boolean BATCH = SHARED && !"false".equals(System.getProperty("lordalix.far.batchWater"));
	static final int REGION = 16384;
	private static final int FIRST_QUADS = 16384;

	/**
	 * Floors to a multiple of 16384, negatives included, e.g. 20000 → 16384 and -5 → -16384.
	 */
	static int region(int block) {
		return block & ~(REGION - 1);
	}

	static final class Mesh {
		private final @Nullable Buffer buffer;
		private final @Nullable FarArenaRanges.Allocation range;
		private final int indexCount;
		private final int baseVertex;

		private Mesh(@Nullable Buffer buffer, @Nullable FarArenaRanges.Allocation range, int indexCount) {
			this.buffer = buffer;
			this.range = range;
			this.indexCount = indexCount;
			// Ranges count quads, so the first vertex is start × 4.
			this.baseVertex = range == null ? 0 : range.start() * 4;
		}
	}

	private final List<Buffer> buffers = new ArrayList<>();
	private @Nullable class_293 latest;
	private @Nullable Buffer bound;
	private @Nullable IntBuffer counts;
	private @Nullable IntBuffer bases;
	private @Nullable PointerBuffer offsets;
	private int queued;

	/**
	 * The old mesh is freed first, and close is called on the part's memory even if add throws.
	 */
	@Nullable Mesh upload(@Nullable Mesh old, @Nullable FarMesher.Part part, int x0, int y0, int z0) {
		free(old);
		if (part == null) {
			return null;
		}
		try {
			return add(part.mesh(), BATCH ? x0 - region(x0) : 0, BATCH ? y0 - region(y0) : 0,
					BATCH ? z0 - region(z0) : 0);
		} finally {
			part.memory().close();
		}
	}

	private Mesh add(class_9801 mesh, int dx, int dy, int dz) {
		try (class_9801 released = mesh) {
			RenderSystem.assertOnRenderThread();
			class_9801.class_4574 state = mesh.method_60822();
			if (state.comp_752() != class_293.class_5596.field_27382) {
				throw new IllegalArgumentException("Far water holds quads, not " + state.comp_752());
			}
			if (mesh.method_60821() != null) {
				throw new IllegalArgumentException("Far water's quads are not sorted");
			}
			class_293 format = state.comp_749();
			if (!format.equals(latest)) {
				latest = format;
				// A format change lets go of every empty buffer left over from the old format.
				for (Buffer buffer : List.copyOf(buffers)) {
					letGoIfEmpty(buffer);
				}
			}
			// The vertex count holds four per quad; move walks every vertex.
			int quads = state.comp_750() / 4;
			ByteBuffer vertices = mesh.method_60818();
			if (quads == 0 || vertices == null) {
				// An empty mesh gets no buffer, so draw and free skip it.
				return new Mesh(null, null, 0);
			}
			// Shift the corners into the region's local origin so batched meshes share one.
			if ((dx | dy | dz) != 0) {
				move(vertices, format, state.comp_750(), dx, dy, dz);
			}
			Buffer buffer = null;
			if (SHARED) {
				for (Buffer candidate : buffers) {
					if (candidate.format.equals(format)) {
						buffer = candidate;
						break;
					}
				}
			}
			if (buffer == null) {
				// A new shared buffer starts with room for at least 16384 quads; an unshared one
				// fits just this mesh.
				buffer = new Buffer(format, SHARED ? Math.max(FIRST_QUADS, quads) : quads);
				buffers.add(buffer);
			}
			return buffer.add(vertices, quads, state.comp_751());
		}
	}

	private static void move(ByteBuffer vertices, class_293 format, int count, int dx, int dy, int dz) {
		int stride = format.method_1362();
		int position = format.method_60835(class_296.field_52107);
		// address points at the position's x in the first vertex; y and z follow as floats at +4
		// and +8, and each step moves by stride.
		long address = MemoryUtil.memAddress(vertices) + position;
		for (int i = 0; i < count; i++) {
			MemoryUtil.memPutFloat(address, MemoryUtil.memGetFloat(address) + dx);
			MemoryUtil.memPutFloat(address + 4, MemoryUtil.memGetFloat(address + 4) + dy);
			MemoryUtil.memPutFloat(address + 8, MemoryUtil.memGetFloat(address + 8) + dz);
			address += stride;
		}
	}

	void free(@Nullable Mesh mesh) {
		if (mesh == null || mesh.buffer == null) {
			return;
		}
		mesh.buffer.ranges.release(mesh.range);
		letGoIfEmpty(mesh.buffer);
	}

	private void letGoIfEmpty(Buffer buffer) {
		// Only a buffer with no live range (and, when shared, no claim on the current format) lets go.
		if (buffer.ranges.allocationCount() > 0 || SHARED && buffer.format.equals(latest)) {
			return;
		}
		buffers.remove(buffer);
		// Clearing bound makes the next draw rebind rather than reuse a closed array.
		if (bound == buffer) {
			bound = null;
		}
		buffer.close();
	}

	void begin() {
		bound = null;
		queued = 0;
	}

	void draw(Mesh mesh) {
		if (mesh.indexCount == 0) {
			return;
		}
		// Switching buffers first issues the draws queued against the old one, since a multi-draw
		// uses the bound array.
		if (mesh.buffer != bound) {
			flush();
			bound = mesh.buffer;
			GlStateManager._glBindVertexArray(bound.array);
			GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, CubeBuffer.QuadIndices.name);
		}
		if (!BATCH) {
			GL32C.glDrawElementsBaseVertex(GL32C.GL_TRIANGLES, mesh.indexCount, GL32C.GL_UNSIGNED_INT, 0L,
					mesh.baseVertex);
			return;
		}
		// Queue arrays start at 256 entries and double when full; offsets are all zero because
		// every mesh reads the shared indices from the start and baseVertex selects its vertices,
		// so offsets is just reallocated zeroed.
		if (counts == null) {
			counts = MemoryUtil.memAllocInt(256);
			bases = MemoryUtil.memAllocInt(256);
			offsets = MemoryUtil.memCallocPointer(256);
		}
		if (queued == counts.capacity()) {
			int size = queued * 2;
			counts = MemoryUtil.memRealloc(counts, size);
			bases = MemoryUtil.memRealloc(bases, size);
			MemoryUtil.memFree(offsets);
			offsets = MemoryUtil.memCallocPointer(size);
		}
		counts.put(queued, mesh.indexCount);
		bases.put(queued, mesh.baseVertex);
		queued++;
	}

	void flush() {
		if (queued == 0) {
			return;
		}
		int count = queued;
		queued = 0;
		if (count == 1) {
			GL32C.glDrawElementsBaseVertex(GL32C.GL_TRIANGLES, counts.get(0), GL32C.GL_UNSIGNED_INT, 0L,
					bases.get(0));
			return;
		}
		// Limits tell LWJGL how many entries to pass, and are restored so later indexed puts stay
		// within bounds.
		counts.limit(count);
		bases.limit(count);
		offsets.limit(count);
		GL32C.glMultiDrawElementsBaseVertex(GL32C.GL_TRIANGLES, counts, GL32C.GL_UNSIGNED_INT, offsets, bases);
		counts.limit(counts.capacity());
		bases.limit(bases.capacity());
		offsets.limit(offsets.capacity());
	}

	void end() {
		flush();
		bound = null;
		CubeBuffer.unbind();
	}

	void close() {
		for (Buffer buffer : buffers) {
			buffer.close();
		}
		buffers.clear();
		bound = null;
		latest = null;
		queued = 0;
		// The queue arrays are native memory and must be freed here.
		if (counts != null) {
			MemoryUtil.memFree(counts);
			MemoryUtil.memFree(bases);
			MemoryUtil.memFree(offsets);
			counts = bases = null;
			offsets = null;
		}
	}

	private static final class Buffer {
		final class_293 format;
		final FarArenaRanges ranges;
		private final int stride;
		private int vertices;
		private int array;
		private int quads;

		Buffer(class_293 format, int quads) {
			this.format = format;
			this.quads = quads;
			stride = format.method_1362();
			ranges = new FarArenaRanges(quads);
			vertices = GL15C.glGenBuffers();
			// Binding through GL_COPY_WRITE_BUFFER leaves the GL_ARRAY_BUFFER and element bindings
			// untouched.
			GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, vertices);
			GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, bytes(quads), GL15C.GL_DYNAMIC_DRAW);
			GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, 0);
			array = GlStateManager._glGenVertexArrays();
			point();
		}

		private long bytes(int quads) {
			return (long) quads * 4 * stride;
		}

		/**
		 * Records the current vertex storage in this vertex array; grow calls it again because the
		 * array still refers to the deleted storage.
		 */
		private void point() {
			class_286.method_43436();
			GlStateManager._glBindVertexArray(array);
			GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, vertices);
			format.method_22649();
			GlStateManager._glBindVertexArray(0);
			class_286.method_43436();
		}

		Mesh add(ByteBuffer data, int quads, int indexCount) {
			FarArenaRanges.Allocation range = ranges.allocate(quads);
			if (range == null) {
				// grow adds at least quadsWanted quads of room before the retry.
				grow(quads);
				range = ranges.allocate(quads);
			}
			GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, vertices);
			GL15C.glBufferSubData(GL31C.GL_COPY_WRITE_BUFFER, bytes(range.start()), data);
			GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, 0);
			GlStateManager._glBindVertexArray(array);
			CubeBuffer.QuadIndices.ensure(indexCount);
			GlStateManager._glBindVertexArray(0);
			class_286.method_43436();
			return new Mesh(this, range, indexCount);
		}

		private void grow(int quadsWanted) {
			// Doubles, or grows by exactly the request if that is larger: 16384 quads with 100
			// wanted → 32768, with 40000 wanted → 56384.
			int grown = Math.max(quads * 2, quads + quadsWanted);
			int bigger = GL15C.glGenBuffers();
			GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, bigger);
			GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, bytes(grown), GL15C.GL_DYNAMIC_DRAW);
			GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, vertices);
			// Old contents are copied on the GPU to the same offsets, so existing ranges keep
			// their base vertex.
			GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER, 0L, 0L, bytes(quads));
			GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, 0);
			GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, 0);
			GL15C.glDeleteBuffers(vertices);
			vertices = bigger;
			ranges.grow(grown);
			quads = grown;
			point();
		}

		void close() {
			// array < 0 marks a closed buffer, so a second close does nothing.
			if (array < 0) {
				return;
			}
			RenderSystem.glDeleteBuffers(vertices);
			RenderSystem.glDeleteVertexArrays(array);
			vertices = array = -1;
		}
	}
}
