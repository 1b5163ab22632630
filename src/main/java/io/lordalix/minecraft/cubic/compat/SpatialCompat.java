package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_7924;

/**
 * Cube-aware versions of a handful of chunk calls.
 */
public final class SpatialCompat {
    /** Cubes we've handed out sections from, so we can tell them about it once they change. */
    private static final Map<Cube, CubeWorld> TOUCHED = new IdentityHashMap<>();

    private SpatialCompat() {
    }

    /** The cube world this chunk belongs to, or null for an ordinary 2D column. */
    @Nullable
    public static CubeWorld cubes(class_2818 chunk) {
        return CubicLevel.at(chunk.method_12200(), chunk.method_12004().method_8326(), chunk.method_12004().method_8328());
    }

    /** A writable section view of the cubes behind a column. Records what it touches. */
    public static class_2826 section(class_2818 chunk, int cubeIndex) {
        CubeWorld cubes = cubes(chunk);
        // An array so the callback can set the flag from inside the lambda.
        boolean[] real = { false };
        class_2826 section = CubeSections.section(chunk, cubeIndex, cube -> {
            // Identity map: a cube is recorded once, however many sections are taken from it.
            TOUCHED.put(cube, cubes);
            real[0] = true;
        });
        // The callback never ran, so this cubic column has no cube at the index. Ordinary 2D
        // columns (cubes null) get the section unchanged.
        if (!real[0] && cubes != null) {
            // No cube behind this index; hand back a scratch section so writes to it are
            // dropped.
            return new class_2826(chunk.method_12200().method_30349().method_30530(class_7924.field_41236));
        }
        return section;
    }

    /** Every block entity in a column's cubes. */
    public static Map<class_2338, class_2586> blockEntities(CubeWorld cubes, class_2818 chunk) {
        Map<class_2338, class_2586> found = new HashMap<>();
        int x = chunk.method_12004().field_9181;
        int z = chunk.method_12004().field_9180;
        // Every cube Y from -1024 to 1023 in this column; missing cubes come back null and are
        // skipped.
        for (int cy = -1024; cy <= 1023; cy++) {
            Cube cube = cubes.cube(CubeKey.pack(x, cy, z));
            if (cube != null) {
                found.putAll(cube.blockEntities());
            }
        }
        return found;
    }

    /** Tells the owning cube worlds about anything written through {@link #section}. */
    public static void finish() {
        if (TOUCHED.isEmpty()) {
            return;
        }
        // Copy and clear before notifying, so anything rewritten() records through section lands
        // in a fresh TOUCHED and not in the map being iterated.
        Map<Cube, CubeWorld> done = new IdentityHashMap<>(TOUCHED);
        TOUCHED.clear();
        done.forEach((cube, cubes) -> cubes.rewritten(cube));
    }
}
