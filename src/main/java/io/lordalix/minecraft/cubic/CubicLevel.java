package io.lordalix.minecraft.cubic;

import javax.annotation.Nullable;

import net.minecraft.class_1937;

/**
 * The cube world a level carries, or that it does not.
 */
public interface CubicLevel {
    @Nullable
    CubeWorld lordalix$cubes();

    void lordalix$setCubes(@Nullable CubeWorld cubes);

    /**
     * Marks a chunk range whose positions are answered by the ordinary chunk
     * model rather than by cubes.
     */
    void lordalix$keepInChunks(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ);

    boolean lordalix$keptInChunks(int chunkX, int chunkZ);

    /** The cube world {@code level} carries, or null for ordinary levels. */
    @Nullable
    static CubeWorld of(class_1937 level) {
        // A level that does not implement this interface throws ClassCastException here. Ordinary
        // levels return null.
        return ((CubicLevel) level).lordalix$cubes();
    }

    /**
     * The cubes answering {@code level} at this horizontal position: null for
     * ordinary levels and for positions kept in chunks, the cube world
     * everywhere else.
     */
    @Nullable
    static CubeWorld at(class_1937 level, int blockX, int blockZ) {
        CubicLevel cubic = (CubicLevel) level;
        CubeWorld cubes = cubic.lordalix$cubes();
        // Block X and Z become chunk X and Z by >> 4, which floors. For example, block -1 is in
        // chunk -1.
        return cubes != null && !cubic.lordalix$keptInChunks(blockX >> 4, blockZ >> 4) ? cubes : null;
    }
}
