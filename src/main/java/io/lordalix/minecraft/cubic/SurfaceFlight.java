package io.lordalix.minecraft.cubic;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;
import java.util.function.LongConsumer;

/**
 * Surface requests while the player is well above the ground: every column within {@link #REACH} blocks
 * is asked for as a short band of cubes around its known surface span.
 *
 * Far corners of the square are cut out, and columns whose band would exceed {@link #MAX_COLUMN_CUBES}
 * cubes are skipped.
 */
public final class SurfaceFlight {
	private SurfaceFlight() {}

	/** Opt-in switch: {@code -Dlordalix.cubic.flightSurface=true} enables surface requests in flight. */
	static public final boolean ENABLED = Boolean.getBoolean("lordalix.cubic.flightSurface");

	/** Above this much clearance over the ground, the player counts as flying. */
	static public final int START_HEIGHT = 48;

	/** Farthest distance in blocks at which a column is asked for. */
	static public final int REACH = 384;

	/** Cubes asked for below the lowest and above the highest cube of a column's span. */
	static public final int BELOW = 1, ABOVE = 6;

	/** The most cubes one column may span; longer columns are skipped. */
	static private final int MAX_COLUMN_CUBES = 16;

	/** Survey cap while flying and not asking. */
	static final int SURVEYS = 16;

	/** Offset cubes a plan keeps ahead of its surface cubes. */
	static final int FIRST = 64;

	/** Stand-in for a column whose bounds are not known. */
	static public final long UNKNOWN = Long.MIN_VALUE;

	/**
	 * Surface requests need both the opt-in switch and the flying test.
	 */
	static public boolean active(double eyeY, int ground, boolean insideCubes) {
		return ENABLED && flying(eyeY, ground, insideCubes);
	}

	/** Whether the player is high enough over a known ground and not inside cubes, ignoring the flag. */
	static boolean flying(double eyeY, int ground, boolean insideCubes) {
		// Integer.MIN_VALUE as ground means no known ground, which never counts as flying. Eye at
		// 100 over ground 52 gives 48 blocks of clearance, which is just enough.
		return !insideCubes && ground != Integer.MIN_VALUE && eyeY - ground >= START_HEIGHT;
	}

	/**
	 * How much of the surveyed square one request may ask for: no cap on the ground; while flying, none
	 * when asking and {@link #SURVEYS} otherwise.
	 */
	static int surveyCap(boolean active, boolean inColumnRange) {
		// On the ground the survey is never capped.
		if (!active) return Integer.MAX_VALUE;
		return inColumnRange ? 0 : SURVEYS;
	}

	/** A column's vertical span, bottom in the high word and top in the low word. */
	static public long bounds(int bottom, int top) {
		// The mask keeps a negative top from sign-extending over the bottom word. bounds(-16, 70)
		// reads back as low -16 and high 70.
		return (long) bottom << 32 | top & 0xFFFFFFFFL;
	}

	static public int low(long bounds) {
		// The arithmetic shift brings back the bottom's sign.
		return (int) (bounds >> 32);
	}

	static public int high(long bounds) {
		return (int) bounds;
	}

	/** The column's top, or the fallback when its bounds are unknown. */
	static int ground(long bounds, int fallback) {
		return bounds == UNKNOWN ? fallback : high(bounds);
	}

	/**
	 * Asks for the surface cubes of every column with known bounds within the given radius of the origin
	 * column.
	 */
	static void surface(int originX, int originZ, int radius, Bounds heights, double eyeX, double eyeY, double eyeZ, LongConsumer send) {
		for (int dz = -radius; dz <= radius; dz++) {
			for (int dx = -radius; dx <= radius; dx++) {
				if (!CubeOffsets.within(dx, 0, dz, radius, 0)) continue;
				long bounds = heights.of(originX + dx, originZ + dz);
				if (bounds == UNKNOWN) continue;
				column(originX + dx, originZ + dz, low(bounds), high(bounds), eyeX, eyeY, eyeZ, send);
			}
		}
	}

	/**
	 * A column's vertical span, packed as by {@link #bounds(int, int)}.
	 */
	@FunctionalInterface
	interface Bounds {
		long of(int x, int z);
	}

	/**
	 * Asks for the cubes from BELOW cubes under the lowest to ABOVE cubes past the highest of the span.
	 * Columns farther than REACH from the eye, and columns spanning more than MAX_COLUMN_CUBES cubes, are
	 * not asked for.
	 */
	public static void column(int columnX, int columnZ, int bottom, int top, double eyeX, double eyeY, double eyeZ, LongConsumer send) {
		// A bottom at either int extreme carries no usable span.
		if (bottom == Integer.MIN_VALUE || bottom == Integer.MAX_VALUE) return;
		if (top < bottom) return;
		// Horizontal gap from the eye to the column's 16-block footprint, 0 when the eye is over
		// it. Column 2 is centred on 40, so an eye at x 60 is 12 blocks off.
		double dx = Math.max(0, Math.abs(eyeX - (columnX * 16.0 + 8.0)) - 8);
		double dz = Math.max(0, Math.abs(eyeZ - (columnZ * 16.0 + 8.0)) - 8);
		// The vertical gap is 0 while the eye is between bottom and top + 1.
		double below = bottom - eyeY, above = eyeY - (top + 1.0);
		double dy = Math.max(0, Math.max(below, above));
		// Squared distances avoid a square root; REACH squared is 147456.
		if (dx * dx + dy * dy + dz * dz > (double) REACH * REACH) return;
		// The shift floors for negative blocks, so block -1 falls in cube -1. Bottom 60 and top 75
		// ask for cubes 2 to 10, which is 9 cubes.
		int lowCube = Math.max(-1024, (bottom >> 4) - BELOW);
		int highCube = Math.min(1023, (top >> 4) + ABOVE);
		// With BELOW 1 and ABOVE 6, only spans of up to 9 cubes pass.
		if (highCube - lowCube + 1 > MAX_COLUMN_CUBES) return;
		for (int cubeY = lowCube; cubeY <= highCube; cubeY++) send.accept(CubeKey.pack(columnX, cubeY, columnZ));
	}

	/**
	 * The cubes one request asks for: the first {@link #FIRST} offsets around the player, then the surface
	 * cubes sorted by view-weighted distance, then the remaining offsets.
	 */
	static final class Plan {
		private CubeOffsets offsets;
		private int cx, cy, cz;
		/**
		 * Arrays only grow and are reused from request to request.
		 */
		private long[] surface = new long[0], sort = new long[0];
		private int count;

		/**
		 * Must run before size or key, which read the offsets.
		 */
		void around(CubeOffsets offsets, int cx, int cy, int cz) {
			this.offsets = offsets;
			this.cx = cx;
			this.cy = cy;
			this.cz = cz;
		}

		/**
		 * Drops the surface cubes but keeps the arrays.
		 */
		void clear() {
			count = 0;
		}

		/**
		 * Takes the surface cubes, ordered nearest first by distance from the eye to each cube's center,
		 * weighted by {@link ViewOrder#later} when view ordering is on.
		 */
		void surface(LongSet keys, double eyeX, double eyeY, double eyeZ, double yaw) {
			int size = keys.size();
			if (surface.length < size) {
				// A quarter of headroom spares regrowth when the next set is a little larger.
				surface = new long[size + size / 4];
				sort = new long[surface.length];
			}
			double lookX = ViewOrder.lookX(yaw), lookZ = ViewOrder.lookZ(yaw);
			int at = 0;
			for (LongIterator keys_ = keys.iterator(); keys_.hasNext();) {
				long key = keys_.nextLong();
				// Each cube's center lies 8 blocks into it.
				double dx = (CubeKey.x(key) << 4) + 8 - eyeX, dy = (CubeKey.y(key) << 4) + 8 - eyeY, dz = (CubeKey.z(key) << 4) + 8 - eyeZ;
				// Offsets go in cubes, so anything within 1.5 cubes is never pushed back.
				double view = ViewOrder.ON ? ViewOrder.later(dx / 16, dz / 16, lookX, lookZ, 1.5) : 1;
				// Non-negative floats order like their raw bits, which the packed sort below
				// relies on.
				float distance = (float) ((dx * dx + dy * dy + dz * dz) * view * view);
				surface[at] = key;
				// Distance bits sort in the high word; the low word carries the index back to the key.
				sort[at] = (long) Float.floatToRawIntBits(distance) << 32 | at;
				at++;
			}
			// Only the first size entries belong to this request.
			Arrays.sort(sort, 0, size);
			// The low word is the index written above; the cast drops the distance bits.
			for (at = 0; at < size; at++) sort[at] = surface[(int) sort[at]];
			// Sorted keys become the surface array, and the old one is kept as scratch.
			long[] swap = surface;
			surface = sort;
			sort = swap;
			count = size;
		}

		int size() {
			return offsets.size() + count;
		}

		long key(int index) {
			// With 200 offsets and 30 surface cubes, indices 0 to 63 are offsets, 64 to 93 surface
			// cubes, and 94 to 229 offsets 64 to 199. With only 40 offsets, the surface cubes
			// follow at 40.
			int fallen = Math.min(FIRST, offsets.size());
			if (index >= fallen && index < fallen + count) return surface[index - fallen];
			if (index >= fallen) index -= count;
			return CubeKey.pack(cx + offsets.dx(index), cy + offsets.dy(index), cz + offsets.dz(index));
		}
	}
}
