package io.lordalix.minecraft.cubic.gen;

import com.mojang.datafixers.util.Pair;

import io.lordalix.minecraft.cubic.far.Far;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2794;
import net.minecraft.class_2826;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3449;
import net.minecraft.class_6880;

/**
 * Writes the block states, biomes and heightmap data of a single cube.<br>
 * Implement this to bring your own world.
 */
public interface CubeGenerator {
	/** Identifier of this generator. */
	String id();

    /**
     * Generates the section of the cube at the given cube coordinates.
     */
    class_2826 generate(int cubeX, int cubeY, int cubeZ);

    /**
     * Generates a cube together with block entities and entities. The default
     * ignores both lists and delegates to {@link #generate(int, int, int)}.
     */
    default class_2826 generate(int cubeX, int cubeY, int cubeZ, List<class_2487> blockEntities, List<class_2487> entities) {
        // The default leaves both lists untouched, so callers receive no block entities or
        // entities.
        return generate(cubeX, cubeY, cubeZ);
    }

	/**
	 * Locates a structure matching the predicate near {@code (x, z)}.
	 *
	 * @param structure structure predicate
	 * @param x x coordinate of the search center
	 * @param z z coordinate of the search center
	 * @param radius search radius
	 * @return location of a matching structure, or null if none found
	 */
	@Nullable
	default class_2338 locate(Predicate<class_3195> structure, int x, int z, int radius) {
		// Null is the "nothing found" result, so callers must handle it even when a structure
		// exists.
		return null;
	}

	/** Returns the structure starts of the given chunk; empty by default. */
	default List<class_3449> structureStarts(int chunkX, int chunkZ) {
		return List.of();
	}

	/** Returns the start of the given structure in the chunk, or null. */
	default @Nullable class_3449 structureStart(class_3195 structure, int chunkX, int chunkZ) {
		return null;
	}

	/** Returns the placed start of the given structure in the chunk, or null. */
	default @Nullable class_3449 placedStructure(class_3195 structure, int chunkX, int chunkZ) {
		return null;
	}

	/** Optional read-only structure view; null by default. */
	default @Nullable class_2794 structureView() { return null; }

	/** Finds a matching biome near {@code from}; null by default. */
	default @Nullable Pair<class_2338, class_6880<class_1959>> findBiome(
			Predicate<class_6880<class_1959>> biomes, class_2338 from, int radius, int step) {
		return null;
	}

	/** Returns a description of the structures at the position; empty by default. */
	default String structuresAt(int x, int y, int z) {
		return "";
	}

	/** Returns the biome at the position, or null when unknown. */
	default @Nullable class_6880<class_1959> biome(int x, int y, int z) {
		return null;
	}

	/** Attaches the server level to the generator. Ignored by default. */
	default void attach(class_3218 level) {}

    /**
	 * Returns the top surface height in block coordinates.
	 *
	 * @param x x-coordinate in block coordinates
	 * @param z z-coordinate in block coordinates
	 * @return surface height
	 */
	int surfaceY(int x, int z);

    /**
     * Returns the lowest surface height inside the 16x16 block column of the
     * given cube coordinates.
     */
    default int lowestGround(int cubeX, int cubeZ) {
        // The loop always visits all 256 columns, so the starting MAX_VALUE is always replaced by
        // a real height.
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < 16 * 16; i++) {
            // Index i walks the 16x16 column: i & 0xf is the x offset and i >> 4 the z offset, so
            // i = 17 gives offset (1, 1). A shift by 4 equals multiplying by 16 even for negative
            // cubes: -1 << 4 is -16.
            var x = (cubeX << 4) + (i & 0xf);
            var z = (cubeZ << 4) + (i >> 4);
            lowest = Math.min(lowest, surfaceY(x, z));
        }
        return lowest;
    }

    /** Returns the lowest of the per-column maxima of surface and water height. */
    default int lowestSurface(int cubeX, int cubeZ) {
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < 16 * 16; i++) {
            var x = (cubeX << 4) + (i & 0xf);
            var z = (cubeZ << 4) + (i >> 4);
            // Where there is no water, waterY returns MIN_VALUE, so the max falls back to the
            // ground height.
            lowest = Math.min(lowest, Math.max(surfaceY(x, z), waterY(x, z)));
        }
        return lowest;
    }

    /** Returns the highest surface or water height in the cube column. */
    default int highestSurface(int cubeX, int cubeZ) {
        int highest = Integer.MIN_VALUE;
        for (int i = 0; i < 16 * 16; i++) {
            var x = (cubeX << 4) + (i & 0xf);
            var z = (cubeZ << 4) + (i >> 4);
            highest = Math.max(highest, Math.max(surfaceY(x, z), waterY(x, z)));
        }
        return highest;
    }

    /** Returns the water surface height, or Integer.MIN_VALUE where there is none. */
    default int waterY(int x, int z) {
        // MIN_VALUE keeps the Math.max calls in lowestSurface and highestSurface picking the
        // ground height when there is no water.
        return Integer.MIN_VALUE;
    }

    /** Returns the topmost block that may occlude or receive skylight in a column. */
    default int skyTopY(int x, int z) {
        // By default nothing above the ground blocks skylight.
        return surfaceY(x, z);
    }

    /**
     * Fills a far column at the given level.
     *
     * @param level far level
     * @param columnX column x
     * @param columnZ column z
     * @param out column to fill
	 */
	void farColumn(int level, int columnX, int columnZ, FarColumn out);

    /** Compact variant of {@link #farColumn}; delegates to it by default. */
    default void farColumnCompact(int level, int columnX, int columnZ, FarColumn out) {
        farColumn(level, columnX, columnZ, out);
    }

    /**
     * Returns the sea level in block coordinates.
     */
    int seaLevel();

	/** Whether the given position is barren; false by default. */
	default boolean barren(int x, int z, int y) {
		return false;
	}

	/** Horizontal arrival position in block coordinates: {@code {x, z}}. */
	default int[] arrival() {
		// A new array is returned on every call, so callers may modify it.
		return new int[]{0, 0};
	}

	/** Name of the place at the position; empty when it has none. */
	default String place(int x, int z) {
		return "";
	}

	/** Source data attributions. */
	default String credits() {
		return "";
	}

	/** Whether far previews are available at the given level. */
	default boolean farPreviews(int level) {
		return false;
	}

	/**
	 * Fills one column for a far preview; delegates to {@link #farColumn} by default.
	 */
	default void farPreview(int level, int columnX, int columnZ, FarColumn out) {
		farColumn(level, columnX, columnZ, out);
	}

	/** Loads source data needed for a far preview of this area. */
	default void preparePreview(int x, int z) {
		// Uses Far.PREVIEW_LEVEL as the finest level.
		preparePreview(x, z, Far.PREVIEW_LEVEL);
	}

	/**
	 * Loads source data needed for a far preview down to the given finest level.
	 */
	default void preparePreview(int x, int z, int finest) {}

	/**
	 * Loads source data before servicing the given area.
	 */
	default void prepare(int x, int z) {}

	/** Same as {@link #prepare}, for nearby areas. */
	default void prepareNear(int x, int z) {
		prepare(x, z);
	}

	/** Same as {@link #prepare}, for far areas. */
	default void prepareFar(int x, int z) {
		prepare(x, z);
	}

}
