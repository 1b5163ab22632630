/*
 * Keeps baked cube meshes in shared GPU buffers grouped by region of cubes, and batches their
 * draws. upload finds or makes the Region for a cube, place picks an Arena of the same layer,
 * sortedness and format that has room or opens a new one, and the mesh's vertices and any own
 * indices are copied into the reserved ranges, which a Slice records. free gives those ranges
 * back, and sweep deletes arenas left empty across two sweeps. A drawing pass runs begin, then
 * draw or drawOnCondition per slice, then end; draws are queued per arena and issued by flush,
 * with the offset uniform set per region relative to the camera.
 */
package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.minecraft.cubic.CubeKey;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.class_243;
import net.minecraft.class_284;
import net.minecraft.class_286;
import net.minecraft.class_293;
import net.minecraft.class_296;
import net.minecraft.class_9801;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * Compact off-heap storage with region-local baked-cube buffers.
 */
final class CubeRegions {
    private static final int GL_TRIANGLES = 4;
    private static final int GL_UNSIGNED_INT = 5125;
    private static final int GL_ARRAY_BUFFER = 34962;
    private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
    private static final int GL_DYNAMIC_DRAW = 35048;

    // Region buffers are on unless the system property lordalix.cubes.regions is "false".
    static final boolean ON = !"false".equals(System.getProperty("lordalix.cubes.regions"));

    /** Log2 of the cubes per region edge: a region is 8x8x8 cubes. */
    static final int SHIFT = 3;
    /**
     * Picks a cube's place inside its region: with SHIFT 3 this is 7, so cube x 13 sits at local
     * slot 5.
     */
    static final int MASK = (1 << SHIFT) - 1;

    /** Vertex capacity of a new arena, growing with the matching arenas already in the layer. */
    private static final int[] CAPACITY = {8 * 1024, 32 * 1024, 128 * 1024};

    /**
     * Handle to one uploaded mesh: a vertex range and an index range in one arena. freed makes
     * free idempotent and makes later draws of it do nothing.
     */
    static final class Slice {
        private final Arena arena;
        private final int firstVertex;
        private final int vertexCount;
        private final int firstIndex;
        private final int indexCount;
        private boolean freed;

        private Slice(final Arena arena, final int firstVertex, final int vertexCount, final int firstIndex, final int indexCount) {
            this.arena = arena;
            this.firstVertex = firstVertex;
            this.vertexCount = vertexCount;
            this.firstIndex = firstIndex;
            this.indexCount = indexCount;
        }
    }

    /**
     * All arenas for one region, one list per layer, indexed by position in CubeMesher.LAYERS.
     * arenas counts them over all layers so sweep can drop the region once it reaches zero.
     */
    private static final class Region {
        final long key;
        final int x;
        final int y;
        final int z;
        final List<Arena>[] layers = new List[CubeMesher.LAYERS.size()];
        int arenas;

        Region(final long key) {
            this.key = key;
            // The shift binds looser than the addition, so this shifts by 4 + SHIFT = 7 and gives
            // the region's origin in blocks: region x 2 starts at 256 and region x -1 at -128.
            this.x = CubeKey.x(key) << 4 + SHIFT;
            this.y = CubeKey.y(key) << 4 + SHIFT;
            this.z = CubeKey.z(key) << 4 + SHIFT;
        }
    }

    /** A vertex array with its vertex buffer and, when sorted, its own index buffer. */
    private static final class Arena {
        final Region region;
        final int layer;
        final class_293 format;
        final boolean sorted;
        final CubeRanges vertexSpace;
        /** Sorted arenas only; the others draw from the shared quad indices. */
        @Nullable final CubeRanges indexSpace;
        /**
         * Zero here after close; free, draw, flush and sweep test this to skip an arena whose GL
         * objects are gone.
         */
        int array;
        int vertices;
        int indices;
        /**
         * Number of slices still held; sweep only deletes arenas where this is zero.
         */
        int live;
        /** Pending draws: {indexCount, baseVertex, indexOffsetElements} triples. */
        int[] queue = new int[48];
        int queued;

        Arena(final Region region, final int layer, final class_293 format, final boolean sorted, final int capacity) {
            this.region = region;
            this.layer = layer;
            this.format = format;
            this.sorted = sorted;
            this.vertexSpace = new CubeRanges(capacity);
            // Quads take 6 indices per 4 vertices, so 8192 vertices need 12288 index slots; place
            // rounds capacities up to a multiple of 4.
            this.indexSpace = sorted ? new CubeRanges(capacity / 4 * 6) : null;
            this.array = GlStateManager._glGenVertexArrays();
            this.vertices = GlStateManager._glGenBuffers();
            GlStateManager._glBindVertexArray(this.array);
            GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, this.vertices);
            GL15C.glBufferData(GL_ARRAY_BUFFER, (long) capacity * format.method_1362(), GL_DYNAMIC_DRAW);
            // Called while this arena's array and vertex buffer are bound, so it acts on them.
            format.method_22649();
            if (sorted) {
                this.indices = GlStateManager._glGenBuffers();
                GlStateManager._glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, this.indices);
                // Indices are stored as 32-bit values, 4 bytes each, whatever width the mesh used.
                GL15C.glBufferData(GL_ELEMENT_ARRAY_BUFFER, this.indexSpace.capacity() * 4L, GL_DYNAMIC_DRAW);
            }
        }

        void close() {
            RenderSystem.glDeleteBuffers(this.vertices);
            if (this.indices != 0) {
                RenderSystem.glDeleteBuffers(this.indices);
            }
            RenderSystem.glDeleteVertexArrays(this.array);
            // Zeroing the names marks the arena dead for every other method that checks array.
            this.indices = 0;
            this.vertices = 0;
            this.array = 0;
        }
    }

    /**
     * Keyed by the packed region coordinates, not cube coordinates.
     */
    private final Long2ObjectOpenHashMap<Region> regions = new Long2ObjectOpenHashMap<>();
    /**
     * Arenas that were empty at the last sweep; the next sweep deletes those still empty.
     */
    private final List<Arena> idle = new ArrayList<>();
    private int arenaCount;
    /** Bytes reserved by all arenas. */
    private long bytes;
    /** Bytes covered by live slices. */
    private long usedBytes;
    @Nullable
    private class_284 offset;

    int regionCount() {
        return this.regions.size();
    }

    int bufferCount() {
        return this.arenaCount;
    }

    long bytes() {
        return this.bytes;
    }

    long usedBytes() {
        return this.usedBytes;
    }

    /** Moves a mesh's positions by the cube's offset inside its region. */
    static void shift(final class_9801 mesh, final int cubeX, final int cubeY, final int cubeZ) {
        // Example: cube x 13 gives 13 & 7 = 5, so 80 blocks; cube x -3 also gives 5, matching its
        // region at -128 since -128 + 80 = -48 = -3 * 16.
        final float dx = (cubeX & MASK) << 4;
        final float dy = (cubeY & MASK) << 4;
        final float dz = (cubeZ & MASK) << 4;
        // A cube at its region's origin needs no change, so the vertex data is left as it is.
        if (dx == 0.0F && dy == 0.0F && dz == 0.0F) {
            return;
        }
        final class_9801.class_4574 state = mesh.method_60822();
        final ByteBuffer data = mesh.method_60818();
        final int stride = state.comp_749().method_1362();
        // Starts at the position element of the first vertex and steps by the format's stride,
        // adding to the three consecutive floats of each vertex in place.
        long at = MemoryUtil.memAddress(data) + state.comp_749().method_60835(class_296.field_52107);
        for (int i = 0, count = state.comp_750(); i < count; ++i, at += stride) {
            MemoryUtil.memPutFloat(at, MemoryUtil.memGetFloat(at) + dx);
            MemoryUtil.memPutFloat(at + 4, MemoryUtil.memGetFloat(at + 4) + dy);
            MemoryUtil.memPutFloat(at + 8, MemoryUtil.memGetFloat(at + 8) + dz);
        }
    }

    /**
     * Copies a baked quad mesh into an arena of its region and closes the mesh.
     * Returns null for an empty mesh.
     */
    @Nullable
    Slice upload(final long cube, final int layer, final class_9801 mesh) {
        // The mesh is closed on every exit, including the empty and exception cases.
        try (mesh) {
            RenderSystem.assertOnRenderThread();
            final class_9801.class_4574 state = mesh.method_60822();
            if (state.comp_752() != class_293.class_5596.field_27382) {
                throw new IllegalArgumentException("Cube buffers hold quads, not " + state.comp_752());
            }
            final ByteBuffer vertexData = mesh.method_60818();
            // Non-null only for a mesh with its own index data; this is what decides a sorted
            // arena.
            final ByteBuffer own = mesh.method_60821();
            final int vertexCount = state.comp_750();
            final int indexCount = state.comp_751();
            if (vertexCount == 0 || indexCount == 0) {
                return null;
            }

            // An arithmetic shift floors, so cube -1 lands in region -1 and cube 8 in region 1.
            final long key = CubeKey.pack(CubeKey.x(cube) >> SHIFT, CubeKey.y(cube) >> SHIFT, CubeKey.z(cube) >> SHIFT);
            Region region = this.regions.get(key);
            if (region == null) {
                this.regions.put(key, region = new Region(key));
            }
            class_286.method_43436();
            // Always returns a slice or throws; accounting for usedBytes happens inside.
            final Slice slice = place(region, layer, state.comp_749(), own != null, vertexCount, indexCount);
            final Arena arena = slice.arena;
            GlStateManager._glBindVertexArray(arena.array);
            GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, arena.vertices);
            // The vertex offset is in bytes, firstVertex times the format's stride.
            GL15C.glBufferSubData(GL_ARRAY_BUFFER, (long) slice.firstVertex * arena.format.method_1362(), vertexData);

            if (own != null) {
                GlStateManager._glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, arena.indices);
                final long offset = (long) slice.firstIndex * 4L;
                if (state.comp_753() == class_293.class_5595.field_27373) {
                    GL15C.glBufferSubData(GL_ELEMENT_ARRAY_BUFFER, offset, own);
                } else {
                    // 16-bit indices are widened to 32 bits before upload.
                    final IntBuffer wide = MemoryUtil.memAllocInt(indexCount);
                    try {
                        final long from = MemoryUtil.memAddress(own);
                        for (int i = 0; i < indexCount; ++i) {
                            // Masking reads the 16-bit value as unsigned, so a stored -1 becomes
                            // 65535, not -1.
                            wide.put(i, MemoryUtil.memGetShort(from + i * 2L) & 0xFFFF);
                        }
                        GL15C.glBufferSubData(GL_ELEMENT_ARRAY_BUFFER, offset, wide);
                    } finally {
                        MemoryUtil.memFree(wide);
                    }
                }
            } else {
                // Unsorted slices have firstIndex 0 and draw the shared quad indices with
                // firstVertex as base vertex, so the shared buffer must hold at least indexCount
                // indices.
                CubeBuffer.QuadIndices.ensure(indexCount);
            }
            GlStateManager._glBindVertexArray(0);
            class_286.method_43436();
            return slice;
        }
    }

    /**
     * Tries each matching arena in list order and takes the first with room for both ranges.
     */
    private Slice place(final Region region, final int layer, final class_293 format, final boolean sorted, final int vertexCount, final int indexCount) {
        List<Arena> arenas = region.layers[layer];
        if (arenas == null) {
            arenas = region.layers[layer] = new ArrayList<>(2);
        }
        int same = 0;
        for (final Arena arena : arenas) {
            if (arena.sorted == sorted && arena.format.equals(format)) {
                ++same;
                final Slice slice = take(arena, vertexCount, indexCount);
                if (slice != null) {
                    this.usedBytes += size(slice);
                    return slice;
                }
            }
        }

        // No matching arena had room: open a new one, larger the more matching
        // arenas the layer already has, and never smaller than the request.
        final Arena arena = new Arena(region, layer, format, sorted, Math.max(CAPACITY[Math.min(same, CAPACITY.length - 1)], (vertexCount + 3) / 4 * 4));
        arenas.add(arena);
        ++region.arenas;
        ++this.arenaCount;
        this.bytes += size(arena);
        final Slice slice = take(arena, vertexCount, indexCount);
        if (slice != null) {
            this.usedBytes += size(slice);
        }
        if (slice == null) {
            throw new IllegalStateException("A new cube buffer has no room for " + vertexCount + " vertices");
        }
        return slice;
    }

    /**
     * Bytes reserved on the GPU: vertex capacity times stride plus 4 bytes per index slot for
     * sorted arenas.
     */
    private static long size(final Arena arena) {
        return (long) arena.vertexSpace.capacity() * arena.format.method_1362() + (arena.indexSpace == null ? 0L : arena.indexSpace.capacity() * 4L);
    }

    private static long size(final Slice slice) {
        // Counts index bytes only for sorted arenas, since unsorted ones use the shared index
        // buffer.
        return (long) slice.vertexCount * slice.arena.format.method_1362() + (slice.arena.indexSpace == null ? 0L : (long) slice.indexCount * 4L);
    }

    @Nullable
    private static Slice take(final Arena arena, final int vertexCount, final int indexCount) {
        final int firstVertex = arena.vertexSpace.take(vertexCount);
        // A negative start means the range allocator has no run long enough.
        if (firstVertex < 0) {
            return null;
        }
        int firstIndex = 0;
        if (arena.indexSpace != null) {
            firstIndex = arena.indexSpace.take(indexCount);
            if (firstIndex < 0) {
                // Gives the vertex range back when the index space is full, so a failed take
                // leaves the arena as it was.
                arena.vertexSpace.give(firstVertex, vertexCount);
                return null;
            }
        }
        ++arena.live;
        return new Slice(arena, firstVertex, vertexCount, firstIndex, indexCount);
    }

    void free(@Nullable final Slice slice) {
        if (slice == null || slice.freed) {
            return;
        }
        slice.freed = true;
        final Arena arena = slice.arena;
        if (arena.array == 0) {
            // close has already reset the byte counters, so subtracting here would take them below
            // zero.
            return; // the arena's GL objects are already deleted
        }
        this.usedBytes -= size(slice);
        arena.vertexSpace.give(slice.firstVertex, slice.vertexCount);
        if (arena.indexSpace != null) {
            arena.indexSpace.give(slice.firstIndex, slice.indexCount);
        }
        --arena.live;
    }

    /**
     * Destroys arenas that were empty at the previous sweep and still are, then
     * lists the next round of empties.
     */
    void sweep() {
        for (final Arena arena : this.idle) {
            if (arena.live == 0 && arena.array != 0) {
                final Region region = arena.region;
                // The layer list may be left empty; only the region is removed, once its last
                // arena goes.
                region.layers[arena.layer].remove(arena);
                this.bytes -= size(arena);
                arena.close();
                --this.arenaCount;
                if (--region.arenas == 0) {
                    this.regions.remove(region.key);
                }
            }
        }
        this.idle.clear();
        // Rebuilds the candidate list from the arenas empty now, including those just created
        // empty by free.
        for (final Region region : this.regions.values()) {
            for (final List<Arena> arenas : region.layers) {
                if (arenas != null) {
                    for (final Arena arena : arenas) {
                        if (arena.live == 0) {
                            this.idle.add(arena);
                        }
                    }
                }
            }
        }
    }

    // Batch state for one drawing pass.
    private class_243 camera = class_243.field_1353;
    private boolean ordered;
    private final List<Arena> waiting = new ArrayList<>();
    @Nullable
    private Region placed;
    private int calls;
    @Nullable
    private IntBuffer counts;
    @Nullable
    private IntBuffer bases;
    @Nullable
    private PointerBuffer offsets;

    /**
     * Resetting placed makes the first bind of the pass set the offset even if the region is the
     * same as last pass.
     */
    void begin(@Nullable final class_284 offset, final class_243 camera, final boolean ordered) {
        this.offset = offset;
        this.camera = camera;
        this.ordered = ordered;
        this.placed = null;
    }

    void draw(final Slice slice) {
        final Arena arena = slice.arena;
        if (arena.array == 0 || slice.freed) {
            return;
        }
        // The first queued slice puts its arena on the waiting list; later slices of that arena
        // only add to its queue.
        if (arena.queued == 0) {
            // In ordered passes, the draws queued so far are issued first.
            if (this.ordered) {
                // Keeps draw order across arenas: for slices of arenas A, B, A, reaching B issues
                // A's queue and the second A issues B's, while runs of one arena still batch.
                flush();
            }
            this.waiting.add(arena);
        }
        final int at = arena.queued * 3;
        if (at == arena.queue.length) {
            // Each draw takes three ints, so 48 holds 16 draws before the array doubles.
            arena.queue = Arrays.copyOf(arena.queue, at * 2);
        }
        arena.queue[at] = slice.indexCount;
        arena.queue[at + 1] = slice.firstVertex;
        arena.queue[at + 2] = slice.firstIndex;
        ++arena.queued;
    }

    void drawOnCondition(final Slice slice, final int query) {
        final Arena arena = slice.arena;
        if (arena.array == 0 || slice.freed) {
            return;
        }
        if (this.ordered) {
            // In ordered passes queued draws go first; otherwise they are issued later at flush,
            // after this draw.
            flush();
        }
        bind(arena);
        CubeOcclusion.beginConditional(query);
        // Drawn at once rather than queued so it falls inside the conditional block; the index
        // offset is in bytes.
        GL32C.glDrawElementsBaseVertex(GL_TRIANGLES, slice.indexCount, GL_UNSIGNED_INT, (long) slice.firstIndex * 4L, slice.firstVertex);
        CubeOcclusion.endConditional();
        ++this.calls;
    }

    private void bind(final Arena arena) {
        final Region region = arena.region;
        // The offset is set only when the region changes, so consecutive arenas of one region skip
        // it. Example: region x 256 with camera x 250.5 gives 5.5; subtracting in double before
        // the cast keeps precision at large coordinates.
        if (this.offset != null && region != this.placed) {
            this.offset.method_1249((float) (region.x - this.camera.field_1352), (float) (region.y - this.camera.field_1351), (float) (region.z - this.camera.field_1350));
            this.offset.method_1300();
            this.placed = region;
        }
        GlStateManager._glBindVertexArray(arena.array);
        // Sorted arenas use their own indices, the others the shared quad index buffer.
        GlStateManager._glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, arena.sorted ? arena.indices : CubeBuffer.QuadIndices.name);
    }

    private void flush() {
        for (final Arena arena : this.waiting) {
            final int count = arena.queued;
            // Reset before the checks so an arena whose GL objects are gone does not keep stale
            // draws for the next pass.
            arena.queued = 0;
            if (count == 0 || arena.array == 0) {
                continue;
            }
            bind(arena);
            final int[] queue = arena.queue;
            ++this.calls;
            if (count == 1) {
                GL32C.glDrawElementsBaseVertex(GL_TRIANGLES, queue[0], GL_UNSIGNED_INT, (long) queue[2] * 4L, queue[1]);
                continue;
            }
            if (this.counts == null || this.counts.capacity() < count) {
                // Grows to the next power of two, at least 256: 300 draws give 512, and 256 draws
                // give 256.
                final int size = Math.max(256, Integer.highestOneBit(count - 1) << 1);
                MemoryUtil.memFree(this.counts);
                MemoryUtil.memFree(this.bases);
                MemoryUtil.memFree(this.offsets);
                this.counts = MemoryUtil.memAllocInt(size);
                this.bases = MemoryUtil.memAllocInt(size);
                this.offsets = MemoryUtil.memAllocPointer(size);
            }
            for (int i = 0; i < count; ++i) {
                this.counts.put(i, queue[i * 3]);
                this.bases.put(i, queue[i * 3 + 1]);
                // Byte offsets into the 32-bit index buffer, 4 bytes per index.
                this.offsets.put(i, (long) queue[i * 3 + 2] * 4L);
            }
            // The multi-draw reads as many entries as each buffer has remaining, so the limits are
            // set to count and then restored for the next arena.
            this.counts.limit(count);
            this.bases.limit(count);
            this.offsets.limit(count);
            GL32C.glMultiDrawElementsBaseVertex(GL_TRIANGLES, this.counts, GL_UNSIGNED_INT, this.offsets, this.bases);
            this.counts.limit(this.counts.capacity());
            this.bases.limit(this.bases.capacity());
            this.offsets.limit(this.offsets.capacity());
        }
        this.waiting.clear();
    }

    void end() {
        flush();
        // Clearing offset makes binds between passes set no uniform until the next begin.
        this.offset = null;
        this.placed = null;
    }

    /** Draw calls issued since the last take. */
    int takeCalls() {
        final int made = this.calls;
        this.calls = 0;
        return made;
    }

    void close() {
        RenderSystem.assertOnRenderThread();
        for (final Region region : this.regions.values()) {
            for (final List<Arena> arenas : region.layers) {
                if (arenas != null) {
                    for (final Arena arena : arenas) {
                        // Deleting every arena here while the slices remain makes later free and
                        // draw calls on those slices return early, since array is zero.
                        arena.close();
                    }
                }
            }
        }
        this.regions.clear();
        this.idle.clear();
        this.waiting.clear();
        this.arenaCount = 0;
        // Counters restart from zero together so later uploads are accounted as new.
        this.usedBytes = this.bytes = 0L;
        MemoryUtil.memFree(this.counts);
        MemoryUtil.memFree(this.bases);
        MemoryUtil.memFree(this.offsets);
        this.counts = null;
        this.bases = null;
        this.offsets = null;
    }
}
