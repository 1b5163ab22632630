package io.lordalix.minecraft.cubic;

import io.lordalix.minecraft.cubic.gen.CubeGenerator;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;

/** One column's survey: its lowest ground, optionally its surface bounds, and the cubes saved
 * in it, packed into a single array. */
final class ColumnSurvey {
	/** Marks the fixed entries of a survey that could not be completed. */
	static final int FAILED = Integer.MIN_VALUE;

	private ColumnSurvey() {
	}

	/** Entries before the saved-cube keys in a survey result. */
	static int saved(boolean surfaces) {
		return surfaces ? 4 : 2;
	}

	/** The packed survey: the column key, the lowest ground, then — when {@code surfaces} — the
	 * lowest and highest surface. Every entry from {@link #saved} on is the key of a cube saved
	 * in the column. */
	static long[] of(long column, int x, int z, CubeGenerator generator, CubeStorage storage, boolean surfaces) {
		LongArrayList result = new LongArrayList();
		result.add(column);

		try {
			result.add(generator.lowestGround(x, z));
			if (surfaces) {
				result.add(generator.lowestSurface(x, z));
				result.add(generator.highestSurface(x, z));
			}
			// Both x bounds and both z bounds are equal, so the lookup covers only this one
			// column.
			result.addAll(storage.savedIn(x, x, z, z));
		} catch (IOException | RuntimeException e) {
			// Keep only the column key and mark every fixed entry as failed.
			result.size(1);
			// With surfaces this adds three FAILED entries, without it one, and no cube keys
			// follow, so a failed survey keeps the full fixed layout.
			for (int i = 1; i < saved(surfaces); i++) {
				result.add(FAILED);
			}
		}

		return result.toLongArray();
	}

	/** Whether a survey could not be completed. */
	static boolean failed(long[] survey) {
		// Index 1 exists in every survey because saved is at least 2, and a failure always sets
		// it.
		return survey[1] == FAILED;
	}
}
