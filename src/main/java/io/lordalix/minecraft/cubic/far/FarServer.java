package io.lordalix.minecraft.cubic.far;

import io.lordalix.geography.globe.MemoryPressure;
import io.lordalix.geography.globe.NamedThreads;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.CubeCodec;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.CubeStorage;
import io.lordalix.minecraft.cubic.gen.CubeGenerator;
import io.lordalix.minecraft.cubic.gen.FarColumn;
import io.lordalix.minecraft.cubic.net.Throttle;
import io.lordalix.minecraft.diagnostics.BuildInfo;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Makes coarse far columns for players and keeps them until something changes.
 *
 * <p>A column of level 4 or finer takes the blocks of each edited cube under it;
 * above level 4 a column is only a sketch,
 * so the builds summarized from the saves are drawn into it instead.
 *
 * <p>Columns are kept in RAM and, for released builds, next to the saves.
 */
public final class FarServer {

	/** The far columns sent to one player each tick, within the throttle's allowance. */
	private static final int SEND_PER_TICK = 64;

	/** The stand-in columns sent to one player each tick, within the throttle's allowance. */
	private static final int PREVIEWS_PER_TICK = 1024;

	/** Air, told apart from any other block to draw. */
	private static final net.minecraft.class_2680 AIR = net.minecraft.class_2246.field_10124.method_9564();

	private final CubeGenerator generator;
	private final CubeStorage storage;
	private final CubeCodec codec;
	private final net.minecraft.class_2359<net.minecraft.class_6880<net.minecraft.class_1959>> biomeIds;

	/** The build summarized in each cube, kept between sessions. */
	private final FarBuilds builds;

	/** Summarizes the builds of edited cubes, one at a time. */
	private final java.util.concurrent.ExecutorService summarizer =
			java.util.concurrent.Executors.newSingleThreadExecutor(
					NamedThreads.daemon("Earth far builds", Thread.MIN_PRIORITY));
	/** Coarse far columns made that show a build, per level above 4. */
	private final java.util.concurrent.atomic.AtomicIntegerArray builtColumns =
			new java.util.concurrent.atomic.AtomicIntegerArray(4);

	/** Cubes whose build summary changed, for their coarse columns to be remade. */
	private final java.util.concurrent.ConcurrentLinkedQueue<Long> rebuilt =
			new java.util.concurrent.ConcurrentLinkedQueue<>();

	/** Cubes already summarized this session, so the scan of older saves skips them. */
	private final Set<Long> summarized = ConcurrentHashMap.newKeySet();

	/** How many threads make far columns; {@code lordalix.far.threads} overrides it. */
	static final int WORKERS =
			Math.clamp(Integer.getInteger("lordalix.far.threads",
					workersFor(Runtime.getRuntime().availableProcessors())), 2, 12);

	/** The most threads making far columns when more are let run. */
	static final int MOST_WORKERS = Math.clamp(Integer.getInteger("lordalix.far.mostThreads",
			mostWorkersFor(WORKERS)), WORKERS, 64);

	/** Half of the cores beyond two, between 2 and 12. */
	public static int workersFor(int cores) {
		// Example: 16 cores give 7 threads, 4 cores give 2, and 32 cores give 12.
		return Math.clamp((cores - 2) / 2, 2, 12);
	}

	/** How many threads may make far columns at most, given the usual number. */
	public static int mostWorkersFor(int workers) {
		// Example: 7 workers may grow to 31; MOST_WORKERS then clamps this between WORKERS and 64.
		return workers + 24;
	}

	private final FarWorkers workers = new FarWorkers("Earth far terrain", WORKERS, MOST_WORKERS);

	/** Columns made or loaded this session. */
	private final Recent cache = new Recent();

	/** Sheds the columns kept in RAM when memory runs short; the ones on disk stay. */
	private final MemoryPressure.Hook pressure = MemoryPressure.keep(cache::shed);

	/** Made columns kept next to the saves, or null when none are kept. */
	@Nullable
	private final FarStore store;

	/** Far columns kept next to the saves: auto, true, or false (RAM only). */
	private static final String STORE = System.getProperty("lordalix.far.store", "auto");

	/** Whether surfaces are made as height-and-material runs where possible. */
	private static final boolean PACKETS =
			Boolean.parseBoolean(System.getProperty("lordalix.far.surfacePackets", "true"));

	/** Also checks each surface column made as runs against its dense sections (tests only). */
	private static final boolean CHECK_PACKETS = Boolean.getBoolean("lordalix.far.checkPackets");

	/** How much disk the kept columns may take, in megabytes. */
	private static final long STORE_BYTES = Math.max(0, Long.getLong("lordalix.far.storeMb", 2048)) << 20;

	/** How many bytes of columns are kept in RAM. */
	private static final long CACHE_BYTES = 96L << 20;

	/** The most stand-ins kept; the cache is emptied when it grows past this. */
	private static final int PREVIEW_CACHE = 20480;

	/** The most stand-ins one player may be waiting on. */
	private static final int PREVIEW_QUEUE = 40960;

	/**
	 * Columns kept in RAM until {@link #CACHE_BYTES} of them are,
	 * or a quarter of that when memory runs high.
	 */
	private static final class Recent {
		/** In access order, the least recently used first. */
		private final java.util.LinkedHashMap<Long, io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData> columns
				= new java.util.LinkedHashMap<>(1024, 0.75f, true);
		private long bytes;

		synchronized io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData get(long key) {
			return columns.get(key);
		}

		synchronized void put(long key, io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData column) {
			var old = columns.put(key, column);
			// A replaced column's size is taken back out, so bytes stays the sum of the columns
			// held.
			bytes += column.size() - (old == null ? 0 : old.size());
			// Under memory pressure the limit drops from 96 MiB to 24 MiB.
			trim(MemoryPressure.high() ? CACHE_BYTES / 4 : CACHE_BYTES);
		}

		/** Sheds columns when asked, even when nothing more is being added. */
		synchronized void shed() {
			trim(MemoryPressure.high() ? CACHE_BYTES / 4 : CACHE_BYTES);
		}

		private void trim(long most) {
			var it = columns.values().iterator();
			// Walks from the least recently used. At least one column is always kept, even when it
			// alone is over the limit.
			while (bytes > most && columns.size() > 1) {
				bytes -= it.next().size();
				it.remove();
			}
		}

		synchronized void remove(long key) {
			var old = columns.remove(key);
			if (old != null) bytes -= old.size();
		}

		synchronized boolean containsKey(long key) {
			return columns.containsKey(key);
		}

		synchronized int size() {
			return columns.size();
		}
	}

	/** How many threads make stand-in columns; {@code lordalix.far.previewThreads} overrides it. */
	private static final int PREVIEW_WORKERS =
			Math.clamp(Integer.getInteger("lordalix.far.previewThreads",
					previewWorkersFor(Runtime.getRuntime().availableProcessors(), WORKERS)), 1, 16);

	/** At least {@code workers}, else the cores beyond two, up to eight. */
	public static int previewWorkersFor(int cores, int workers) {
		// Example: 16 cores with 7 workers give 8. Since workers is at least 2, few cores never
		// give fewer than that.
		return Math.max(workers, Math.min(cores - 2, 8));
	}

	/** Whether column-making gives way to the stand-ins being made. */
	private static final boolean GIVE_WAY =
			!"false".equals(System.getProperty("lordalix.far.giveWay"));

	/**
	 * How many stand-in workers are making one now,
	 * and not waiting on map data.
	 */
	private final java.util.concurrent.atomic.AtomicInteger previewsAtWork =
			new java.util.concurrent.atomic.AtomicInteger();

	/** How far a player has to move, in blocks, before the stand-ins' data is fetched again. */
	private static final int PREVIEW_MOVE = 16384;

	/** Whether the generator makes stand-in columns at all. */
	private final boolean previews;

	private final class PreviewJob implements Runnable, Comparable<PreviewJob> {
		final long key;
		/** Where it stands in the queue: asked ones first, each in the order queued. */
		final long order;

		PreviewJob(long key, boolean asked) {
			this.key = key;
			// Asked jobs use the counter as it stands. Unasked ones are pushed back by 1 << 50, so
			// every asked job sorts ahead of every unasked one while the counter stays below 2^50.
			order = previewOrder.getAndIncrement() + (asked ? 0 : 1L << 50);
		}

		@Override public int compareTo(PreviewJob other) {
			return Long.compare(order, other.order);
		}

		@Override public void run() {
			// previewMaking is cleared even when skipping, so the column can be queued again.
			if (closed || cache.containsKey(key) || previewCache.containsKey(key)) {
				previewMaking.remove(key);
				return;
			}
			// Counted as at work, except while waiting on map data.
			io.lordalix.geography.globe.DataWaits.watch(waiting -> previewsAtWork.addAndGet(waiting ? -1 : 1));
			previewsAtWork.incrementAndGet();
			try {
				var column = new FarColumn();
				generator.farPreview(Far.level(key), Far.x(key), Far.z(key), column);
				var sections = new ArrayList<byte[]>(column.sections.size());
				for (var section : column.sections) sections.add(section == null ? new byte[0] : CubeCodec.sectionBytes(section));
				var data = new io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData(
						key, column.bottom, sections, column.drops, true);
				// Emptied all at once when full.
				if (previewCache.size() > PREVIEW_CACHE) previewCache.clear();
				previewCache.put(key, data);
				previewsMade.add(data);
			} catch (RuntimeException failure) {
				// After close, failures from interrupted jobs are neither counted nor logged.
				if (closed) return;
				previewFailures.incrementAndGet();
				long now = System.currentTimeMillis();
				if (now - lastPreviewFailureLog > 10_000) {
					lastPreviewFailureLog = now;
					LordaLixMod.LOGGER.warn(
							"Could not make the stand-in for far column {} ({} failures so far)",
							key, previewFailures.get(), failure);
				}
			} finally {
				previewsAtWork.decrementAndGet();
				io.lordalix.geography.globe.DataWaits.watch(null);
				previewMaking.remove(key);
			}
		}
	}

	/**
	 * Core and maximum sizes are equal, so the pool never grows past PREVIEW_WORKERS. Extra jobs
	 * wait in the priority queue in PreviewJob order.
	 */
	private final java.util.concurrent.ThreadPoolExecutor previewWorkers =
			new java.util.concurrent.ThreadPoolExecutor(PREVIEW_WORKERS, PREVIEW_WORKERS,
					30, java.util.concurrent.TimeUnit.SECONDS,
					new java.util.concurrent.PriorityBlockingQueue<>(),
					NamedThreads.numbered("Earth far stand-ins", Thread.MIN_PRIORITY));
	/** Counts the stand-in jobs queued, for their order. */
	private final java.util.concurrent.atomic.AtomicLong previewOrder =
			new java.util.concurrent.atomic.AtomicLong();
	/** Stand-in columns shared by every player. */
	private final ConcurrentHashMap<Long, io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData> previewCache =
			new ConcurrentHashMap<>();
	/** Columns whose stand-in is queued or being made, and whether a player asked for it. */
	private final ConcurrentHashMap<Long, Boolean> previewMaking = new ConcurrentHashMap<>();
	/** Stand-in columns made, to be sent to their players. */
	private final java.util.concurrent.ConcurrentLinkedQueue<io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData> previewsMade =
			new java.util.concurrent.ConcurrentLinkedQueue<>();
	/** How many stand-in columns have been sent, across everyone, for {@link #previewsSent}. */
	private final java.util.concurrent.atomic.AtomicInteger previewsSent =
			new java.util.concurrent.atomic.AtomicInteger();
	private final java.util.concurrent.atomic.AtomicInteger previewFailures =
			new java.util.concurrent.atomic.AtomicInteger();
	private volatile long lastPreviewFailureLog;

	/** Queues the making of a stand-in once; an ask queues it again ahead of one not asked for. */
	private void submitPreview(long key, boolean asked) {
		Boolean before = asked ? previewMaking.put(key, true) : previewMaking.putIfAbsent(key, false);
		if (before == null || asked && !before) previewWorkers.execute(new PreviewJob(key, asked));
	}

	/** Queues stand-ins around a block, for the columns that have none yet. */
	public void warmPreviews(int bx, int bz) {
		if (closed || !previews) return;
		Far.around(bx, bz, Math.max(Far.PREVIEW_LEVEL, 7), key -> {
			if (cache.containsKey(key) || previewCache.containsKey(key)) return;
			submitPreview(key, false);
		});
	}

	/** Sends, queues or has made the stand-ins a player asked for. */
	public void requestPreviews(net.minecraft.class_3222 player, long[] keys) {
		if (closed || !previews) return;
		var session = session(player);
		int bx = player.method_31477(), bz = player.method_31479();
		// The data behind the stand-ins is fetched again once the player has moved far enough;
		// columns finer than level 7 have their own, tighter record of where.
		boolean fine = false;
		// Any key finer than level 7 triggers the full fetch. That fetch also resets the coarse
		// position, so it is not repeated right after.
		for (long key : keys) if (Far.level(key) < 7) { fine = true; break; }
		if (fine && (Math.abs(bx - session.preparedFineX) > PREVIEW_MOVE
				|| Math.abs(bz - session.preparedFineZ) > PREVIEW_MOVE)) {
			session.preparedX = session.preparedFineX = bx;
			session.preparedZ = session.preparedFineZ = bz;
			net.minecraft.class_156.method_27958().execute(() -> {
				try {
					generator.preparePreview(bx, bz);
				} catch (RuntimeException failure) {
					LordaLixMod.LOGGER.warn("Could not fetch the far stand-ins' data", failure);
				}
			});
		} else if (Math.abs(bx - session.preparedX) > PREVIEW_MOVE
				|| Math.abs(bz - session.preparedZ) > PREVIEW_MOVE) {
			session.preparedX = bx;
			session.preparedZ = bz;
			net.minecraft.class_156.method_27958().execute(() -> {
				try {
					generator.preparePreview(bx, bz, 7);
				} catch (RuntimeException failure) {
					LordaLixMod.LOGGER.warn("Could not fetch the far stand-ins' data", failure);
				}
			});
		}
		for (long key : keys) {
			if (!Far.valid(key) || !generator.farPreviews(Far.level(key))
					|| !Far.inReach(key, bx, bz) || session.sent.contains(key)) continue;
			// A column already made is sent instead of its stand-in.
			var real = cache.get(key);
			if (real != null) {
				// queued stops a column already on its way from being added to outgoing twice.
				// This path skips the mayQueue limit.
				if (session.queued.add(key)) session.outgoing.add(real);
				continue;
			}
			var made = previewCache.get(key);
			if (made != null) session.queue(made);
			else if (session.previewsWanted.size() < PREVIEW_QUEUE) {
				session.previewsWanted.add(key);
				submitPreview(key, true);
			}
		}
	}

	/** How many stand-in columns have been sent, across everyone, for a diagnostic. */
	public int previewsSent() {
		return previewsSent.get();
	}

	/** What each far column made looked like - see {@link FarPrints}. */
	private final FarPrints prints = new FarPrints();

	/** Columns made, to be sent to the player that asked for them. */
	private final java.util.concurrent.ConcurrentLinkedQueue<Made> made =
			new java.util.concurrent.ConcurrentLinkedQueue<>();

	/** Columns that could not be made - unqueued so they can be asked for again. */
	private final java.util.concurrent.ConcurrentLinkedQueue<Long> failed =
			new java.util.concurrent.ConcurrentLinkedQueue<>();
	/** Columns whose terrain is missing - unqueued less often than failed ones. */
	private final java.util.concurrent.ConcurrentLinkedQueue<Long> missing =
			new java.util.concurrent.ConcurrentLinkedQueue<>();

	private final java.util.concurrent.atomic.AtomicInteger failures =
			new java.util.concurrent.atomic.AtomicInteger();
	/** Asks dropped unworked, across players, for a diagnostic. */
	private final java.util.concurrent.atomic.AtomicInteger skipped =
			new java.util.concurrent.atomic.AtomicInteger();
	/** Remade columns whose new print was the one it replaces. */
	private final java.util.concurrent.atomic.AtomicInteger unchanged =
			new java.util.concurrent.atomic.AtomicInteger();

	/** Columns made as height-and-material runs, and the rest made as sections. */
	private final java.util.concurrent.atomic.AtomicInteger madeRuns =
			new java.util.concurrent.atomic.AtomicInteger();
	private final java.util.concurrent.atomic.AtomicInteger madeDense =
			new java.util.concurrent.atomic.AtomicInteger();
	/** Runs that differed from their dense sections, when checked. */
	private final java.util.concurrent.atomic.AtomicInteger wrongRuns =
			new java.util.concurrent.atomic.AtomicInteger();
	private volatile long lastFailureLog;

	/** One player's far columns: queued, sent, and waiting to be sent. */
	private static final class Session {
		final LongOpenHashSet queued = new LongOpenHashSet();
		final LongOpenHashSet sent = new LongOpenHashSet();
		/** Columns made, not yet sent to this player. */
		final java.util.ArrayDeque<io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData> outgoing =
				new java.util.ArrayDeque<>();
		/** Stand-ins asked for, not yet made. */
		final LongOpenHashSet previewsWanted = new LongOpenHashSet();
		/** Stand-ins made, not yet sent to this player. */
		final java.util.ArrayDeque<io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData> previews =
				new java.util.ArrayDeque<>();
		/** Keys of the stand-ins in {@link #previews}, not to queue one twice. */
		final LongOpenHashSet previewsQueued = new LongOpenHashSet();

		/** Queues a stand-in once, to be sent to the player. */
		void queue(io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData standIn) {
			if (previewsQueued.add(standIn.key())) previews.add(standIn);
		}

		/** The block where the stand-ins' data was last fetched, to fetch again when the player moves. */
		int preparedX = Integer.MIN_VALUE / 2, preparedZ = Integer.MIN_VALUE / 2;
		/** Where the data of the finer stand-ins was last fetched. */
		int preparedFineX = Integer.MIN_VALUE / 2, preparedFineZ = Integer.MIN_VALUE / 2;

		/** Queued columns beyond near range. */
		final LongOpenHashSet zoomed = new LongOpenHashSet();

		/** The block this player stands at, as of its last ask or tick. */
		volatile int bx, bz;

		void unqueue(long key) {
			queued.remove(key);
			zoomed.remove(key);
		}
	}

	/** The most columns beyond near range one player may have queued. */
	private static final int ZOOMED = 4096;

	private final Map<UUID, Session> sessions = new HashMap<>();
	/** Columns over cubes edited since they were made - remade when somebody holds them. */
	private final LongOpenHashSet stale = new LongOpenHashSet();
	private int ticks;
	private volatile boolean closed;

	/** Columns one player may have queued at once. */
	static final int QUEUED = 4096;

	/** Whether another column may be queued for a player already holding this many. */
	static boolean mayQueue(int queued) {
		return queued < QUEUED;
	}

	public FarServer(CubeGenerator generator, CubeStorage storage, CubeCodec codec,
	                 net.minecraft.class_2378<net.minecraft.class_1959> biomes) {
		this.generator = generator;
		this.storage = storage;
		this.codec = codec;
		biomeIds = biomes.method_40295();
		previews = generator.farPreviews(8);
		previewWorkers.allowCoreThreadTimeOut(true);
		builds = new FarBuilds(storage.directory().resolveSibling("builds"));
		store = openStore(storage.directory().resolveSibling("far"), generator, biomes);
		// The builds of cubes saved before are read once per world, off the server thread.
		if (!builds.scanned()) {
			var scan = new Thread(this::scanOldSaves, "Earth far builds scan");
			scan.setDaemon(true);
			scan.setPriority(Thread.MIN_PRIORITY);
			scan.start();
		}
	}

	/**
	 * Opens the disk store, or not.
	 * Auto means development builds get none.
	 */
	@Nullable
	private static FarStore openStore(java.nio.file.Path directory, CubeGenerator generator,
	                                  net.minecraft.class_2378<net.minecraft.class_1959> biomes) {
		String version = BuildInfo.version();
		String commit = BuildInfo.commit();
		// Only a build with both the version "development" and the commit "unknown" counts as
		// unreleased.
		boolean released = !version.equals("development") || !commit.equals("unknown");
		// "false" keeps nothing on disk and "true" keeps columns even in development. Any other
		// value acts as auto.
		if (STORE.equals("false") || (!released && !STORE.equals("true"))) return null;
		// The tag joins version, commit, generator id and the hex registry print, so a change in
		// any of them gives a different tag.
		return new FarStore(directory,
				version + "|" + commit + "|" + generator.id() + "|" + Long.toHexString(registryPrint(biomes)),
				STORE_BYTES, LordaLixMod.LOGGER::info);
	}

	/** Changes when the blocks, their states or the biomes do. */
	private static long registryPrint(net.minecraft.class_2378<net.minecraft.class_1959> biomes) {
		long print = net.minecraft.class_2248.field_10651.method_10204();
		for (var block : net.minecraft.class_7923.field_41175) {
			// Long multiplication wraps. The print depends on registry order as well as contents.
			print = print * 1_000_003 + net.minecraft.class_7923.field_41175.method_10221(block).hashCode();
			print = print * 31 + block.method_9595().method_11662().size();
		}
		for (var biome : biomes) print = print * 1_000_003 + String.valueOf(biomes.method_10221(biome)).hashCode();
		return print;
	}

	/** How a made column is kept on disk. */
	static byte[] stored(io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData column) {
		// Sizes the buffer for the 256 drop heights as shorts. It assumes a compact column has no
		// sections and exactly 256 drops; otherwise the array is not filled exactly, and reading
		// it back fails on leftover bytes. Example: three sections of 100 bytes give 4 + 4 + 512 +
		// 3 × (4 + 100) = 832 bytes.
		int size = 4 + 4 + 256 * 2 + column.packet().length;
		for (byte[] section : column.sections()) size += 4 + section.length;
		var out = java.nio.ByteBuffer.allocate(size);
		// A negative count marks a compact column: it holds minus the packet's length, and the
		// packet follows. An empty packet writes 0, which reads back as a column with no sections.
		if (column.compact()) out.putInt(column.bottom()).putInt(-column.packet().length).put(column.packet());
		else {
			out.putInt(column.bottom()).putInt(column.sections().size());
			for (byte[] section : column.sections()) out.putInt(section.length).put(section);
		}
		for (short drop : column.drops()) out.putShort(drop);
		return out.array();
	}

	/**
	 * Reads what stored(column) wrote. Damage throws a RuntimeException.
	 */
	static io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData stored(long key, byte[] bytes) {
		var in = java.nio.ByteBuffer.wrap(bytes);
		int bottom = in.getInt();
		int count = in.getInt();
		// A count below -(1 << 20), a packet over 1 MiB, or over 64 sections is taken as damage.
		// Short buffers and negative section lengths also throw RuntimeExceptions, which kept()
		// treats the same way.
		if (count < -(1 << 20) || count > 64) throw new IllegalArgumentException("Far column of " + count + " sections");
		byte[] packet = new byte[Math.max(0, -count)];
		in.get(packet);
		var sections = new ArrayList<byte[]>(Math.max(0, count));
		for (int i = 0; i < count; i++) {
			var section = new byte[in.getInt()];
			in.get(section);
			sections.add(section);
		}
		short[] drops = new short[256];
		for (int i = 0; i < 256; i++) drops[i] = in.getShort();
		if (in.hasRemaining()) throw new IllegalArgumentException("Far column with bytes left over");
		return new io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData(
				key, bottom, sections, drops, packet);
	}

	/** How many columns this player is waiting on, for a diagnostic. */
	public int waiting(UUID player) {
		var session = sessions.get(player);
		return session == null ? 0 : session.queued.size();
	}

	/** Queues far columns a player asked for. */
	public void request(net.minecraft.class_3222 player, long[] keys) {
		if (closed) return;
		UUID id = player.method_5667();
		var session = session(player);
		int bx = player.method_31477(), bz = player.method_31479();
		session.bx = bx;
		session.bz = bz;
		for (long key : keys) {
			// Only valid columns, not queued twice, and no more than the player may have queued.
			if (!mayQueue(session.queued.size())) break;
			if (!Far.valid(key) || session.queued.contains(key)) continue;
			// Columns beyond near range are queued only within reach, and only so many of them.
			boolean zoomed = !Far.near(key, bx, bz);
			if (zoomed) {
				if (session.zoomed.size() >= ZOOMED || !Far.inReach(key, bx, bz)) continue;
				session.zoomed.add(key);
			}
			session.queued.add(key);
			var cached = cache.get(key);
			// A cached column goes straight to outgoing but stays queued until tick sends it.
			if (cached != null) session.outgoing.add(cached);
			else submit(id, session, key, zoomed);
		}
	}

	/** This player's session, made on first use, when the player is also sent the Earth's scale. */
	private Session session(net.minecraft.class_3222 player) {
		var session = sessions.get(player.method_5667());
		if (session == null) {
			sessions.put(player.method_5667(), session = new Session());
			if (generator instanceof io.lordalix.minecraft.cubic.earth.EarthGenerator earth)
				io.lordalix.minecraft.platform.Platform.INSTANCE.sendToPlayer(player,
						new io.lordalix.minecraft.cubic.net.CubePayloads.EarthScale(
								earth.grid().metresPerBlock(), previews));
		}
		return session;
	}

	/** Holds the column-making workers while near terrain is waited on. */
	public void nearWaiting(boolean waiting) {
		workers.hold(waiting);
	}

	/**
	 * Remakes are never zoomed, so they are checked by near range when a session is given.
	 */
	private void submit(@Nullable UUID player, @Nullable Session session, long key) {
		submit(player, session, key, false);
	}

	/** Makes a column off-thread, skipping it once its player has moved out of range. */
	private void submit(@Nullable UUID player, @Nullable Session session, long key, boolean zoomed) {
		workers.execute(() -> {
			// session.bx and session.bz are volatile and refreshed by each ask and tick. A zoomed
			// job needs only reach; a near job must still be near.
			if (session != null
					&& (zoomed ? !Far.inReach(key, session.bx, session.bz) : !Far.near(key, session.bx, session.bz))) {
				// Unqueued, so it can be asked for again.
				skipped.incrementAndGet();
				// Put on the failed queue, so tick unqueues the key from every session, not just
				// this one.
				failed.add(key);
				return;
			}
			long start = System.nanoTime();
			try {
				// Remakes bypass RAM and disk, so they always regenerate.
				var column = make(key, player != null);
				// Only remakes, which have no player, are compared with the last print. A remake
				// that came out the same is sent to nobody.
				if (player == null && prints.remadeSame(key)) {
					// Remade the same as before: nothing to send again.
					unchanged.incrementAndGet();
				} else {
					made.add(new Made(player, column));
				}
				io.lordalix.minecraft.cubic.Timings.FAR_MAKE.since(start);
			} catch (RuntimeException | java.io.IOException failure) {
				if (closed) return;
				// Missing terrain is unqueued only every 100 ticks, so players do not re-ask it
				// every tick.
				if (failure instanceof io.lordalix.geography.MissingTerrainException) missing.add(key);
				else failed.add(key);
				failures.incrementAndGet();
				io.lordalix.minecraft.diagnostics.PerfFailures.record(
						io.lordalix.minecraft.diagnostics.PerfFailures.Stage.FAR_GENERATION, failure);
				long now = System.currentTimeMillis();
				if (now - lastFailureLog > 10_000) {
					lastFailureLog = now;
					// Logged at most every ten seconds, with the total so far.
					LordaLixMod.LOGGER.warn("Could not make far column {} ({} failures so far)",
							key, failures.get(), failure);
				}
			}
		});
	}

	/** A cube was edited: the far columns of levels 1 to 4 over it are remade. */
	public void edited(int cubeX, int cubeZ) {
		for (int level = 1; level <= 4; level++) {
			// The arithmetic shift floors negative coordinates. Example: cube (37, -5) lies under
			// level 1 column (18, -3) and level 4 column (2, -1).
			long key = Far.key(level, cubeX >> level, cubeZ >> level);
			// Dropped from RAM and disk first, so the next make does not hand back the column from
			// before the edit.
			forget(key);
			prints.edited(key);
			stale.add(key);
		}
	}

	/** The saves are gone, so the kept columns go too. */
	public void savesLost() {
		if (store != null) store.empty();
	}

	private void forget(long key) {
		cache.remove(key);
		if (store != null) store.remove(key);
	}

	/**
	 * The column to send for a key:
	 * when {@code useCache}, the one in RAM or on disk if there is one, else a newly made one.
	 */
	private io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData make(long key, boolean useCache)
			throws java.io.IOException {
		if (useCache) {
			var col = cache.get(key);
			if (col != null) return col;
			col = kept(key);
			if (col != null) return col;
		}
		// The store's epoch for the column is read before the column is made.
		int epoch = store == null ? 0 : store.epoch(key);
		int level = Far.level(key);
		var column = new FarColumn();
		if (PACKETS) generator.farColumnCompact(level, Far.x(key), Far.z(key), column);
		else generator.farColumn(level, Far.x(key), Far.z(key), column);

		// Runs are tried only when the generator left no sections and gave a packet. runs() may
		// still return null after filling the sections.
		byte[] runs = column.sections.isEmpty() && column.packet != null
				? runs(level, Far.x(key), Far.z(key), column)
				: null;
		var data = runs != null
				? new io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData(key, column.bottom, List.of(), column.drops, runs)
				: dense(level, Far.x(key), Far.z(key), column);
		(runs != null ? madeRuns : madeDense).incrementAndGet();
		prints.made(key, FarPrints.of(data));
		cache.put(key, data);
		if (store != null) store.put(key, epoch, stored(data));
		return data;
	}

	/** The column as sections, with the edited cubes or the builds under it drawn in. */
	private io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData dense(int level, int columnX, int columnZ,
	                                                                              FarColumn column) throws java.io.IOException {
		if (level <= 4) foldSavedCubes(level, columnX, columnZ, column);
		else foldBuilds(level, columnX, columnZ, column);
		var sections = new ArrayList<byte[]>(column.sections.size());
		for (var section : column.sections) sections.add(section == null ? new byte[0] : CubeCodec.sectionBytes(section));
		return new io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData(
				Far.key(level, columnX, columnZ), column.bottom, sections, column.drops);
	}

	/** The column as runs when nothing is built in it, else null with its sections filled in. */
	@Nullable
	private byte[] runs(int level, int columnX, int columnZ, FarColumn column) throws java.io.IOException {
		var packet = column.packet;
		// A column spans cubes columnX << level to that plus (1 << level) - 1. Example: level 5,
		// column 3 covers cubes 96 to 127.
		boolean built = level <= 4
				? edited(level, columnX, columnZ)
				: !builds.in(columnX << level, ((columnX << level) + (1 << level) - 1),
				             columnZ << level, ((columnZ << level) + (1 << level) - 1)).isEmpty();
		if (!built) try {
			byte[] runs = packet.encode(biomeIds);
			// Without CHECK_PACKETS, runs are sent unchecked. With it, a mismatch falls through to
			// sections.
			if (!CHECK_PACKETS || sameAsDense(level, columnX, columnZ, column)) return runs;
		} catch (java.io.IOException ignored) {
			// Not encodable as runs: made as sections below.
		}
		// Once materialized, dense() draws the edits or builds over these sections.
		column.sections.addAll(packet.materialize(biomeIds));
		return null;
	}

	/** Whether any saved cube under a column was edited. */
	private boolean edited(int level, int columnX, int columnZ) throws java.io.IOException {
		int cubes = 1 << level;
		int minX = columnX * cubes, minZ = columnZ * cubes;
		for (long key : storage.savedIn(minX, minX + cubes - 1, minZ, minZ + cubes - 1)) {
			var tag = storage.read(key);
			// An unreadable cube, where the tag is null, does not count as edited.
			if (tag != null && !tag.method_10577("untouched")) return true;
		}
		return false;
	}

	/** Checks a column's runs against the dense sections made for it. */
	private boolean sameAsDense(int level, int columnX, int columnZ, FarColumn column) {
		var dense = new FarColumn();
		generator.farColumn(level, columnX, columnZ, dense);
		var filled = column.packet.materialize(biomeIds);
		boolean same = dense.bottom == column.bottom && Arrays.equals(dense.drops, column.drops)
				&& dense.sections.size() == filled.size();
		for (int i = 0; same && i < filled.size(); i++) {
			var a = dense.sections.get(i);
			var b = filled.get(i);
			// A null section and one that method_38292 reports count as the same.
			boolean aEmpty = a == null || a.method_38292(), bEmpty = b == null || b.method_38292();
			same = aEmpty == bEmpty
					&& (aEmpty || Arrays.equals(CubeCodec.sectionBytes(a), CubeCodec.sectionBytes(b)));
		}
		// Only the first 20 mismatches are logged; the count keeps growing.
		if (!same && wrongRuns.getAndIncrement() < 20)
			LordaLixMod.LOGGER.warn(
					"Far column level {} at {}, {} came out differently as runs; sent as sections",
					level, columnX, columnZ);
		return same;
	}

	/** A column kept on disk, or null; a damaged one is removed. */
	@Nullable
	private io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData kept(long key) {
		if (store == null) return null;
		byte[] bytes = store.get(key);
		if (bytes == null) return null;
		io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData col;
		try {
			col = stored(key, bytes);
		} catch (RuntimeException damaged) {
			// Removed so the column is made anew next time.
			store.remove(key);
			return null;
		}
		// The print is recorded for disk loads too, so a later remake compares against what the
		// players hold.
		prints.made(key, FarPrints.of(col));
		cache.put(key, col);
		return col;
	}

	/**
	 * Paints the blocks of every edited cube under a column of level 4 or finer over it,
	 * downsampled to the column's scale.
	 */
	private void foldSavedCubes(int level, int columnX, int columnZ, FarColumn column) throws java.io.IOException {
		// Each cube shrinks to perCube³ voxels, each standing for a box of 1 << level blocks.
		// Example: level 2 gives 4 voxels of 4 blocks, and level 4 gives 1 voxel of 16 blocks.
		int perCube = 16 >> level;
		int cubes = 1 << level;
		int minX = columnX * cubes, minZ = columnZ * cubes;
		for (long key : storage.savedIn(minX, minX + cubes - 1, minZ, minZ + cubes - 1)) {
			var tag = storage.read(key);
			if (tag == null || tag.method_10577("untouched")) continue;
			var cube = codec.read(tag);
			var blocks = cube.section();
			// Multiplied before shifting, so the cube's bottom is placed on the column's voxel
			// scale. Example: cube y 5 at level 2 gives 80 >> 2 = 20, which is section 1 at y 4.
			// Cube y -1 gives -4, which is section -1 at y 12.
			int voxelY = CubeKey.y(key) * 16 >> level;
			int sectionIndex = (voxelY >> 4) - column.bottom;
			// Sections outside 0 to 63 are skipped; stored() would refuse more than 64 sections
			// anyway.
			if (sectionIndex < 0 || sectionIndex >= 64) continue;
			var target = section(column, sectionIndex);
			int baseX = (CubeKey.x(key) - minX) * perCube;
			int baseY = voxelY & 15;
			int baseZ = (CubeKey.z(key) - minZ) * perCube;

			for (int y = 0; y < perCube; y++) {
				for (int z = 0; z < perCube; z++) {
					for (int x = 0; x < perCube; x++) {
						var state = downsample(blocks, x << level, y << level, z << level, 1 << level);
						var under = target.method_12254(baseX + x, baseY + y, baseZ + z);
						// Water and air are not painted over each other.
						if (under == state) continue;
						// An edited cube's air never clears generated water, and its water never
						// fills generated air.
						if (waterOrAir(under) && waterOrAir(state)) continue;
						target.method_12256(baseX + x, baseY + y, baseZ + z, state, false);
					}
				}
			}
		}

		// Recounts the sections, dropping the empty ones.
		for (int i = 0; i < column.sections.size(); i++) {
			var section = column.sections.get(i);
			if (section == null) continue;
			// Counts must be recounted after painting, before an empty section can be told apart.
			section.method_12253();
			if (section.method_38292()) column.sections.set(i, null);
		}
	}

	/** Draws the summarized builds under a column above level 4. */
	private void foldBuilds(int level, int columnX, int columnZ, FarColumn column) {
		int cubes = 1 << level;
		int minX = columnX * cubes, minZ = columnZ * cubes;
		var found = builds.in(minX, minX + cubes - 1, minZ, minZ + cubes - 1);
		if (found.isEmpty()) return;
		if (FarBuilds.fold(level, columnX, columnZ, found, column, this::section) > 0)
			builtColumns.incrementAndGet(level - 4 - 1);
		for (var section : column.sections) if (section != null) section.method_12253();
	}

	/** Summarizes one cube's build off-thread, so the coarse columns over it are remade when it changed. */
	public void summarize(long cubeKey, net.minecraft.class_2841<net.minecraft.class_2680> states) {
		if (closed) return;
		// Marked before the summary is queued, so the old-save scan skips this cube even while its
		// summary is still pending.
		summarized.add(cubeKey);
		summarizer.execute(() -> {
			try {
				int x = CubeKey.x(cubeKey), y = CubeKey.y(cubeKey), z = CubeKey.z(cubeKey);
				// Columns are remade only when the stored summary changed.
				if (builds.put(cubeKey, FarBuilds.summarize(states, x, y, z, generator::surfaceY)))
					rebuilt.add(cubeKey);
			} catch (RuntimeException failure) {
				LordaLixMod.LOGGER.warn("Could not summarize the build in cube {}",
						CubeKey.toString(cubeKey), failure);
			}
		});
	}

	/** Summarizes the builds of the edited cubes saved before, once per world. */
	private void scanOldSaves() {
		long start = System.nanoTime();
		int[] counts = new int[2];
		try {
			storage.forEachSaved((cubeKey, tag) -> {
				// Thrown to break out of forEachSaved when closing, and caught below.
				if (closed) throw new java.util.concurrent.CancellationException();
				if (tag.method_10577("untouched") || summarized.contains(cubeKey)) return;
				counts[0]++;
				var summary = FarBuilds.summarize(codec.read(tag).section().method_12265(),
						CubeKey.x(cubeKey), CubeKey.y(cubeKey), CubeKey.z(cubeKey), generator::surfaceY);
				// putIfAbsent, so the scan never replaces a summary made this session from live
				// blocks.
				if (summary != null && builds.putIfAbsent(cubeKey, summary)) {
					counts[1]++;
					rebuilt.add(cubeKey);
				}
			});
			builds.flush();
			// Marked only after a full pass. A cancel or failure leaves the world unscanned, so
			// the scan runs again next start.
			builds.markScanned();
			if (counts[0] > 0)
				LordaLixMod.LOGGER.info(
						"Far terrain: read {} builds in {} edited cubes saved before, in {} ms",
						counts[1], counts[0], (System.nanoTime() - start) / 1_000_000);
		} catch (java.util.concurrent.CancellationException stopped) {
			// Closed while reading.
		} catch (java.io.IOException | RuntimeException failure) {
			LordaLixMod.LOGGER.warn("Could not read the builds of older saves for far terrain", failure);
		}
	}

	/** Writes the builds summarized so far to disk, off-thread. */
	public void flush() {
		if (!closed) summarizer.execute(builds::flush);
	}

	/** Air or water. */
	private static boolean waterOrAir(net.minecraft.class_2680 state) {
		return state.method_26215() || state.method_26204() == net.minecraft.class_2246.field_10382;
	}

	/** The column's section, made of air when there is none yet. */
	private net.minecraft.class_2826 section(FarColumn column, int index) {
		while (column.sections.size() <= index) column.sections.add(null);
		var section = column.sections.get(index);
		if (section != null) return section;
		// The biome of another section of the column, else the first one.
		net.minecraft.class_6880<net.minecraft.class_1959> biome = null;
		for (var other : column.sections) if (other != null) {
			// Borrows the biome at (2, 2, 2) of the first section present.
			biome = other.method_38294().method_12321(2, 2, 2);
			break;
		}
		// Otherwise biome id 0 is used.
		if (biome == null) biome = biomeIds.method_39974(0);
		section = new net.minecraft.class_2826(
				new net.minecraft.class_2841<>(net.minecraft.class_2248.field_10651, AIR,
						net.minecraft.class_2841.class_6563.field_34569),
				new net.minecraft.class_2841<>(biomeIds, biome,
						net.minecraft.class_2841.class_6563.field_34570));
		column.sections.set(index, section);
		return section;
	}

	/**
	 * The block that stands for the size x size x size box at this corner:
	 * the commonest top block, or water or air when under a quarter of the box is solid.
	 */
	private static net.minecraft.class_2680 downsample(net.minecraft.class_2826 cube, int x0, int y0, int z0, int size) {
		// water stays -1 when the box holds no water. Otherwise it is the highest y where water
		// was seen.
		int solid = 0, water = -1;
		java.util.Map<net.minecraft.class_2680, Integer> seen = new java.util.IdentityHashMap<>();
		for (int z = z0; z < z0 + size; z++) {
			for (int x = x0; x < x0 + size; x++) {
				boolean top = true;
				for (int y = y0 + size - 1; y >= y0; y--) {
					var state = cube.method_12254(x, y, z);
					if (state.method_26215()) continue;
					boolean isWater = state.method_26227().method_15767(net.minecraft.class_3486.field_15517);
					if (isWater) water = Math.max(water, y);
					else solid++;
					// Only the topmost solid block of each column of the box is counted.
					if (top && !isWater) {
						seen.merge(state, 1, Integer::sum);
						top = false;
					}
				}
			}
		}
		// A box counts as solid when at least a quarter of its voxels are solid. Example: size 4
		// needs 16 of 64, and size 2 needs 2 of 8.
		if (solid * 4 < size * size * size) {
			// The water's top is given as a height within the box. When Far.water gives null, the
			// box becomes air.
			net.minecraft.class_2680 filled = water < 0 ? null : Far.water(water - y0 + 0.8888889F, size);
			return filled == null ? AIR : filled;
		}
		// seen is never empty here, since any solid voxel records a top block. On a tie, the pick
		// follows IdentityHashMap's iteration order, which is not fixed.
		var best = AIR;
		int most = 0;
		for (var entry : seen.entrySet()) {
			if (entry.getValue() > most) {
				most = entry.getValue();
				best = entry.getKey();
			}
		}
		return best;
	}

	/** A column made, and for whom ({@code player} is null when it was remade). */
	private record Made(@Nullable UUID player, io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData column) {}

	/** Sends finished columns and remakes the stale ones, on the server thread. */
	public void tick(Iterable<net.minecraft.class_3222> players) {
		ticks++;

		// Columns that could not be made are unqueued; those missing terrain only every 100 ticks.
		Long failedKey;
		while ((failedKey = failed.poll()) != null) for (var session : sessions.values()) session.unqueue(failedKey);
		if (ticks % 100 == 0) {
			while ((failedKey = missing.poll()) != null) for (var session : sessions.values()) session.unqueue(failedKey);
		}

		// Cubes whose build changed: the coarse columns over them are remade.
		Long cube;
		while ((cube = rebuilt.poll()) != null) {
			int cubeX = CubeKey.x(cube), cubeZ = CubeKey.z(cube);
			for (int level = 5; level <= 8; level++) {
				long key = Far.key(level, cubeX >> level, cubeZ >> level);
				forget(key);
				prints.edited(key);
				stale.add(key);
			}
		}

		// Column-making gives way to the stand-ins being made.
		workers.giveWay(GIVE_WAY ? previewsAtWork.get() : 0);

		io.lordalix.minecraft.cubic.net.CubePayloads.FarColumnData standIn;
		while ((standIn = previewsMade.poll()) != null) {
			for (var session : sessions.values()) {
				if (session.previewsWanted.remove(standIn.key())) session.queue(standIn);
			}
		}

		// Columns made for a player go to them; remade ones go to everyone who holds them.
		Made done;
		while ((done = made.poll()) != null) {
			if (done.player != null) {
				var session = sessions.get(done.player);
				if (session != null) session.outgoing.add(done.column);
			} else for (var session : sessions.values()) {
				if (session.sent.contains(done.column.key())) session.outgoing.add(done.column);
			}
		}

		if (!stale.isEmpty()) {
			var staleIt = stale.iterator();
			while (staleIt.hasNext()) {
				long staleKey = staleIt.nextLong();
				boolean held = false;
				for (var session : sessions.values()) held |= session.sent.contains(staleKey);
				// Remade once, without a player, however many sessions hold it.
				if (held) submit(null, null, staleKey);
				// Nobody holds it: its print is dropped.
				else prints.dropped(staleKey);
			}
			// Cleared each tick; an edit arriving later marks the key again.
			stale.clear();
		}

		Set<UUID> present = new HashSet<>();
		for (var player : players) {
			present.add(player.method_5667());
			// Only players that asked for far columns have a session.
			var session = sessions.get(player.method_5667());
			if (session == null) continue;
			session.bx = player.method_31477();
			session.bz = player.method_31479();
			// Stand-ins first, within the player's allowance.
			int bytes = Throttle.allowance(player);
			int standIns = 0;
			while (standIns < PREVIEWS_PER_TICK && bytes > 0 && !session.previews.isEmpty()) {
				var preview = session.previews.poll();
				session.previewsQueued.remove(preview.key());
				if (session.sent.contains(preview.key())) continue;
				io.lordalix.minecraft.platform.Platform.INSTANCE.sendToPlayer(player, preview);
				previewsSent.incrementAndGet();
				bytes -= preview.size();
				standIns++;
			}
			for (int n = 0; n < SEND_PER_TICK && bytes > 0 && !session.outgoing.isEmpty(); n++) {
				var column = session.outgoing.poll();
				// Unqueued as it is sent, so a later ask for the key can queue it again.
				session.unqueue(column.key());
				session.sent.add(column.key());
				io.lordalix.minecraft.platform.Platform.INSTANCE.sendToPlayer(player, column);
				bytes -= column.size();
			}
			if (ticks % 200 == 0) {
				// Columns out of near range are forgotten, so they are sent again when asked for.
				int bx = player.method_31477(), bz = player.method_31479();
				// Every 200 ticks, about ten seconds at 20 ticks per second.
				session.sent.removeIf(column -> !Far.near(column, bx, bz));
				// Stand-ins out of reach are wanted no more.
				session.previewsWanted.removeIf(column -> !Far.inReach(column, bx, bz));
			}
		}
		// Sessions of players gone are dropped.
		sessions.keySet().retainAll(present);
	}

	/** Columns held in RAM, for a diagnostic. */
	public int cached() {
		return cache.size();
	}

	/** Columns kept on disk, for a diagnostic. */
	public String stored() {
		return store == null ? "far columns not kept on disk" : store.describe();
	}

	/** How the columns made this session were made: as runs, as sections, and run mismatches. */
	public String made() {
		return madeRuns.get() + " far columns made as runs, " + madeDense.get() + " as sections"
				+ (CHECK_PACKETS ? ", " + wrongRuns.get() + " runs differed from their sections" : "");
	}

	/** Cubes with builds, and the coarse columns made that show them, for a diagnostic. */
	public String builds() {
		var levels = new StringBuilder();
		for (int i = 0; i < builtColumns.length(); i++)
			levels.append(i == 0 ? "" : ", ").append("level ").append(5 + i)
					.append(": ").append(builtColumns.get(i));
		return builds.cubes() + " cubes with builds, shown in coarse far columns made (" + levels + ")";
	}

	/** Asked for but dropped for being out of range, this session, for a diagnostic. */
	public int skipped() {
		return skipped.get();
	}

	/** Remade columns whose new print was the one they replace, this session, for a diagnostic. */
	public int unchanged() {
		return unchanged.get();
	}

	public void close() {
		closed = true;
		// closed is set first, so interrupted jobs return without counting failures.
		workers.shutdownNow();
		previewWorkers.shutdownNow();
		// Writes the builds summarized so far before stopping.
		summarizer.execute(builds::flush);
		summarizer.shutdown();
		try {
			summarizer.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
		sessions.clear();
		// The store is closed only after the summarizer is done or the wait ends.
		if (store != null) store.close();
	}
}
