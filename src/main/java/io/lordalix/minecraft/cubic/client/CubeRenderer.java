package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.geography.globe.NamedThreads;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.Timings;
import io.lordalix.minecraft.cubic.ViewOrder;
import io.lordalix.minecraft.platform.ClientPlatform;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.class_1921;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_284;
import net.minecraft.class_2841;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5944;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7522;
import net.minecraft.class_824;
import net.minecraft.class_827;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the cube world as terrain. Cubes are snapshotted on the render thread, meshed on a
 * small worker pool, and uploaded and drawn per render layer on the render thread.
 */
public final class CubeRenderer {

    /** Meshing workers: half the cores, between one and three. */
    private static final int THREAD_COUNT = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 2));
    /**
     * With 8 cores this gives min(3, 4) = 3 workers; with 1 core it gives max(1, 0) = 1.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(THREAD_COUNT,
            NamedThreads.numbered("Earth cube mesher", 4));

    /** Ticks to wait for a cube's six face neighbours before meshing without them. */
    private static final int NEIGHBOUR_WAIT_TICKS = 20;

    /**
     * Reuse cached block snapshots instead of copying each neighbour section on every build.
     * Off unless the system property is set.
     */
    private static final boolean REUSE_SNAPSHOTS = Boolean.getBoolean("lordalix.cubes.reuseSnapshots");

    private final ClientCubeWorld world;
    private final CubeSnapshotCache snapshots = new CubeSnapshotCache(1024);

    /** Consecutive finished builds dropped as stale, per cube; see {@link #dropStale}. */
    private final Long2IntOpenHashMap staleDropped = new Long2IntOpenHashMap();

    /**
     * Meshes of loaded cubes, keyed by cube key, each with geometry in at least one layer.
     */
    private final Long2ObjectOpenHashMap<CubeRenderer.Mesh> meshes = new Long2ObjectOpenHashMap<>();
    /**
     * 4096 packed bytes per cube, as read by light(class_2338, class_1944).
     */
    private final Long2ObjectOpenHashMap<byte[]> light = new Long2ObjectOpenHashMap<>();

    /** Cubes waiting to be remeshed. */
    private final LongOpenHashSet dirty = new LongOpenHashSet();
    /** Tick a cube first went dirty; see {@link CubeRenderer#NEIGHBOUR_WAIT_TICKS}. */
    private final Long2IntOpenHashMap dirtySince = new Long2IntOpenHashMap();
    /** Bumped every time a cube is marked dirty; a finished build compares against it. */
    private final Long2IntOpenHashMap versions = new Long2IntOpenHashMap();
    /**
     * Submitted to the pool and not yet drained. A cube may be in both this set and the dirty set.
     */
    private final LongOpenHashSet building = new LongOpenHashSet();
    /** Builds whose source changed under them; their results are discarded on arrival. */
    private final LongOpenHashSet staleBuilds = new LongOpenHashSet();
    /**
     * Cubes compiled, empty or built. {@link #compiledVersion} moves whenever its membership
     * changes.
     */
    private final LongOpenHashSet compiled = new LongOpenHashSet();
    /**
     * Workers add results; upload drains them.
     */
    private final OwnedResultQueue<CubeMesher.Built> built = new OwnedResultQueue<>(CubeMesher.Built::free);

    private static final int RETIRE_TICKS = 100;

    /**
     * Meshes of dropped cubes, still drawn while the far renderer leaves a hole for their
     * column, for at most {@link #RETIRE_TICKS}.
     */
    private final Long2ObjectOpenHashMap<Mesh> retiring = new Long2ObjectOpenHashMap<>();
    /**
     * Tick deadline per retiring key; it always holds the same keys as retiring.
     */
    private final Long2IntOpenHashMap retireBy = new Long2IntOpenHashMap();

    /** A cube's uploaded geometry, per render layer. */
    private static final class Mesh {

        /** Per-layer buffers, used when regions are off. */
        final CubeBuffer[] buffers = new CubeBuffer[CubeMesher.LAYERS.size()];

        /** Per-layer slices of shared region buffers, used when regions are on. */
        final CubeRegions.Slice[] slices = new CubeRegions.Slice[CubeMesher.LAYERS.size()];

        final long key;
        final int x, y, z;
        final class_238 box;
        double distance;

        /** The occlusion query id, 0 when none has been created. */
        int query;
        /** The last occlusion answer; true until the first answer arrives. */
        boolean seen = true;
        /** A query is in flight; do not issue another. */
        boolean asked;

        /** The level pass in which the draws are conditioned on {@link #query}. */
        int conditionalPass = -1;

        Mesh(long key) {
            this.key = key;
            // Cube coordinates scaled to blocks. Cube x -2 starts at block -32, so its box runs
            // from -32 to -16.
            this.x = CubeKey.x(key) << 4;
            this.y = CubeKey.y(key) << 4;
            this.z = CubeKey.z(key) << 4;
            this.box = new class_238(x, y, z, x + 16, y + 16, z + 16);
        }

        /**
         * Frees both kinds of storage; either may hold a layer depending on CubeRegions.ON.
         */
        void close(CubeRegions regions) {
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i] != null) {
                    buffers[i].close();
                    buffers[i] = null;
                }
                if (slices[i] != null) {
                    regions.free(slices[i]);
                    slices[i] = null;
                }
            }
            CubeOcclusion.deleteQuery(query);
            query = 0;
        }

        boolean has(int layer) {
            return buffers[layer] != null || slices[layer] != null;
        }

        boolean empty() {
            for (int i = 0; i < buffers.length; i++) {
                if (has(i)) return false;
            }
            return true;
        }
    }

    CubeRenderer(ClientCubeWorld world) {
        this.world = world;
        // Absent keys read as this value, which setVisibility never stores.
        visibility.defaultReturnValue(68719476735L);
    }

    public int meshCount() {
        return meshes.size();
    }

    public int pendingCount() {
        return dirty.size() + building.size();
    }

    CubeSnapshotCache.Stats snapshotStats() {
        return snapshots.stats();
    }

    /** Mesh counts split by whether they lie ahead of or behind the view direction. */
    public int[] meshesByView(class_243 camera, float yaw) {
        double fx = ViewOrder.lookX(yaw);
        double fz = ViewOrder.lookZ(yaw);
        // Flooring before the shift keeps negative positions in the right cube: -0.5 floors to -1,
        // which is cube -1. A plain cast would give 0.
        int camX = (int) Math.floor(camera.field_1352) >> 4;
        int camZ = (int) Math.floor(camera.field_1350) >> 4;
        int[] counts = new int[2];
        for (LongIterator it = meshes.keySet().iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            // A ViewOrder weight above 1.0 counts as behind (slot 1); everything else counts as
            // ahead (slot 0).
            counts[ViewOrder.later(CubeKey.x(key) - camX, CubeKey.z(key) - camZ, fx, fz, 1.5) > 1.0 ? 1 : 0]++;
        }
        return counts;
    }

    /** The compiled set. Read-only; move {@link #compiledVersion} after mutating. */
    LongOpenHashSet compiledCubes() {
        return compiled;
    }

    int compiledVersion() {
        return compiledVersion;
    }

    private int compiledVersion;

    private void markDirty(long key) {
        // Never dirty a cube that is not loaded.
        if (world.cube(key) == null) return;
        // dirtySince is written only when the key newly enters the set, so it keeps the tick the
        // cube first went dirty and the neighbour wait is not restarted by repeated marks.
        // versions is bumped on every call, so a build already in flight is recognised as outdated
        // when it lands.
        if (dirty.add(key)) dirtySince.put(key, ticks);
        versions.addTo(key, 1);
    }

    private void markAround(int cx, int cy, int cz, boolean wide) {
        for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++) {
                    // Edges and corners only when wide; otherwise the cube and its face neighbours.
                    if (wide || Math.abs(dx) + Math.abs(dy) + Math.abs(dz) <= 1) {
                        // 27 cubes when wide, otherwise 7.
                        markDirty(CubeKey.pack(cx + dx, cy + dy, cz + dz));
                    }
                }
    }

    /**
     * Marks every meshed and in-flight cube for rebuild and frees the retiring meshes.
     */
    void remeshAll() {
        for (long key : meshes.keySet()) markDirty(key);
        // A cube mid-build extracted its neighbourhood before the change, so its result must
        // be discarded rather than uploaded over the fresh one.
        for (long key : building) {
            // Marking dirty alone would only make the result outdated. staleBuilds discards it
            // outright.
            markDirty(key);
            staleBuilds.add(key);
        }
        // Retiring meshes are freed at once rather than waiting for retire.
        for (CubeRenderer.Mesh mesh : retiring.values()) mesh.close(regions);
        retiring.clear();
        retireBy.clear();
    }

    void cubeArrived(long key) {
        snapshots.invalidate(key);
        // The neighbours read this cube for face culling and light, so they remesh too.
        markAround(CubeKey.x(key), CubeKey.y(key), CubeKey.z(key), false);
    }

    /**
     * A cube left the world. Its state is forgotten and its mesh, if any, is retired rather
     * than freed.
     */
    void drop(long key) {
        snapshots.invalidate(key);
        staleDropped.remove(key);
        dirty.remove(key);
        dirtySince.remove(key);
        versions.remove(key);
        light.remove(key);

        compiled.remove(key);
        compiledVersion++;

        // Removing the visibility entry may invalidate the cached cave search.
        setVisibility(key, 68719476735L);
        Mesh mesh = meshes.remove(key);
        if (mesh == null) return;
        // A cube dropped again while an older mesh is still retiring replaces it; the older one is
        // closed here, or nothing would.
        Mesh older = retiring.put(key, mesh);
        if (older != null) older.close(regions);
        // Counted in ticks from tick().
        retireBy.put(key, ticks + RETIRE_TICKS);
    }

    /** Frees retiring meshes past their deadline or no longer filling a hole in the far renderer. */
    private void retire() {
        if (retiring.isEmpty()) return;
        FarRenderer far = world.far();
        for (ObjectIterator<Long2ObjectMap.Entry<Mesh>> it = retiring.long2ObjectEntrySet().fastIterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<Mesh> entry = it.next();
            long key = entry.getLongKey();
            // Freed when past the deadline, when there is no far renderer, or once the far
            // renderer no longer leaves a hole for this cube.
            if (ticks > retireBy.get(key) || far == null || !far.holeFor(key)) {
                entry.getValue().close(regions);
                it.remove();
                retireBy.remove(key);
            }
        }
    }

    /** Frees a retired mesh once the cube is back in the world. */
    private void unretire(long key) {
        Mesh mesh = retiring.remove(key);
        if (mesh == null) return;
        mesh.close(regions);
        retireBy.remove(key);
    }

    void blockChanged(class_2338 changed, class_2680 oldState, class_2680 newState) {
        snapshots.invalidate(CubeKey.ofBlock(changed));
        // The arithmetic shift floors, so block x -1 lies in cube -1.
        int cx = changed.method_10263() >> 4;
        int cy = changed.method_10264() >> 4;
        int cz = changed.method_10260() >> 4;

        // A change in emission or light blocking affects light in every surrounding cube.
        if (oldState.method_26213() != newState.method_26213()
                || oldState.method_26193(world.client(), changed) != newState.method_26193(world.client(), changed)) {
            // The light change reaches every surrounding cube, so the edge checks below are not
            // needed.
            markAround(cx, cy, cz, true);
            return;
        }

        markDirty(CubeKey.pack(cx, cy, cz));
        // A block on a cube's edge affects the face culling of the neighbour beside it.
        int lx = changed.method_10263() & 15;
        // The mask gives 0..15 even for negatives: block x -1 is local x 15.
        int ly = changed.method_10264() & 15;
        int lz = changed.method_10260() & 15;
        // An edge block marks the face neighbour on that axis; a corner block marks up to three
        // face neighbours but no diagonal ones.
        if (lx == 0) markDirty(CubeKey.pack(cx - 1, cy, cz));
        else if (lx == 15) markDirty(CubeKey.pack(cx + 1, cy, cz));
        if (ly == 0) markDirty(CubeKey.pack(cx, cy - 1, cz));
        else if (ly == 15) markDirty(CubeKey.pack(cx, cy + 1, cz));
        if (lz == 0) markDirty(CubeKey.pack(cx, cy, cz - 1));
        else if (lz == 15) markDirty(CubeKey.pack(cx, cy, cz + 1));
    }

    /**
     * A column's top heights changed. Remeshes the cubes around the changed height range, or,
     * for a column's first tops, the meshed cubes near the player's height.
     */
    void topsChanged(int cx, int cz, int[] before, int[] after) {
        if (before == null) firstTops(cx, cz);
        else markAbove(cx, cz, before, after);
    }

    /** The column answered for the first time: remeshes the cubes around it near the player. */
    private void firstTops(int cx, int cz) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;

        int cy = player.method_31478() >> 4;
        // Depth 7 covers 15 cube layers by 9 columns, 135 keys.
        int depth = 7;

        for (int y = cy - depth; y <= cy + depth; y++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    long key = CubeKey.pack(cx + dx, y, cz + dz);
                    // Only cubes built with light, or still building, are rebuilt. A building
                    // cube's version bump makes its result outdated.
                    if (light.containsKey(key) || building.contains(key)) markDirty(key);
                }
            }
        }
    }

    private void markAbove(int cx, int cz, int[] before, int[] after) {
        int floor = Integer.MAX_VALUE, ceiling = Integer.MIN_VALUE;

        for (int i = 0; i < 256; i++) {
            if (before[i] == after[i]) continue;
            floor = Math.min(floor, Math.min(before[i], after[i]));
            ceiling = Math.max(ceiling, Math.max(before[i], after[i]));
        }
        // Nothing changed: floor stays above ceiling.
        if (floor > ceiling) return;

        // One cube of margin above and below the changed range.
        for (int cy = (floor >> 4) - 1; cy <= (ceiling >> 4) + 1; cy++) {
            // Heights changing between 70 and 100 cover cubes 4 to 6, so layers 3 to 7 over 9
            // columns, 45 keys, are marked.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) markDirty(CubeKey.pack(cx + dx, cy, cz + dz));
            }
        }
    }

    /**
     * The light level of a block from its cube's last build, or -1 if there is none. Sky light
     * is packed in the high nibble, block light in the low one.
     */
    int light(class_2338 pos, class_1944 layer) {
        byte[] block = light.get(CubeKey.ofBlock(pos));
        if (block == null) return -1;
        // Index is y << 8 | z << 4 | x within the cube, so local (x 1, y 2, z 3) reads entry 2*256
        // + 3*16 + 1 = 561. The byte sign-extends to int, but both nibbles are masked with & 15,
        // so bytes above 127 still read correctly.
        int packed = block[(pos.method_10264() & 15) << 8 | (pos.method_10260() & 15) << 4 | (pos.method_10263() & 15)];
        // field_9284 reads the high nibble; every other layer reads the low one.
        return layer == class_1944.field_9284 ? packed >> 4 & 15 : packed & 15;
    }

    public void tick() {
        ticks++;
        retire();
        // Region buffers are swept every 20 ticks.
        if (ticks % 20 == 0) regions.sweep();
    }

    /** Whether all six face neighbours of the cube are loaded. */
    private boolean neighboursReady(long key) {
        int x = CubeKey.x(key), y = CubeKey.y(key), z = CubeKey.z(key);

        return world.cube(CubeKey.pack(x + 1, y, z)) != null
                && world.cube(CubeKey.pack(x - 1, y, z)) != null
                && world.cube(CubeKey.pack(x, y + 1, z)) != null
                && world.cube(CubeKey.pack(x, y - 1, z)) != null
                && world.cube(CubeKey.pack(x, y, z + 1)) != null
                && world.cube(CubeKey.pack(x, y, z - 1)) != null;
    }

    private void schedule(class_243 camera, float yaw) {
        // The in-flight cap, derived from the frame pace, limits how many builds may run.
        int starts = CubeWorkBudget.inFlight(paceNanos, THREAD_COUNT);
        // Nothing is scanned while the in-flight cap is already reached.
        if (dirty.isEmpty() || building.size() >= starts) return;

        // Vertical distance counts double; ViewOrder further weights cubes behind the view.
        double lookX = ViewOrder.lookX(yaw), lookZ = ViewOrder.lookZ(yaw);
        int camCubeX = (int) Math.floor(camera.field_1352) >> 4;
        int camCubeY = (int) Math.floor(camera.field_1351) >> 4;
        int camCubeZ = (int) Math.floor(camera.field_1350) >> 4;

        LongArrayList start = new LongArrayList();
        LongArrayList order = new LongArrayList();
        for (LongIterator it = dirty.iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            // In-flight cubes stay dirty and are considered again once their result has landed.
            if (building.contains(key)) continue;

            Cube cube = world.cube(key);
            // Unloaded cubes leave the dirty set here.
            if (cube == null) {
                it.remove();
                dirtySince.remove(key);
                continue;
            }
            // Empty cubes are compiled on the spot, without a worker.
            if (cube.isEmpty()) {
                // No geometry to mesh; compiled right away.
                it.remove();
                dirtySince.remove(key);
                compileEmpty(key);
                continue;
            }
            // Waits for all six face neighbours for at most NEIGHBOUR_WAIT_TICKS after the cube
            // first went dirty, then meshes with whatever is loaded.
            if (!neighboursReady(key) && ticks - dirtySince.get(key) < NEIGHBOUR_WAIT_TICKS) {
                continue;
            }
            long dx = CubeKey.x(key) - camCubeX;
            long dy = CubeKey.y(key) - camCubeY;
            long dz = CubeKey.z(key) - camCubeZ;

            // Squared cube distance with the vertical part doubled. For example, dx 2, dy 1, dz 3
            // gives 4 + 2 + 9 = 15.
            long distance = dx * dx + dy * dy * 2L + dz * dz;
            if (ViewOrder.ON) {
                double dist = ViewOrder.later(dx, dz, lookX, lookZ, 1.5);
                // The weight is squared because the distance is squared. A weight of 1.5 turns 15
                // into (long) (15 * 2.25) = 33.
                distance = (long) (distance * dist * dist);
            }
            // The index is taken before the add, so it equals the key's position in start.
            order.add(orderEntry(distance, start.size()));
            start.add(key);
        }

        // Nearest first under the budget.
        int submit = Math.min(start.size(), starts - building.size());
        // No slots left under the cap.
        if (submit <= 0) return;
        CubeWorkBudget work = new CubeWorkBudget(System.nanoTime(), CubeWorkBudget.snapshotNanos(paceNanos), submit);
        // The callback receives the index decoded from the sort entry.
        submitNearest(order.toLongArray(), work, System::nanoTime, i -> submit(start.getLong(i), camera));
    }

    /**
     * One sort entry per cube: the distance, capped at 2^40, above its index in the low 22 bits,
     * so a plain {@code long[]} sort orders by distance.
     */
    static long orderEntry(long budgetRank, int index) {
        // Distance and index share one long: the distance is capped at 2^40 so that shifting it
        // left by 22 still leaves the sign bit clear, and the index must stay below 2^22
        // (4,194,304) or it spills into the distance bits. For example, distance 15 and index 3
        // give 15 << 22 | 3 = 62914563. Equal distances sort by index.
        return Math.min(budgetRank, 1L << 40) << 22 | index;
    }

    /** Submits the entries nearest first until the budget runs out. */
    static void submitNearest(long[] order, CubeWorkBudget work, LongSupplier clock, IntConsumer submit) {
        Arrays.sort(order);
        // The budget is checked before each submission and the loop stops at its first refusal.
        // Cubes not submitted stay in the dirty set for a later frame.
        for (int i = 0; i < order.length && work.take(clock.getAsLong()); i++) {
            // Low 22 bits recover the index into start, as packed by orderEntry.
            submit.accept((int) (order[i] & ((1L << 22) - 1)));
        }
    }

    /** Face visibility of each built cube, for the cave search. */
    private final Long2LongOpenHashMap visibility = new Long2LongOpenHashMap();

    /** Bumped when a visibility change may affect the cached cave search. */
    private int visibilityVersion;

    /**
     * -1 and Long.MIN_VALUE never match a real version or cube, so the first call always searches.
     */
    private int reachedVersion = -1;
    private long reachedFrom = Long.MIN_VALUE;

    /** Extent the cached search covered, in cube coordinates. */
    private final int[] searchedLow = new int[3];
    private final int[] searchedHigh = new int[3];

    /** The cubes the cached cave search reached. */
    @Nullable
    private LongOpenHashSet reached;

    /** Cubes discarded by {@link #see} in the latest culling pass. */
    private int caveCulled;

    /** The seen set caveCulled was counted against, so drawBlockEntities skips the same cubes. */
    @Nullable private LongOpenHashSet caveSeen;

    private int ticks;

    /** Last frame whose uploads and scheduling ran. */
    private int drawnFrame = -1;
    private int frame;

    /** Last level pass per draw path. */
    private int culledPass = -1;
    private int opaquePass = -1;
    private int translucentPass = -1;

    /** Measured frame length and the pace derived from it; see {@link #beginFrame}. */
    private long frameStart = System.nanoTime();
    private long frameNanos = 16_000_000L;
    private long paceNanos = 16_000_000L;

    /** Upload allowance for the frame in progress, shared by all of its passes. */
    private CubeUploadBudget uploads;
    private int uploadsFrame = -1;

    /** Meshes drawn by the latest shadow pass; see {@link #drawShadow}. */
    private int shadowDrawn;

    private boolean closed;

    /**
     * Records a cube's face visibility. The cave search is invalidated unless the cube lies
     * inside the searched extent and was not reached.
     */
    private void setVisibility(long key, long faces) {
        // For an absent key, fastutil's remove and put return the map's default value. Storing the
        // default therefore removes the entry, so the map only holds non-default values, and
        // re-storing the default on an absent key counts as no change.
        long old = faces == 68719476735L ? visibility.remove(key) : visibility.put(key, faces);
        if (old == faces) return;

        int x = CubeKey.x(key);
        int y = CubeKey.y(key);
        int z = CubeKey.z(key);
        boolean inside = x >= searchedLow[0] && x <= searchedHigh[0]
                && y >= searchedLow[1] && y <= searchedHigh[1]
                && z >= searchedLow[2] && z <= searchedHigh[2];
        if (reached == null || !inside || reached.contains(key)) visibilityVersion++;
    }

    /** A cube that meshes to nothing: its mesh is freed and it counts as compiled. */
    private void compileEmpty(long key) {
        // Any retired mesh is freed before the cube counts as compiled.
        unretire(key);
        staleDropped.remove(key);
        setVisibility(key, 68719476735L);
        Mesh mesh = meshes.remove(key);
        if (mesh != null) mesh.close(regions);
        light.remove(key);
        compiled.add(key);
        compiledVersion++;
    }

    /** Model data for every block entity in the cube that has any, keyed by its position. */
    private static Map<class_2338, Object> modelData(Cube cube) {
        if (cube.blockEntities().isEmpty()) return Map.of();

        Map<class_2338, Object> map = new HashMap<>();
        for (class_2586 entity : cube.blockEntities().values()) {
            Object model = ClientPlatform.INSTANCE.blockEntityModelData(entity);
            if (model != null) map.put(entity.method_11016().method_10062(), model);
        }
        return map;
    }

    private void submit(long key, class_243 camera) {
        Cube center = world.cube(key);
        // Leaves the dirty set even when the cube has since unloaded.
        dirty.remove(key);
        dirtySince.remove(key);
        if (center == null) return;

        int x = center.x, y = center.y, z = center.z;

        if (center.isEmpty()) {
            compileEmpty(key);
            return;
        }

        long started = System.nanoTime();

        // Block states and biomes of the cube and its 26 neighbours, copied for the worker.
        @SuppressWarnings("unchecked")
        class_2841<class_2680>[] blocks = new class_2841[27];

        @SuppressWarnings("unchecked")
        class_7522<class_6880<class_1959>>[] biomes = new class_7522[27];

        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    Cube cube = world.cube(CubeKey.pack(x + dx, y + dy, z + dz));
                    // Slot index runs x fastest, then z, then y. The centre cube is 13, and dx 1,
                    // dy -1, dz 0 gives 0*9 + 1*3 + 2 = 5.
                    int index = (dy + 1) * 9 + (dz + 1) * 3 + (dx + 1);

                    // A missing neighbour leaves its slot null in both arrays, so the worker must
                    // accept null slots. This happens once the neighbour wait in schedule has run
                    // out.
                    if (cube == null) {
                        continue;
                    }

                    // Either a cached snapshot or a fresh copy per build, depending on
                    // REUSE_SNAPSHOTS.
                    blocks[index] = REUSE_SNAPSHOTS
                            ? snapshots.get(cube.key, cube.section.method_12265())
                            : cube.section.method_12265().method_39957();
                    biomes[index] = cube.section.method_38294();
                }
            }
        }

        // Column tops of the 3x3 columns around the cube, copied for the worker.
        int[][] tops = new int[9][];
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int[] ring = world.columnTops(x + dx, z + dz);
                // Copied so the worker does not see later changes to the tops array. Null when the
                // column has none.
                tops[(dz + 1) * 3 + (dx + 1)] = ring == null ? null : ring.clone();
            }
        }

        // The version is captured at snapshot time; uploadOne compares it with the current one.
        int version = versions.get(key);

        float originX = (float) camera.field_1352;
        float originY = (float) camera.field_1351;
        float originZ = (float) camera.field_1350;

        // The block entity map is copied so the worker never reads the live one; the empty case
        // shares Map.of().
        CubeMesher.Snapshot snapshot = new CubeMesher.Snapshot(
                key, version, x, y, z, blocks, biomes, tops, originX, originY, originZ,
                world.client().method_28103().method_29993(), ShaderBlocks.ids(),
                modelData(center), center.blockEntities().isEmpty() ? Map.of() : new HashMap<>(center.blockEntities())
        );

        // Added only after the snapshot succeeds and before the task is queued, so every queued
        // task has a matching building entry.
        building.add(key);
        Timings.CUBE_SNAPSHOT.since(started);

        POOL.execute(() -> {
            // After close, queued tasks return without a result.
            if (built.isClosed()) {
                return;
            }

            long meshingStarted = System.nanoTime();

            try {
                built.add(CubeMesher.build(snapshot));
                Timings.CUBE_MESH.since(meshingStarted);
            } catch (Throwable t) {
                // A failed build still returns a result so the key leaves the building set.
                LordaLixMod.LOGGER.error("Cube mesh build failed for {}", CubeKey.toString(key), t);
                // Version -1 marks a failure, and uploadOne frees it without touching the current
                // mesh. submit already took the cube out of the dirty set, so it is not rebuilt
                // until something marks it dirty again.
                built.add(new CubeMesher.Built(key, -1, List.of(), null, 68719476735L));
            }
        });
    }

    /** Uploads finished meshes within the frame's budget. */
    private void upload() {
        upload(false);
    }

    /**
     * Polls the queue and uploads each result until it is empty or, when a budget is given,
     * the budget allows no more.
     */
    static <T> void drain(Queue<T> queue, Predicate<T> upload,
                          @javax.annotation.Nullable CubeUploadBudget budget, LongSupplier clock) {
        // A null budget drains everything. Otherwise mayStart is asked before each poll, so a
        // spent budget polls nothing.
        while (budget == null || budget.mayStart()) {
            T result = queue.poll();
            if (result == null) break;

            long uploading = clock.getAsLong();
            boolean consumed = upload.test(result);
            // Each result's time and whether it was consumed are charged, even for discarded
            // results.
            if (budget != null) budget.spend(clock.getAsLong() - uploading, consumed);
        }
    }

    /**
     * @param all {@code true} to upload every finished result regardless of the frame's budget
     */
    private void upload(boolean all) {
        // One allowance per frame, shared by all of its passes.
        if (uploadsFrame != frame) {
            uploadsFrame = frame;
            uploads = new CubeUploadBudget(CubeWorkBudget.uploadNanos(paceNanos));
        }

        // With all set, no budget is passed and the queue is drained completely.
        drain(built, this::uploadOne, all ? null : uploads, System::nanoTime);
    }

    /** @return whether this result was uploaded. */
    private boolean uploadOne(CubeMesher.Built result) {
        // Every result leaves the building set first, including those discarded below, so
        // pendingCount and the in-flight cap stay accurate.
        building.remove(result.key());
        boolean superseded = staleBuilds.remove(result.key());

        // Superseded, closed, unloaded since, or a failed build.
        if (superseded || closed || world.cube(result.key()) == null || result.version() < 0) {
            // A discarded result is freed here because nothing else releases it.
            result.free();
            return false;
        }

        if (dropStale(result.version(), versions.get(result.key()), meshes.containsKey(result.key()), staleDropped.get(result.key()))) {
            staleDropped.addTo(result.key(), 1);
            result.free();
            return false;
        }

        staleDropped.remove(result.key());

        // A result without light keeps the cube's previous light array.
        if (result.light() != null) {
            light.put(result.key(), result.light());
        }

        setVisibility(result.key(), result.visibility());
        compiled.add(result.key());
        compiledVersion++;

        // The retired mesh of this cube is freed rather than reused; the live mesh below takes
        // over.
        unretire(result.key());
        Mesh mesh = meshes.get(result.key());

        if (mesh == null) {
            mesh = new Mesh(result.key());
            meshes.put(result.key(), mesh);
        }

        boolean[] present = new boolean[mesh.buffers.length];

        for (CubeMesher.Layer slot : result.layers()) {
            int index = slot.index();

            if (CubeRegions.ON) {
                // The old slice is freed before the new upload. If the upload returns null, the
                // layer counts as absent and is cleared below.
                regions.free(mesh.slices[index]);
                mesh.slices[index] = regions.upload(result.key(), index, slot.mesh());
                present[index] = mesh.slices[index] != null;
            } else {
                CubeBuffer buffer = mesh.buffers[index];

                if (buffer == null) {
                    buffer = mesh.buffers[index] = new CubeBuffer();
                }

                buffer.upload(slot.mesh());
                present[index] = true;
            }
            slot.memory().close();
        }

        // A layer the new mesh no longer has keeps drawing its old quads unless its buffer goes.
        for (int i = 0; i < present.length; i++) {
            if (present[i]) continue;
            if (mesh.buffers[i] != null) mesh.buffers[i].close();
            mesh.buffers[i] = null;
            if (mesh.slices[i] != null) regions.free(mesh.slices[i]);
            mesh.slices[i] = null;
        }

        // meshes only ever holds meshes with geometry in at least one layer.
        if (mesh.empty()) meshes.remove(result.key());
        return true;
    }

    /**
     * Whether a finished build is dropped rather than uploaded: it is outdated, the cube already
     * has a mesh, and fewer than {@link #STALE_DROPS} builds of it were dropped in a row.
     */
    static boolean dropStale(int builtVersion, int currentVersion, boolean meshed, int drops) {
        // Example: built version 3, current version 5, the cube has a mesh, 0 drops so far: the
        // result is dropped. After two drops in a row the third outdated result is uploaded
        // anyway. A cube with no mesh yet always takes an outdated result, so it is never left
        // blank waiting for an exact one.
        return builtVersion != currentVersion && meshed && drops < STALE_DROPS;
    }

    /** How many outdated builds in a row are dropped before one is uploaded anyway. */
    static final int STALE_DROPS = 2;

    /**
     * Uploads and schedules once per frame, and builds the visible list once per level pass.
     */
    private void prepare(class_4184 camera, class_4604 frustum) {
        class_243 pos = camera.method_19326();

        // Uploading and scheduling happen once per frame, however many level passes call in.
        if (drawnFrame != frame) {
            drawnFrame = frame;
            long uploading = System.nanoTime();
            upload();
            Timings.CUBE_UPLOAD.since(uploading);
            schedule(pos, camera.method_19330());
        }

        // The visible list is rebuilt once per level pass.
        if (culledPass == LevelPasses.current()) return;
        culledPass = LevelPasses.current();

        visible.clear();
        // A null set turns cave culling off for this pass, either because caves are off or because
        // reach gave null.
        LongOpenHashSet seen = CubeCaves.ON ? reach(pos) : null;
        // Kept so drawBlockEntities culls against the same set as this pass.
        caveSeen = seen;
        caveCulled = 0;

        for (Mesh mesh : meshes.values()) see(mesh, frustum, pos, seen);

        // Retiring meshes are never cave-culled.
        for (Mesh mesh : retiring.values()) see(mesh, frustum, pos, null);

        // Near first. drawTranslucent reads the list in reverse.
        visible.sort(Comparator.comparingDouble(m -> m.distance));
    }

    /**
     * The cubes reachable from the camera's cube through the recorded face visibility, or
     * {@code null} when the camera is inside an opaque block or nothing is meshed.
     *
     * <p>Memoised per camera cube and visibility version.
     */
    @javax.annotation.Nullable
    private LongOpenHashSet reach(class_243 pos) {
        class_2338 eye = class_2338.method_49638(pos);
        // Camera inside a block: no search, so this pass does no cave culling.
        if (world.client().method_8320(eye).method_26216(world.client(), eye)) return null;

        long from = CubeKey.ofBlock(eye);
        // Reused while the camera stays in the same cube and no visibility change bumped the
        // version.
        if (from == reachedFrom && reachedVersion == visibilityVersion) return reached;

        long measuring = System.nanoTime();

        // The search's extent is the bounding box of the meshed cubes.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (long key : meshes.keySet()) {
            int x = CubeKey.x(key);
            int y = CubeKey.y(key);
            int z = CubeKey.z(key);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        // With no meshes the extent stays inverted (MAX_VALUE to MIN_VALUE), so searched() is
        // false for every cube.
        searchedLow[0] = minX;
        searchedLow[1] = minY;
        searchedLow[2] = minZ;
        searchedHigh[0] = maxX;
        searchedHigh[1] = maxY;
        searchedHigh[2] = maxZ;

        // reach only returns null here when nothing is meshed or the camera is inside a block.
        this.reached = meshes.isEmpty() ? null
                : CubeCaves.reach(pos.field_1352, pos.field_1351, pos.field_1350, visibility,
                minX, minY, minZ, maxX, maxY, maxZ);
        this.reachedFrom = from;
        this.reachedVersion = visibilityVersion;
        Timings.CUBE_CAVES.since(measuring);
        return reached;
    }

    /** Whether the cached search covered this cube. */
    private boolean searched(long key) {
        int x = CubeKey.x(key);
        int y = CubeKey.y(key);
        int z = CubeKey.z(key);
        return x >= searchedLow[0] && x <= searchedHigh[0]
                && y >= searchedLow[1] && y <= searchedHigh[1]
                && z >= searchedLow[2] && z <= searchedHigh[2];
    }

    /**
     * Whether the shadow pass culls against the shader's shadow frustum;
     * {@code -Dlordalix.cubes.shadowCull=false} turns it off.
     */
    static final boolean SHADOW_CULL =
            !"false".equals(System.getProperty("lordalix.cubes.shadowCull"));

    /**
     * Whether the shadow pass asks {@link CubeCaves#shadowReaches} inside a sealed cave;
     * {@code -Dlordalix.cubes.shadowCaves=false} turns it off.
     */
    static final boolean SHADOW_CAVES =
            !"false".equals(System.getProperty("lordalix.cubes.shadowCaves"));

    /** How far the sealed cave box is grown on each side, in blocks. */
    private static final double SHADOW_CAVE_GROW = 16.0;

    /**
     * The reached set and mesh count the sealed cave box was last computed for, and whether
     * the cave was sealed.
     */
    private LongOpenHashSet sealedFor;
    private boolean sealed;
    private final double[] sealedBox = new double[6];
    private int sealedMeshes;

    /**
     * The box the shadow pass limits casters to when the camera is in a cave enclosed within
     * the searched volume, or {@code null} when it cannot be limited.
     */
    @Nullable
    private double[] sealedCave(class_243 pos) {
        // No box while retiring meshes exist; they are never part of the cave search.
        if (!SHADOW_CAVES || !CubeCaves.ON || !retiring.isEmpty()) return null;

        LongOpenHashSet seen = reach(pos);
        if (seen == null) return null;

        // Recomputed only when the search produced a new set.
        if (seen != sealedFor) {
            sealedFor = seen;
            sealedMeshes = meshes.size();

            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;

            for (long key : seen) {
                int x = CubeKey.x(key);
                int y = CubeKey.y(key);
                int z = CubeKey.z(key);

                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }

            // Sealed when the reached cubes stay strictly inside the searched extent.
            sealed = minX > searchedLow[0] && minY > searchedLow[1] && minZ > searchedLow[2]
                    && maxX < searchedHigh[0] && maxY < searchedHigh[1] && maxZ < searchedHigh[2];

            // Cube bounds converted to blocks and grown by SHADOW_CAVE_GROW. For example, minX 2
            // gives 32 - 16 = 16, and maxX 4 gives (5 << 4) + 16 = 96.
            sealedBox[0] = (minX << 4) - SHADOW_CAVE_GROW;
            sealedBox[1] = (minY << 4) - SHADOW_CAVE_GROW;
            sealedBox[2] = (minZ << 4) - SHADOW_CAVE_GROW;
            sealedBox[3] = ((maxX + 1) << 4) + SHADOW_CAVE_GROW;
            sealedBox[4] = ((maxY + 1) << 4) + SHADOW_CAVE_GROW;
            sealedBox[5] = ((maxZ + 1) << 4) + SHADOW_CAVE_GROW;
        }

        // The extent check above is strict, so a reached cube on the searched boundary leaves the
        // cave unsealed.
        if (!sealed) return null;

        // When the mesh count changed, every mesh must lie in the searched extent, otherwise no
        // box is returned.
        if (meshes.size() != sealedMeshes) {
            // A mesh outside the searched extent was never considered by the search.
            for (long key : meshes.keySet()) {
                if (!searched(key)) return null;
            }

            sealedMeshes = meshes.size();
        }

        return sealedBox;
    }

    /** Cubes culled by the cave search in the latest pass; see {@link #caveCulled}. */
    public int caveCulledCount() {
        return caveCulled;
    }

    public int shadowDrawnCount() {
        return shadowDrawn;
    }

    private void see(Mesh mesh, class_4604 frustum, class_243 pos, @javax.annotation.Nullable LongOpenHashSet seen) {
        // Cubes failing the frustum test are neither drawn nor counted as cave-culled.
        if (!frustum.method_23093(mesh.box)) return;
        if (seen != null && !seen.contains(mesh.key)) {
            // Only cubes the search covered can be culled.
            if (searched(mesh.key)) {
                caveCulled++;
                return;
            }
            // A cube outside the searched extent: invalidate the cached search.
            visibilityVersion++;
        }
        // Squared distance from the camera to the cube's centre, at +8 blocks on each axis.
        double dx = mesh.x + 8 - pos.field_1352;
        double dy = mesh.y + 8 - pos.field_1351;
        double dz = mesh.z + 8 - pos.field_1350;
        mesh.distance = dx * dx + dy * dy + dz * dz;
        visible.add(mesh);
    }

    private final List<Mesh> visible = new ArrayList<>();

    /** Meshes that passed culling in the latest pass. */
    public int visibleMeshCount() {
        return visible.size();
    }

    /** Draw calls in the current and the previous frame. */
    private int drawCalls, lastDrawCalls;

    /** Uploads every finished result and schedules more; returns the builds in flight. */
    int settle(class_243 camera, float yaw) {
        upload(true);
        schedule(camera, yaw);
        return building.size();
    }

    /** Draw calls issued last frame. */
    public int drawCallCount() {
        return lastDrawCalls;
    }

    /** Region buffers held; see {@link CubeRegions}. */
    public int regionBufferCount() {
        return regions.bufferCount();
    }

    /** Memory those buffers reserve. */
    public int regionBufferMegabytes() {
        return (int) (regions.bytes() >> 20);
    }

    /** Occupied share of it. */
    public int regionUsedMegabytes() {
        return (int) (regions.usedBytes() >> 20);
    }

    /** Starts a frame: rolls the draw call count and measures the frame pace. */
    public void beginFrame() {
        lastDrawCalls = drawCalls;
        drawCalls = 0;
        frame++;

        long now = System.nanoTime();
        // Clamped to a second so a long pause does not count as a slow frame.
        long measured = Math.min(now - frameStart, 1_000_000_000L);
        // The pace is derived from this frame's length and the previous one.
        paceNanos = CubeWorkBudget.pace(measured, frameNanos);
        frameNanos = measured;
        frameStart = now;
    }

    /** Draws the opaque layers, occlusion-testing the meshes last seen hidden. */
    public void drawOpaque(class_4184 camera, class_4604 frustum, Matrix4f modelView, Matrix4f projection) {
        opaquePass = LevelPasses.current();
        prepare(camera, frustum);
        long drawing = System.nanoTime();

        class_243 cam = camera.method_19326();

        // Occlusion culling only runs when LevelPasses.inFrame() is 0, there is something to draw,
        // and the occlusion helper is ready.
        boolean culling = CubeOcclusion.ON && LevelPasses.inFrame() == 0
                && !visible.isEmpty() && occlusion.ready();

        if (culling) split(cam);

        drawOpaqueLayers(culling ? first : visible, cam, modelView, projection);

        if (!culling || (rest.isEmpty() && recheck.isEmpty())) {
            Timings.CUBE_DRAW.since(drawing);
            return;
        }

        // Queries are issued only after the first draw, so they test against what that draw left.
        CubeOcclusion.State aabbs = occlusion.begin(modelView, projection);
        try {
            for (Mesh mesh : rest) ask(mesh, cam);
            for (Mesh mesh : recheck) ask(mesh, cam);
        } finally {
            // The occlusion state is ended even if a test throws.
            aabbs.end();
        }

        // The hidden meshes draw conditioned on their queries in this pass.
        int conditional = LevelPasses.current();
        // Only the meshes from rest are conditioned. Recheck meshes were already drawn in first
        // and only refresh their answer.
        for (Mesh mesh : rest) mesh.conditionalPass = conditional;

        drawOpaqueLayers(rest, cam, modelView, projection);
        Timings.CUBE_DRAW.since(drawing);
    }

    /** Draws every layer except translucent and tripwire. */
    private void drawOpaqueLayers(List<Mesh> meshes, class_243 cam, Matrix4f modelView, Matrix4f projection) {
        for (int i = 0; i < CubeMesher.LAYERS.size(); i++) {
            class_1921 layer = CubeMesher.LAYERS.get(i);

            if (layer == class_1921.method_23583() || layer == class_1921.method_29997()) continue;

            draw(i, meshes, cam, modelView, projection, false, true);
        }
    }

    /** Meshes drawn unconditionally, meshes to test and draw conditionally, and seen meshes to retest. */
    private final List<Mesh> first = new ArrayList<>();
    private final List<Mesh> rest = new ArrayList<>();
    private final List<Mesh> recheck = new ArrayList<>();
    private final CubeOcclusion occlusion = new CubeOcclusion();

    /** Splits {@link #visible} into the three lists by each mesh's last occlusion answer. */
    private void split(class_243 cam) {
        first.clear();
        rest.clear();
        recheck.clear();

        for (Mesh mesh : visible) {
            // The answer is only read once it is available; until then the mesh keeps its previous
            // seen flag.
            if (mesh.asked && CubeOcclusion.answered(mesh.query)) {
                mesh.seen = CubeOcclusion.seen(mesh.query);
                mesh.asked = false;
            }

            // A mesh within three blocks of the camera is always drawn.
            double reach = 3.0;
            // True when the camera lies within three blocks of the cube's box on every axis. Such
            // a mesh is drawn unconditionally and marked seen.
            boolean near = cam.field_1352 > mesh.x - reach && cam.field_1352 < mesh.x + 16 + reach
                    && cam.field_1351 > mesh.y - reach && cam.field_1351 < mesh.y + 16 + reach
                    && cam.field_1350 > mesh.z - reach && cam.field_1350 < mesh.z + 16 + reach;

            if (near) {
                mesh.seen = true;
                first.add(mesh);
            } else if (mesh.seen) {
                first.add(mesh);

                // Seen meshes are retested, a quarter of them per frame.
                if (!mesh.asked && Math.floorMod((int) (mesh.key ^ (mesh.key >>> 32)) + frame, 4) == 0) {
                    // The key's hash plus the frame picks a quarter of the seen meshes each frame.
                    // For example, hash 6 in frame 2 gives floorMod(8, 4) = 0, so the mesh is
                    // retested. floorMod keeps negative hashes in 0..3.
                    recheck.add(mesh);
                }
            } else {
                rest.add(mesh);
            }
        }

        // Counts rest only; rechecks are not included.
        occlusionTested = rest.size();
    }

    /** Meshes the latest frame sent for occlusion testing. */
    private int occlusionTested;

    private void ask(Mesh mesh, class_243 cam) {
        // Created on first use and reused until the mesh is closed.
        if (mesh.query == 0) mesh.query = CubeOcclusion.newQuery();
        occlusion.test(mesh.query,
                (float) (mesh.x - cam.field_1352), (float) (mesh.y - cam.field_1351), (float) (mesh.z - cam.field_1350),
                (float) (mesh.x + 16 - cam.field_1352), (float) (mesh.y + 16 - cam.field_1351), (float) (mesh.z + 16 - cam.field_1350));
        mesh.asked = true;
    }

    public int occlusionTestedCount() {
        return occlusionTested;
    }

    public void drawTranslucent(class_4184 camera, class_4604 frustum, Matrix4f modelView, Matrix4f projection) {
        // Translucent layers draw once per level pass.
        if (translucentPass == LevelPasses.current()) return;
        translucentPass = LevelPasses.current();
        prepare(camera, frustum);

        // backToFront is true for translucent layers. occluded is true, but only meshes marked in
        // this pass's drawOpaque draw conditionally.
        draw(CubeMesher.LAYERS.indexOf(class_1921.method_23583()), visible, camera.method_19326(), modelView, projection, true, true);
        draw(CubeMesher.LAYERS.indexOf(class_1921.method_29997()), visible, camera.method_19326(), modelView, projection, true, true);
    }

    /** Whether the opaque layers drew in the current pass. */
    public boolean drewOpaqueThisPass() {
        return opaquePass == LevelPasses.current();
    }

    /**
     * Draws the opaque layers for a shadow map, culled by the shader's shadow frustum when
     * available, otherwise by one built from the given matrices.
     */
    public void drawShadow(class_4184 camera, Matrix4f modelView, Matrix4f projection) {
        // Shadow passes upload from the shared frame allowance but never schedule builds.
        upload();

        class_243 pos = camera.method_19326();
        class_4604 iris = SHADOW_CULL ? ShaderBlocks.shadowFrustum() : null;
        class_4604 cull = iris;

        if (cull == null) {
            // Fallback culler built from the pass matrices and positioned at the camera.
            cull = new class_4604(modelView, projection);
            cull.method_23088(pos.field_1352, pos.field_1351, pos.field_1350);
        }

        // Casters are limited to a sealed cave only when the shader's frustum culls.
        double[] cave = iris != null && ShaderBlocks.shadowCulls(iris) ? sealedCave(pos) : null;

        // The view's forward axis (0, 0, -1) mapped into world space through the inverted
        // model-view matrix. It is only needed when a cave box limits the casters.
        Vector3f shadowward = cave == null
                ? null
                : new Matrix4f(modelView).invert().transformDirection(new Vector3f(0.0F, 0.0F, -1.0F));

        List<Mesh> shader = new ArrayList<>(meshes.size());

        for (Mesh mesh : meshes.values()) {
            if (!cull.method_23093(mesh.box)) continue;

            if (cave != null && !CubeCaves.shadowReaches(
                    mesh.x, mesh.y, mesh.z, mesh.x + 16, mesh.y + 16, mesh.z + 16,
                    shadowward.x, shadowward.y, shadowward.z, cave
            )) continue;

            shader.add(mesh);
        }

        // Retiring meshes are culled by the frustum only.
        for (Mesh mesh : retiring.values()) {
            if (cull.method_23093(mesh.box)) shader.add(mesh);
        }

        // Counts retiring meshes too.
        shadowDrawn = shader.size();

        for (int i = 0; i < CubeMesher.LAYERS.size(); i++) {
            class_1921 layer = CubeMesher.LAYERS.get(i);

            if (layer == class_1921.method_23583() || layer == class_1921.method_29997()) {
                continue;
            }

            // occluded is false here: shadow draws are never conditioned on queries.
            draw(i, shader, camera.method_19326(), modelView, projection, false, false);
        }
    }

    private final CubeRegions regions = new CubeRegions();

    /**
     * @param occluded condition each mesh's draw on its occlusion query when it was tested in
     * this pass
     */
    private void draw(
            int index,
            List<Mesh> meshes,
            class_243 cameraPos,
            Matrix4f modelView,
            Matrix4f projection,
            boolean backToFront,
            boolean occluded
    ) {
        class_1921 layer = CubeMesher.LAYERS.get(index);

        // Skip the layer's setup entirely when no mesh has geometry in it.
        boolean any = false;

        for (Mesh mesh : meshes) {
            if (mesh.has(index)) {
                any = true;
                break;
            }
        }

        // With no mesh holding geometry in this layer, the layer's setup and teardown are skipped.
        if (!any) return;

        layer.method_23516();

        class_5944 shader = RenderSystem.getShader();
        shader.method_60897(class_293.class_5596.field_27382, modelView, projection, class_310.method_1551().method_22683());
        shader.method_34586();

        class_284 chunkOffset = shader.field_29482;

        int direct = LevelPasses.current();

        if (CubeRegions.ON) regions.begin(chunkOffset, cameraPos, backToFront);

        // Direction by index, not a reversed copy.
        for (int n = 0; n < meshes.size(); n++) {
            // When backToFront is set, the list is read from the end, so the near-first order from
            // prepare draws farthest first.
            Mesh mesh = meshes.get(backToFront ? meshes.size() - 1 - n : n);

            CubeRegions.Slice slice = mesh.slices[index];
            if (slice != null) {
                // A draw is conditional only when the mesh was marked in this same pass and has a
                // query. Other passes, and draws with occluded false, draw unconditionally.
                if (occluded && mesh.conditionalPass == direct && mesh.query != 0) {
                    regions.drawOnCondition(slice, mesh.query);
                } else {
                    regions.draw(slice);
                }
                continue;
            }

            CubeBuffer buffer = mesh.buffers[index];

            if (buffer == null) {
                continue;
            }

            // Counts the direct buffer draws only; region draws are added after regions.end.
            drawCalls++;

            // The offset is the cube's origin minus the camera, set for each mesh before its draw.
            if (chunkOffset != null) {
                chunkOffset.method_1249(
                        (float) (mesh.x - cameraPos.field_1352),
                        (float) (mesh.y - cameraPos.field_1351),
                        (float) (mesh.z - cameraPos.field_1350)
                );
                chunkOffset.method_1300();
            }

            boolean on = occluded && mesh.conditionalPass == direct && mesh.query != 0;
            if (on) CubeOcclusion.beginConditional(mesh.query);
            buffer.draw();
            if (on) CubeOcclusion.endConditional();
        }

        if (CubeRegions.ON) {
            regions.end();
            drawCalls += regions.takeCalls();
        }

        if (chunkOffset != null) {
            // Reset after the layer so later draws with this shader do not inherit the last cube's
            // offset.
            chunkOffset.method_1249(0.0F, 0.0F, 0.0F);
        }

        shader.method_34585();
        CubeBuffer.unbind();

        layer.method_23518();
    }

    /**
     * Draws the block entities of loaded cubes, culled per block entity by the frustum. In
     * cubes the cave search culled, only renderers that ask to render off screen draw.
     */
    public void drawBlockEntities(class_4184 camera, class_4604 frustum, class_4587 pose, float partialTick) {
        class_310 minecraft = class_310.method_1551();
        class_824 renderers = minecraft.method_31975();
        class_4597.class_4598 buffers = minecraft.method_22940().method_23000();
        class_243 cameraPos = camera.method_19326();
        boolean drew = false;
        LongOpenHashSet seen = caveSeen;

        for (Cube cube : world.cubes()) {
            if (cube.blockEntities().isEmpty()) continue;
            // In a cube the cave search did not reach, only renderers whose method_3563 answers
            // true still draw.
            boolean unseen = seen != null && !seen.contains(cube.key);

            for (class_2586 blockEntity : cube.blockEntities().values()) {
                class_827<class_2586> renderer = renderers.method_3550(blockEntity);
                if (renderer == null) continue;
                if (unseen && !renderer.method_3563(blockEntity)) continue;

                class_2338 pos = blockEntity.method_11016();
                if (!frustum.method_23093(new class_238(pos).method_1014(1.0))) continue;

                // The pose is pushed and popped around each block entity so translations do not
                // accumulate.
                pose.method_22903();
                pose.method_22904(
                        pos.method_10263() - cameraPos.field_1352,
                        pos.method_10264() - cameraPos.field_1351,
                        pos.method_10260() - cameraPos.field_1350
                );
                renderers.method_3555(blockEntity, partialTick, pose, buffers);
                pose.method_22909();
                drew = true;
            }
        }

        // Buffers are flushed only if something drew.
        if (drew) buffers.method_22993();
    }

    /** Frees everything immediately. */
    void close() {
        // Set first, so results still queued or arriving are freed by uploadOne instead of
        // uploaded.
        closed = true;
        snapshots.clear();
        staleDropped.clear();

        occlusion.close();

        // The result queue is closed before meshes are freed; workers check isClosed and skip
        // building.
        built.close();
        regions.close();

        for (Mesh mesh : meshes.values()) mesh.close(regions);
        meshes.clear();
        for (Mesh mesh : retiring.values()) mesh.close(regions);
        retiring.clear();
        retireBy.clear();
        light.clear();
        visibility.clear();
        reached = null;
        compiled.clear();
        // Bumped because the compiled set was emptied.
        compiledVersion++;
        dirty.clear();
    }
}
