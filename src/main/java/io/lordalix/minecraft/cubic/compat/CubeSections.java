package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.class_1937;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_7924;

/**
 * A cube as the section a chunk would hold at a slot.
 *
 * <p>A cube that is there returns its section; one that is not returns a shared
 * empty section.
 */
public final class CubeSections {
    /** The lowest section y a slot maps to. */
    private static final int MIN_SECTION = -(1 << 10);

    /** How many slots a chunk has. */
    public static final int COUNT = 1 << 11;

    /**
     * Built lazily from the first level's biome registry, then reused for every level.
     */
    private static class_2826 empty;

    private CubeSections() {}

    /** The chunk-local slot of a section y. */
    public static int index(int sectionY) {
        // MIN_SECTION is -1024, so section y -1024 is slot 0 and section y 1023 is slot 2047, the
        // last of COUNT.
        return sectionY - MIN_SECTION;
    }

    /** The chunk-local slot of a block y. */
    public static int indexOfBlock(int blockY) {
        // The arithmetic shift floors, so block y -1 is section -1, which is slot 1023.
        return index(blockY >> 4);
    }

    /** The cube a chunk-local slot holds, an empty section if there is none. */
    public static class_2826 section(class_2818 chunk, int index) {
        return section(chunk, index, null);
    }

    /**
     * The cube at a chunk-local slot, an empty section if there is none.
     *
     * <p>{@code touched}, when given, receives the cube that was found.
     */
    public static class_2826 section(class_2818 chunk, int index, @Nullable Consumer<Cube> touched) {
        // Inverse of index.
        int sectionY = index + MIN_SECTION;
        class_1937 level = chunk.method_12200();
        CubeWorld cubes = CubicLevel.at(level, chunk.method_12004().method_8326(), chunk.method_12004().method_8328());
        if (cubes == null) {
            // Position relative to the chunk's own lowest section.
            int own = sectionY - chunk.method_32891();
            // Not a cubic column: the chunk's own sections, empty outside them.
            return own >= 0 && own < chunk.method_32890() ? chunk.method_38259(own) : empty(level);
        }
        int x = chunk.method_12004().field_9181;
        int z = chunk.method_12004().field_9180;
        Cube cube = cubes.cube(CubeKey.pack(x, sectionY, z));
        // A missing cube below y 9000 is loaded right away on the server's owner thread.
        if (cube == null && sectionY << 4 < 9000 && cubes instanceof ServerCubeWorld server
                && server.isOwnerThread()) {
            cube = server.loadNow(x, sectionY, z);
        }
        if (cube == null) {
            return empty(level);
        }
        if (touched != null) {
            touched.accept(cube);
        }
        return cube.section;
    }

    private static class_2826 empty(class_1937 level) {
        class_2826 section = empty;
        if (section == null) {
            empty = section = new class_2826(level.method_30349().method_30530(class_7924.field_41236));
        }
        return section;
    }
}
