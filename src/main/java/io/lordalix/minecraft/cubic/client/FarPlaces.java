package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.far.Far;

import java.util.Arrays;
import java.util.function.LongFunction;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import javax.annotation.Nullable;

/**
 * Far-terrain columns in fixed arrays per level, 256 by 256 places each, indexed by the low bits of a
 * column's x and z.
 *
 * <p>A place is empty, or holds one column with a tag of where that column is and whether it is meshed,
 * and the tick it was last wanted at. When a second column with another key lands on a taken place, the
 * place becomes {@link #CROWDED}: its first column's wanted tick is handed back to it, and every question
 * about that place goes to {@link #map} instead.
 */
final class FarPlaces<T> {

	/**
	 * A place is the low 8 bits of x and z: x = 300, z = -1 gives place (255 << 8) | 44 = 65324.
	 */
	private static final int BITS = 8;
	private static final int MASK = (1 << BITS) - 1;

	/** Marks a place that more than one column wanted. */
	private static final Object CROWDED = new Object();

	/** The high bits of x and z in a tag. */
	private static final long WHERE = 0xFFF_FFFF_FFFFL;
	private static final long MESHED = 1L << 44;
	/** Set in every tag of a held column, so that no such tag is zero. */
	private static final long HELD = 1L << 45;
	/** The tag of a crowded place. */
	private static final long CROWDED_TAG = 1L << 46;

	/**
	 * One array per level, 9 levels, so a level outside 0 to 8 fails with an index error; a
	 * level's arrays are made on its first add.
	 */
	private final Object[][] places = new Object[9][];
	private final long[][] tags = new long[9][];
	/** The tick each held column was last wanted at. */
	private final int[][] wanted = new int[9][];

	private final ToLongFunction<T> keyOf;
	private final LongFunction<T> map;
	private final Predicate<T> meshedOf;
	private final ToIntFunction<T> wantedOf;
	private final ObjIntConsumer<T> wantedTo;
	private boolean left;

	FarPlaces(ToLongFunction<T> keyOf, LongFunction<T> map, Predicate<T> meshedOf,
			ToIntFunction<T> wantedOf, ObjIntConsumer<T> wantedTo) {
		this.keyOf = keyOf;
		this.map = map;
		this.meshedOf = meshedOf;
		this.wantedOf = wantedOf;
		this.wantedTo = wantedTo;
	}

	private static int place(int x, int z) {
		return ((z & MASK) << BITS) | (x & MASK);
	}

	/**
	 * The high bits of x and z, 22 each, at bits 0 and 22, with HELD set; coordinates 2^30 apart
	 * share a tag. For x = 300, z = -1: x >> 8 = 1, and z >> 8 = -1 is kept as 0x3F_FFFF.
	 */
	private static long where(int x, int z) {
		return (1L << 45)
				| ((long) (x >> BITS) & 0x3F_FFFFL)
				| (((long) (z >> BITS) & 0x3F_FFFFL) << 22);
	}

	/** Whether the column at this place is held and meshed; a crowded place asks {@link #map}. */
	boolean meshed(int level, int x, int z) {
		long[] at = this.tags[level];
		if (at == null) {
			return false;
		}
		long tag = at[place(x, z)];
		if (tag == 0L) {
			return false;
		}
		if (tag == CROWDED_TAG) {
			T column = this.map.apply(Far.key(level, x, z));
			return column != null && this.meshedOf.test(column);
		}
		// Another column sharing the low bits has a different tag, so only the column asked about
		// matches.
		return (tag & (WHERE | HELD)) == where(x, z) && (tag & MESHED) != 0L;
	}

	/** Marks this column as meshed, when it is the one held at its place. */
	void meshed(T column) {
		long key = this.keyOf.applyAsLong(column);
		int level = Far.level(key);
		int index = place(Far.x(key), Far.z(key));
		Object[] at = this.places[level];
		// Matched by identity: a column held nowhere, or at a crowded place, gets no mark here.
		if (at != null && at[index] == column) {
			this.tags[level][index] |= MESHED;
		}
	}

	@Nullable
	T get(int level, int x, int z) {
		long[] at = this.tags[level];
		if (at == null) {
			return null;
		}
		int index = place(x, z);
		long tag = at[index];
		if (tag == 0L) {
			return null;
		}
		if (tag == CROWDED_TAG) {
			return this.map.apply(Far.key(level, x, z));
		}
		return (tag & (WHERE | HELD)) == where(x, z) ? (T) this.places[level][index] : null;
	}

	@Nullable
	T get(long key) {
		return get(Far.level(key), Far.x(key), Far.z(key));
	}

	boolean has(int level, int x, int z) {
		long[] at = this.tags[level];
		if (at == null) {
			return false;
		}
		long tag = at[place(x, z)];
		if (tag == 0L) {
			return false;
		}
		if (tag == CROWDED_TAG) {
			return this.map.apply(Far.key(level, x, z)) != null;
		}
		return (tag & (WHERE | HELD)) == where(x, z);
	}

	/**
	 * Records that the column at this place was wanted at {@code tick}, and says whether there was one. A
	 * crowded place hands the tick to the column itself.
	 */
	boolean want(int level, int x, int z, int tick) {
		long[] at = this.tags[level];
		if (at == null) {
			return false;
		}
		int index = place(x, z);
		long tag = at[index];
		if (tag == 0L) {
			return false;
		}
		if (tag == CROWDED_TAG) {
			T column = this.map.apply(Far.key(level, x, z));
			if (column == null) {
				return false;
			}
			this.wantedTo.accept(column, tick);
			return true;
		}
		if ((tag & (WHERE | HELD)) != where(x, z)) {
			return false;
		}
		this.wanted[level][index] = tick;
		return true;
	}

	/** When this column was last wanted: from its place while it is held there, from the column itself when not. */
	int lastWanted(T column) {
		long key = this.keyOf.applyAsLong(column);
		int level = Far.level(key);
		int index = place(Far.x(key), Far.z(key));
		Object[] at = this.places[level];
		return at != null && at[index] == column ? this.wanted[level][index] : this.wantedOf.applyAsInt(column);
	}

	/**
	 * Puts the column at its place. A place taken by a column with another key, or already crowded, becomes
	 * crowded.
	 */
	void add(T column) {
		long key = this.keyOf.applyAsLong(column);
		int level = Far.level(key);
		Object[] at = this.places[level];
		if (at == null) {
			at = this.places[level] = new Object[(MASK + 1) * (MASK + 1)];
			this.tags[level] = new long[(MASK + 1) * (MASK + 1)];
			this.wanted[level] = new int[(MASK + 1) * (MASK + 1)];
		}
		int x = Far.x(key);
		int z = Far.z(key);
		int index = place(x, z);
		Object there = at[index];
		// The same key replaces the column without crowding; the place then takes its meshed state
		// and tick from the new column.
		if (there == null || (there != CROWDED && this.keyOf.applyAsLong((T) there) == key)) {
			at[index] = column;
			this.tags[level][index] = where(x, z) | (this.meshedOf.test(column) ? MESHED : 0L);
			this.wanted[level][index] = this.wantedOf.applyAsInt(column);
		} else {
			// The column leaving the place keeps its wanted tick.
			if (there != CROWDED) {
				this.wantedTo.accept((T) there, this.wanted[level][index]);
			}
			// A crowded place stays crowded until clear or placeAll, even when its columns are
			// removed.
			at[index] = CROWDED;
			this.tags[level][index] = CROWDED_TAG;
		}
	}

	/**
	 * Empties this column's place if it is held there. A crowded place stays crowded, and is noted for
	 * {@link #crowdedLeft}.
	 */
	void remove(T column) {
		long key = this.keyOf.applyAsLong(column);
		Object[] at = this.places[Far.level(key)];
		if (at == null) {
			return;
		}
		int index = place(Far.x(key), Far.z(key));
		// Only the very column held there is removed; a newer column with the same key keeps the
		// place.
		if (at[index] == column) {
			at[index] = null;
			this.tags[Far.level(key)][index] = 0L;
		} else if (at[index] == CROWDED) {
			this.left = true;
		}
	}

	/** Whether a column has been removed from a crowded place since the last clear. */
	boolean crowdedLeft() {
		return this.left;
	}

	/** Replaces every place with these columns, handing each held column its wanted tick first. */
	void placeAll(Iterable<T> columns) {
		// Ticks go back to the columns first because clear drops the places, and add reads them
		// back through wantedOf.
		for (int level = 0; level < this.places.length; level++) {
			Object[] at = this.places[level];
			if (at != null) {
				for (int index = 0; index < at.length; index++) {
					Object there = at[index];
					if (there != null && there != CROWDED) {
						this.wantedTo.accept((T) there, this.wanted[level][index]);
					}
				}
			}
		}
		clear();
		for (T column : columns) {
			add(column);
		}
	}

	/** Empties every place, keeping the arrays. */
	void clear() {
		// The wanted arrays are left as they are: a zero tag keeps them unread, and add writes
		// them before use.
		for (Object[] at : this.places) {
			if (at != null) {
				Arrays.fill(at, null);
			}
		}
		for (long[] at : this.tags) {
			if (at != null) {
				Arrays.fill(at, 0L);
			}
		}
		this.left = false;
	}
}
