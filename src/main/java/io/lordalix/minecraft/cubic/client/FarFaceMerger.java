package io.lordalix.minecraft.cubic.client;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2350;
import net.minecraft.class_287;

/**
 * Greedy quad merging: faces on the same plane with the same look and height grow into
 * rectangles, first along X, then along Z.
 */
final class FarFaceMerger {
    private static final int WIDTH = 16;

    // Per direction, per plane: a 16 x 16 grid of face ids (index z * 16 + x), 0 for none
    private final Map<Integer, int[]>[] rows = newRows();
    private final List<Object> looks = new ArrayList<>();
    private final List<Integer> heights = new ArrayList<>();
    private final Map<Object, Integer> ids = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static Map<Integer, int[]>[] newRows() {
        return new Map[]{new HashMap<>(), new HashMap<>()};
    }

    /**
     * Registers a face at {@code (x, z)} of plane {@code y}, its look and height fused into one id.
     */
    void add(class_2350 direction, int x, int y, int z, int height, Object look) {
        var row = rows[direction.method_10146()].computeIfAbsent(y, k -> new int[WIDTH * WIDTH]);
        // The same look at another height gets its own id, so a merge never joins different
        // heights.
        var key = List.of(look, height);
        var id = ids.get(key);
        if (id == null) {
            // Ids start at 1 because 0 marks an empty cell. looks and heights are read at id - 1.
            id = looks.size() + 1;
            looks.add(look);
            heights.add(height);
            ids.put(key, id);
        }
        // A later face at the same cell replaces the earlier one.
        row[z * WIDTH + x] = id;
    }

    /**
     * Visits each merged rectangle: a run grows along X while the id matches, then along Z while
     * whole rows match, and everything it covers is cleared.
     */
    private void merge(FarMesher.Rectangle out) {
        for (int d = 0; d < 2; d++) {
            for (var row : rows[d].values()) {
                for (int z = 0; z < WIDTH; z++) {
                    for (int x = 0; x < WIDTH; x++) {
                        int id = row[z * WIDTH + x];
                        if (id == 0) continue;
                        // The run first widens along X while the id repeats.
                        int width = 1;
                        while (x + width < WIDTH && row[z * WIDTH + x + width] == id) width++;
                        int depth = 1;
                        grow:
                        while (z + depth < WIDTH) {
                            // A further row joins only if all width of its cells carry the same
                            // id.
                            for (int k = 0; k < width; k++) if (row[(z + depth) * WIDTH + x + k] != id) break grow;
                            depth++;
                        }
                        // Covered cells are cleared so they are not emitted again.
                        for (int t = 0; t < depth; t++)
                            for (int k = 0; k < width; k++) row[(z + t) * WIDTH + x + k] = 0;
                        out.accept(FarMesher.DIRECTIONS[d], x, z, width, depth, heights.get(id - 1), looks.get(id - 1));
                    }
                }
            }
        }
    }

    /**
     * Packs each merged rectangle as a solid quad into its direction's group.
     */
    void emitQuads(FarColumnMesh builder, IntArrayList[] groups) {
        // Looks for solid quads must be Longs, and pack is given the depth minus one.
        merge((direction, x, z, width, depth, height, look) ->
                builder.pack(groups[direction.method_10146()], x, z, direction, width, height, depth - 1, (Long) look));
    }

    /**
     * Draws each merged rectangle as a water face.
     */
    void emitWater(FarColumnMesh builder) {
        // Height is in 1/256 block, so a height of 128 lifts the face by 0.5.
        float lift = 1f / 256;
        int v = builder.v;
        merge((direction, x, z, width, depth, height, look) -> {
            var water = (FarMesher.WaterLook) look;
            var c = builder.water();
            ShaderBlocks.begin(c, builder.job.shaderIds(), water.state(), true, x, 0, z);
            // 15728640: full block and sky light
            builder.face(c, water.state(), water.argb(), direction, x * v, height * lift, z * v, width * v, 0f, depth * v, 15728640, false);
            ShaderBlocks.end(c, builder.job.shaderIds());
        });
    }

}
