/*
 * Keeps the client's far terrain: columns asked of the server by level around the camera, then
 * decoded, meshed and drawn. The tick side runs in order: take in decoded columns, walk the wanted
 * keys, send asks, follow the game's own compiled cubes as holes, and start mesh jobs. The frame
 * side uploads finished meshes within a time budget, then the draw side walks which column stands
 * for each place, picks the visible ones and draws or replays them. A column's version ties every
 * mesh job to the data it was built from, and meshVersion, walkVersion and the pick signature let
 * the walk, the pick and the recorded draws be reused while nothing they read has changed.
 */
package io.lordalix.minecraft.cubic.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.NamedThreads;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.CubeCodec;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.Timings;
import io.lordalix.minecraft.cubic.far.Far;
import io.lordalix.minecraft.cubic.gen.FarSurfacePacket;
import io.lordalix.minecraft.cubic.mixin.FrustumAccess;
import io.lordalix.minecraft.cubic.net.CubePayloads;
import io.lordalix.minecraft.diagnostics.PerfFailures;
import io.lordalix.minecraft.platform.Platform;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.class_1058;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_1959;
import net.minecraft.class_2350;
import net.minecraft.class_2359;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_284;
import net.minecraft.class_2826;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_5944;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/**
 * The client's far terrain: asks the server for the far columns around the camera, keeps the ones
 * that arrive, meshes them off the render thread and draws them.
 *
 * <p>{@link #receive} only queues; columns are decoded on a worker, taken in by {@link #tick},
 * meshed by {@link FarMesher} on the mesh workers and uploaded by {@link #beginFrame}. The walk
 * decides which column stands for each place (a coarser column until all four finer ones under it
 * are meshed), the pick keeps the walk's columns the view can see, and {@link #draw} and
 * {@link #drawWater} hand them to {@link FarGpu} and {@link FarWaterBuffers}. Everything but
 * {@link #receive} runs on the render thread.
 */
public final class FarRenderer {

	/** The engine toggles of the far terrain; each is read once, as the game starts. */
	private static boolean on(String property) {
		// An unset property, or any value other than exactly "false", keeps a toggle on; the two
		// checks below use Boolean.getBoolean instead, so they stay off unless set to true.
		return !"false".equals(System.getProperty(property));
	}

	/** Finer columns fade in over their coarser one, and the levels blend across each hole's outer ring. */
	static final boolean FADE = on("lordalix.far.fade");
	/** A zoomed view asks for and draws finer columns where it looks. */
	static final boolean ZOOM = on("lordalix.far.zoom");
	/** Far terrain within the game's reach only fills in where the game has drawn no block of its own. */
	static final boolean NEAR_GROUND = on("lordalix.far.nearGround");
	/** Without a shader pack, far terrain draws in a depth target of its own, merged into the game's. */
	static final boolean PLAIN_DEPTH = on("lordalix.far.plainDepth");
	/** Columns with nothing drawn yet are meshed before columns already showing an older mesh. */
	static final boolean FIRST_MESH_ORDER = on("lordalix.far.firstMeshOrder");
	/** Meshes wait in a queue and the nearest go to the workers, a few at a time, instead of all at once. */
	static final boolean MESH_QUEUE = on("lordalix.far.meshQueue");
	/** Far water sets its offset once for each run of meshes sharing one, instead of once per mesh. */
	public static final boolean FAST_WATER = on("lordalix.far.fastWater");
	/** The bytes the meshes hold are counted as they come and go, instead of summed when asked. */
	static final boolean TRACK_BYTES = on("lordalix.far.trackBytes");
	/** A pick whose inputs have not changed is kept for the next frame. */
	static final boolean CACHE_PICK = on("lordalix.far.cachePick");
	/** A column is meshed with its neighbours, so the faces between them are left out. */
	static final boolean LINK_COLUMNS = on("lordalix.far.linkColumns");
	/** The ranges drawn last frame are drawn again while the pick stays the same. */
	static final boolean REUSE_DRAWS = on("lordalix.far.reuseDraws");
	/** The pick is made for a camera snapped to a grid, with the view widened to cover the snap. */
	static final boolean VIEW_MARGIN = on("lordalix.far.viewMargin");
	/** The walk is kept while nothing it reads has changed. */
	static final boolean REUSE_WALK = on("lordalix.far.reuseWalk");
	/** A column sent again unchanged keeps its mesh. */
	static final boolean QUIET_MESHES = on("lordalix.far.quietMeshes");
	/** The walk goes down from the coarsest columns, instead of judging every column on its own. */
	static final boolean COARSE_WALKS = on("lordalix.far.coarseWalks");
	/** A column sent again keeps its old mesh drawn until the new one is uploaded. */
	static final boolean SENT_IN_PLACE = on("lordalix.far.sentInPlace");
	/** The walk starts again only from the coarsest level whose input changed. */
	static final boolean PARTIAL_WALKS = on("lordalix.far.partialWalks");
	/** Where the game's own cubes change, only the columns over the changed cubes are meshed again. */
	static final boolean MOVE_PATCHES = on("lordalix.far.movePatches");
	/** A new pick whose columns, fades and face masks match the last one keeps the ranges recorded for it. */
	static final boolean MASK_CHANGES = on("lordalix.far.maskChanges");
	/** The request order starts from the last one while the wanted columns stay the same. */
	static final boolean REUSE_ORDER = on("lordalix.far.reuseOrder");
	/** The pick settles whole groups of columns against the view at once. */
	static final boolean CULL_TREE = on("lordalix.far.cullTree");
	/** Diagnostic: every kept, partial or coarse walk is checked against a full one. */
	static final boolean CHECK_WALK = Boolean.getBoolean("lordalix.far.checkWalk");
	/** Diagnostic: every face mask is checked against one worked out exactly. */
	static final boolean CHECK_MASK = Boolean.getBoolean("lordalix.far.checkMask");

	/** Far levels drawn with block textures, counted from the finest; set in the client config. */
	private static final int TEXTURED = Math.clamp(Integer.getInteger("lordalix.far.textured", 8), 0, Far.MAX_LEVEL);

	/** Columns asked for and not yet come, at most; the server queues 4096 for a player. */
	static final int IN_FLIGHT = 2048;
	/** Asks sent per tick, at most. */
	static final int ASKS_PER_TICK = 1024;
	/** Ticks after which a column asked for and not come is asked for again. */
	static final int RETRY = 600;
	/** Ticks a held column may go unwanted before it is dropped. */
	static final int GRACE = 100;
	/** Ticks at least between two meshings of one column, so a moving patch of the game's cubes does not mesh it every tick. */
	static final int HOLE_DELAY = 10;
	/** The grid the camera is snapped to for a pick with {@link #VIEW_MARGIN}, in blocks. */
	static final int MARGIN = 8;
	/** How long uploads may take in one frame, outside {@link #settle}. */
	private static final long UPLOAD_NANOS = 3_000_000L;
	/** Real distance at which the air hides the ground, for {@link #hazeScale}. */
	static final double HAZE_METRES = 120_000.0;
	/**
	 * Cached once, so the shade of each face direction can be read when the GPU side starts.
	 */
	private static final class_2350[] DIRECTIONS = class_2350.values();

	/** One far column held: its data, its mesh and where the mesh lies on the GPU. */
	static final class Column implements FarZoom.Box {
		/**
		 * key, level, x and z never change; id is a small number reused after drops, which the
		 * pick order and the pick signature use.
		 */
		final long key;
		final int level, x, z, id;
		/**
		 * bottom is counted in column widths, so the column's lowest block is bottom * width (see
		 * baseY).
		 */
		int bottom;
		class_2826[] sections;
		@Nullable FarSurfacePacket packet;
		/**
		 * drops holds, per cell, how far the surface is lowered, in 256ths of a block.
		 */
		char[] drops;
		boolean preview;
		/**
		 * print is a hash of the data as sent; QUIET_MESHES compares it to skip meshing a column
		 * sent again unchanged.
		 */
		long print;
		/** The data's block span, for the column's box. */
		double minY, maxY;
		/** Bumped on every change that needs a new mesh; a mesh built from an older one is dropped. */
		int version;
		/**
		 * -1 means no mesh is uploaded; otherwise it is the version the uploaded mesh was built
		 * from.
		 */
		int builtVersion = -1;
		/**
		 * meshing is true while a job is with the workers; dirty is true while the column sits in
		 * meshQueue.
		 */
		boolean meshing, dirty;
		/** The neighbours ({@link FarMesher#side} order) the uploaded mesh was built with. */
		int linked;
		/**
		 * The tick the last mesh job started. Starting at half of Integer.MIN_VALUE keeps ticks -
		 * holedAt from overflowing while still letting the first job start at once.
		 */
		int holedAt = Integer.MIN_VALUE / 2;
		/**
		 * The last tick this column was wanted, written through places and read when dropping
		 * unwanted columns.
		 */
		int wanted;
		/**
		 * The GPU slot of the uploaded mesh, or -1 for none.
		 */
		int slot = -1;
		@Nullable FarGpu.Allocation allocation;
		@Nullable FarWaterBuffers.Mesh water;
		/**
		 * The four water wall meshes, in FarMesher.side order; a null entry means no wall on that
		 * side.
		 */
		final FarWaterBuffers.Mesh[] walls = new FarWaterBuffers.Mesh[4];
		long bytes;
		/** The cubes of the game's own the uploaded mesh leaves out. */
		@Nullable LongOpenHashSet holes;
		boolean dropped;
		/** Whether its four finer columns are shown in its place, and since when they fade. */
		boolean split, merging;
		/**
		 * The FarGpu.now() time the current split or merge began; faded measures from it.
		 */
		int shownAt;
		/**
		 * The fade time and direction last stamped, kept so that a slot assigned later on upload
		 * can be stamped the same.
		 */
		int stamp;
		boolean stampMerging;
		/** What the last walk and pick made of it. */
		int walkFade, pickMask, waterWalls;

		/**
		 * Level and grid position are read from the key once, so later code doesn't decode the key
		 * again.
		 */
		Column(long key, int id) {
			this.key = key;
			this.level = Far.level(key);
			this.x = Far.x(key);
			this.z = Far.z(key);
			this.id = id;
		}

		/**
		 * A column can hold data without a mesh; this is true only once a mesh has been installed.
		 */
		boolean meshed() {
			return builtVersion >= 0;
		}

		int width() {
			return Far.width(level);
		}

		@Override
		public double lowY() {
			return minY;
		}

		@Override
		public double highY() {
			return maxY;
		}

		@Override
		public double voxel() {
			return Far.voxel(level);
		}
	}

	/** A column decoded off the render thread. */
	private record Decoded(CubePayloads.FarColumnData data, class_2826[] sections, @Nullable FarSurfacePacket packet,
			char[] drops, double minY, double maxY, long print) {
	}

	/** A mesh built for one version of a column, with what it was built from. */
	private record Result(Column column, int version, int slot, @Nullable LongOpenHashSet holes, int linked,
			@Nullable FarMesher.Built built) {
	}

	/** The figures the performance log records. */
	record PerfState(int columns, int drawn, int settledPercent, int settledInViewPercent, long vertexBytes,
			int drawnRanges, int queryHiddenRanges, int replaced, int previews, int asked, int meshing, int uploading,
			int walks, int partialWalks, int keptWalks, int keptPicks, int replays, int walkMismatches, int maskMismatches) {
	}

	/** Takes each far top: a square of ground from (x0, z0), width blocks wide, whose highest block is top. */
	@FunctionalInterface
	public interface Top {
		/**
		 * x0, z0 and width are in blocks; top is the ceiling of the column's highest block.
		 */
		void accept(int x0, int z0, int width, int top);
	}

	/**
	 * The world gives the render thread its camera ground, its compiled cubes and the registries
	 * the decoder reads biomes from.
	 */
	private final ClientCubeWorld world;
	private final class_2378<class_1959> biomes;
	private final class_2359<class_6880<class_1959>> biomeIds;

	/**
	 * columns maps keys to held columns. places indexes the same columns by level and grid
	 * position and learns from the given functions whether each is meshed and when it was last
	 * wanted.
	 */
	private final Long2ObjectOpenHashMap<Column> columns = new Long2ObjectOpenHashMap<>();
	private final FarPlaces<Column> places = new FarPlaces<>(c -> c.key, columns::get, Column::meshed,
			c -> c.wanted, (c, tick) -> c.wanted = tick);
	/**
	 * Ids of dropped columns are reused first, which keeps ids below nextId for the pick order.
	 */
	private final IntArrayList freeIds = new IntArrayList();
	private int nextId;

	private final FarLooks looks = new FarLooks();
	private final FarFaces faces = new FarFaces();
	private final FarFade fade = new FarFade();
	/**
	 * The asks and the pick each keep their own order, so each can carry its sort over from the
	 * last call.
	 */
	private final FarOrder askOrder = new FarOrder();
	private final FarOrder pickOrder = new FarOrder();
	private final FarCullTree tree = new FarCullTree();
	private final FarPickState pickState = new FarPickState();
	private final FarDrawCount drawCount = new FarDrawCount();
	private final FarPlainDepth plainDepth = new FarPlainDepth();
	private final FarWaterBuffers waterBuffers = new FarWaterBuffers();
	private @Nullable FarGpu gpu;
	private boolean gpuFailed, shaderFailed;
	/**
	 * recording holds the draw ranges last recorded; recorded is the pick signature they were made
	 * for, and recordX, recordY, recordZ is the camera the box offsets were measured from.
	 */
	private final FarGpu.Recording recording = new FarGpu.Recording();
	private long recorded;
	private boolean recordValid;
	private double recordX, recordY, recordZ;

	/**
	 * arrivals holds payloads waiting for the decode worker; decoded holds results waiting for the
	 * render thread.
	 */
	private final ConcurrentLinkedQueue<CubePayloads.FarColumnData> arrivals = new ConcurrentLinkedQueue<>();
	private final ConcurrentLinkedQueue<Decoded> decoded = new ConcurrentLinkedQueue<>();
	/**
	 * Counts receives not yet handled by the decode worker; its loop keeps running until the count
	 * falls back to zero.
	 */
	private final AtomicInteger decoding = new AtomicInteger();
	/**
	 * Carries mesh results from the workers to upload; the queue is given how to free the built
	 * mesh of a result.
	 */
	private final OwnedResultQueue<Result> results = new OwnedResultQueue<>(r -> {
		if (r.built() != null) r.built().free();
	});
	private final ExecutorService decoder = Executors.newSingleThreadExecutor(
			NamedThreads.daemon("Earth far decode", Thread.MIN_PRIORITY));
	/**
	 * A quarter of the processors, between 1 and 4: 16 processors give 4 mesh threads and 2 give
	 * 1.
	 */
	private final int meshThreads = Math.clamp(Runtime.getRuntime().availableProcessors() / 4, 1, 4);
	/**
	 * A fixed-size pool with an unbounded queue; the constructor lets even its core threads end
	 * after 30 idle seconds.
	 */
	private final ThreadPoolExecutor meshers = new ThreadPoolExecutor(meshThreads, meshThreads, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(), NamedThreads.numbered("Earth far meshes", Thread.MIN_PRIORITY));
	private final ObjectArrayList<Column> meshQueue = new ObjectArrayList<>();
	/**
	 * Jobs started and not yet taken back in upload; the queued mesher keeps it at most twice the
	 * thread count.
	 */
	private int inFlight;

	/** Keys asked for, with the tick they were asked at; stand-ins asked for. */
	private final Long2IntOpenHashMap asked = new Long2IntOpenHashMap();
	private final LongOpenHashSet previewsAsked = new LongOpenHashSet();

	/** The cubes of the game's own some uploaded mesh leaves out, with how many meshes do. */
	private final Long2IntOpenHashMap holes = new Long2IntOpenHashMap();
	/**
	 * The game's compiled cubes as last seen, bucketed by 16-by-16-cube region with their bounds
	 * in cube coordinates, so holesFor can skip far columns quickly.
	 */
	private LongOpenHashSet compiled = new LongOpenHashSet();
	private final Long2ObjectOpenHashMap<LongArrayList> compiledRegions = new Long2ObjectOpenHashMap<>();
	/**
	 * Integer.MIN_VALUE forces the first holes() call to run whatever the tick.
	 */
	private int compiledVersion = Integer.MIN_VALUE;
	private int compiledMinX = Integer.MAX_VALUE, compiledMaxX = Integer.MIN_VALUE;
	private int compiledMinZ = Integer.MAX_VALUE, compiledMaxZ = Integer.MIN_VALUE;

	/** The wanted walk: every column around the camera (and ahead of it), and which of them stand for their place. */
	private long[] wanted = new long[0];
	/**
	 * ideal[i] tells whether wanted[i] stands for its own place (kept, not refined and no finer
	 * than finest); count reads it.
	 */
	private boolean[] ideal = new boolean[0];
	private int wantEpoch;
	/**
	 * A hash of what the wanted walk depends on; Long.MIN_VALUE forces the first walk.
	 */
	private long wantInputs = Long.MIN_VALUE;
	private final LongOpenHashSet zoomed = new LongOpenHashSet();
	private @Nullable FarZoom zoom;
	private int zoomVersion, bobHold;

	/** The draw walk: per level, the places visited (x, z and a fading parent) and the columns it shows. */
	@SuppressWarnings("unchecked")
	private final ObjectArrayList<Column>[] shownAt = new ObjectArrayList[Far.MAX_LEVEL + 1];
	private final LongArrayList[] visits = new LongArrayList[Far.MAX_LEVEL + 1];
	/**
	 * Keys of the shown columns, not counting those fading in, which open() reads to find exposed
	 * sides.
	 */
	private final LongOpenHashSet shown = new LongOpenHashSet();
	/**
	 * A hash of the camera's column at each level at the last walk, so a move that crosses a
	 * column boundary can restart the walk from that level.
	 */
	private final int[] walkColumns = new int[Far.MAX_LEVEL + 2];
	/**
	 * The inputs of the last walk; -1 makes the first walk a full one.
	 */
	private int walkFinest = -1, walkHole = -1, walkOuter = -1, walkZoom = -1, walkMeshes = -1;
	/**
	 * Both hold the coarsest level the walk must revisit; dirtyLevel starts at the top so the
	 * first walk covers every level.
	 */
	private int dirtyLevel = Far.MAX_LEVEL, fadingLevel;
	private int walkVersion;

	/** The pick: the shown columns the view can see, nearest group first. */
	private final ObjectArrayList<Column> picked = new ObjectArrayList<>();
	private final ObjectArrayList<Column> pickedNear = new ObjectArrayList<>();
	private final ObjectArrayList<Column> pickedWater = new ObjectArrayList<>();
	private final ObjectArrayList<Column> candidates = new ObjectArrayList<>();
	private final Matrix4f farView = new Matrix4f();
	private final FrustumIntersection view = new FrustumIntersection();
	private boolean viewSet;
	private double viewX, viewY, viewZ;
	private float projM11, projM00;
	private class_243 cameraPos = class_243.field_1353;
	private long pickSignature;
	private int pickedCount;

	/**
	 * meshVersion changes on every install or unmesh and idEpoch on every drop, telling the walk,
	 * the pick and the pick order that what they read has changed.
	 */
	private int ticks, frames, meshVersion, idEpoch;
	private int finest = Far.MIN_LEVEL;
	private boolean cruising;
	private float curvature;
	/**
	 * NaN in lastX marks that no tick has run yet, so the first speed counts as zero.
	 */
	private double camX, camY, camZ, lastX = Double.NaN, lastZ;
	/**
	 * Set by scale from the network side and read on the render thread, hence volatile.
	 */
	private volatile double metresPerBlock;
	private volatile boolean previewsOn;
	private volatile boolean closed;
	private @Nullable Object2IntMap<class_2680> shaderIds;
	private final float[] shade = new float[6];
	/**
	 * Texture bounds for untextured water; the whole 0..1 range until findWhite narrows it to a
	 * sprite.
	 */
	private float[] white = {0, 0, 1, 1};
	private long trackedBytes;
	private boolean plainDepthUsed;
	private int replaced, previewsHeld, settled, settledInView, uploading;
	private int walks, partialWalks, keptWalks, keptPicks, replays, walkMismatches, maskMismatches, twoPhase;
	private volatile long lastWarning;

	public FarRenderer(ClientCubeWorld world) {
		this.world = world;
		this.biomes = world.client().method_30349().method_30530(class_7924.field_41236);
		this.biomeIds = biomes.method_40295();
		this.shaderIds = ShaderBlocks.ids();
		looks.rebind(shaderIds);
		// Lets the mesh workers end after 30 idle seconds even though the pool is fixed at
		// meshThreads.
		meshers.allowCoreThreadTimeOut(true);
		for (int level = 0; level <= Far.MAX_LEVEL; level++) {
			shownAt[level] = new ObjectArrayList<>();
			visits[level] = new LongArrayList();
		}
		Arrays.fill(shade, 1f);
	}

	/// STATICS

	/** Where far terrain ends, in blocks from the camera: the nearest side of the coarsest square. */
	public static float edge() {
		return Far.reach();
	}

	/** The far plane of far terrain's own projection; {@code 0.475} of it is the edge, as Distant Horizons packs expect. */
	public static float depthFar() {
		// Chosen so that edge() lies at exactly 0.475 of the far plane, the fraction shader packs
		// expect.
		return edge() / 0.475f;
	}

	/** Where the haze starts, in blocks, before {@link #hazeScale}. */
	public static float fogStart() {
		return edge() * 0.4f;
	}

	/** Where the haze is whole, in blocks, before {@link #hazeScale}: just short of the edge. */
	public static float fogEnd() {
		// With the haze starting at 0.4 and complete at 0.95 of the edge, a 10 000 block edge
		// hazes from 4 000 to 9 500 blocks.
		return edge() * 0.95f;
	}

	/** With the atmosphere on, the far shader hazes by height itself, so the fog only closes the edge. */
	public static boolean hazeAtEdge() {
		return FarAtmosphere.ENABLED;
	}

	/// NETWORK

	/** Takes a far column from the server; it is decoded off the render thread. Any thread. */
	public void receive(CubePayloads.FarColumnData data) {
		// Keys that fail Far.valid are dropped before being queued.
		if (closed || !Far.valid(data.key())) return;
		arrivals.add(data);
		// Only the receive that raises the count from zero starts the worker, and a receive that
		// lands while the worker drains keeps it looping. For example, two receives raise the
		// count to 2; the worker drains, decrements to 1, loops once more and stops at 0.
		if (decoding.getAndIncrement() == 0) {
			try {
				decoder.execute(this::decodeArrivals);
			} catch (java.util.concurrent.RejectedExecutionException closing) {
				// Closed meanwhile: the column is not wanted any more.
			}
		}
	}

	/** The Earth's scale and whether the server makes stand-ins. */
	public void scale(double metresPerBlock, boolean previews) {
		this.metresPerBlock = metresPerBlock;
		this.previewsOn = previews;
	}

	private void decodeArrivals() {
		do {
			CubePayloads.FarColumnData data;
			while ((data = arrivals.poll()) != null) {
				try {
					decoded.add(decode(data));
				} catch (Exception failure) {
					// A column that can't be decoded is recorded and skipped, and the rest of the
					// queue is still decoded.
					PerfFailures.record(PerfFailures.Stage.PACKET_DECODE, failure);
					warn("Could not read far column " + data.key(), failure);
				}
			}
		} while (decoding.decrementAndGet() > 0);
	}

	private Decoded decode(CubePayloads.FarColumnData data) throws java.io.IOException {
		int level = Far.level(data.key());
		// A compact column carries a surface packet decoded with the biome ids; otherwise packet
		// stays null and the sections hold the data.
		FarSurfacePacket packet = data.compact() ? FarSurfacePacket.decode(data.packet(), biomeIds) : null;
		class_2826[] sections = new class_2826[data.sections().size()];
		for (int i = 0; i < sections.length; i++) {
			byte[] bytes = data.sections().get(i);
			// An empty section is sent as no bytes at all.
			if (bytes.length > 0) sections[i] = CubeCodec.readSection(bytes, biomes);
		}
		char[] drops = drops(data.drops());
		int v = Far.voxel(level);
		// base is the column's lowest block y; each row above it is one voxel tall.
		double base = (double) data.bottom() * Far.width(level);
		double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
		// The 256 cells are a 16-by-16 grid, with cell & 15 the x and cell >> 4 the z.
		for (int cell = 0; cell < 256; cell++) {
			int row = packet != null ? packet.top(cell, state -> !state.method_26215())
					: FarMesher.top(sections, cell & 15, cell >> 4, false);
			if (row < 0) continue;
			double drop = drops[cell] / 256.0;
			// For example, base 0, row 3, voxel 4 and no drop give a top of 16.
			high = Math.max(high, base + (row + 1) * v - drop);
			// Faces reach at most 16 rows under a column's top.
			low = Math.min(low, base + Math.max(0, row - 16) * v - drop);
		}
		// A column with no ground in any cell gets a flat span at its base, so its box is still
		// finite.
		if (low > high) low = high = base;
		return new Decoded(data, sections, packet, drops, low, high, print(data));
	}

	/** The drops as the mesher reads them: the server's shorts are unsigned 256ths of a block. */
	static char[] drops(short[] drops) {
		char[] out = new char[drops.length];
		for (int i = 0; i < drops.length; i++) out[i] = (char) drops[i];
		return out;
	}

	/** A hash of everything the column was sent with, to tell a column sent again unchanged. */
	static long print(CubePayloads.FarColumnData data) {
		long h = data.key() * 0x9E3779B97F4A7C15L ^ data.bottom();
		h = h * 31 + Arrays.hashCode(data.packet());
		for (byte[] section : data.sections()) h = h * 0x100000001B3L + Arrays.hashCode(section);
		h = h * 31 + Arrays.hashCode(data.drops());
		return h ^ (data.preview() ? 0x5EED : 0);
	}

	/** Takes in the columns decoded since the last call. */
	private void takeDecoded() {
		Decoded d;
		while ((d = decoded.poll()) != null) {
			long key = d.data().key();
			// The arrival ends the ask, so the key no longer counts against IN_FLIGHT.
			asked.remove(key);
			if (!d.data().preview()) previewsAsked.remove(key);
			Column held = columns.get(key);
			if (held != null && d.data().preview() && !held.preview) continue;
			if (held == null) {
				// A column nobody wants any more is not kept.
				if (!Far.near(key, (int) Math.floor(camX), (int) Math.floor(camZ))) continue;
				// An id freed by a drop is reused before a new one is taken.
				held = new Column(key, freeIds.isEmpty() ? nextId++ : freeIds.popInt());
				held.wanted = ticks;
				columns.put(key, held);
				places.add(held);
			} else {
				// Only a real column over a real column counts as replaced, and with QUIET_MESHES
				// an identical print keeps the current mesh.
				if (!held.preview && !d.data().preview()) {
					if (QUIET_MESHES && held.print == d.print()) continue;
					replaced++;
				}
				// Without sentInPlace the old mesh goes at once and the place stays empty until the new one.
				if (!SENT_IN_PLACE && held.meshed()) unmesh(held);
			}
			if (held.preview != d.data().preview()) previewsHeld += d.data().preview() ? 1 : -1;
			held.bottom = d.data().bottom();
			held.sections = d.sections();
			held.packet = d.packet();
			held.drops = d.drops();
			held.preview = d.data().preview();
			held.print = d.print();
			held.minY = d.minY();
			held.maxY = d.maxY();
			remesh(held);
			// The neighbours built without this column mesh again with it.
			if (LINK_COLUMNS) {
				for (int side = 0; side < 4; side++) {
					Column next = neighbour(held, side);
					// The neighbour sees this column on the opposite side. For example, a column
					// arriving at a neighbour's -z (side 0) matters to that neighbour's +z bit
					// (side 1), and it is remeshed only if that bit was unset.
					if (next != null && next.meshed() && (next.linked & 1 << opposite(side)) == 0) remesh(next);
				}
			}
		}
	}

	/// REQUESTS

	/** The order columns are asked for in: rings of their own level out from the camera, ahead first, coarse before fine. */
	static double priority(long key, double bx, double bz, double aheadX, double aheadZ) {
		int level = Far.level(key);
		int width = Far.width(level);
		double dx = (Far.x(key) + 0.5) * width - bx, dz = (Far.z(key) + 0.5) * width - bz;
		double distance = Math.sqrt(dx * dx + dz * dz);
		// rings counts level widths beyond about half a column's diagonal (0.71 of its width).
		// along scales this from 1 straight ahead to 1.5 straight behind, and every level below
		// MAX_LEVEL adds 0.25. For example, a coarsest column whose centre lies 3 widths ahead
		// scores 2.29, and 3.44 behind.
		double rings = Math.max(0, distance - width * 0.71) / width;
		// Within a block of the column's centre there is no direction, so it counts as ahead.
		double along = distance < 1 ? 1 : (dx * aheadX + dz * aheadZ) / distance;
		return rings * (1.25 - 0.25 * along) + (Far.MAX_LEVEL - level) * 0.25;
	}

	/**
	 * Which of the wanted columns to ask for now, in {@link #priority} order: the ones not held and
	 * not asked for within {@link #RETRY} ticks, at most {@code most}. The order is kept from the
	 * last call while {@code epoch} stays, when {@code reuse}.
	 */
	static long[] asks(long[] wanted, LongPredicate held, Long2IntMap asked, int tick, int most,
			double bx, double bz, double aheadX, double aheadZ, FarOrder order, int epoch, boolean reuse) {
		order.clear(wanted.length);
		IntArrayList added = new IntArrayList();
		for (int i = 0; i < wanted.length; i++) {
			long key = wanted[i];
			// A held column, or one asked for less than RETRY ticks ago, is skipped; an older ask
			// is made again.
			if (held.test(key) || asked.containsKey(key) && tick - asked.get(key) < RETRY) continue;
			order.add(priority(key, bx, bz, aheadX, aheadZ), i);
			added.add(i);
		}
		if (reuse) order.sortFrom(epoch, wanted.length);
		else order.sort();
		long[] out = new long[Math.min(most, added.size())];
		// order.index gives a position among the added entries, which added maps back to the key
		// in wanted.
		for (int i = 0; i < out.length; i++) out[i] = wanted[added.getInt(order.index(i))];
		return out;
	}

	/** Sends asks in packets of at most {@code max} keys. */
	private static void send(long[] keys, int max, java.util.function.Function<long[], net.minecraft.class_8710> packet) {
		// For example, 1000 keys with max 256 go out as packets of 256, 256, 256 and 232.
		for (int from = 0; from < keys.length; from += max) {
			Platform.INSTANCE.sendToServer(packet.apply(Arrays.copyOfRange(keys, from, Math.min(keys.length, from + max))));
		}
	}

	/** Every column wanted around block (bx, bz) and, when moving fast, around the point ahead; each once. */
	static long[] around(int bx, int bz, @Nullable int[] lead, int finest, int hole, int outer) {
		LongArrayList keys = new LongArrayList();
		Far.around(bx, bz, finest, hole, outer, keys::add);
		if (lead != null) {
			// The lead's keys are checked against the camera's, so a key wanted by both appears
			// once.
			LongOpenHashSet seen = new LongOpenHashSet(keys);
			Far.around(lead[0], lead[1], finest, hole, outer, key -> {
				if (seen.add(key)) keys.add(key);
			});
		}
		return keys.toLongArray();
	}

	/// TICK

	/** Takes in arrivals, walks the wanted columns, asks for the missing ones, drops the unwanted and starts meshes. */
	public void tick() {
		if (closed) return;
		ticks++;
		class_243 camera = class_310.method_1551().field_1773.method_19418().method_19326();
		// Positions are taken once per tick, so the difference times 20 is in blocks per second.
		double speedX = Double.isNaN(lastX) ? 0 : (camera.field_1352 - lastX) * 20;
		double speedZ = Double.isNaN(lastX) ? 0 : (camera.field_1350 - lastZ) * 20;
		lastX = camera.field_1352;
		lastZ = camera.field_1350;
		camX = camera.field_1352;
		camY = camera.field_1351;
		camZ = camera.field_1350;
		fade.tick(Math.hypot(speedX, speedZ));
		if (gpu != null) gpu.fadeTicks(fade.table());
		// FarLead.at may return null, in which case only the camera's surroundings are wanted.
		pump(FarLead.at((int) Math.floor(camX), (int) Math.floor(camZ), speedX, speedZ), speedX, speedZ);
		// Dropping runs once a second, since GRACE is measured in ticks anyway.
		if (ticks % 20 == 0) dropUnwanted();
		count();
	}

	/**
	 * The work of a tick that does not need a new camera: arrivals taken in, the wanted walk, the
	 * asks, the cube holes and the meshes started. {@link #settle} runs it too.
	 */
	private void pump(@Nullable int[] lead, double aheadX, double aheadZ) {
		// Decoded columns are taken in first so the walk and asks see them. The wanted walk runs
		// before the asks, and holes runs before mesh so new jobs see the current compiled cubes.
		takeDecoded();
		int bx = (int) Math.floor(camX), bz = (int) Math.floor(camZ);
		// ground can fall back to camY itself, which makes the height 0 and the finest level the
		// finest there is.
		double height = camY - ground(bx, bz);
		finest = finest(height);
		boolean cruise = FarAtmosphere.CRUISES && FarAtmosphere.cruise(camY, cruising, ShaderBlocks.packInUse());
		if (cruise != cruising) {
			cruising = cruise;
			// The levels that smooth only while cruising mesh again.
			for (Column column : columns.values()) if (column.level >= FarAtmosphere.FIRST_SMOOTH) remesh(column);
		}
		if (ZOOM) zoom(bx, bz, height);
		want(bx, bz, lead);
		ask(aheadX, aheadZ);
		holes();
		mesh();
	}

	/** The finest level worth drawing at a height above the ground: one level coarser each time the height doubles past 512. */
	static int finest(double height) {
		// One more level for each power of two of height / 512: 511 gives 0 levels, 512 gives 1,
		// 1024 and 1536 give 2, and 2048 gives 3. The result never exceeds MAX_LEVEL - 2.
		int levels = height < 512 ? 0 : 64 - Long.numberOfLeadingZeros((long) (height / 512));
		return Math.clamp(Far.MIN_LEVEL + levels, Far.MIN_LEVEL, Far.MAX_LEVEL - 2);
	}

	/** The ground under a block: the game's own when it has it, else the far terrain's, else the camera's height. */
	private double ground(int bx, int bz) {
		int top = world.skyTop(bx, bz);
		// A sky top above MIN_Y - 1 means the game has a block there, and its own ground wins.
		if (top > io.lordalix.minecraft.cubic.CubeWorld.MIN_Y - 1) return top + 1;
		Column column = finestAt(bx, bz);
		if (column == null) return camY;
		int cell = cell(column, bx, bz);
		int row = column.packet != null
				? column.packet.top(cell, s -> !s.method_26215() && !FarMesher.seeThrough(s) && !FarMesher.foliage(s))
				: FarMesher.groundRow(column.sections, cell & 15, cell >> 4);
		// The ground's height is the base plus the full rows up to and including the found row,
		// less the cell's drop; a cell with no solid ground falls back to camY.
		return row < 0 ? camY : baseY(column) + (row + 1) * Far.voxel(column.level) - column.drops[cell] / 256.0;
	}

	/** Walks the columns wanted around the camera, marking the held ones wanted; the walk is kept while its inputs stay. */
	private void want(int bx, int bz, @Nullable int[] lead) {
		int hole = Far.hole(), outer = Far.outer(), shift = finest + 4;
		// The camera counts only in steps of 2^(finest + 4) blocks, so moving within one step
		// leaves the inputs, and thus the walk, unchanged. The lead, the finest level, the hole
		// and outer sizes and zoomVersion are mixed in too.
		long inputs = ((long) (bx >> shift) * 0x9E3779B1L ^ (bz >> shift)) * 31 + finest * 977L + hole * 131L + outer
				+ (lead == null ? 0 : ((long) (lead[0] >> shift) << 32 ^ (lead[1] >> shift)) * 7) + zoomVersion * 0x100000001L;
		if (inputs != wantInputs) {
			wantInputs = inputs;
			wantEpoch++;
			long[] around = around(bx, bz, lead, finest, hole, outer);
			if (!zoomed.isEmpty()) {
				LongOpenHashSet seen = new LongOpenHashSet(around);
				LongArrayList all = new LongArrayList(around);
				// Zoomed columns are added after the surroundings, each only once.
				for (long key : zoomed) if (seen.add(key)) all.add(key);
				around = all.toLongArray();
			}
			wanted = around;
			ideal = new boolean[wanted.length];
			for (int i = 0; i < wanted.length; i++) {
				long key = wanted[i];
				// ideal marks the columns that stand for their place without any finer column over
				// them, and count measures settling against these alone.
				ideal[i] = Far.kept(key, bx, bz, finest, hole, outer) && !refined(Far.level(key), Far.x(key), Far.z(key), bx, bz)
						&& Far.level(key) >= finest;
			}
		}
		// Each wanted key is marked every tick, even when the walk is kept, so that held columns
		// stay wanted.
		for (long key : wanted) places.want(Far.level(key), Far.x(key), Far.z(key), ticks);
	}

	/** Asks the server for the wanted columns not held, and for stand-ins of them. */
	private void ask(double aheadX, double aheadZ) {
		// Asks for columns no longer wanted are forgotten, so they are asked for again if wanted later.
		if (ticks % 20 == 0) {
			LongOpenHashSet now = new LongOpenHashSet(wanted);
			asked.keySet().removeIf(key -> !now.contains(key));
			previewsAsked.removeIf(key -> !now.contains(key));
		}
		// Asks are capped per tick and by what is still in flight; for example, 1500 outstanding
		// asks leave room for 548.
		int room = Math.min(ASKS_PER_TICK, IN_FLIGHT - asked.size());
		double speed = Math.hypot(aheadX, aheadZ);
		// Below one block per second no direction is taken, so the priorities ignore heading.
		double dirX = speed > 1 ? aheadX / speed : 0, dirZ = speed > 1 ? aheadZ / speed : 0;
		if (room > 0) {
			// A stand-in held still wants its real column.
			long[] keys = asks(wanted, key -> {
				Column column = columns.get(key);
				return column != null && !column.preview;
			}, asked, ticks, room, camX, camZ, dirX, dirZ, askOrder, wantEpoch, REUSE_ORDER);
			for (long key : keys) asked.put(key, ticks);
			send(keys, CubePayloads.FarRequest.MAX_KEYS, CubePayloads.FarRequest::new);
		}
		if (previewsOn) {
			LongArrayList stand = new LongArrayList();
			for (long key : wanted) {
				if (stand.size() >= CubePayloads.FarPreviewRequest.MAX_KEYS) break;
				if (!columns.containsKey(key) && previewsAsked.add(key)) stand.add(key);
			}
			send(stand.toLongArray(), CubePayloads.FarPreviewRequest.MAX_KEYS, CubePayloads.FarPreviewRequest::new);
		}
	}

	/** Drops the columns left unwanted for {@link #GRACE} ticks, unless a fade still shows them. */
	private void dropUnwanted() {
		List<Column> gone = new ArrayList<>();
		for (Column column : columns.values()) {
			// A column is dropped only if it hasn't been wanted for more than GRACE ticks and is
			// not still showing in a merge.
			if (ticks - places.lastWanted(column) > GRACE && !fadingOut(column)) gone.add(column);
		}
		for (Column column : gone) drop(column);
		if (places.crowdedLeft()) places.placeAll(columns.values());
	}

	/** Whether the column shows in a merge still running over its coarser one. */
	private boolean fadingOut(Column column) {
		if (column.level >= Far.MAX_LEVEL) return false;
		// The parent is one level up, at half the coordinates.
		Column parent = columns.get(Far.key(column.level + 1, column.x >> 1, column.z >> 1));
		return parent != null && parent.split && parent.merging && faded(parent) < 1;
	}

	private void drop(Column column) {
		// unmesh puts the column back into places, so it must run before the removals.
		unmesh(column);
		column.dropped = true;
		columns.remove(column.key);
		places.remove(column);
		meshQueue.remove(column);
		freeIds.add(column.id);
		// idEpoch tells the pick order that the ids have changed.
		idEpoch++;
		if (column.preview) previewsHeld--;
		markLevel(column.level);
	}

	/** Frees a column's mesh and everything it holds on the GPU. */
	private void unmesh(Column column) {
		if (gpu != null) {
			gpu.free(column.allocation);
			if (column.slot >= 0) gpu.freeSlot(column.slot);
		}
		waterBuffers.free(column.water);
		for (int wall = 0; wall < 4; wall++) {
			waterBuffers.free(column.walls[wall]);
			column.walls[wall] = null;
		}
		// The cubes this mesh left out lose one count each, and those at zero drop out of the map.
		hole(holes, column.holes, -1);
		trackedBytes -= column.bytes;
		column.bytes = 0;
		column.holes = null;
		column.allocation = null;
		column.water = null;
		column.slot = -1;
		column.builtVersion = -1;
		column.linked = 0;
		// Put back in its place, so the place forgets the mesh too.
		column.wanted = places.lastWanted(column);
		places.add(column);
		meshVersion++;
		markLevel(column.level);
	}

	/// ZOOM

	/** Finds the finer columns a zoomed view wants, within {@link FarZoom#MAX_COLUMNS}, lowering the zoom until they fit. */
	private void zoom(int bx, int bz, double height) {
		class_310 minecraft = class_310.method_1551();
		// The zoom needs a projection from a past draw and a player; until then nothing is refined
		// by zoom.
		if (projM11 == 0 || minecraft.field_1724 == null) return;
		// spread is the tangent of half the field of view.
		double spread = Math.tan(Math.toRadians(minecraft.field_1690.method_41808().method_41753()) / 2);
		boolean option = minecraft.field_1690.method_42448().method_41753();
		class_1657 player = minecraft.field_1724;
		bobHold = FarZoom.bobHold(option, player.field_7483, player.field_7505, bobHold);
		class_4184 camera = minecraft.field_1773.method_19418();
		FarZoom next = FarZoom.at(spread * projM11, spread, projM11 / projM00, bobHold > 0, curvature,
				camX, camY, camZ, height, camera.method_19330(), camera.method_19329(), zoom);
		if (next == null) {
			if (zoom != null || !zoomed.isEmpty()) {
				zoom = null;
				zoomed.clear();
				zoomVersion++;
			}
			return;
		}
		// A view that stays the same looks again only as columns come in.
		if (next == zoom && ticks % 20 != 0) return;
		FarZoom.Horizon horizon = next.horizon();
		for (Column column : columns.values()) {
			// The horizon is built from every meshed column's centre, width and top before
			// refinements are tested against it.
			if (column.meshed()) horizon.add((column.x + 0.5) * column.width(), (column.z + 0.5) * column.width(),
					column.width(), column.maxY, Far.voxel(column.level));
		}
		horizon.finish();
		LongOpenHashSet finer = new LongOpenHashSet();
		// Each pass drops one zoom step, until the refinements fit the budget or only one step is
		// left.
		for (FarZoom tried = next; ; tried = tried.limited(tried.steps() - 1)) {
			if (zoomed(tried, horizon, bx, bz, finer) || tried.steps() <= 1) {
				next = tried;
				break;
			}
		}
		zoom = next;
		// zoomVersion moves only when the set itself changes, so an unchanged zoom leaves the
		// wanted walk alone.
		if (!finer.equals(zoomed)) {
			zoomed.clear();
			zoomed.addAll(finer);
			zoomVersion++;
		}
	}

	/** Fills {@code finer} with the columns this view refines into, coarse first and the middle of the view first; whether they fit the budget. */
	private boolean zoomed(FarZoom view, FarZoom.Horizon horizon, int bx, int bz, LongOpenHashSet finer) {
		finer.clear();
		// From the columns that stand for their place without any zoom, so a refinement found once is found again.
		int hole = Far.hole(), outer = Far.outer();
		LongArrayList level = new LongArrayList();
		Far.around(bx, bz, finest, hole, outer, key -> {
			// The search starts from the columns that stand for their place without zoom, not from
			// the current zoomed set.
			if (!Far.refined(Far.level(key), Far.x(key), Far.z(key), bx, bz, finest)) level.add(key);
		});
		while (!level.isEmpty()) {
			long[] keys = level.toLongArray();
			double[] central = new double[keys.length];
			Integer[] byCentre = new Integer[keys.length];
			for (int i = 0; i < keys.length; i++) {
				// Negated, so that the ascending sort puts the most central columns first and they
				// claim the budget before the edges.
				central[i] = -view.central(keys[i]);
				byCentre[i] = i;
			}
			Arrays.sort(byCentre, (a, b) -> Double.compare(central[a], central[b]));
			level.clear();
			for (int i : byCentre) {
				long key = keys[i];
				int l = Far.level(key), x = Far.x(key), z = Far.z(key);
				// Columns at or below the finest level are never split further.
				if (l <= finest) continue;
				Column column = places.get(l, x, z);
				FarZoom.Box box = column == null || !column.meshed() ? null : column;
				if (!view.refined(l, x, z, box, horizon)) continue;
				// Four children are claimed at once; going over FarZoom.MAX_COLUMNS returns false,
				// so zoom tries fewer steps.
				if (finer.size() + 4 > FarZoom.MAX_COLUMNS) return false;
				for (int c = 0; c < 4; c++) {
					long child = Far.key(l - 1, 2 * x + (c & 1), 2 * z + (c >> 1));
					// Children are queued for the next round, so refinement continues down level
					// by level.
					if (finer.add(child)) level.add(child);
				}
			}
		}
		return true;
	}

	/** Whether finer columns stand for this one: within its level's hole, or where a zoomed view looks. */
	private boolean refined(int level, int x, int z, int bx, int bz) {
		// A zoom refinement is recognised by the place's first child being in the zoomed set,
		// since zoomed always adds all four together.
		return level > finest && (Far.refined(level, x, z, bx, bz, finest)
				|| !zoomed.isEmpty() && zoomed.contains(Far.key(level - 1, 2 * x, 2 * z)));
	}

	/** Describes the zoomed view for the debug screen, or nothing without one. */
	public String zoomInfo() {
		FarZoom view = zoom;
		return view == null ? "" : "Far zoom " + view + ": " + zoomed.size() + " finer columns";
	}

	/// HOLES

	/** The columns of each level from {@code finest} a cube's mesh may cut into: those within a voxel of it. */
	static void columnsOver(long cube, int finest, LongConsumer out) {
		// The cube's corner in blocks; cubes are 16 blocks wide.
		int bx = CubeKey.x(cube) << 4, bz = CubeKey.z(cube) << 4;
		for (int level = Math.max(finest, Far.MIN_LEVEL); level <= Far.MAX_LEVEL; level++) {
			int v = Far.voxel(level);
			// The block range is widened by one voxel each way, so columns whose voxels reach into
			// the cube are included.
			for (int x = Far.column(bx - v, level); x <= Far.column(bx + 15 + v, level); x++) {
				for (int z = Far.column(bz - v, level); z <= Far.column(bz + 15 + v, level); z++) {
					out.accept(Far.key(level, x, z));
				}
			}
		}
	}

	/** Counts the cubes of a mesh in or out of the holes. */
	static void hole(Long2IntOpenHashMap holes, @Nullable LongOpenHashSet cubes, int by) {
		if (cubes == null) return;
		for (long cube : cubes) {
			// addTo returns the old count, so old + by is the new one. For example, count 1 with
			// by = -1 reaches 0 and the cube is removed.
			if (holes.addTo(cube, by) + by <= 0) holes.remove(cube);
		}
	}

	/** Follows the cubes the game draws itself: the far columns under the ones that came or went mesh again. */
	private void holes() {
		int version = world.renderer().compiledVersion();
		// The compiled cubes are re-read only when their version has changed, and then at most
		// every fifth tick after the first read.
		if (version == compiledVersion || ticks % 5 != 0 && compiledVersion != Integer.MIN_VALUE) return;
		LongOpenHashSet before = compiled;
		int minX = compiledMinX, maxX = compiledMaxX, minZ = compiledMinZ, maxZ = compiledMaxZ;
		compiled = new LongOpenHashSet(world.renderer().compiledCubes());
		compiledVersion = version;
		compiledRegions.clear();
		compiledMinX = compiledMinZ = Integer.MAX_VALUE;
		compiledMaxX = compiledMaxZ = Integer.MIN_VALUE;
		for (long cube : compiled) {
			int x = CubeKey.x(cube), z = CubeKey.z(cube);
			// Regions are 16 by 16 cubes, keyed by the cube coordinates shifted right by 4.
			compiledRegions.computeIfAbsent(region(x >> 4, z >> 4), unused -> new LongArrayList()).add(cube);
			compiledMinX = Math.min(compiledMinX, x);
			compiledMaxX = Math.max(compiledMaxX, x);
			compiledMinZ = Math.min(compiledMinZ, z);
			compiledMaxZ = Math.max(compiledMaxZ, z);
		}
		if (MOVE_PATCHES) {
			LongConsumer changed = key -> {
				Column column = columns.get(key);
				if (column != null && column.sections != null) remesh(column);
			};
			// Only cubes that appeared or disappeared remesh the columns over them, found per
			// level from finest up.
			for (long cube : compiled) if (!before.contains(cube)) columnsOver(cube, finest, changed);
			for (long cube : before) if (!compiled.contains(cube)) columnsOver(cube, finest, changed);
			return;
		}
		// Without moving patches, every column over the cubes before or now meshes again.
		minX = Math.min(minX, compiledMinX);
		maxX = Math.max(maxX, compiledMaxX);
		minZ = Math.min(minZ, compiledMinZ);
		maxZ = Math.max(maxZ, compiledMaxZ);
		for (Column column : columns.values()) {
			// Here a column is treated as 1 << level cubes wide, and the test widens the box by
			// one cube each way.
			int cubes = 1 << column.level;
			if (column.sections != null && column.x * cubes <= maxX + 1 && (column.x + 1) * cubes > minX - 1
					&& column.z * cubes <= maxZ + 1 && (column.z + 1) * cubes > minZ - 1) {
				remesh(column);
			}
		}
	}

	private static long region(int x, int z) {
		// The shift binds tighter than the XOR, so the key is x in the upper half and z's 32 bits
		// in the lower.
		return (long) x << 32 ^ z & 0xFFFF_FFFFL;
	}

	/** The cubes the game draws itself that a column's voxels may lie in, or null for none. */
	@Nullable
	private LongOpenHashSet holesFor(Column column) {
		int v = Far.voxel(column.level), x0 = column.x * column.width(), z0 = column.z * column.width();
		// The column's block span, widened by a voxel each way, in cube coordinates.
		int cx0 = (x0 - v) >> 4, cx1 = (x0 + column.width() - 1 + v) >> 4;
		int cz0 = (z0 - v) >> 4, cz1 = (z0 + column.width() - 1 + v) >> 4;
		// The bounds check skips the scan entirely for columns nowhere near the game's compiled
		// cubes.
		if (compiled.isEmpty() || cx1 < compiledMinX || cx0 > compiledMaxX || cz1 < compiledMinZ || cz0 > compiledMaxZ) {
			return null;
		}
		LongOpenHashSet cubes = new LongOpenHashSet();
		// Only regions overlapping both the column's range and the compiled bounds are scanned.
		for (int rx = Math.max(cx0, compiledMinX) >> 4; rx <= Math.min(cx1, compiledMaxX) >> 4; rx++) {
			for (int rz = Math.max(cz0, compiledMinZ) >> 4; rz <= Math.min(cz1, compiledMaxZ) >> 4; rz++) {
				LongArrayList in = compiledRegions.get(region(rx, rz));
				if (in == null) continue;
				for (int i = 0; i < in.size(); i++) {
					long cube = in.getLong(i);
					int x = CubeKey.x(cube), z = CubeKey.z(cube);
					if (x >= cx0 && x <= cx1 && z >= cz0 && z <= cz1) cubes.add(cube);
				}
			}
		}
		// null rather than an empty set, so meshes with no holes carry nothing.
		return cubes.isEmpty() ? null : cubes;
	}

	/** Whether a far mesh leaves out this cube of the game's own, which therefore must stay drawn. */
	public boolean holeFor(long cube) {
		// Cubes not in the map read 0, so they need not stay drawn.
		return holes.get(cube) > 0;
	}

	/// MESHING

	/** Asks for a new mesh of a column; a mesh in the making for it is now too old. */
	private void remesh(Column column) {
		// The version bumps on every call, so any job already running becomes stale; the dirty
		// flag keeps the column in the queue only once.
		column.version++;
		if (!column.dirty) {
			column.dirty = true;
			meshQueue.add(column);
		}
	}

	/** Starts the meshes waiting: with the queue, the nearest few; without it, all of them. */
	private void mesh() {
		if (gpu == null || meshQueue.isEmpty()) return;
		if (!MESH_QUEUE) {
			// Columns still being meshed are skipped and stay dirty in the queue, to be started
			// after their current job.
			for (Column column : meshQueue) if (!column.meshing) start(column);
			// Started columns have dirty false and leave the queue.
			meshQueue.removeIf(column -> !column.dirty);
			return;
		}
		// Keeps at most two jobs per mesh thread in flight.
		int room = meshThreads * 2 - inFlight;
		if (room <= 0) return;
		long[] values = new long[meshQueue.size()];
		for (int i = 0; i < values.length; i++) {
			Column column = meshQueue.get(i);
			// Columns already being meshed, or meshed but started less than HOLE_DELAY ticks ago,
			// sort last and are not started this tick.
			values[i] = column.meshing || column.meshed() && ticks - column.holedAt < HOLE_DELAY ? Long.MAX_VALUE
					: meshPriority(column.key, camX, camZ, column.meshed());
		}
		// FarOrder.first takes up to room positions with the lowest values.
		for (int i : FarOrder.first(values, room)) {
			if (values[i] != Long.MAX_VALUE) start(meshQueue.get(i));
		}
		meshQueue.removeIf(column -> !column.dirty);
	}

	/** The mesh queue's order: nearest first, and with {@link #FIRST_MESH_ORDER} every first mesh before any new one. */
	static long meshPriority(long key, double bx, double bz, boolean meshed) {
		// Scaling by 1024 keeps fractional priority in the long; 2.5 becomes 2560. With
		// FIRST_MESH_ORDER, adding 1 << 40 puts every remesh after every first mesh.
		return (long) (priority(key, bx, bz, 0, 0) * 1024) + (FIRST_MESH_ORDER && meshed ? 1L << 40 : 0);
	}

	/** Sends one column to the mesh workers, with its neighbours and the game's cubes over it. */
	private void start(Column column) {
		// dirty is cleared before the job runs, so a remesh during it queues the column again.
		column.dirty = false;
		column.meshing = true;
		column.holedAt = ticks;
		inFlight++;
		int width = column.width();
		int slot = gpu.slot(column.x * width, baseY(column), column.z * width, column.level);
		LongOpenHashSet holes = holesFor(column);
		FarMesher.Side[] sides = null, diagonals = null;
		int linked = 0;
		if (LINK_COLUMNS) {
			sides = new FarMesher.Side[4];
			diagonals = new FarMesher.Side[4];
			for (int side = 0; side < 4; side++) {
				Column next = neighbour(column, side);
				// A side counts as linked only if the neighbour has data; the bit is saved with
				// the result, so installs and arrivals can tell which sides need remeshing.
				if (next != null && next.sections != null) {
					sides[side] = side(next);
					linked |= 1 << side;
				}
				// The corners are, by index, (-x, -z), (+x, -z), (-x, +z) and (+x, +z).
				Column corner = places.get(column.level, column.x + ((side & 1) == 0 ? -1 : 1),
						column.z + (side < 2 ? -1 : 1));
				if (corner != null && corner.sections != null) diagonals[side] = side(corner);
			}
		}
		boolean pack = ShaderBlocks.packInUse();
		FarMesher.Job job = new FarMesher.Job(column.key, column.version, column.level, slot, column.x * width,
				column.z * width, column.bottom, column.sections, column.drops, sides, diagonals, holes,
				column.level <= TEXTURED, looks, faces, shaderIds, shade.clone(), white, column.packet,
				FarAtmosphere.smoothFrom(cruising), EarthView.cutsWater(pack));
		// version and links are captured now; upload compares this version with the column's
		// current one to drop stale meshes.
		int version = column.version, links = linked;
		meshers.execute(() -> {
			long begun = System.nanoTime();
			FarMesher.Built built = null;
			try {
				built = FarMesher.build(job);
				Timings.FAR_MESH.since(begun);
			} catch (RuntimeException failure) {
				PerfFailures.record(PerfFailures.Stage.FAR_MESH, failure);
				warn("Could not mesh far column " + job.key(), failure);
			}
			results.offer(new Result(column, version, slot, holes, links, built));
		});
	}

	private static FarMesher.Side side(Column column) {
		return new FarMesher.Side(column.sections, column.bottom, column.drops, column.packet);
	}

	/** The neighbour on a side, in {@link FarMesher#side} order: -z, +z, -x, +x. */
	@Nullable
	private Column neighbour(Column column, int side) {
		// side 0 is -z, 1 is +z, 2 is -x and 3 is +x.
		return places.get(column.level, column.x + (side == 2 ? -1 : side == 3 ? 1 : 0),
				column.z + (side == 0 ? -1 : side == 1 ? 1 : 0));
	}

	static int opposite(int side) {
		// Flips the lowest bit, pairing 0 with 1 and 2 with 3.
		return side ^ 1;
	}

	/** Uploads the meshes made, for at most {@code budget} nanoseconds (none: all of them). */
	private void upload(long budget) {
		if (gpu == null || results.isEmpty()) return;
		long begun = System.nanoTime();
		gpu.beginStamps();
		try {
			Result result;
			// A budget of 0 or less uploads every waiting result.
			while ((budget <= 0 || System.nanoTime() - begun < budget) && (result = results.poll()) != null) {
				inFlight--;
				Column column = result.column();
				column.meshing = false;
				FarMesher.Built built = result.built();
				// A result for a dropped column, a superseded version or a failed build only gives
				// its slot and memory back.
				if (column.dropped || result.version() != column.version || built == null) {
					gpu.freeSlot(result.slot());
					if (built != null) built.free();
					continue;
				}
				long start = System.nanoTime();
				try {
					install(column, result, built);
				} catch (RuntimeException failure) {
					PerfFailures.record(PerfFailures.Stage.FAR_UPLOAD, failure);
					warn("Could not upload far column " + column.key, failure);
				}
				Timings.FAR_UPLOAD.since(start);
			}
		} finally {
			gpu.endStamps();
		}
		uploading = results.size();
	}

	/** Puts a column's new mesh on the GPU in place of its old one. */
	private void install(Column column, Result result, FarMesher.Built built) {
		int width = column.width(), x0 = column.x * width, y0 = baseY(column), z0 = column.z * width;
		// The new buffers are uploaded before the old ones are freed, so the column's old mesh is
		// replaced only now.
		FarGpu.Allocation allocation = gpu.upload(built.quads(), built.counts(), built.grid());
		FarWaterBuffers.Mesh water = waterBuffers.upload(null, built.water(), x0, y0, z0);
		FarWaterBuffers.Mesh[] walls = new FarWaterBuffers.Mesh[4];
		for (int wall = 0; wall < 4; wall++) {
			FarMesher.Part part = built.waterWalls() == null ? null : built.waterWalls()[wall];
			walls[wall] = waterBuffers.upload(null, part, x0, y0, z0);
		}
		gpu.free(column.allocation);
		if (column.slot >= 0) gpu.freeSlot(column.slot);
		waterBuffers.free(column.water);
		for (int wall = 0; wall < 4; wall++) waterBuffers.free(column.walls[wall]);
		hole(holes, column.holes, -1);
		// The hole counts move from the old mesh's cubes to the new mesh's.
		hole(holes, result.holes(), 1);
		trackedBytes += built.bytes() - column.bytes;
		column.allocation = allocation;
		column.slot = result.slot();
		column.water = water;
		System.arraycopy(walls, 0, column.walls, 0, 4);
		column.holes = result.holes();
		column.bytes = built.bytes();
		column.builtVersion = result.version();
		column.linked = result.linked();
		// A neighbour that came while this mesh was made is linked with another one.
		if (LINK_COLUMNS) {
			for (int side = 0; side < 4; side++) {
				Column next = neighbour(column, side);
				// If a neighbour gained data after this job took its snapshot, the column is
				// remeshed to link with it.
				if ((column.linked & 1 << side) == 0 && next != null && next.sections != null) remesh(column);
			}
		}
		// The new slot carries on the fade the column is in.
		if (FADE && column.stamp != 0) gpu.stamp(column.slot, column.stamp, column.stampMerging);
		places.meshed(column);
		meshVersion++;
		markLevel(column.level);
	}

	/** The walk must look again from this level's parents down. */
	private void markLevel(int level) {
		// Raises the walk's restart level to the parent level, capped at MAX_LEVEL; for example
		// level 3 marks level 4.
		dirtyLevel = Math.max(dirtyLevel, Math.min(level + 1, Far.MAX_LEVEL));
	}

	static int baseY(Column column) {
		return column.bottom * column.width();
	}

	/// WALK

	/** What {@link #decide} makes of a place: the column shown and its fade, its finer columns visited, or merging back. */
	static final int SHOW = 1 << 4, DESCEND = 1 << 5, FADING = 1 << 6, MERGE = 1 << 7, FADE_MASK = 3;

	/**
	 * What stands for one place of the walk. Finer columns stand for it once it is refined and all
	 * four are meshed; while they first show, and across the hole's outer ring, it is drawn too,
	 * fading out as they fade in. When it is no longer refined they fade back out over it. With
	 * {@code apply} the column's own state follows (its fades stamped).
	 */
	private int decide(@Nullable Column column, int level, int x, int z, int bx, int bz, boolean parentFading, boolean apply) {
		boolean meshed = column != null && column.meshed();
		// Descent needs both refinement and all four children meshed, so a place never shows a gap
		// while its finer columns are missing.
		if (refined(level, x, z, bx, bz) && ready(level, x, z)) {
			if (column != null && (!column.split || column.merging) && apply) split(column);
			// The column fades out over the finer ones on the hole's outer ring, or until a fresh
			// split has run its course.
			boolean fading = FADE && meshed && (ring(level, x, z, bx, bz) || column.split && faded(column) < 1);
			return DESCEND | (fading ? SHOW | FarGpu.FADE_IN | FADING : 0);
		}
		// A place with no mesh shows nothing and the walk stops there.
		if (!meshed) return 0;
		if (column.split) {
			if (!column.merging && apply) merge(column);
			// During a merge the coarse column fades back in while its children, shown by visit,
			// fade out.
			if (FADE && faded(column) < 1) return SHOW | FarGpu.FADE_IN | MERGE;
			// Once the merge has finished, the column returns to plain showing.
			if (apply) unsplit(column);
		}
		// A column under a fading parent fades out; otherwise it shows without a fade.
		return SHOW | (parentFading ? FarGpu.FADE_OUT : FarGpu.NO_FADE);
	}

	/** Whether all four finer columns of a place are meshed. */
	private boolean ready(int level, int x, int z) {
		return level > finest && places.meshed(level - 1, 2 * x, 2 * z) && places.meshed(level - 1, 2 * x + 1, 2 * z)
				&& places.meshed(level - 1, 2 * x, 2 * z + 1) && places.meshed(level - 1, 2 * x + 1, 2 * z + 1);
	}

	/** Whether a place lies on the outer ring of its level's hole, where the two levels blend. */
	static boolean ring(int level, int x, int z, int bx, int bz) {
		// On the ring the column lies exactly hole(level) columns from the camera's column along x
		// or z, whichever is farther.
		return Math.max(Math.abs(x - Far.column(bx, level)), Math.abs(z - Far.column(bz, level))) == Far.hole(level);
	}

	/** How far through its fade a column's finer columns are, 0 to 1. */
	private float faded(Column column) {
		// The mask keeps the time difference positive if now wraps; 10 ticks into a 20-tick fade
		// gives 0.5. The max guards against a zero fade length.
		return ((FarGpu.now() - column.shownAt) & 0x7FF_FFFF) / (float) Math.max(1, fade.ticks(column.level));
	}

	private void split(Column column) {
		column.split = true;
		column.merging = false;
		stampFamily(column, false);
	}

	private void merge(Column column) {
		column.merging = true;
		stampFamily(column, true);
	}

	private void unsplit(Column column) {
		column.split = false;
		column.merging = false;
		stamp(column, 0, false);
	}

	/** Stamps a column and its four finer columns with one time, so both sides of a fade agree on it. */
	private void stampFamily(Column column, boolean merging) {
		// shownAt is set even without FADE, so faded still measures from it.
		int now = FarGpu.now();
		column.shownAt = now;
		if (!FADE) return;
		stamp(column, now, merging);
		for (int c = 0; c < 4; c++) {
			Column child = places.get(column.level - 1, 2 * column.x + (c & 1), 2 * column.z + (c >> 1));
			if (child != null) stamp(child, now, merging);
		}
	}

	private void stamp(Column column, int now, boolean merging) {
		column.stamp = now;
		column.stampMerging = merging;
		// Without a slot yet, the stamp waits in the column and install applies it.
		if (gpu != null && column.slot >= 0) gpu.stamp(column.slot, now, merging);
	}

	private void show(Column column, int fade) {
		column.walkFade = fade;
		shownAt[column.level].add(column);
	}

	/**
	 * Decides which column stands for each place. Kept whole while nothing it reads changed; else
	 * walked again from the coarsest level whose input changed, down from the coarsest columns or
	 * column by column.
	 */
	private void walk() {
		int bx = (int) Math.floor(camX), bz = (int) Math.floor(camZ), hole = Far.hole(), outer = Far.outer();
		// A running fade or a marked level sets the lowest level the walk must restart from.
		int restart = Math.max(dirtyLevel, fadingLevel);
		boolean full = finest != walkFinest || hole != walkHole || outer != walkOuter || zoomVersion != walkZoom;
		// Checks from coarse to fine whether the camera crossed a column at each level; a crossing
		// at the top makes the whole walk redo.
		for (int level = Far.MAX_LEVEL; level > finest && !full; level--) {
			if (columnAt(bx, bz, level) != walkColumns[level]) {
				if (level == Far.MAX_LEVEL) full = true;
				restart = Math.max(restart, level);
			}
		}
		// The walk is reused only if no input, level, fade or mesh has changed since the last one.
		if (!full && restart < finest && meshVersion == walkMeshes && REUSE_WALK) {
			keptWalks++;
			return;
		}
		// Without both coarse and partial walks, or with nothing to restart, the walk runs in
		// full.
		if (!COARSE_WALKS || !PARTIAL_WALKS || restart < finest) full = true;
		walkFinest = finest;
		walkHole = hole;
		walkOuter = outer;
		walkZoom = zoomVersion;
		walkMeshes = meshVersion;
		for (int level = Far.MAX_LEVEL; level >= Far.MIN_LEVEL; level--) walkColumns[level] = columnAt(bx, bz, level);
		dirtyLevel = -1;
		fadingLevel = -1;
		walkVersion++;
		if (!COARSE_WALKS) {
			for (ObjectArrayList<Column> level : shownAt) level.clear();
			flatWalk(bx, bz, true, null);
		} else {
			// A partial walk restarts at the marked level, but never below finest.
			int start = full ? Far.MAX_LEVEL : Math.max(restart, finest);
			if (full) {
				walks++;
				visits[Far.MAX_LEVEL].clear();
				int cx = Far.column(bx, Far.MAX_LEVEL), cz = Far.column(bz, Far.MAX_LEVEL);
				for (int z = cz - outer; z <= cz + outer; z++) {
					// A full walk visits the (2 * outer + 1)-square of coarsest places around the
					// camera.
					for (int x = cx - outer; x <= cx + outer; x++) visits[Far.MAX_LEVEL].add(visit(x, z, false));
				}
			} else {
				partialWalks++;
			}
			// Levels from start down are redone; coarser levels keep their shown columns.
			for (int level = 0; level <= start; level++) shownAt[level].clear();
			for (int level = start; level >= Far.MIN_LEVEL; level--) {
				// The next finer level's visits are cleared before this level fills them.
				if (level > Far.MIN_LEVEL) visits[level - 1].clear();
				// Levels below finest are not visited, but their visit lists are still emptied.
				if (level < finest) continue;
				LongArrayList todo = visits[level];
				for (int i = 0; i < todo.size(); i++) {
					long visit = todo.getLong(i);
					// z sits in bits 1 to 32; shifting left by 31 and arithmetically right by 32
					// brings it back with its sign.
					int x = (int) (visit >> 33), z = (int) (visit << 31 >> 32);
					visit(level, x, z, bx, bz, (visit & 1) != 0);
				}
			}
		}
		shown.clear();
		for (ObjectArrayList<Column> level : shownAt) {
			// Columns fading in are left out of shown, so their sides still count as open.
			for (Column column : level) if (column.walkFade != FarGpu.FADE_IN) shown.add(column.key);
		}
		if (CHECK_WALK) checkWalk(bx, bz);
	}

	private static int columnAt(int bx, int bz, int level) {
		return Far.column(bx, level) * 0x9E3779B1 ^ Far.column(bz, level);
	}

	/** A place to visit: x, z and whether the column over it fades. */
	static long visit(int x, int z, boolean fading) {
		// For example, x = 1, z = 2, fading gives (1 << 33) + (2 << 1) + 1 = 8589934597.
		return (long) x << 33 | (z & 0xFFFF_FFFFL) << 1 | (fading ? 1 : 0);
	}

	private void visit(int level, int x, int z, int bx, int bz, boolean parentFading) {
		Column column = places.get(level, x, z);
		int made = decide(column, level, x, z, bx, bz, parentFading, true);
		if ((made & SHOW) != 0) show(column, made & FADE_MASK);
		timed(column);
		// While merging, the meshed children are shown fading out, and the walk does not visit
		// below them.
		if ((made & MERGE) != 0 && level - 1 >= finest) {
			for (int c = 0; c < 4; c++) {
				Column child = places.get(level - 1, 2 * x + (c & 1), 2 * z + (c >> 1));
				if (child != null && child.meshed()) show(child, FarGpu.FADE_OUT);
			}
		} else if ((made & DESCEND) != 0 && level > Far.MIN_LEVEL) {
			for (int c = 0; c < 4; c++) visits[level - 1].add(visit(2 * x + (c & 1), 2 * z + (c >> 1), (made & FADING) != 0));
		}
	}

	/**
	 * The walk column by column: every held column, coarsest first, is shown when each column over
	 * it lets the walk down to it. Fills {@link #shownAt}, or with a map just says what it would show.
	 */
	private void flatWalk(int bx, int bz, boolean apply, @Nullable Long2IntOpenHashMap out) {
		if (apply) walks++;
		int outer = Far.outer(), cx = Far.column(bx, Far.MAX_LEVEL), cz = Far.column(bz, Far.MAX_LEVEL);
		List<List<Column>> byLevel = new ArrayList<>();
		for (int level = 0; level <= Far.MAX_LEVEL; level++) byLevel.add(new ArrayList<>());
		for (Column column : columns.values()) byLevel.get(column.level).add(column);
		for (int level = Far.MAX_LEVEL; level >= finest; level--) {
			for (Column column : byLevel.get(level)) {
				// Each held column is tested against the chain of places above it rather than
				// walked down from the top.
				int reached = reached(level, column.x, column.z, bx, bz, outer, cx, cz);
				if (reached < 0) continue;
				int fade;
				if (reached == 2) {
					if (!column.meshed()) continue;
					fade = FarGpu.FADE_OUT;
				} else {
					int made = decide(column, level, column.x, column.z, bx, bz, reached == 1, apply);
					if ((made & SHOW) == 0) continue;
					fade = made & FADE_MASK;
					if (apply) timed(column);
				}
				if (out != null) out.put(column.key, fade);
				else show(column, fade);
			}
		}
	}

	/** Whether the walk comes down to a place: -1 not, 0 yes, 1 under a fading column, 2 as a finer column merging back. */
	private int reached(int level, int x, int z, int bx, int bz, int outer, int cx, int cz) {
		// At the top, the place must lie within outer of the camera's coarsest column.
		if (level == Far.MAX_LEVEL) return Math.abs(x - cx) <= outer && Math.abs(z - cz) <= outer ? 0 : -1;
		int up = reached(level + 1, x >> 1, z >> 1, bx, bz, outer, cx, cz);
		// Under a merge the walk stops one level below, so only the merging children themselves
		// are reached.
		if (up < 0 || up == 2) return -1;
		int made = decide(places.get(level + 1, x >> 1, z >> 1), level + 1, x >> 1, z >> 1, bx, bz, up == 1, false);
		return (made & DESCEND) != 0 ? (made & FADING) != 0 ? 1 : 0 : (made & MERGE) != 0 ? 2 : -1;
	}

	/** Notes a fade running in time over a column, so the walk looks again until it ends. */
	private void timed(@Nullable Column column) {
		// fadingLevel keeps the walk restarting from this level until the fade is complete.
		if (FADE && column != null && column.split && faded(column) < 1) fadingLevel = Math.max(fadingLevel, column.level);
	}

	/** Checks the walk just made against a full one, column by column. */
	private void checkWalk(int bx, int bz) {
		Long2IntOpenHashMap full = new Long2IntOpenHashMap();
		flatWalk(bx, bz, false, full);
		Long2IntOpenHashMap made = new Long2IntOpenHashMap();
		for (ObjectArrayList<Column> level : shownAt) for (Column column : level) made.put(column.key, column.walkFade);
		// The two walks must agree on every shown key and its fade; a difference is counted and
		// logged.
		if (!full.equals(made)) {
			walkMismatches++;
			warn("Far walk differs from a full walk: " + made.size() + " columns shown against " + full.size(), null);
		}
	}

	/// PICK

	/**
	 * The faces of a box the camera may see, as a mask of face groups: the six directions, and the
	 * walls toward the sides in {@code open} (a bit per side, {@link FarMesher#side} order), each
	 * widened by {@code margin} and the up and down faces by {@code drop} more.
	 */
	static int mask(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
			double cx, double cy, double cz, double margin, double drop, int open) {
		// Each face group is kept unless the camera lies more than margin beyond the box on the
		// side that hides it. For example, bit 1 is cleared only when the camera is lower than the
		// bottom less drop and margin.
		int mask = 0;
		if (cy < maxY + margin) mask |= 1;
		if (cy > minY - drop - margin) mask |= 1 << 1;
		if (cz < maxZ + margin) mask |= 1 << 2;
		if (cz > minZ - margin) mask |= 1 << 3;
		if (cx < maxX + margin) mask |= 1 << 4;
		if (cx > minX - margin) mask |= 1 << 5;
		// A wall is kept only on an open side, and only when the camera is within margin of that
		// boundary or beyond it outward.
		if ((open & 1) != 0 && cz < minZ + margin) mask |= 1 << FarMesher.FIRST_WALL;
		if ((open & 2) != 0 && cz > maxZ - margin) mask |= 1 << FarMesher.FIRST_WALL + 1;
		if ((open & 4) != 0 && cx < minX + margin) mask |= 1 << FarMesher.FIRST_WALL + 2;
		if ((open & 8) != 0 && cx > maxX - margin) mask |= 1 << FarMesher.FIRST_WALL + 3;
		return mask;
	}

	/** The sides of a column whose neighbour of its level is not shown, so its walls show instead. */
	private int open(Column column) {
		int open = 0;
		for (int side = 0; side < 4; side++) {
			long next = Far.key(column.level, column.x + (side == 2 ? -1 : side == 3 ? 1 : 0),
					column.z + (side == 0 ? -1 : side == 1 ? 1 : 0));
			// A side counts as open when the same-level neighbour is not shown, even if finer or
			// coarser columns cover that ground.
			if (!shown.contains(next)) open |= 1 << side;
		}
		return open;
	}

	/** The far projection: the game's with its near plane at 8 and its far plane at {@link #depthFar}. */
	private static Matrix4f far(Matrix4f projection) {
		return FarPlainDepth.projection(projection);
	}

	/**
	 * Keeps the shown columns the view can see, in groups under each coarsest column, nearest group
	 * first, with the faces each shows. Kept while its inputs stay.
	 */
	private void pick(class_4184 camera, class_4604 frustum, Matrix4f modelView, Matrix4f projection, boolean lod) {
		FrustumAccess access = (FrustumAccess) (Object) frustum;
		double px = camX, py = camY, pz = camZ;
		// With VIEW_MARGIN the camera snaps down to the grid; x = 13.7 becomes 8. The pick is then
		// reused while the camera stays in that cell.
		if (VIEW_MARGIN) {
			px = Math.floor(px / MARGIN) * MARGIN;
			py = Math.floor(py / MARGIN) * MARGIN;
			pz = Math.floor(pz / MARGIN) * MARGIN;
		}
		if (!CACHE_PICK) pickState.invalidate();
		// The pick is kept when the snapped camera, the frustum, the walk and mesh versions, the
		// finest level, the hole size and the lod flag all match.
		if (!pickState.changed(px, py, pz, camera.method_23767(), access.lordalix$matrix(), access.lordalix$camX(),
				access.lordalix$camY(), access.lordalix$camZ(), walkVersion, meshVersion, finest, Far.hole(), lod)) {
			keptPicks++;
			return;
		}
		frustum(modelView, projection);
		// 8 * √3 ≈ 13.9 blocks, the farthest the real camera can be from its snapped corner.
		double margin = VIEW_MARGIN ? MARGIN * Math.sqrt(3) : 0;
		candidates.clear();
		for (ObjectArrayList<Column> level : shownAt) candidates.addAll(level);
		pickOrder.clear(candidates.size());
		for (Column column : candidates) {
			// Columns are grouped by the coarsest column over them, and groups are ordered by that
			// column's centre distance.
			int shift = Far.MAX_LEVEL - column.level, top = Far.width(Far.MAX_LEVEL);
			int tx = column.x >> shift, tz = column.z >> shift;
			double dx = (tx + 0.5) * top - camX, dz = (tz + 0.5) * top - camZ;
			// The group's place breaks ties, so the columns of one group stay together.
			pickOrder.add(Math.sqrt(dx * dx + dz * dz) + ((tx * 31 + tz) & 0xFFFF) * 1e-6, column.id);
		}
		// Ids are below nextId, so the order can carry over between picks while idEpoch stays the
		// same.
		if (REUSE_ORDER) pickOrder.sortFrom(idEpoch, nextId);
		else pickOrder.sort();
		tree.clear(CULL_TREE);
		long group = Long.MIN_VALUE;
		int outerNode = -1;
		boolean grouped = false;
		Column[] ordered = new Column[candidates.size()];
		for (int k = 0; k < ordered.length; k++) {
			Column column = ordered[k] = candidates.get(pickOrder.index(k));
			int shift = Far.MAX_LEVEL - column.level;
			long top = Far.key(Far.MAX_LEVEL, column.x >> shift, column.z >> shift);
			if (top != group) {
				if (grouped) tree.close(outerNode);
				outerNode = tree.open();
				grouped = true;
				group = top;
			}
			int width = column.width();
			tree.own(k, column.x * width, column.minY, column.z * width, (column.x + 1) * width, column.maxY,
					(column.z + 1) * width);
		}
		if (grouped) tree.close(outerNode);
		// The tree settles whole groups as outside, inside or partly inside, so only the partial
		// ones need testing column by column.
		tree.classify(view, camX, camY, camZ, margin, curvature);
		picked.clear();
		pickedNear.clear();
		pickedWater.clear();
		double reach = FarLod.nearReach();
		long signature = lod ? 1 : 0;
		pickedCount = 0;
		for (int k = 0; k < ordered.length; k++) {
			Column column = ordered[k];
			byte state = tree.state(k);
			int width = column.width();
			double minX = column.x * width, minZ = column.z * width, maxX = minX + width, maxZ = minZ + width;
			double drop = EarthView.drop(minX, maxX, minZ, maxZ, camX, camZ, margin, curvature);
			// Groups wholly outside are skipped; partial ones are tested box by box, widened by
			// the margin and lowered by the curvature drop.
			if (state == FarCullTree.OUTSIDE || state == FarCullTree.PARTLY && !view.testAab(
					(float) (minX - margin - camX), (float) (column.minY - margin - drop - camY), (float) (minZ - margin - camZ),
					(float) (maxX + margin - camX), (float) (column.maxY + margin - camY), (float) (maxZ + margin - camZ))) {
				continue;
			}
			int open = open(column);
			// The mask uses the snapped camera widened by the margin, so it stays valid for any
			// real camera in that snap cell.
			int mask = mask(minX, column.minY, minZ, maxX, column.maxY, maxZ, px, py, pz, margin, drop, open);
			if (CHECK_MASK) {
				int exact = mask(minX, column.minY, minZ, maxX, column.maxY, maxZ, camX, camY, camZ, 0, drop, open);
				// The widened mask must include every group the exact mask includes; any exact bit
				// it lacks is a mismatch.
				if ((mask & exact) != exact) {
					maskMismatches++;
					warn("Far face mask " + Integer.toBinaryString(mask) + " misses " + Integer.toBinaryString(exact & ~mask)
							+ " of column " + column.key, null);
				}
			}
			column.pickMask = mask;
			pickedCount++;
			// near compares the horizontal distance from the camera to the column's square, 0 when
			// the camera stands above it, with the near pass's reach.
			boolean near = Math.max(0, Math.hypot(Math.max(0, Math.max(minX - camX, camX - maxX)),
					Math.max(0, Math.max(minZ - camZ, camZ - maxZ)))) < reach;
			// Under lod, FarNearSkip may leave near columns out of the main list; they can still
			// go to the near list.
			if (!lod || !FarNearSkip.ENABLED || !FarNearSkip.dropped(minX, column.minY, minZ, maxX, column.maxY, maxZ,
					camX, camY, camZ, reach)) {
				picked.add(column);
				// The signature mixes each drawn column's id, slot, fade and mask in order, so an
				// equal signature means the same draw list and the recording can be reused.
				signature = signature * 0x9E3779B97F4A7C15L + (column.id * 31L + column.slot) * 8 + column.walkFade;
				signature = signature * 31 + mask;
			}
			if (lod && near) pickedNear.add(column);
			int walls = 0;
			// A wall is drawn only where the side is open and a wall mesh exists.
			for (int wall = 0; wall < 4; wall++) if ((open & 1 << wall) != 0 && column.walls[wall] != null) walls |= 1 << wall;
			column.waterWalls = walls;
			// Columns fading in have no water drawn, and their sides don't count as open to others
			// either.
			if (column.walkFade != FarGpu.FADE_IN && (column.water != null || walls != 0)) pickedWater.add(column);
		}
		// Sorting by region groups water meshes that share an offset, so water() sets it once per
		// run.
		if (FarWaterBuffers.BATCH) pickedWater.sort((a, b) -> Long.compare(waterRegion(a), waterRegion(b)));
		// Any change of signature, or MASK_CHANGES being off, invalidates the recorded ranges.
		if (!MASK_CHANGES || signature != pickSignature) recordValid = false;
		pickSignature = signature;
	}

	/** The view for the pick and the settled count: the far projection times the model view. */
	private void frustum(Matrix4f modelView, Matrix4f projection) {
		farView.set(far(projection)).mul(modelView);
		view.set(farView, false);
		viewSet = true;
		// The camera at the time the frustum was set is kept, so count can test boxes against this
		// view later.
		viewX = camX;
		viewY = camY;
		viewZ = camZ;
	}

	private static long waterRegion(Column column) {
		int width = column.width();
		// Water meshes in the same x, z and y regions sort next to each other.
		return region(FarWaterBuffers.region(column.x * width), FarWaterBuffers.region(column.z * width)) * 31
				+ FarWaterBuffers.region(baseY(column));
	}

	/// FRAME

	/** Starts a frame: counts it, polls the GPU timers and uploads meshes for a few milliseconds. */
	public void beginFrame() {
		if (closed) return;
		frames++;
		FarGpuTimers.frame();
		drawCount.begin();
		plainDepthUsed = false;
		FarGovernor.drawn();
		if (ensureGpu()) upload(UPLOAD_NANOS);
	}

	/** Makes the GPU side on first use, on the render thread; false when this context can't draw far terrain. */
	private boolean ensureGpu() {
		if (gpu != null) return true;
		// The GPU side is made only on the render thread; once it has failed it is never tried
		// again.
		if (gpuFailed || !RenderSystem.isOnRenderThread()) return false;
		try {
			if (!FarGpu.supported()) {
				gpuFailed = true;
				LordaLixMod.LOGGER.warn("This OpenGL context can't draw far terrain; it stays off");
				return false;
			}
			gpu = new FarGpu();
			gpu.looks(looks);
			gpu.fadeTicks(fade.table());
			// Face shading is read from the client per direction once the GPU side exists.
			for (class_2350 direction : DIRECTIONS) shade[direction.method_10146()] = world.client().method_24852(direction, true);
			findWhite();
			return true;
		} catch (RuntimeException failure) {
			gpuFailed = true;
			PerfFailures.record(PerfFailures.Stage.FAR_SHADER, failure);
			LordaLixMod.LOGGER.error("Far terrain could not start on the GPU; it stays off", failure);
			return false;
		}
	}

	/** Where untextured water reads its texture: the middle of a sprite that is nearly white. */
	private void findWhite() {
		class_1058 sprite = FarFaces.sprite(class_2960.method_60655("minecraft", "block/snow"));
		// A quarter of the sprite is trimmed from each side, leaving its central half, so sampling
		// never reaches neighbouring sprites.
		float du = (sprite.method_4577() - sprite.method_4594()) / 4, dv = (sprite.method_4575() - sprite.method_4593()) / 4;
		white = new float[] {sprite.method_4594() + du, sprite.method_4593() + dv, sprite.method_4577() - du,
				sprite.method_4575() - dv};
	}

	/** Draws the far terrain: in its own depth under a shader pack that reads it, else in its own depth target or the game's. */
	public void draw(class_4184 camera, class_4604 frustum, Matrix4f modelView, Matrix4f projection) {
		if (closed || !ensureGpu()) return;
		long begun = System.nanoTime();
		// The camera is taken again for each frame; tick only sets it once per tick.
		cameraPos = camera.method_19326();
		camX = cameraPos.field_1352;
		camY = cameraPos.field_1351;
		camZ = cameraPos.field_1350;
		projM11 = projection.m11();
		projM00 = projection.m00();
		boolean pack = ShaderBlocks.packInUse(), lod = pack && FarLod.active();
		double height = camY - ground((int) Math.floor(camX), (int) Math.floor(camZ));
		// A metresPerBlock of 0 or below passes a scale of 0 to EarthView.curvature.
		curvature = EarthView.curvature(height, metresPerBlock > 0 ? 1 / metresPerBlock : 0, pack);
		gpu.curvature(curvature);
		gpu.atmosphere(FarAtmosphere.blend(height));
		long walking = System.nanoTime();
		gpu.beginStamps();
		try {
			walk();
		} finally {
			gpu.endStamps();
		}
		pick(camera, frustum, modelView, projection, lod);
		Timings.FAR_WALK.since(walking);
		// With nothing picked, no GPU timer or draw is started at all.
		if (picked.isEmpty() && pickedNear.isEmpty()) return;
		long timer = FarGpuTimers.begin("far terrain");
		int ranges = 0;
		// The recorded ranges are replayed only if they were recorded for exactly this pick.
		boolean replay = REUSE_DRAWS && recordValid && recorded == pickSignature;
		if (replay) replays++;
		try {
			if (lod) {
				ranges = drawOwnDepth(ShaderBlocks.voxyPatch(), modelView, projection, replay);
			} else if (!pack && PLAIN_DEPTH && gpu.preciseReady() && plainDepth.begin(projection)) {
				gpu.plainDepth(projection);
				try {
					ranges = window(false, null, modelView, plainDepth.projection(), false, false, picked, replay, true);
				} finally {
					gpu.plainDepth(null);
					plainDepth.end();
				}
				plainDepthUsed = true;
			} else {
				gpu.plainDepth(null);
				// NEAR_GROUND copies the game's block depth, so far terrain fills in only where no
				// block was drawn.
				boolean ground = NEAR_GROUND && FarBlockDepth.copy();
				ranges = window(pack, pack ? ShaderBlocks.voxyPatch() : null, modelView, far(projection), false, ground,
						picked, replay, true);
			}
		} finally {
			FarGpuTimers.end(timer, ranges, -1);
		}
		drawCount.submitted(ranges);
		Timings.FAR_DRAW.since(begun);
	}

	/** Under a shader pack that reads far terrain's own depth: the far pass, in two phases when it can, the water's floor, then the near pass. */
	private int drawOwnDepth(@Nullable FarShaders.PackPatch patch, Matrix4f modelView, Matrix4f projection, boolean replay) {
		Matrix4f far = FarLod.project(new Matrix4f(projection));
		int ranges = 0;
		FarLod.beginDraw(modelView, camX, camY, camZ);
		try {
			if (!picked.isEmpty()) {
				// The two-phase path runs only when both the GPU and the pack support a pre-pass;
				// otherwise one window draws and records.
				ranges = gpu.prepassReady(patch) && FarLod.prepassReady() ? twoPhase(patch, modelView, far, replay)
						: window(true, patch, modelView, far, false, false, picked, replay, true);
			}
		} finally {
			FarLod.endDraw();
		}
		if (!pickedWater.isEmpty() && FarLod.beginDeepen(modelView)) {
			try {
				// The water goes into the pack's own depth pass, offset through FarLod.
				water(FarLod::offset);
			} finally {
				FarLod.endDeepen();
			}
		}
		if (!pickedNear.isEmpty()) {
			boolean ground = NEAR_GROUND && FarBlockDepth.copy();
			// The near pass is neither replayed nor recorded, so it never overwrites the main
			// pick's recording.
			ranges += window(true, patch, modelView, projection, true, ground, pickedNear, false, false);
		}
		return ranges;
	}

	/** The depth pre-pass and the shading pass after it; the hidden cull settles which ranges the second pass draws. */
	private int twoPhase(@Nullable FarShaders.PackPatch patch, Matrix4f modelView, Matrix4f far, boolean replay) {
		int ranges = 0;
		twoPhase++;
		gpu.phase(FarGpu.PREPASS);
		try {
			FarLod.beginPrepass();
			// When replaying, the ranges shown last frame are played first, then the hidden cull
			// works out the rest from the faces texture, and those are played after.
			if (replay && FarHiddenCull.TWO_PHASE && begin(true, patch, modelView, far, false, false)) {
				if (gpu.playLastShown(recording)) {
					int rest = gpu.restAfterFirst(recording, FarLod.facesTexture(), FarLod.width(), FarLod.height(),
							modelView, far, shiftX(), shiftY(), shiftZ());
					if (rest != 0 && begin(true, patch, modelView, far, false, false)) gpu.playCommands(recording, rest);
				} else {
					fill(picked, true, false);
				}
			} else {
				window(true, patch, modelView, far, false, false, picked, replay, true);
			}
			FarLod.beginShade();
			gpu.phase(FarGpu.SHADE);
			// The hidden cull settles from the pre-pass's faces which ranges the shading pass
			// draws.
			gpu.cullHidden(recording, FarLod.facesTexture(), FarLod.width(), FarLod.height(), modelView, far,
					shiftX(), shiftY(), shiftZ());
			// The shading pass draws the same ranges the pre-pass recorded.
			ranges = window(true, patch, modelView, far, false, false, picked, FarGpu.REPLAY && recordValid, false);
			gpu.cullDone();
			FarLod.endShade();
		} finally {
			// The phase is set back to one pass even if a draw throws.
			gpu.phase(FarGpu.ONE_PASS);
		}
		return ranges;
	}

	private float shiftX() {
		// The offset from the camera the ranges were recorded at to the camera now, so recorded
		// boxes can be replayed from a moved camera.
		return (float) (recordX - camX);
	}

	private float shiftY() {
		return (float) (recordY - camY);
	}

	private float shiftZ() {
		return (float) (recordZ - camZ);
	}

	private boolean begin(boolean pack, @Nullable FarShaders.PackPatch patch, Matrix4f modelView, Matrix4f projection,
			boolean near, boolean ground) {
		// When no program builds, the failure is recorded only once, and each later draw returns
		// false quietly.
		if (gpu.begin(pack, patch, modelView, projection, cameraPos, shade, frames, near, ground)) return true;
		if (!shaderFailed) {
			shaderFailed = true;
			PerfFailures.record(PerfFailures.Stage.FAR_SHADER, new IllegalStateException("No far terrain program builds"));
		}
		return false;
	}

	/** One window of draws: the ranges recorded for this pick again, or the columns added afresh; the ranges drawn. */
	private int window(boolean pack, @Nullable FarShaders.PackPatch patch, Matrix4f modelView, Matrix4f projection,
			boolean near, boolean ground, ObjectArrayList<Column> list, boolean replay, boolean record) {
		// An empty list or a program that fails to build draws nothing and reports 0 ranges.
		if (list.isEmpty() || !begin(pack, patch, modelView, projection, near, ground)) return 0;
		fill(list, replay, record);
		return gpu.ranges;
	}

	/** Fills an open window and ends it. */
	private void fill(ObjectArrayList<Column> list, boolean replay, boolean record) {
		if (replay) {
			// The query cull replays first where enabled; otherwise the recording is played, and
			// if that fails the open window is ended here.
			if (FarQueryCull.ENABLED && gpu.playQueried(recording, shiftX(), shiftY(), shiftZ())) return;
			if (!gpu.play(recording)) gpu.end();
			return;
		}
		if (record) {
			gpu.record(recording);
			// Boxes are stored relative to this camera, so later replays need only the shift from
			// it.
			recordX = camX;
			recordY = camY;
			recordZ = camZ;
		}
		int bound = FarGpu.NO_FADE;
		// Columns are drawn grouped by fade, so the fade uniform changes at most twice per window.
		for (int fade : new int[] {FarGpu.NO_FADE, FarGpu.FADE_OUT, FarGpu.FADE_IN}) {
			for (Column column : list) {
				if (column.walkFade != fade || column.allocation == null) continue;
				if (bound != fade) {
					gpu.fade(fade);
					bound = fade;
				}
				int width = column.width();
				gpu.add(column.allocation, column.pickMask, (float) (column.x * width - recordX),
						(float) (column.minY - recordY), (float) (column.z * width - recordZ),
						(float) ((column.x + 1) * width - recordX), (float) (column.maxY - recordY),
						(float) ((column.z + 1) * width - recordZ));
			}
		}
		gpu.end();
		// Only a finished recording is tied to the current signature.
		if (record) {
			recorded = pickSignature;
			recordValid = true;
		}
	}

	/// WATER

	/** Sets the offset of the water meshes drawn next, from the camera. */
	@FunctionalInterface
	interface Offset {
		void set(float x, float y, float z);
	}

	/** Draws the far water after the game's translucent blocks. */
	public void drawWater(class_4184 camera, Matrix4f modelView, Matrix4f projection) {
		if (closed || gpu == null || pickedWater.isEmpty()) return;
		long begun = System.nanoTime();
		long timer = FarGpuTimers.begin("far water");
		cameraPos = camera.method_19326();
		boolean pack = ShaderBlocks.packInUse();
		try {
			if (pack && FarLod.active() && FarLod.beginWater()) {
				// The draw's reach keeps the game's near plane but moves the far plane out to
				// depthFar.
				layer(modelView, reach(projection), false);
				FarLod.endWater(modelView, () -> water(FarLod::offset));
			} else {
				// The curved water shader is used only with the Earth view on, some curvature, and
				// no shader pack.
				layer(modelView, reach(projection), EarthView.ENABLED && curvature > 0 && !pack);
			}
		} finally {
			FarGpuTimers.end(timer);
			Timings.FAR_WATER.since(begun);
		}
	}

	/** The game's projection with its far plane out at {@link #depthFar} and its near plane where it was. */
	static Matrix4f reach(Matrix4f game) {
		// For the usual perspective matrix, m22 = (f + n) / (n - f) and m32 = 2fn / (n - f), so
		// m32 / (m22 - 1) recovers n. Both terms are then rebuilt with far set to depthFar.
		float near = game.m32() / (game.m22() - 1), far = depthFar();
		return new Matrix4f(game).m22((far + near) / (near - far)).m32(2 * far * near / (near - far));
	}

	/** Draws the water as the game draws its own translucent blocks, or with the curved water shader. */
	private void layer(Matrix4f modelView, Matrix4f projection, boolean curved) {
		class_1921 layer = class_1921.method_23583();
		// The translucent layer's state is set up here and cleared in the finally block, even if
		// drawing throws.
		layer.method_23516();
		try {
			class_5944 shader = curved ? FarWaterShader.get() : null;
			if (shader != null) {
				class_5944 own = shader;
				RenderSystem.setShader(() -> own);
			} else {
				// Without the curved shader, whatever shader the layer set is used, and nothing is
				// drawn if there is none.
				shader = RenderSystem.getShader();
			}
			if (shader == null) return;
			shader.method_60897(class_293.class_5596.field_27382, modelView, projection, class_310.method_1551().method_22683());
			class_284 bend = shader.method_34582("EarthCurvature");
			if (bend != null) bend.method_1251(curvature);
			shader.method_34586();
			class_284 offset = shader.field_29482;
			water((x, y, z) -> {
				if (offset != null) {
					offset.method_1249(x, y, z);
					offset.method_1300();
				}
			});
			// The offset is reset to zero so later draws with this shader are not shifted.
			if (offset != null) offset.method_1249(0, 0, 0);
			shader.method_34585();
		} finally {
			layer.method_23518();
		}
	}

	/** Draws the picked water meshes, setting the offset for each run that shares one (each mesh without {@link #FAST_WATER}). */
	private void water(Offset offset) {
		waterBuffers.begin();
		boolean first = true;
		int lastX = 0, lastY = 0, lastZ = 0;
		for (Column column : pickedWater) {
			int width = column.width();
			int x = column.x * width, y = baseY(column), z = column.z * width;
			if (FarWaterBuffers.BATCH) {
				// With batching, meshes are offset from their region rather than their own corner,
				// so neighbours share one offset.
				x = FarWaterBuffers.region(x);
				y = FarWaterBuffers.region(y);
				z = FarWaterBuffers.region(z);
			}
			// Part -1 is the surface mesh and parts 0 to 3 are the walls picked as open.
			for (int part = -1; part < 4; part++) {
				FarWaterBuffers.Mesh mesh = part < 0 ? column.water
						: (column.waterWalls & 1 << part) != 0 ? column.walls[part] : null;
				if (mesh == null) continue;
				// Pending draws are flushed before the offset changes, since they were meant for
				// the old one.
				if (first || !FAST_WATER || x != lastX || y != lastY || z != lastZ) {
					waterBuffers.flush();
					offset.set((float) (x - cameraPos.field_1352), (float) (y - cameraPos.field_1351),
							(float) (z - cameraPos.field_1350));
					first = false;
					lastX = x;
					lastY = y;
					lastZ = z;
				}
				waterBuffers.draw(mesh);
			}
		}
		waterBuffers.end();
	}

	/// QUERIES

	/** The far terrain's own depth drawn this frame, or 0. */
	public int plainDepthTexture() {
		return plainDepthUsed ? plainDepth.texture() : 0;
	}

	/** The projection {@link #plainDepthTexture} was drawn under, for the game's projection; the game's when none was. */
	public Matrix4f plainDepthProjection(Matrix4f game) {
		return plainDepthUsed ? FarPlainDepth.projection(game) : game;
	}

	/** The columns wanted around block (bx, bz) that stand for their place and are not meshed yet. */
	static int unsettled(int bx, int bz, int finest, int hole, int outer, LongPredicate meshed) {
		int[] count = {0};
		Far.around(bx, bz, finest, hole, outer, key -> {
			// Counts only the columns that stand for their place and are not yet meshed.
			if (!Far.refined(Far.level(key), Far.x(key), Far.z(key), bx, bz, finest) && !meshed.test(key)) count[0]++;
		});
		return count[0];
	}

	/** Takes in, asks for, meshes and uploads at once, and says how many columns around block (x, z) still miss. */
	public int settle(int x, int z) {
		if (closed) return 0;
		// Runs one tick's work without a lead or heading, then uploads every finished mesh with no
		// time budget.
		pump(null, 0, 0);
		if (ensureGpu()) upload(0);
		return unsettled(x, z, finest, Far.hole(), Far.outer(), key -> {
			Column column = columns.get(key);
			return column != null && column.meshed();
		});
	}

	/** How much of the fog's reach the air allows at block z: less where a block spans more real ground than the haze reaches. */
	public float hazeScale(double z) {
		// An unset, zero, negative or infinite scale leaves the fog as it is. For example, if the
		// ground per block times fogEnd comes to 240 000 m, the scale is 0.5.
		if (!(metresPerBlock > 0) || !Double.isFinite(metresPerBlock)) return 1f;
		double ground = new MercatorGrid(metresPerBlock).groundMetresPerBlock(z);
		return (float) Math.min(1.0, HAZE_METRES / (ground * fogEnd()));
	}

	/** How much the far terrain bends away with the Earth's curvature this frame. */
	public float curvature() {
		return curvature;
	}

	public double metresPerBlock() {
		return metresPerBlock;
	}

	/** The finest held column with data over a block, or null. */
	@Nullable
	private Column finestAt(int x, int z) {
		// Levels are tried from finest to coarsest, so the most detailed column with data wins.
		for (int level = Far.MIN_LEVEL; level <= Far.MAX_LEVEL; level++) {
			Column column = places.get(level, Far.column(x, level), Far.column(z, level));
			if (column != null && column.sections != null) return column;
		}
		return null;
	}

	private static int cell(Column column, int x, int z) {
		int width = column.width();
		// floorMod keeps negative blocks inside the column, and the shift by level turns blocks
		// into cells of 2^level blocks.
		return (Math.floorMod(z, width) >> column.level) * 16 + (Math.floorMod(x, width) >> column.level);
	}

	/** Whether the water at a block is open sea: 1 when it is, 0 when it is not, -1 while no far column tells. */
	public int sea(int x, int z, int seaLevel) {
		Column column = finestAt(x, z);
		if (column == null) return -1;
		int cell = cell(column, x, z), cx = cell & 15, cz = cell >> 4;
		int row = column.packet != null ? column.packet.top(cell, state -> !state.method_26215())
				: FarMesher.top(column.sections, cx, cz, false);
		if (row < 0) return 0;
		class_2680 state = column.packet != null ? column.packet.block(cx, row, cz) : FarMesher.at(column.sections, row, cx, cz);
		int v = Far.voxel(column.level);
		// The surface is the row's bottom plus how much of the voxel the block fills, less the
		// cell's drop.
		double surface = baseY(column) + (row + Far.fill(state)) * v - column.drops[cell] / 256.0;
		return sea(FarMesher.seeThrough(state), surface, v, seaLevel);
	}

	/** Open sea: the top is water whose surface lies at sea level, give or take a voxel. */
	static int sea(boolean water, double surface, int voxel, int seaLevel) {
		// For example, sea level 62 and voxel 4 accept a see-through top whose surface lies
		// between 58 and 68.
		return water && Math.abs(surface - (seaLevel + 1)) <= voxel + 1 ? 1 : 0;
	}

	/** Moves on whenever the shown columns change, so a reader of {@link #forEachTop} knows to read again. */
	public int topsVersion() {
		return walkVersion;
	}

	/** Hands every shown column's square and highest block to {@code top}. */
	public void forEachTop(Top top) {
		for (ObjectArrayList<Column> level : shownAt) {
			for (Column column : level) {
				// Columns fading in are skipped, so each place is reported once.
				if (column.walkFade == FarGpu.FADE_IN) continue;
				int width = column.width();
				// The ceiling of maxY, so a partly filled top block still counts.
				top.accept(column.x * width, column.z * width, width, (int) Math.ceil(column.maxY));
			}
		}
	}

	/// COUNTERS

	/** Counts the columns standing for their place that are meshed, overall and in the last view. */
	private void count() {
		// Runs every fifth tick; the view test uses the view from the last pick.
		if (ticks % 5 != 0) return;
		int all = 0, done = 0, seen = 0, doneSeen = 0;
		for (int i = 0; i < wanted.length; i++) {
			if (!ideal[i]) continue;
			long key = wanted[i];
			int level = Far.level(key), x = Far.x(key), z = Far.z(key);
			Column column = places.get(level, x, z);
			boolean meshed = column != null && column.meshed();
			all++;
			if (meshed) done++;
			if (!viewSet) continue;
			// A missing column borrows its parent's height span, or -64 to 320 when neither is
			// held.
			Column under = column != null ? column : places.get(Math.min(level + 1, Far.MAX_LEVEL), x >> 1, z >> 1);
			double low = under != null ? under.minY : -64, high = under != null ? under.maxY : 320;
			int width = Far.width(level);
			if (view.testAab((float) (x * width - viewX), (float) (low - viewY), (float) (z * width - viewZ),
					(float) ((x + 1) * width - viewX), (float) (high - viewY), (float) ((z + 1) * width - viewZ))) {
				seen++;
				if (meshed) doneSeen++;
			}
		}
		// An empty set counts as fully settled; for example, 30 of 40 gives 75.
		settled = all == 0 ? 100 : done * 100 / all;
		settledInView = seen == 0 ? 100 : doneSeen * 100 / seen;
	}

	public int drawnCount() {
		return pickedCount;
	}

	public int columnCount() {
		return columns.size();
	}

	public int settledPercent() {
		return settled;
	}

	public int settledInViewPercent() {
		return settledInView;
	}

	/** The bytes the meshes hold on the GPU. */
	public long vertexBytes() {
		if (TRACK_BYTES) return trackedBytes;
		long bytes = 0;
		// Summing over every column gives the same figure as the tracked count, only more slowly.
		for (Column column : columns.values()) bytes += column.bytes;
		return bytes;
	}

	public int drawnRanges() {
		return drawCount.ranges();
	}

	public int queryHiddenRanges() {
		return gpu == null ? 0 : gpu.queryHidden();
	}

	/** Columns the server sent again with something changed. */
	public int replacedCount() {
		return replaced;
	}

	/** The stand-ins held, and those asked for. */
	public String previews() {
		return previewsHeld + " stand-ins (" + previewsAsked.size() + " asked)";
	}

	public PerfState perfState() {
		return new PerfState(columns.size(), drawnCount(), settled, settledInView, vertexBytes(), drawnRanges(),
				queryHiddenRanges(), replaced, previewsHeld, asked.size(), inFlight + meshQueue.size(), uploading,
				walks, partialWalks, keptWalks, keptPicks, replays, walkMismatches, maskMismatches);
	}

	public int twoPhaseFrames() {
		return twoPhase;
	}

	/// LIFECYCLE

	/** The shader pack's block ids changed: the look table follows and every column meshes again. */
	public void shadersChanged(@Nullable Object2IntMap<class_2680> ids) {
		shaderIds = ids;
		looks.rebind(ids);
		// Every column with data is remeshed, and the kept pick and recorded ranges are thrown
		// away, since both depend on the block ids.
		for (Column column : columns.values()) if (column.sections != null) remesh(column);
		pickState.invalidate();
		recordValid = false;
	}

	/** Stops the workers and frees everything held, on the render thread. */
	public void close() {
		if (closed) return;
		closed = true;
		// The workers are stopped first, then the queues and columns are cleared, and the GPU
		// resources are freed last.
		decoder.shutdownNow();
		meshers.shutdownNow();
		results.close();
		arrivals.clear();
		decoded.clear();
		columns.clear();
		places.clear();
		holes.clear();
		meshQueue.clear();
		for (ObjectArrayList<Column> level : shownAt) level.clear();
		picked.clear();
		pickedNear.clear();
		pickedWater.clear();
		recording.close();
		if (gpu != null) gpu.close();
		gpu = null;
		waterBuffers.close();
		plainDepth.close();
		FarGpuTimers.close();
		FarGovernor.left();
	}

	/** Logs a warning at most every ten seconds. */
	private void warn(String message, @Nullable Throwable failure) {
		long now = System.currentTimeMillis();
		// One warning every ten seconds at most; later ones in that window are simply dropped.
		if (now - lastWarning < 10_000) return;
		lastWarning = now;
		if (failure == null) LordaLixMod.LOGGER.warn(message);
		else LordaLixMod.LOGGER.warn(message, failure);
	}
}
