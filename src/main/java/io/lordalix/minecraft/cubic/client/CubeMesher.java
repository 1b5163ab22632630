/*
 * Builds the vertex meshes for one 16³ cube from a Snapshot of it and its 26 neighbours. build may
 * return an empty result for an enclosed cube; otherwise it lights the 48³ field with CubeLight
 * and wraps snapshot and light in a View, which the block and fluid renderers read as their world.
 * Blocks are written into builders created lazily per layer. System properties pick the shortcuts
 * used. With the mesh check on, each cube is meshed again with every shortcut off, compared byte
 * by byte, and rebuilt with one shortcut at a time to name the cause. Pose, random and position
 * scratch objects are kept per thread, and a Built owns its meshes and memory until free() is
 * called.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.CubeLight;
import io.lordalix.minecraft.cubic.Timings;
import io.lordalix.minecraft.platform.ClientPlatform;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.class_1087;
import net.minecraft.class_1093;
import net.minecraft.class_1097;
import net.minecraft.class_1920;
import net.minecraft.class_1921;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2841;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_296;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_4587;
import net.minecraft.class_4696;
import net.minecraft.class_5819;
import net.minecraft.class_6539;
import net.minecraft.class_6880;
import net.minecraft.class_7522;
import net.minecraft.class_776;
import net.minecraft.class_778;
import net.minecraft.class_8251;
import net.minecraft.class_852;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

/// Meshes one cube into a mesh per render layer, reading blocks, light and biomes from a
/// snapshot of the cube and its 26 neighbours, a 48³ block space.
final class CubeMesher {
    /**
     * Three cubes of 16 blocks per axis, so View coordinates relative to the base corner run from
     * 0 to 47.
     */
    private static final int SIZE = 48;

    /**
     * The position of a layer in this list is the index used for the builders and memory arrays,
     * for Layer.index and for the translucent check in mesh.
     */
    static final List<class_1921> LAYERS = class_1921.method_22720();
    private static final class_2680 AIR = class_2246.field_10124.method_9564();

    /**
     * states and biomes hold 27 sections indexed (ry >> 4) * 9 + (rz >> 4) * 3 + (rx >> 4), so the
     * centre cube is entry 13 (1 * 9 + 1 * 3 + 1); a null entry marks a neighbour that is not
     * available. Camera coordinates are in world blocks, and mesh subtracts the cube origin from
     * them.
     */
    record Snapshot(long key, int version, int cx, int cy, int cz, @Nullable class_2841<class_2680>[] states,
                    @Nullable class_7522<class_6880<class_1959>>[] biomes, @Nullable int[][] tops,
                    float camX, float camY, float camZ, boolean constantAmbient,
                    @Nullable Object2IntMap<class_2680> shaderIds,
                    Map<class_2338, Object> modelData,
                    Map<class_2338, class_2586> blockEntities) {
    }

    /// One render layer of a cube: its index in `LAYERS`, its mesh and the memory behind it.
    record Layer(int index, class_9801 mesh, class_9799 memory) {
    }

    /// A built cube; `free()` closes its meshes and their memory.
    record Built(long key, int version, List<Layer> layers, byte[] light, long visibility) {
        /**
         * Each layer's mesh is closed before the memory that backs it; after this call the Built's
         * meshes must not be read.
         */
        void free() {
            for (Layer layer : layers) {
                layer.mesh.close();
                layer.memory.close();
            }
        }
    }

    /**
     * skipBuried, reusePose and plainRandom are on unless their property is exactly "false", while
     * skipInterior and checkMesh are on only when their property is "true".
     */
    private static final boolean SKIP_BURIED = !"false".equals(System.getProperty("lordalix.cubes.skipBuried"));
    private static final boolean REUSE_POSE = !"false".equals(System.getProperty("lordalix.cubes.reusePose"));
    private static final boolean SKIP_INTERIOR = Boolean.getBoolean("lordalix.cubes.skipInterior");
    private static final boolean PLAIN_RANDOM = !"false".equals(System.getProperty("lordalix.cubes.plainRandom"));
    // Meshes each cube again with every option off, and logs what differs and which option
    // alone makes it differ.
    private static final boolean CHECK_MESH = Boolean.getBoolean("lordalix.cubes.checkMesh");

    /// Options to mesh under.
    private record Mode(boolean skipBuried, boolean reusePose, boolean plainRandom, boolean fastLight,
                        boolean skipInterior) {}

    /**
     * The options used for real builds. PLAIN turns every shortcut off and is the reference that
     * check compares against.
     */
    private static final Mode FLAGS = new Mode(SKIP_BURIED, REUSE_POSE, PLAIN_RANDOM, CubeLight.FAST_LIGHT,
        SKIP_INTERIOR);
    private static final Mode PLAIN = new Mode(false, false, false, false, false);
    /**
     * Shared by every meshing thread, so these are atomic; CHECKED counts compared cubes and
     * DIFFERENT counts cubes whose mesh differed with normals ignored.
     */
    private static final AtomicInteger CHECKED = new AtomicInteger();
    private static final AtomicInteger DIFFERENT = new AtomicInteger();
    // Meshes whose normals alone differed.
    private static final AtomicInteger NORMALS = new AtomicInteger();
    // Cubes whose meshing was skipped as interior.
    private static final LongAdder INTERIOR_SKIPPED
        = new LongAdder();

    /**
     * Total number of cubes skipped as interior, summed across all threads.
     */
    static long interiorSkipped() {
        return INTERIOR_SKIPPED.sum();
    }

    /// Per-thread scratch objects, reused from block to block and cube to cube.
    private static final ThreadLocal<Work> WORK = ThreadLocal.withInitial(Work::new);

    /**
     * pose is used with push and pop and placed is reset for each block; random and plain are the
     * two random sources chosen by plainRandom, and near is the reusable neighbour position for
     * buried.
     */
    private static final class Work {
        final class_4587 pose = new class_4587();
        final class_4587 placed = new class_4587();
        final class_5819 random = class_5819.method_43047();
        final class_5819 plain = class_5819.method_43053();
        final class_2338.class_2339 near = new class_2338.class_2339();
    }

    /// Builds a cube's meshes, checks them against a plain build when asked, and shifts them
    /// for region rendering when that is on.
    static Built build(Snapshot s) {
        // One Work per thread, so the check's second build on the same thread reuses these objects
        // only after the first build has finished with them.
        Work work = WORK.get();
        Built built = build(s, work, FLAGS);
        // The check runs before the region shift, so both meshes are compared in cube-local
        // coordinates; check frees the plain build and the caller keeps built.
        if (CHECK_MESH) {
            check(s, work, built, build(s, work, PLAIN));
        }
        // Only the returned build is shifted by the cube's coordinates, after meshing and any
        // sorting are done.
        if (CubeRegions.ON) {
            for (Layer layer : built.layers) {
                CubeRegions.shift(layer.mesh, s.cx, s.cy, s.cz);
            }
        }
        return built;
    }

    /// Builds one cube under the given options.
    private static Built build(Snapshot s, Work work, Mode mode) {
        // An enclosed cube without block entities, whose models only draw culled faces, draws nothing.
        if (mode.skipInterior && s.blockEntities.isEmpty()
            && CubeInterior.enclosedStone(s.states, s.tops, s.cy) && onlyCulledFaces(s, work)) {
            // A skipped cube has no layers, a zeroed light array of 4096 entries (16³) and
            // visibility 0.
            INTERIOR_SKIPPED.increment();
            return new Built(s.key, s.version, List.of(), new byte[4096], 0L);
        }
        // Light is computed for the whole 48³ field and timed apart from meshing; the View then
        // serves both the light and the states from this field.
        long lightStart = System.nanoTime();
        CubeLight.Field field = CubeLight.light(s.states, s.tops, s.cy, mode.fastLight);
        Timings.CUBE_LIGHT.since(lightStart);
        View view = new View(s, field);
        List<Layer> layers = mesh(s, work, field, view, mode);
        // Only the centre cube's light goes into the result, and the visibility is taken from the
        // same field and View that meshing used.
        return new Built(s.key, s.version, layers, CubeLight.centre(field), visibility(field, view));
    }

    /// Whether every state in the centre section has a plain baked model with no quads that
    /// are drawn regardless of culling.
    private static boolean onlyCulledFaces(Snapshot s, Work work) {
        class_776 blocks = class_310.method_1551().method_1541();
        // Only the centre section, index 13, is scanned. The predicate marks a state whose model
        // is not exactly class_1093, or whose quads for the null face are not empty, and the
        // negation turns one marked state into false.
        return !s.states[13].method_19526(state -> {
            class_1087 model = blocks.method_3349(state);
            return model.getClass() != class_1093.class
                || !model.method_4707(state, null, work.plain).isEmpty();
        });
    }

    /// Which faces of the cube see each other, from the centre cube's opaque blocks; with none
    /// of them, every face sees every other.
    private static long visibility(CubeLight.Field field, View view) {
        // Only the centre cube's 16³ blocks are added, read from the field at offset 16 on each
        // axis. The world position is the View base plus 16, which is the cube origin: for cx = 2,
        // baseX = 16 and x0 = 32 = 2 << 4.
        class_852 graph = new class_852();
        class_2338.class_2339 pos = new class_2338.class_2339();
        int x0 = view.baseX + 16;
        int y0 = view.baseY + 16;
        int z0 = view.baseZ + 16;
        boolean any = false;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    class_2680 state = field.states[CubeLight.index(x + 16, y + 16, z + 16)];
                    if (state.method_26215()) {
                        continue;
                    }
                    pos.method_10103(x0 + x, y0 + y, z0 + z);
                    if (state.method_26216(view, pos)) {
                        graph.method_3682(pos);
                        any = true;
                    }
                }
            }
        }
        // When no block was added, the fixed mask is returned instead of asking the graph.
        return any ? CubeCaves.of(graph.method_3679()) : 68719476735L;
    }

    /// Checks `built` against `plain`, and logs which option alone makes the mesh differ.
    private static void check(Snapshot s, Work work, Built built, Built plain) {
        // The finally block frees the plain build even when comparing or rebuilding throws; built
        // is not freed here because build returns it.
        try {
            String differ = differ(built, plain, false);
            int checked = CHECKED.incrementAndGet();
            if (differ == null) {
                // The same check again with normals compared.
                if (differ(built, plain, true) != null) {
                    NORMALS.incrementAndGet();
                }
            }
            if (differ != null) {
                StringBuilder culprits = new StringBuilder();
                // Each Mode turns on a single option, and names[i] must stay in the same order as
                // alone[i] for the log to blame the right option.
                Mode[] alone = {
                    new Mode(true, false, false, false, false),
                    new Mode(false, true, false, false, false),
                    new Mode(false, false, true, false, false),
                    new Mode(false, false, false, true, false),
                    new Mode(false, false, false, false, true)
                };
                String[] names = {"skipBuried", "reusePose", "plainRandom", "fastLight", "skipInterior"};
                for (int i = 0; i < alone.length; i++) {
                    // Each single-option build is compared against the same plain build and freed
                    // at once, so only built and plain stay alive.
                    Built one = build(s, work, alone[i]);
                    if (differ(one, plain, false) != null) {
                        culprits.append(' ').append(names[i]);
                    }
                    one.free();
                }
                // DIFFERENT is incremented inside the log call, so it counts only cubes that
                // reached this warning.
                LordaLixMod.LOGGER.warn(
                    "Cube mesh check: cube {} differs from the plain mesh in its {}, with{} alone"
                        + " ({} of {} differ)",
                    CubeKey.toString(built.key), differ, culprits, DIFFERENT.incrementAndGet(), checked);
            }
            // A summary is logged every 1000 checked cubes, counted across all threads.
            if (checked % 1000 == 0) {
                LordaLixMod.LOGGER.info(
                    "Cube mesh check: {} meshes compared, {} differ, {} more in a shader pack's normals alone",
                    checked, DIFFERENT.get(), NORMALS.get());
            }
        } finally {
            plain.free();
        }
    }

    /// The first difference between `built` and `plain`, or null when they match.
    @Nullable
    static String differ(Built built, Built plain, boolean normals) {
        // Checks run from cheapest to costliest: light, visibility, layer count, then per layer
        // its index, draw state, vertex bytes and indices. The first mismatch found is returned.
        if (!Arrays.equals(built.light, plain.light)) {
            return "light";
        }
        if (built.visibility != plain.visibility) {
            return "visibility " + Long.toHexString(built.visibility) + " against "
                + Long.toHexString(plain.visibility);
        }
        if (built.layers.size() != plain.layers.size()) {
            return "layers " + built.layers.size() + " against " + plain.layers.size();
        }
        // Layers are compared by position, which works because mesh adds them in ascending layer
        // index.
        for (int i = 0; i < built.layers.size(); i++) {
            Layer a = built.layers.get(i);
            Layer b = plain.layers.get(i);
            if (a.index != b.index) {
                return "layer " + a.index + " against " + b.index;
            }
            if (!a.mesh.method_60822().equals(b.mesh.method_60822())) {
                return "layer " + a.index + " draw state " + a.mesh.method_60822() + " against "
                    + b.mesh.method_60822();
            }
            ByteBuffer va = a.mesh.method_60818();
            ByteBuffer vb = b.mesh.method_60818();
            class_293 format = a.mesh.method_60822().comp_749();
            int size = format.method_1362();
            // The vertex count comes from a alone; that is enough because the draw states were
            // already found equal.
            int vertices = a.mesh.method_60822().comp_750();
            // Normals are compared only when asked for, or in the block vertex format.
            boolean skipNormals = !normals && format != class_290.field_1590;
            // Bytes are compared element by element at vertex * size plus the element's offset;
            // with a 32-byte vertex and an element at offset 28, vertex 2 is checked from byte 92
            // for that element's length.
            for (int vertex = 0; vertex < vertices; vertex++) {
                for (class_296 element : format.method_1357()) {
                    if (skipNormals && element == class_296.field_52113) {
                        continue;
                    }
                    int from = vertex * size + format.method_60835(element);
                    for (int k = from; k < from + element.method_60847(); k++) {
                        if (va.get(k) != vb.get(k)) {
                            // On the first differing byte, every byte of that vertex is dumped as
                            // a pair, built's value then plain's.
                            StringBuilder bytes = new StringBuilder();
                            for (int j = vertex * size; j < (vertex + 1) * size; j++) {
                                bytes.append(String.format(" %02x/%02x", va.get(j), vb.get(j)));
                            }
                            return "layer " + a.index + " vertices, first at byte " + k
                                + " (vertex " + vertex + " of " + vertices
                                + ", " + element + "):" + bytes;
                        }
                    }
                }
            }
            // Objects.equals handles a missing index buffer on either side.
            if (!Objects.equals(a.mesh.method_60821(), b.mesh.method_60821())) {
                return "layer " + a.index + " indices";
            }
        }
        return null;
    }

    /**
     * Builders and their memory are created only for layers that receive geometry. pose and random
     * are chosen once per cube from the mode. x0, y0 and z0 are the cube origin in world blocks,
     * while poses are translated by local x, y and z, so vertices are relative to the origin.
     */
    private static List<Layer> mesh(Snapshot s, Work work, CubeLight.Field field, View view, Mode mode) {
        class_310 minecraft = class_310.method_1551();
        class_776 blocks = minecraft.method_1541();
        class_287[] builders = new class_287[LAYERS.size()];
        class_9799[] memory = new class_9799[LAYERS.size()];
        class_4587 pose = mode.reusePose ? work.placed : work.pose;
        class_5819 random = mode.plainRandom ? work.plain : work.random;
        class_2338.class_2339 pos = new class_2338.class_2339();
        int x0 = s.cx << 4;
        int y0 = s.cy << 4;
        int z0 = s.cz << 4;
        // The model renderer's caches stay on for the whole cube.
        class_778.method_20544();
        // The paired call in finally runs even when a block throws, so the renderer's cache state
        // never carries over past this cube.
        try {
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    class_2680 state = field.states[CubeLight.index(x + 16, y + 16, z + 16)];
                    if (state.method_26215()) {
                        continue;
                    }
                    pos.method_10103(x0 + x, y0 + y, z0 + z);
                    class_3610 fluid = state.method_26227();
                    // A fluid is meshed first, into its own layer, between ShaderBlocks begin and
                    // end with the fluid flag set to true; this happens even for blocks that then
                    // skip the model pass.
                    if (!fluid.method_15769()) {
                        int fi = LAYERS.indexOf(class_4696.method_23680(fluid));
                        class_287 builder = builder(builders, memory, fi);
                        ShaderBlocks.begin(builder, s.shaderIds, fluid.method_15759(), true, x, y, z);
                        blocks.method_3352(pos, view, builder, state, fluid);
                        ShaderBlocks.end(builder, s.shaderIds);
                    }
                    // Only states with this render shape get a block model; the others stop after
                    // the fluid pass.
                    if (state.method_26217() != class_2464.field_11458) {
                        continue;
                    }
                    class_1087 model = blocks.method_3349(state);
                    Object data = ClientPlatform.INSTANCE.modelData(model, view, pos, state,
                        s.modelData.get(pos));
                    // The block's own seed, set again before each quad lookup so it matches the draw.
                    long seed = state.method_26190(pos);
                    random.method_43052(seed);
                    // Neighbour culling is tested only for the exact plain model classes, so other
                    // models are always meshed in full.
                    boolean buried = mode.skipBuried && plain(model)
                        && buried(state, view, pos, work.near);
                    // The render types are chosen with random freshly seeded, so the choice for a
                    // block is the same on every build.
                    for (class_1921 type : ClientPlatform.INSTANCE.renderTypes(model, state, random, data)) {
                        int fi = LAYERS.indexOf(type);
                        // A render type that is not a chunk layer is skipped.
                        if (fi < 0) {
                            continue;
                        }
                        if (buried) {
                            // The quad lookup consumes random, so it is seeded again here and once
                            // more by the renderer's draw below.
                            random.method_43052(seed);
                            // A buried block draws only its quads that are never culled.
                            if (ClientPlatform.INSTANCE.quads(model, state, null, random, data, type)
                                    .isEmpty()) {
                                continue;
                            }
                        }
                        class_287 builder = builder(builders, memory, fi);
                        // With reusePose the shared pose is reset for each block before it is
                        // translated; otherwise a push and pop leave the pose unchanged for the
                        // next block.
                        if (mode.reusePose) {
                            pose.method_34426();
                        } else {
                            pose.method_22903();
                        }
                        pose.method_46416(x, y, z);
                        ShaderBlocks.begin(builder, s.shaderIds, state, false, x, y, z);
                        ClientPlatform.INSTANCE.renderBatched(blocks, state, pos, view, pose, builder,
                            random, data, type);
                        ShaderBlocks.end(builder, s.shaderIds);
                        if (!mode.reusePose) {
                            pose.method_22909();
                        }
                    }
                }
            }
        }
        } finally {
            class_778.method_20545();
        }
        // Only the translucent layer is sorted, against the camera relative to the cube.
        List<Layer> layers = new ArrayList<>();
        for (int i = 0; i < builders.length; i++) {
            if (builders[i] == null) continue;
            // A builder that received no vertices yields null, and its memory is closed at once so
            // nothing leaks.
            class_9801 mesh = builders[i].method_60794();
            if (mesh == null) {
                memory[i].close();
            } else {
                if (LAYERS.get(i) == class_1921.method_23583()) {
                    // The sort uses the camera position minus the cube origin, which matches the
                    // local coordinates the vertices were written in.
                    mesh.method_60819(memory[i],
                        class_8251.method_49906(s.camX - x0, s.camY - y0, s.camZ - z0));
                }
                layers.add(new Layer(i, mesh, memory[i]));
            }
        }
        return layers;
    }

    /// Whether the model is one of vanilla's plain baked model classes.
    private static boolean plain(class_1087 model) {
        // Exact class comparison, so subclasses of either class are not counted as plain.
        Class<?> kind = model.getClass();
        return kind == class_1093.class || kind == class_1097.class;
    }

    private static final class_2350[] FACES = {
        class_2350.field_11036, class_2350.field_11043, class_2350.field_11035,
        class_2350.field_11039, class_2350.field_11034, class_2350.field_11033
    };

    /// Whether every neighbour hides its face from this block.
    private static boolean buried(class_2680 state, View view, class_2338 pos, class_2338.class_2339 near) {
        // near is reused as the neighbour position for each face. The loop stops at the first face
        // that method_9607 reports, so a block counts as buried only if none of the six faces is
        // reported.
        for (class_2350 face : FACES) {
            if (class_2248.method_9607(state, view, pos, face, near.method_25505(pos, face))) {
                return false;
            }
        }
        return true;
    }

    private static class_287 builder(class_287[] builders, class_9799[] memory, int layer) {
        // Memory and builder are allocated together on first use. Layer 0 starts with 131072 bytes
        // and the others with 16384. Every builder uses format class_290.field_1590, the format
        // that differ always compares normals in.
        if (builders[layer] == null) {
            memory[layer] = new class_9799(layer == 0 ? 131_072 : 16_384);
            builders[layer] = new class_287(memory[layer],
                class_293.class_5596.field_27382,
                class_290.field_1590);
        }
        return builders[layer];
    }

    /// What the model pass reads: block states, light, block entities and biome tints of the
    /// cube's 48³ neighbourhood.
    private static final class View implements class_1920 {
        private final Snapshot s;
        private final CubeLight.Field field;
        final int baseX;
        final int baseY;
        final int baseZ;

        View(Snapshot s, CubeLight.Field field) {
            this.s = s;
            this.field = field;
            // The base is one cube below the snapshot cube on each axis, so the field covers cubes
            // cx - 1 to cx + 1; for cx = 0, baseX = -16.
            this.baseX = (s.cx - 1) << 4;
            this.baseY = (s.cy - 1) << 4;
            this.baseZ = (s.cz - 1) << 4;
        }

        // Index into the 48³ field, or -1 outside it.
        private int at(class_2338 pos) {
            int x = pos.method_10263() - baseX;
            int y = pos.method_10264() - baseY;
            int z = pos.method_10260() - baseZ;
            // For baseX = -16, a block at x = -20 gives x = -4 and falls outside, so -1 is
            // returned.
            return x >= 0 && y >= 0 && z >= 0 && x < SIZE && y < SIZE && z < SIZE
                ? CubeLight.index(x, y, z)
                : -1;
        }

        @Override
        public class_2680 method_8320(class_2338 pos) {
            int i = at(pos);
            if (i < 0) return AIR;
            int rx = pos.method_10263() - baseX;
            int ry = pos.method_10264() - baseY;
            int rz = pos.method_10260() - baseZ;
            // Only sections in the cube's own vertical layer (ry >> 4 == 1) are replaced; a
            // missing section above or below is still read from the field.
            if (ry >> 4 == 1
                && s.states[(ry >> 4) * 9 + (rz >> 4) * 3 + (rx >> 4)] == null) {
                // A missing neighbour in the cube's own layer repeats the nearest edge block of
                // the cube when that holds a fluid, and is air otherwise.
                class_2680 edge = field.states[CubeLight.index(class_3532.method_15340(rx, 16, 31), ry,
                    class_3532.method_15340(rz, 16, 31))];
                return edge.method_26227().method_15769() ? AIR : edge;
            }
            return field.states[i];
        }

        @Override
        public class_3610 method_8316(class_2338 pos) {
            // The fluid comes from method_8320, so missing neighbours report the same fluid as the
            // edge block repeated there.
            return method_8320(pos).method_26227();
        }

        @Override
        @Nullable
        public class_2586 method_8321(class_2338 pos) {
            // Looked up by position in the snapshot map, with no check against the 48³ bounds.
            return s.blockEntities.get(pos);
        }

        @Override
        public int method_31605() {
            // Both height values are fixed and do not depend on the snapshot.
            return 1 << 15;
        }

        @Override
        public int method_31607() {
            return -(1 << 14);
        }

        @Override
        public float method_24852(class_2350 direction, boolean shade) {
            // constantAmbient sets the top face, the bottom face and unshaded faces all to 0.9,
            // while the four side faces keep 0.8 and 0.6.
            boolean flat = s.constantAmbient;
            if (!shade) {
                return flat ? 0.9f : 1.0f;
            }
            return switch (direction) {
                case field_11033 -> flat ? 0.9f : 0.5f;
                case field_11036 -> flat ? 0.9f : 1.0f;
                case field_11043, field_11035 -> 0.8f;
                case field_11039, field_11034 -> 0.6f;
            };
        }

        @Override
        public class_3568 method_22336() {
            // Reads the client's current world rather than the snapshot, so it depends on the
            // client state at the time of meshing.
            return class_310.method_1551().field_1687.method_22336();
        }

        // Light from the built field; outside it, full sky light and no block light.
        @Override
        public int method_8314(class_1944 layer, class_2338 pos) {
            int i = at(pos);
            if (i < 0) {
                return layer == class_1944.field_9284 ? 15 : 0;
            }
            // sky and block are indexed with the same index as the states in the field.
            return layer == class_1944.field_9284 ? field.sky[i] : field.block[i];
        }

        @Override
        public int method_22335(class_2338 pos, int amount) {
            // For example, sky 15 with amount 4 and block 12 gives max(11, 12) = 12. Sky 2 with
            // amount 4 gives -2, and block 0 then lifts the result to 0.
            return Math.max(method_8314(class_1944.field_9284, pos) - amount,
                method_8314(class_1944.field_9282, pos));
        }

        @Override
        public int method_23752(class_2338 pos, class_6539 resolver) {
            // Blends the colours of the nearby biome quart columns with tent weights, so tints
            // change smoothly across biome borders.
            double u = (pos.method_10263() + 0.5 - 2.0) / 4.0;
            double v = (pos.method_10260() + 0.5 - 2.0) / 4.0;
            int i0 = class_3532.method_15357(u);
            int j0 = class_3532.method_15357(v);
            double r = 0.0;
            double g = 0.0;
            double b = 0.0;
            double n = 0.0;
            for (int j = j0 - 1; j <= j0 + 2; j++) {
                double wz = Math.max(0.0, 1.0 - Math.abs(v - j) / 2.0);
                for (int i = i0 - 1; i <= i0 + 2; i++) {
                    double w = wz * Math.max(0.0, 1.0 - Math.abs(u - i) / 2.0);
                    // A zero weight skips the biome lookup entirely.
                    if (w <= 0.0) continue;
                    int x = i * 4 + 2;
                    int z = j * 4 + 2;
                    class_6880<class_1959> biome = biome(x, pos.method_10264(), z);
                    // A column outside the neighbourhood or in a missing section adds no weight,
                    // so the rest are renormalised by n.
                    if (biome == null) continue;
                    int color = resolver.getColor(biome.comp_349(), x, z);
                    r += ((color >> 16) & 0xFF) * w;
                    g += ((color >> 8) & 0xFF) * w;
                    b += (color & 0xFF) * w;
                    n += w;
                }
            }
            // When no column had a biome, the result is white.
            if (n == 0.0) return 0xFFFFFF;
            return (int) Math.round(r / n) << 16
                | (int) Math.round(g / n) << 8
                | (int) Math.round(b / n);
        }

        /// The biome at a block of the neighbourhood, or null outside it or where the snapshot
        /// holds no biomes.
        @Nullable
        private class_6880<class_1959> biome(int x, int y, int z) {
            int rx = x - baseX;
            int ry = y - baseY;
            int rz = z - baseZ;
            // The same section index as the block states; within a section, (rx & 15) >> 2 picks
            // the 4-block cell, so rx = 37 is section 2, local x 5, cell 1.
            if (rx < 0 || ry < 0 || rz < 0 || rx >= SIZE || ry >= SIZE || rz >= SIZE) return null;
            class_7522<class_6880<class_1959>> container
                = s.biomes[(ry >> 4) * 9 + (rz >> 4) * 3 + (rx >> 4)];
            return container == null
                ? null
                : container.method_12321((rx & 15) >> 2, (ry & 15) >> 2, (rz & 15) >> 2);
        }
    }
}
