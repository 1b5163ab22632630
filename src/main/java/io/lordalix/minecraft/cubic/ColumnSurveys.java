package io.lordalix.minecraft.cubic;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/** Per-column survey results kept by the cube manager: the lowest ground, the surface bounds,
 * and the cubes pinned or opened against unloading. Not thread-safe; workers report back
 * through {@link #ready}. */
final class ColumnSurveys {
	/** Not yet surveyed. */
	static final int UNKNOWN_LOW = Integer.MAX_VALUE;

	static final int ANY = Integer.MAX_VALUE;

	/** Failed surveys before a column is given up on. */
	static final int RETRIES = 4;

	/** Ticks before the first retry of a failed column; doubled with each further try. */
	static final int RETRY_TICKS = 100;

	/** Blocks of ground a cube must lie under to count as buried. */
	static final int COVER = 16;

	private final boolean surfaces;
	private final boolean allBuried;
	private final Executor workers;
	private final Survey survey;
	private final int savedFrom;
	/**
	 * Lowest ground by column key; a failed survey stores FAILED here.
	 */
	private final Long2IntOpenHashMap lows = new Long2IntOpenHashMap();
	private final Long2IntOpenHashMap surfaceLows = new Long2IntOpenHashMap();
	private final Long2IntOpenHashMap surfaceHighs = new Long2IntOpenHashMap();
	/** Failed surveys by column: tries in the high half-word, and the earliest tick of the next
	 * attempt in the low one. */
	private final Long2LongOpenHashMap failed = new Long2LongOpenHashMap();
	/**
	 * Columns handed to the workers and not yet drained; its size is what cap limits.
	 */
	private final LongOpenHashSet pending = new LongOpenHashSet();
	/**
	 * The only collection touched off-thread: workers add to it and drain polls it.
	 */
	private final ConcurrentLinkedQueue<long[]> ready = new ConcurrentLinkedQueue<>();
	private final LongOpenHashSet kept = new LongOpenHashSet();
	private final LongOpenHashSet opened = new LongOpenHashSet();
	private int tick;
	private boolean closed;

	/** The work a column survey does off-thread. */
	@FunctionalInterface
	interface Survey {
		long[] of(long column, int x, int z);
	}

	ColumnSurveys(boolean surfaces, boolean allBuried, Executor workers, Survey survey) {
		this.surfaces = surfaces;
		this.allBuried = allBuried;
		this.workers = workers;
		this.survey = survey;
		this.savedFrom = ColumnSurvey.saved(surfaces);
		// A column with no entry reads as UNKNOWN_LOW, which is what starts its first survey in
		// lowest.
		this.lows.defaultReturnValue(UNKNOWN_LOW);
	}

	/** Records the surveys the workers have finished, at the given tick. A column whose surface
	 * survey failed is retried later, with back-off. */
	void drain(int tick) {
		this.tick = tick;

		for (long[] result; (result = ready.poll()) != null;) {
			long column = result[0];
			// Cleared first so that a due retry can queue the column again.
			pending.remove(column);
			// Stored even when the survey failed, as FAILED, so the column no longer reads as
			// unsurveyed.
			lows.put(column, (int) result[1]);

			if (surfaces) {
				if (ColumnSurvey.failed(result)) {
					failedAgain(column);
				} else {
					failed.remove(column);
					surfaceLows.put(column, (int) result[2]);
					surfaceHighs.put(column, (int) result[3]);
				}
			}

			// A failed survey carries no cube keys, so this adds nothing for it.
			for (int i = savedFrom; i < result.length; i++) {
				kept.add(result[i]);
			}
		}
	}

	private void failedAgain(long column) {
		surfaceLows.remove(column);
		surfaceHighs.remove(column);
		int tries = failed.containsKey(column) ? tries(failed.get(column)) + 1 : 1;
		// From tick T, tries 1 to 4 retry at T+100, T+200, T+400 and T+800. A fifth failure gives
		// up.
		int at = tries > RETRIES ? UNKNOWN_LOW : tick + (RETRY_TICKS << (tries - 1));
		// Tries go in the high 32 bits. The mask keeps a negative tick from overwriting them.
		failed.put(column, ((long) tries << 32) | (at & 0xffffffffL));
	}

	private static int tries(long failure) {
		return (int) (failure >> 32);
	}

	private boolean retryDue(long column) {
		if (!failed.containsKey(column)) {
			return false;
		}

		long failure = failed.get(column);
		// The cast reads the low half back with its sign.
		return tries(failure) <= RETRIES && tick >= (int) failure;
		// Given up on means never again, until the column is pruned.
	}

	/** The lowest ground of the column, surveying it if nothing is recorded or a retry is due,
	 * while fewer than {@code cap} surveys are in flight; {@link #UNKNOWN_LOW} until then. */
	int lowest(int x, int z, int cap) {
		long column = CubeKey.column(x, z);
		int low = lows.get(column);

		// pending.add comes last, so a column is marked in flight only when a survey is actually
		// dispatched under the cap.
		if ((low == UNKNOWN_LOW || !failed.isEmpty() && retryDue(column)) && !closed && pending.size() < cap && pending.add(column)) {
			// The result comes back through ready and is recorded only when drain runs.
			workers.execute(() -> ready.add(survey.of(column, x, z)));
		}

		return low;
	}

	/** The lowest ground over a column and its four horizontal neighbours, each surveyed if
	 * needed. {@link #UNKNOWN_LOW} unless every one of them is known. */
	int lowAround(int x, int z, int cap) {
		int low = lowest(x, z, cap);
		boolean known = true;

		for (int side = 0; side < 4; side++) {
			// Sides 0 and 1 are x+1 and x-1; sides 2 and 3 are z+1 and z-1. All four are asked
			// even after one is unknown, so every missing survey gets started.
			int each = lowest(x + (side == 0 ? 1 : side == 1 ? -1 : 0), z + (side == 2 ? 1 : side == 3 ? -1 : 0), cap);

			if (each == UNKNOWN_LOW) {
				known = false;
			} else {
				low = Math.min(low, each);
			}
		}

		// known covers only the neighbours. The centre's own unknown value is caught by the second
		// test.
		return known && low != UNKNOWN_LOW ? low : UNKNOWN_LOW;
	}

	/** One for cubes buried under the ground around them, zero for standing ones — including
	 * every cube pinned by {@link #keep} or opened, and every cube when all count as standing —
	 * and -1 while the neighbourhood is not yet known. */
	int buried(int x, int y, int z, int cap) {
		if (allBuried) {
			return 0;
		}

		// Pinned or opened cubes count as standing before any survey is consulted.
		if (!kept.isEmpty() && kept.contains(CubeKey.pack(x, y, z)) || !opened.isEmpty() && opened.contains(CubeKey.pack(x, y, z))) {
			return 0;
		}

		int low = lowAround(x, z, cap);

		if (low == UNKNOWN_LOW) {
			return -1;
		}

		// The cube's top block lies more than COVER blocks below the lowest ground around it.
		return (y << 4) + 15 < low - 16L ? 1 : 0;
	}

	/** For a standing cube, marks each buried neighbour across the faces set in {@code open} as
	 * opened, so it counts as standing from then on. */
	void openBehind(int cx, int cy, int cz, int open, int cap) {
		// A cube in opened may have been opened by a neighbour without walking its own faces, so
		// it walks them here like any standing cube.
		if (open == 0 || buried(cx, cy, cz, cap) != 0) {
			return;
		}

		for (int face = 0; face < 6; face++) {
			if ((open & (1 << face)) == 0) {
				continue;
			}

			// Faces 0 and 1 are -y and +y, faces 2 and 3 are -z and +z, and faces 4 and 5 are -x
			// and +x.
			int x = cx + (face == 4 ? -1 : face == 5 ? 1 : 0);
			int y = cy + (face == 0 ? -1 : face == 1 ? 1 : 0);
			int z = cz + (face == 2 ? -1 : face == 3 ? 1 : 0);

			// A neighbour whose neighbourhood is still unknown (-1) is not opened.
			if (buried(x, y, z, cap) == 1) {
				opened.add(CubeKey.pack(x, y, z));
			}
		}
	}

	/** Pins a cube so it never counts as buried. */
	void keep(long key) {
		kept.add(key);
	}

	/** Packed surface bounds if the column has been surveyed, else {@link Long#MIN_VALUE}. */
	long surfaceBounds(int x, int z) {
		long column = CubeKey.column(x, z);
		// surfaceLows and surfaceHighs are always put and removed together, so one check covers
		// both.
		return surfaceHighs.containsKey(column) ? SurfaceFlight.bounds(surfaceLows.get(column), surfaceHighs.get(column)) : Long.MIN_VALUE;
	}

	int inFlight() {
		return pending.size();
	}

	int opened() {
		return opened.size();
	}

	/** Drops every entry of columns the predicate rejects. Pins stay while their column is still
	 * recorded or being surveyed; openings while it is recorded. */
	void prune(LongPredicate keep) {
		// lows is pruned first; the kept and opened filters below read the pruned map.
		lows.long2IntEntrySet().removeIf(entry -> !keep.test(entry.getLongKey()));

		if (surfaces) {
			surfaceLows.long2IntEntrySet().removeIf(entry -> !keep.test(entry.getLongKey()));
			surfaceHighs.long2IntEntrySet().removeIf(entry -> !keep.test(entry.getLongKey()));

			// failed is only ever filled when surfaces is on.
			if (!failed.isEmpty()) {
				failed.long2LongEntrySet().removeIf(entry -> !keep.test(entry.getLongKey()));
			}
		}

		// A pin whose column is in flight stays, so it is not lost before that survey is drained.
		kept.removeIf(key -> !lows.containsKey(CubeKey.column(CubeKey.x(key), CubeKey.z(key))) && !pending.contains(CubeKey.column(CubeKey.x(key), CubeKey.z(key))));
		opened.removeIf(key -> !lows.containsKey(CubeKey.column(CubeKey.x(key), CubeKey.z(key))));
	}

	/** Stops new surveys from being started. */
	void close() {
		closed = true;
	}
}
