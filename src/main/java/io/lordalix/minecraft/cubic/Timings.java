package io.lordalix.minecraft.cubic;

import java.util.Locale;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

/**
 * Times the pipeline's pieces in place, in the running client.
 *
 * Next to the average, the single longest step since the reader last looked. Each reader resets its own
 * maximum, so the screen and the log do not flatten each other's peaks.
 *
 * Aggregates live in atomics and never touch the log from a hot path; a caller reports on its own cadence.
 */
public final class Timings {
	/** Set by -Dlordalix.cubic.perf=true. */
	static public final boolean LOG = Boolean.getBoolean("lordalix.cubic.perf");

	static public final Timings FAR_MAKE  = new Timings("far make"),
	FAR_MESH  = new Timings("far mesh"),
	FAR_UPLOAD= new Timings("far upload"),
	FAR_DRAW  = new Timings("far draw"),
	FAR_WALK  = new Timings("far walk"),
	FAR_WATER = new Timings("far water"),
	CUBE_MESH   = new Timings("cube mesh"),
	CUBE_UPLOAD = new Timings("cube upload"),
	CUBE_DRAW   = new Timings("cube draw"),
	CUBE_CAVES = new Timings("cube caves"),
	CUBE_SNAPSHOT = new Timings("cube snapshot"),
	CUBE_LIGHT  = new Timings("cube light"),
	FRAME = new Timings("frame"),
	SERVER_TICK = new Timings("server cubes"),
	CUBE_UNLOAD = new Timings("cube unload"), CUBE_FLUSH = new Timings("cube flush");

	private final String name;
	private final LongAdder count = new LongAdder(), nanos = new LongAdder();
	/**
	 * Reader indices are 0 and 1 only.
	 */
	private final LongAccumulator[] longest = { new LongAccumulator(Math::max, 0), new LongAccumulator(Math::max, 0) };
	/**
	 * The first read's rate covers the time since this timer was built.
	 */
	private final long[] readCount = new long[2], readNanos = new long[2], readAt = { System.nanoTime(), System.nanoTime() };

	private Timings(String name) {
		this.name = name;
	}

	public void since(long start) {
		// start must come from System.nanoTime().
		add(System.nanoTime() - start);
	}

	public void add(long spent) {
		nanos.add(spent);
		count.increment();
		for (LongAccumulator max : longest) max.accumulate(spent);
	}

	public record Total(long calls, long nanos) {
	}

	public Total total() {
		return new Total(count.sum(), nanos.sum());
	}

	/** Average, maximum and rate since this reader's last call. */
	public synchronized String read(int reader) {
		long now = System.nanoTime(), runs = count.sum(), total = nanos.sum();
		long n = runs - readCount[reader], spent = total - readNanos[reader];
		// At least 1 ms, so back-to-back reads do not divide by zero. 300 calls over 2 s read as
		// 150/s.
		double seconds = Math.max(0.001, (now - readAt[reader]) / 1e9);
		readCount[reader] = runs;
		readNanos[reader] = total;
		readAt[reader] = now;
		return String.format(Locale.ROOT, "%s %.2f ms (max %.1f) x %.0f/s", name, n == 0 ? 0 : spent / 1e6 / n, longest[reader].getThenReset() / 1e6, n / seconds);
	}

	/** Reader indices; each reader owns one. */
	public static final int SCREEN = 0, LOGGER = 1;
}
