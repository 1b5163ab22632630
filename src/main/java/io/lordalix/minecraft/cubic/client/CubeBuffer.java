package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.annotation.Nullable;

import net.minecraft.class_286;
import net.minecraft.class_293;
import net.minecraft.class_9801;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.system.MemoryUtil;

/**
 * A GPU-resident quad mesh in its own vertex array, vertex buffer and index buffer, bound by raw GL
 * names.
 */
final class CubeBuffer implements AutoCloseable {
	private int array, vertices, indices;
	@Nullable
	private class_293 format;
	private int indexCount, indexType;
	private boolean sorted;

	CubeBuffer() {
		RenderSystem.assertOnRenderThread();
		array = GlStateManager._glGenVertexArrays();
		vertices = GlStateManager._glGenBuffers();
		indices = GlStateManager._glGenBuffers();
	}

	void upload(class_9801 mesh) {
		// The mesh is closed on every exit, including the early return and the throw.
		try (mesh) {
			// A closed buffer ignores uploads; its GL names are already freed.
			if (array < 0) return;
			RenderSystem.assertOnRenderThread();
			class_9801.class_4574 draw = mesh.method_60822();
			// Only quads fit the shared index pattern, which assumes four vertices each.
			if (draw.comp_752() != class_293.class_5596.field_27382) throw new IllegalArgumentException("Cube buffers hold quads, not " + draw.comp_752());
			class_286.method_43436();
			GlStateManager._glBindVertexArray(array);
			GlStateManager._glBindBuffer(34962, vertices);
			// The format's setup is redone only when it differs from the last upload's.
			if (!draw.comp_749().equals(format)) {
				if (format != null) format.method_22651();
				draw.comp_749().method_22649();
				format = draw.comp_749();
			}
			ByteBuffer vertexData = mesh.method_60818();
			// Without vertex data, the buffer keeps what the last upload gave it.
			if (vertexData != null) RenderSystem.glBufferData(34962, vertexData, 35044);
			// A mesh without its own index buffer uses the shared quad index pattern.
			ByteBuffer own = mesh.method_60821();
			sorted = own != null;
			indexCount = draw.comp_751();
			if (sorted) {
				GlStateManager._glBindBuffer(34963, indices);
				RenderSystem.glBufferData(34963, own, 35044);
				indexType = draw.comp_753().field_27374;
			}
			else {
				QuadIndices.ensure(indexCount);
				indexType = 5125;
			}
			// Leave no vertex array or buffer bound for other renderers.
			GlStateManager._glBindVertexArray(0);
			class_286.method_43436();
		}
	}

	void draw() {
		if (array < 0 || indexCount == 0) return;
		GlStateManager._glBindVertexArray(array);
		// Bound on every draw, so each array uses the index buffer its last upload chose.
		GlStateManager._glBindBuffer(34963, sorted ? indices : QuadIndices.name);
		GlStateManager._drawElements(4, indexCount, 5125 == indexType ? 5125 : indexType, 0);
	}

	/**
	 * Unbinds the vertex array and buffers after a batch of draws.
	 */
	static void unbind() {
		GlStateManager._glBindVertexArray(0);
		class_286.method_43436();
	}

	@Override
	public void close() {
		if (array < 0) return;
		RenderSystem.glDeleteBuffers(vertices);
		RenderSystem.glDeleteBuffers(indices);
		RenderSystem.glDeleteVertexArrays(array);
		// -1 makes later uploads, draws and closes do nothing.
		array = vertices = indices = -1;
	}

	/**
	 * The quad index pattern 0,1,2,2,3,0, grown on demand and shared by every cube buffer whose mesh has
	 * no index buffer of its own.
	 */
	static final class QuadIndices {
		static int name, capacity;

		static void ensure(int count) {
			// 0 means the shared buffer does not exist yet.
			if (name == 0) name = GlStateManager._glGenBuffers();
			GlStateManager._glBindBuffer(34963, name);
			if (count <= capacity) return;
			// Grows to the smallest power of two covering the quads, at least 16384. 120000
			// indices, which is 20000 quads, gives 32768 quads.
			int quads = Math.max(16384, Integer.highestOneBit(Math.max(1, count / 6 - 1)) << 1);
			IntBuffer data = MemoryUtil.memAllocInt(quads * 6);
			try {
				for (int quad = 0; quad < quads; quad++) {
					int v = quad * 4;
					data.put(v).put(v + 1).put(v + 2).put(v + 2).put(v + 3).put(v);
				}
				data.flip();
				// RenderSystem.glBufferData takes a ByteBuffer, so the int data goes through GL15C directly.
				GL15C.glBufferData(34963, data, 35044);
			}
			finally {
				MemoryUtil.memFree(data);
			}
			// Capacity counts indices, not quads.
			capacity = quads * 6;
		}
	}
}
