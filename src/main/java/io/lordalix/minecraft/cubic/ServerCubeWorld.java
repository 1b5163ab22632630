package io.lordalix.minecraft.cubic;

import io.lordalix.geography.MissingTerrainException;
import io.lordalix.geography.globe.NamedThreads;
import io.lordalix.geography.globe.TickShare;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.far.FarServer;
import io.lordalix.minecraft.cubic.gen.CubeGenerator;
import io.lordalix.minecraft.cubic.jet.JetStream;
import io.lordalix.minecraft.cubic.net.CubePayloads;
import io.lordalix.minecraft.cubic.net.Throttle;
import io.lordalix.minecraft.platform.Platform;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_156;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1944;
import net.minecraft.class_1948;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3610;
import net.minecraft.class_4076;
import net.minecraft.class_5218;
import net.minecraft.class_5819;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side cubic world: a {@link CubeGenerator} behind a save file, fed to
 * the players who look this way.
 *
 * <p>All the world state here — the cube cache, the cube queue, the above-
 * ground maps — is touched only from the server thread; cubes are built on a
 * small pool of worker threads, which is where the expensive work (generation,
 * surface survey, light) happens.
 */
public final class ServerCubeWorld extends CubeWorld {
  /** How many cube requests may be in flight at once. */
  private static final int MAX_PENDING = 384;

  /** How many freshly built cubes adopted per tick, at most. */
  private static final int MAX_ADOPT_PER_TICK = 768;

  /** How many cubes we may stream to one player per tick. */
  private static final int SEND_CUBES_PER_TICK = 160;

  /** Cubes we may light per tick. */
  private static final int LIGHT_PER_TICK = 16;

  /**
   * Shared by every world, so worker thread numbers keep counting up.
   */
  private static final AtomicInteger THREADS = new AtomicInteger();

  private final class_3218 server;
  private final CubeGenerator generator;
  private final CubeStorage storage;
  private final CubeCodec codec;
  private final ExecutorService workers;
  private final FarServer far;

  /** Cubes requested but not yet handed over. */
  private final LongOpenHashSet pending = new LongOpenHashSet();

  /** When each failing cube may next be tried, by tick. */
  private final Long2IntOpenHashMap retryAt = new Long2IntOpenHashMap();

  /** How many generation attempts have failed since startup. */
  private int failures;

  /** How many cubes the workers have read or generated so far. */
  private final LongAdder generated = new LongAdder();

  /** How many requests were dropped because no one still wanted them. */
  private final LongAdder dropped = new LongAdder();

  /**
   * When a generation failure was last logged; logging every failed cube
   * would bury the log.
   */
  private int lastFailureLog = Integer.MIN_VALUE / 2;

  /** Built cubes ready to adopt, in completion order. */
  private final ConcurrentLinkedQueue<Ready> ready = new ConcurrentLinkedQueue<>();

  private final Map<UUID, Watcher> watchers = new HashMap<>();

  /**
   * Every player's cube position as {@code x, y, z} triples, and the reach
   * around them, republished by the server thread once a tick so workers can
   * tell whether a request is still wanted without touching live player data.
   */
  private volatile int[] wantedAround = new int[0];
  private volatile int wantedH;
  private volatile int wantedV;

  /** Surface cells of flying players; requests among them are always wanted. */
  private volatile LongSet[] wantedSurfaces = new LongSet[0];

  /** Requests a worker dropped because no one still wanted them. */
  private final ConcurrentLinkedQueue<Long> droppedKeys = new ConcurrentLinkedQueue<>();

  /** Blocks changed on the server thread, flushed to watchers as batches once a tick. */
  private final Set<class_2338> changed = new HashSet<>();

  /** Columns whose TOP(X,Z) changed, flushed to watchers as updates. */
  private final LongOpenHashSet changedColumns = new LongOpenHashSet();

  /** Computed light, per cube. */
  private final Long2ObjectOpenHashMap<Lit> light = new Long2ObjectOpenHashMap<>();

  /** How often each cube's light went stale; a result computed against an
   * older stamp is not used. */
  private final Long2IntOpenHashMap lightStamps = new Long2IntOpenHashMap();

  /** Cubes whose light was asked for, in order of asking. */
  private final LongLinkedOpenHashSet lightWanted = new LongLinkedOpenHashSet();
  /**
   * Cubes handed to a worker for lighting and not yet taken back.
   */
  private final LongOpenHashSet lightPending = new LongOpenHashSet();
  /**
   * Light results from workers, taken in by lightCubes.
   */
  private final ConcurrentLinkedQueue<Lit> lit = new ConcurrentLinkedQueue<>();

  /** Cubes needing their spawning done on the server thread. */
  private final LongOpenHashSet unpopulated = new LongOpenHashSet();

  /** Entities of loaded cubes still waiting to be placed into the world. */
  private final Long2ObjectOpenHashMap<List<class_2487>> unplacedEntities = new Long2ObjectOpenHashMap<>();

  /**
   * Counts tickCubes runs; retry waits and failure logging are measured in it.
   */
  private int ticks;
  private boolean closed;

  /** Set by a system property: every player counts as deep underground. */
  private static final boolean ALL_BURIED =
      Boolean.getBoolean("lordalix.cubic.buried");

  /** Columns this close to a player are built even when buried. */
  private static final int NEAR = 3;

  private static final int COVER = 16;

  private final ColumnSurveys surveys;

  /** Whether any watcher is flying over the surface this tick. */
  private boolean anyFlying;

  /** The encoded all-stone section sent in place of buried cubes not yet built. */
  private final byte[] standIn;

  /** Cubes at or above this height hold sky builds, which are sent to
   * players travelling above the terrain. */
  static final int SKY_CUBE = 560;

  /** How far sky builds are sent, horizontally and vertically, in cubes. */
  static final int SKY_REACH = 64;
  static final int SKY_REACH_V = 8;

  /** Sky cubes that hold anything: listed from the save at start, and added
   * to as blocks are placed. */
  private final LongOpenHashSet skyBuilds = new LongOpenHashSet();

  /** Spacing, in blocks, and timeout, in seconds, of the ground reads in
   * {@link #readyGround}. */
  private static final int READY_REACH = 128;
  private static final int READY_SECONDS = 30;

  /** A cube a worker has read or built, or the failure to make it, to adopt
   * on the server thread. */
  private record Ready(long key, int x, int y, int z, @Nullable class_2826 section,
      List<class_2487> blockEntities, List<class_2487> entities,
      boolean saved, boolean edited, boolean surface, boolean kept,
      @Nullable RuntimeException failure, int open) {}

  /** Light computed for one cube, or <em>null</em> values if lighting
   * failed, with the stamp it was computed against. */
  private record Lit(long key, int stamp, @Nullable byte[] values) {}

  /** A player on whose behalf we stream cubes. */
  private static final class Watcher {
    final class_3222 player;
    /** Cubes sent to this player. */
    final LongOpenHashSet sent = new LongOpenHashSet();
    /** Buried cubes this player was sent a stone stand-in for. */
    final LongOpenHashSet stood = new LongOpenHashSet();

    /** Whether this player is deep underground. */
    boolean deep;

    /** Whether this player is flying over the surface. */
    boolean flying;

    /** The last ground height found under this player. */
    int ground = Integer.MIN_VALUE;

    /** Surface cubes planned for this player while flying. */
    LongSet surface = LongSets.EMPTY_SET;

    /** Order in which cubes around this player are requested and sent. */
    final SurfaceFlight.Plan plan = new SurfaceFlight.Plan();
    int planX;
    int planY;
    int planZ;
    int planSector;

    /** The offsets the surface plan was last built for. */
    @Nullable
    CubeOffsets planOffsets;

    /** Columns whose tops were sent to this player. */
    final LongOpenHashSet columns = new LongOpenHashSet();
    /** Block changes observed this tick, batched for this player. */
    final List<CubePayloads.Change> changes = new ArrayList<>();

    Watcher(class_3222 player) {
      this.player = player;
    }
  }

  public ServerCubeWorld(class_3218 level, CubeGenerator generator) {
    super(level);
    this.server = level;
    this.generator = generator;
    generator.attach(level);
    this.codec = new CubeCodec(level.method_30349().method_30530(class_7924.field_41236));
    class_2378<class_1959> biomes = level.method_30349().method_30530(class_7924.field_41236);
    this.standIn = CubeCodec.sectionBytes(new class_2826(
        new class_2841(class_2248.field_10651, class_2246.field_10340.method_9564(), class_2841.class_6563.field_34569),
        new class_2841(biomes.method_40295(), biomes.method_40290(class_1972.field_9451), class_2841.class_6563.field_34570)));
    this.storage = new CubeStorage(class_2874.method_12488(level.method_27983(),
        level.method_8503().method_27050(class_5218.field_24188)).resolve("cubes"));
    storage.onProblem(problem -> {
      problemNotes.add(problemNote(problem));
      // Read through far() because a problem may be reported before the far field is assigned; the
      // null check covers that.
      FarServer far = far();
      if (far != null) {
        far.savesLost();
      }
    });
    this.far = new FarServer(generator, storage, codec,
        level.method_30349().method_30530(class_7924.field_41236));
    // For example, 8 processors give 4 workers, 4 give 2, and 2 or fewer give 1.
    int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 2));
    this.workers = Executors.newFixedThreadPool(threads,
        NamedThreads.numbered("Earth cube worker", THREADS, 4));
    this.surveys = new ColumnSurveys(SurfaceFlight.ENABLED, ALL_BURIED, workers,
        (column, gx, gz) -> ColumnSurvey.of(column, gx, gz, generator, storage,
            SurfaceFlight.ENABLED));
    // List the saved sky cubes in the background.
    workers.execute(() -> {
      try {
        long[] sky = storage.savedFrom(SKY_CUBE).toLongArray();
        if (sky.length > 0) {
          // skyBuilds belongs to the server thread, so the listing is handed there.
          server.method_8503().execute(() -> skyBuilds.addAll(LongArrayList.wrap(sky)));
        }
      } catch (IOException | RuntimeException failure) {
        LordaLixMod.LOGGER.error("Could not list builds in the sky", failure);
      }
    });
  }

  public CubeGenerator generator() {
    return generator;
  }

  public FarServer far() {
    return far;
  }

  @Override
  protected int baselineTop(int x, int z) {
    try {
      return generator.skyTopY(x, z);
    } catch (MissingTerrainException missing) {
      // Missing terrain reports the lowest possible top.
      return Integer.MIN_VALUE;
    }
  }

  @Override
  protected void topChanged(int x, int z, int oldTop, int top) {
    changedColumns.add(CubeKey.column(x >> 4, z >> 4));
    // Tops are block heights turned into cube layers by an arithmetic shift, which floors
    // negatives: for example, -1 >> 4 is -1.
    int low = Math.min(oldTop, top) >> 4;
    int high = Math.max(oldTop, top) >> 4;
    // Stale at most 64 cube layers below the higher top.
    if (high - low > 64) {
      low = high - 64;
    }
    // One extra layer above and below, and the neighbouring columns, are marked stale because each
    // cube's light is computed from its 3×3×3 neighbourhood.
    for (int cy = low - 1; cy <= high + 1; cy++) {
      for (int dz = -1; dz <= 1; dz++) {
        for (int dx = -1; dx <= 1; dx++) {
          staleLight(CubeKey.pack((x >> 4) + dx, cy, (z >> 4) + dz));
        }
      }
    }
  }

  @Override
  protected void onStateStored(Cube cube, class_2338 pos, class_2680 old, class_2680 state) {
    // Remember sky cubes that now hold a block.
    if (cube.y >= SKY_CUBE && !state.method_26215()) {
      skyBuilds.add(cube.key);
    }
    // Light is marked stale only when the change can alter light.
    if (old.method_26213() != state.method_26213()
        || CubeLight.opacity(old) != CubeLight.opacity(state)) {
      staleLightAround(cube.x, cube.y, cube.z);
    }
  }

  @Override
  protected void onRewritten(Cube cube) {
    staleLightAround(cube.x, cube.y, cube.z);
    long column = CubeKey.column(cube.x, cube.z);
    for (Watcher watcher : watchers.values()) {
      // Removing a cube from sent makes send deliver it again, with its column's tops.
      if (watcher.sent.remove(cube.key)) {
        watcher.columns.remove(column);
      }
    }
  }

  @Override
  protected void forget(Cube cube) {
    super.forget(cube);
    light.remove(cube.key);
    lightStamps.remove(cube.key);
  }

  @Override
  public void blockChanged(class_2338 pos) {
    if (Cubic.TRACE) {
      LordaLixMod.LOGGER.info("cubic: server change at {} (cube loaded: {})", pos, cubes.containsKey(CubeKey.ofBlock(pos)));
    }
    // Changes in cubes not loaded are ignored.
    if (cubes.containsKey(CubeKey.ofBlock(pos))) {
      changed.add(pos.method_10062());
    }
  }

  /** Asks for a cube on a worker thread; the cube, or a note of failure,
   * comes back in {@code ready}. {@code always} keeps the request even if no
   * player still wants the cube by the time a worker gets to it. Returns
   * whether a request was queued. */
  private boolean request(long key, boolean always) {
    // Returns false without queueing for a closed world, a loaded cube, one already in flight, or
    // one still inside its retry wait.
    if (closed || cubes.containsKey(key) || pending.contains(key)) {
      return false;
    }
    // The retry wait is measured in ticks of tickCubes; once it has passed, the entry is removed
    // and the cube is asked for again.
    if (retryAt.containsKey(key)) {
      if (ticks < retryAt.get(key)) return false;
      retryAt.remove(key);
    }
    pending.add(key);
    int x = CubeKey.x(key);
    int y = CubeKey.y(key);
    int z = CubeKey.z(key);
    workers.execute(() -> {
      TickShare.giveWay();
      // The wanted check runs on the worker, against the last published snapshot. A dropped key
      // cannot leave pending here, because pending belongs to the server thread; it goes back
      // through droppedKeys instead.
      if (!always && !wanted(x, y, z)) {
        droppedKeys.add(key);
        dropped.increment();
      } else {
        // Every request that is not dropped posts exactly one Ready, either a cube or a failure,
        // and adoptReady clears pending for it.
        ready.add(produce(key, x, y, z));
        generated.increment();
      }
    });
    return true;
  }

  /** Whether any player still wants {@code x, y, z}. Reads only the published
   * snapshots, so it is safe on any thread. */
  private boolean wanted(int x, int y, int z) {
    // The published fields are read once into locals, so one call works on a single array even if
    // the server thread republishes meanwhile.
    LongSet[] surfaces = wantedSurfaces;
    if (surfaces.length > 0) {
      long key = CubeKey.pack(x, y, z);
      for (LongSet surface : surfaces) {
        if (surface.contains(key)) {
          return true;
        }
      }
    }
    int[] at = wantedAround;
    int h = wantedH;
    int v = wantedV;
    // Entries are triples; the bound i + 2 < length never reads past the last full triple.
    for (int i = 0; i + 2 < at.length; i += 3) {
      if (CubeOffsets.within(x - at[i], y - at[i + 1], z - at[i + 2], h, v)) {
        return true;
      }
    }
    return false;
  }

  /** Loads or generates the cube. */
  private Ready produce(long key, int x, int y, int z) {
    try {
      class_2487 saved = storage.read(key);
      if (saved != null) {
        CubeCodec.Decoded decoded = codec.read(saved);
        // For a saved cube, edited means the tag lacks the untouched flag, and surface means it
        // still carries the unpopulated flag. kept is false because a saved cube never needs to be
        // marked dirty again.
        return new Ready(key, x, y, z, decoded.section(), decoded.blockEntities(),
            CubeCodec.tags(saved, "entities"), true, !saved.method_10577("untouched"),
            saved.method_10577("unpopulated"), false, null, openFaces(decoded.section()));
      }
    } catch (IOException | RuntimeException failure) {
      LordaLixMod.LOGGER.error("Could not read saved cube {}; regenerating it",
          CubeKey.toString(key), failure);
    }
    try {
      List<class_2487> blockEntities = new ArrayList<>();
      List<class_2487> entities = new ArrayList<>();
      class_2826 section = generator.generate(x, y, z, blockEntities, entities);
      int[] band = surfaceBand(x, z);
      // band[0] is one layer below the ground layer, so surface picks the cube holding the ground.
      // Generated cubes inside the band are kept (stored on unload); those outside are simply made
      // again when needed.
      boolean surface = band[0] + 1 == y;
      return new Ready(key, x, y, z, section, blockEntities, entities,
          false, false, surface, y >= band[0] && y <= band[1], null,
          openFaces(section));
    } catch (RuntimeException failure) {
      // A Ready with a null section is the failure note; adoptReady turns it into a delayed retry.
      return new Ready(key, x, y, z, null, List.of(), List.of(), false, false, false, false, failure, 0);
    }
  }

  /** Loads or builds a cube now, synchronously, and adopts it; <em>null</em>
   * if it could not be made. */
  @Nullable
  public Cube loadNow(int x, int y, int z) {
    long key = CubeKey.pack(x, y, z);
    Cube cube = cubes.get(key);
    if (cube != null) {
      return cube;
    }
    // This runs on the calling thread. Adoption clears pending for the key, and a worker result
    // for the same cube arriving later is ignored because the cube is already loaded.
    adoptReady(produce(key, x, y, z));
    return cubes.get(key);
  }

  /**
   * Builds (or loads) the 3×3×3 cubes around the given point synchronously,
   * and adopts them.
   */
  public void loadAround(class_2338 pos) {
    int cx = pos.method_10263() >> 4;
    int cy = pos.method_10264() >> 4;
    int cz = pos.method_10260() >> 4;
    for (int dx = -1; dx <= 1; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        for (int dz = -1; dz <= 1; dz++) {
          loadNow(cx + dx, cy + dy, cz + dz);
        }
      }
    }
  }

  /**
   * Whether the 3×3×3 neighbourhood around the given point is built and
   * adopted. Requests whatever is missing as it looks, so it can be
   * repeated until it comes back true.
   */
  public boolean readyAround(class_2338 pos) {
    int cx = pos.method_10263() >> 4;
    int cy = pos.method_10264() >> 4;
    int cz = pos.method_10260() >> 4;
    boolean ready = true;
    for (int dx = -1; dx <= 1; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        for (int dz = -1; dz <= 1; dz++) {
          long key = CubeKey.pack(cx + dx, cy + dy, cz + dz);
          if (!cubes.containsKey(key)) {
            ready = false;
            request(key, true);
          }
        }
      }
    }
    return ready;
  }

  /**
   * Reads the ground height on a 3×3 grid around the given point, spaced
   * {@link #READY_REACH} blocks apart, in the background. Completes when all
   * reads are done or have failed, or after {@link #READY_SECONDS} seconds.
   */
  public CompletableFuture<Void> readyGround(int x, int z) {
    CompletableFuture<?>[] parts = new CompletableFuture[9];
    for (int i = 0; i < parts.length; i++) {
      // The nine reads cover offsets -1, 0, +1 times READY_REACH on each axis. For example, i = 0
      // is (x - 128, z - 128) and i = 8 is (x + 128, z + 128).
      int px = x + ((i % 3) - 1) * READY_REACH;
      int pz = z + ((i / 3) - 1) * READY_REACH;
      parts[i] = CompletableFuture.runAsync(() -> generator.surfaceY(px, pz),
          class_156.method_27958());
    }
    // handle swallows any failed read, so the future always completes normally. The timeout
    // completes it anyway after READY_SECONDS.
    return CompletableFuture.allOf(parts)
        .handle((ready, missing) -> (Void) null)
        .completeOnTimeout(null, READY_SECONDS, TimeUnit.SECONDS);
  }

  // A short-lived chunk ticket, to load a chunk that is being waited for.
  private static final class_3230<class_1923>
      LANDING = class_3230.method_20628("lordalix_landing",
          Comparator.comparingLong(class_1923::method_8324), 100);
  private static final int SAVED_BELOW = 1;

  /** Cubes pregenerated since the last flush. */
  private int pregenerated;

  /**
   * Whether the chunk at the given block position is loaded; if not, asks
   * for it with a {@link #LANDING} ticket.
   */
  public boolean chunkLoaded(int x, int z) {
    int cx = class_4076.method_18675(x);
    int cz = class_4076.method_18675(z);
    if (server.method_14178().method_21730(cx, cz) != null) {
      return true;
    }
    class_1923 chunk = new class_1923(cx, cz);
    server.method_14178().method_17297(LANDING, chunk, SAVED_BELOW, chunk);
    return false;
  }

  /** The cube layers from just below the ground up to the sky top at this
   * column. */
  private int[] surfaceBand(int cubeX, int cubeZ) {
    // The column is sampled at its centre block, 8 in from the cube corner.
    int x = (cubeX << 4) + 8;
    int z = (cubeZ << 4) + 8;
    int ground = generator.surfaceY(x, z) >> 4;
    // The band's top is at least ground + 1, so it always holds three or more layers. For example,
    // surfaceY 70 and skyTopY 100 give ground layer 4 and band 3..6; with skyTopY 40 it is 3..5.
    return new int[] {ground - 1, Math.max(ground + 1, generator.skyTopY(x, z) >> 4)};
  }

  /**
   * Generates the cubes of a column's surface band that are not saved yet,
   * and stores them on the server thread.
   */
  public void pregenerate(int cubeX, int cubeZ) {
    if (closed) {
      return;
    }
    int[] band = surfaceBand(cubeX, cubeZ);
    LongArrayList keys = new LongArrayList();
    List<class_2487> tags = new ArrayList<>();
    for (int y = band[0]; y <= band[1]; y++) {
      long key = CubeKey.pack(cubeX, y, cubeZ);
      try {
        // Cubes already saved, or whose save cannot be read, are skipped rather than overwritten.
        if (storage.read(key) != null) {
          continue;
        }
      } catch (IOException failure) {
        continue;
      }
      List<class_2487> blockEntities = new ArrayList<>();
      List<class_2487> entities = new ArrayList<>();
      class_2826 section = generator.generate(cubeX, y, cubeZ, blockEntities, entities);
      class_2487 tag = codec.writeGenerated(cubeX, y, cubeZ, section, blockEntities);
      // The ground layer is flagged the same way produce marks surface cubes, so its animals are
      // spawned once it is loaded.
      if (y == band[0] + 1) {
        tag.method_10556("unpopulated", true);
      }
      if (!entities.isEmpty()) {
        class_2499 list = new class_2499();
        list.addAll(entities);
        tag.method_10566("entities", list);
      }
      keys.add(key);
      tags.add(tag);
    }
    if (tags.isEmpty()) {
      return;
    }
    server.method_8503().execute(() -> {
      if (closed) {
        return;
      }
      // A cube loaded into the world in the meantime is left alone.
      for (int i = 0; i < tags.size(); i++) {
        long key = keys.getLong(i);
        // A cube already in the world is the newer copy and is written on its own unload, so the
        // pregenerated tag is not put for it.
        if (!cubes.containsKey(key)) {
          try {
            storage.put(key, tags.get(i));
          } catch (IOException failure) {
            LordaLixMod.LOGGER.error("Could not store cube {}",
                CubeKey.toString(key), failure);
          }
        }
      }
      // Flush once every 2048 pregenerated cubes.
      pregenerated += tags.size();
      // The counter lives on the server thread, and only these tasks touch it.
      if (pregenerated >= 2048) {
        pregenerated = 0;
        storage.flushLater();
      }
    });
  }

  /** Server thread: takes a freshly built cube into the world. */
  private void adoptReady(Ready result) {
    // Pending is cleared first, so after a failure the cube can be requested again once its wait
    // is over.
    pending.remove(result.key);
    if (cubes.containsKey(result.key)) {
      return;
    }
    if (result.section == null) {
      // Retry the cube later rather than on every tick.
      if (retryAt.size() > 8192) retryAt.clear();
      // Failing cubes wait 100 ticks, five seconds at the normal 20 ticks per second. The map is
      // emptied past 8192 entries to bound it, which lets those cubes be retried at once.
      retryAt.put(result.key, ticks + 100);
      failures++;
      // At most one warning per 200 ticks. lastFailureLog starts at MIN_VALUE / 2, so the first
      // failure always logs and ticks - lastFailureLog cannot overflow: 0 - MIN_VALUE / 2 is 2^30.
      if (ticks - lastFailureLog > 200) {
        lastFailureLog = ticks;
        LordaLixMod.LOGGER.warn("Could not generate cube {} ({} failures so far); retrying",
            CubeKey.toString(result.key), failures, result.failure);
      }
      return;
    }
    Cube cube = new Cube(result.x, result.y, result.z, result.section);
    cube.modified = true;
    // Only freshly generated cubes inside the surface band are dirty. Saved cubes are already on
    // disk, and others are regenerated on demand.
    cube.dirty = !result.saved && result.kept;
    cube.edited = result.edited;
    if (result.surface) {
      unpopulated.add(result.key);
    }
    if (!result.entities.isEmpty()) {
      unplacedEntities.put(result.key, result.entities);
    }
    for (class_2487 tag : result.blockEntities) {
      // Each block entity is rebuilt against the state already in the section; entries that do not
      // yield one are dropped.
      class_2338 pos = class_2586.method_38239(tag);
      class_2586 entity = class_2586.method_11005(pos,
          cube.get(pos.method_10263(), pos.method_10264(), pos.method_10260()), tag,
          server.method_30349());
      if (entity != null) {
        cube.blockEntities.put(pos, entity);
      }
    }
    adopt(cube);
    surveys.openBehind(cube.x, cube.y, cube.z, result.open, quietCap());
    // Hand the new section to the point-of-interest storage.
    server.method_19494().method_19510(
        class_4076.method_18676(cube.x, cube.y, cube.z), cube.section);
    CubicPoiClaims.reclaim(server, class_4076.method_18676(cube.x, cube.y, cube.z));
    refreshTops(cube);
    // Neighbours lit before this cube was loaded saw a null slot for it, so their light is marked
    // stale now.
    staleLightAround(cube.x, cube.y, cube.z);
  }

  /** The view distance in cubes, clamped to between 2 and 12. */
  private int horizontalRadius() {
    return Math.max(2, Math.min(12, server.method_8503().method_3760().method_14568()));
  }

  /** Notes about damaged or unreadable saves, to tell operators in game. */
  private final ConcurrentLinkedQueue<class_2561> problemNotes = new ConcurrentLinkedQueue<>();

  /** A tick later than this counts as late. */
  private static final long LATE_NANOS = 100_000_000L;
  private static final int SPAWN_BAND = 64;

  private static class_2561 problemNote(CubeStorage.Problem problem) {
    String name = problem.file().getFileName().toString();
    String text = problem.keptAs() != null
        ? "Earth Platform: the save file " + name + " was damaged. It was kept as "
            + problem.keptAs().getFileName()
            + " and its area is being generated again; see the log."
        : "Earth Platform: could not read the save file " + name
            + ". It was left as it is, and edits in its area are not saved"
            + " until the game restarts; see the log.";
    return class_2561.method_43470(text).method_27692(class_124.field_1061);
  }

  /** Tells operators and the host, in game, about save problems. */
  private void tellProblems() {
    MinecraftServer host = server.method_8503();
    List<class_3222> told = new ArrayList<>();
    for (class_3222 player : host.method_3760().method_14571()) {
      // Notes stay queued until an operator or the host is online to receive them.
      if (player.method_5687(2) || host.method_19466(player.method_7334())) {
        told.add(player);
      }
    }
    if (told.isEmpty()) {
      return;
    }
    class_2561 note;
    while ((note = problemNotes.poll()) != null) {
      for (class_3222 player : told) {
        player.method_43496(note);
      }
    }
  }

  /** Server tick: adopt finished cubes and stream cubes to watchers. */
  public void tick() {
    if (closed) {
      return;
    }
    if (!problemNotes.isEmpty()) {
      tellProblems();
    }
    noteLateness();
    long start = System.nanoTime();
    try {
      tickCubes();
    } finally {
      Timings.SERVER_TICK.since(start);
    }
  }

  /** Lets the generation pool know when the server tick runs late. */
  private void noteLateness() {
    MinecraftServer host = server.method_8503();
    if (host.method_3816() && class_156.method_648() - host.method_3826() > LATE_NANOS) {
      TickShare.late();
    }
  }

  private void tickCubes() {
    ticks++;
    // Adoption is capped per tick; the rest stay queued for the next tick.
    for (int i = 0; i < MAX_ADOPT_PER_TICK; i++) {
      Ready result = ready.poll();
      if (result == null) {
        break;
      }
      adoptReady(result);
    }
    // Clear the requests the workers dropped.
    Long key;
    // Dropped keys are cleared after adoption, so pending only ever loses keys here on the server
    // thread.
    while ((key = droppedKeys.poll()) != null) {
      pending.remove(key);
    }
    surveys.drain(ticks);
    far.nearWaiting(!pending.isEmpty());
    int h = horizontalRadius();
    // Vertical reach, in cubes.
    int v = 6;
    syncWatchers();
    List<Watcher> order = new ArrayList<>(watchers.values());
    boolean flying = false;
    for (int i = 0; i < order.size(); i++) {
      Watcher watcher = order.get(i);
      if (JetStream.outrunsTerrain(watcher.player)) {
        // Too fast for terrain to keep up: no surface plan.
        land(watcher);
      } else {
        watcher.deep = deep(watcher);
        plan(watcher, h, v);
        flying |= watcher.flying;
      }
    }
    anyFlying = flying;
    // Published two cubes wider than the send range, matching the unload reach, so a request near
    // the edge is not dropped as the player moves.
    publishWanted(h + 2, v + 2);
    // Serve in turn, rotating who gets served first, and share the request
    // budget between players.
    if (order.size() > 1) {
      // For example, with three watchers on tick 7, the list rotates by 1, so each player gets
      // first pick every third tick.
      Collections.rotate(order, ticks % order.size());
    }
    // For example, with 84 pending and three watchers, each may start (384 - 84) / 3 = 100
    // requests. The floor of 8 still holds when pending is full, but requestAround also stops at
    // MAX_PENDING.
    int share = Math.max(8, (MAX_PENDING - pending.size()) / Math.max(1, order.size()));
    for (Watcher watcher : order) {
      int cx = watcher.player.method_31477() >> 4;
      int cy = watcher.player.method_31478() >> 4;
      int cz = watcher.player.method_31479() >> 4;
      if (JetStream.outrunsTerrain(watcher.player)) {
        // Above the terrain only sky builds are sent.
        sendSkyBuilds(watcher, cx, cy, cz);
        if (ticks % 10 == 0) {
          // A reach of one cube drops almost all terrain cubes while the player is above the
          // terrain; nearby sky builds are kept.
          unsend(watcher, 1, 1, cx, cy, cz, true, Integer.MAX_VALUE);
        }
        continue;
      }
      requestAround(watcher, cx, cz, share, SurfaceFlight.surveyCap(watcher.flying, true));
      int cap = SurfaceFlight.surveyCap(watcher.flying, false);
      send(watcher, cx, cz, cap);
      // Cubes out of range are unsent every ten ticks.
      if (ticks % 10 == 0) {
        // Unsending uses one cube more than the plan's reach, so cubes on the edge are not sent
        // and unsent back and forth.
        unsend(watcher, h + 1, v + 1, cx, cy, cz, false, cap);
      }
    }
    flushChanges();
    far.tick(server.method_18456());
    lightCubes();
    if (ticks % 20 == 0) {
      populate();
    }
    if (ticks % 40 == 0) {
      unloadUnwatched(h + 2, v + 2);
    }
    randomTicks(v);
  }

  /** Whether the player was sent the cube holding this block. */
  public boolean sentTo(class_3222 player, int x, int y, int z) {
    Watcher watcher = watchers.get(player.method_5667());
    // The entry for a UUID may belong to an earlier player object (after respawn), so the object
    // itself must match.
    return watcher != null && watcher.player == player
        && watcher.sent.contains(CubeKey.pack(x >> 4, y >> 4, z >> 4));
  }

  private void syncWatchers() {
    Set<UUID> present = new HashSet<>();
    for (class_3222 player : server.method_18456()) {
      present.add(player.method_5667());
      Watcher watcher = watchers.get(player.method_5667());
      // A watcher is kept only while it holds this very player object; otherwise it is replaced
      // and its sent sets start empty.
      if (watcher != null && watcher.player == player) {
        continue;
      }
      // A brand-new player, or one who has respawned with a fresh object.
      watchers.put(player.method_5667(), new Watcher(player));
    }
    watchers.keySet().retainAll(present);
  }

  /** Publishes, for the workers, where players are and how far around them
   * cubes are wanted; players outrunning the terrain are left out. */
  private void publishWanted(int h, int v) {
    // Sized for all watchers and trimmed by copyOf, since players outrunning the terrain are
    // skipped.
    int[] at = new int[watchers.size() * 3];
    int i = 0;
    for (Watcher watcher : watchers.values()) {
      if (JetStream.outrunsTerrain(watcher.player)) {
        continue;
      }
      at[i++] = watcher.player.method_31477() >> 4;
      at[i++] = watcher.player.method_31478() >> 4;
      at[i++] = watcher.player.method_31479() >> 4;
    }
    wantedH = h;
    wantedV = v;
    wantedAround = Arrays.copyOf(at, i);
    // Surface cells are published only while surface flight is on.
    if (!SurfaceFlight.ENABLED) {
      return;
    }
    LongSet[] surfaces = new LongSet[watchers.size()];
    i = 0;
    for (Watcher watcher : watchers.values()) {
      if (!watcher.surface.isEmpty()) {
        surfaces[i++] = watcher.surface;
      }
    }
    wantedSurfaces = Arrays.copyOf(surfaces, i);
  }

  /** Plans where one watcher's cubes go: the offset sweep in this view's
   * order and, while flying, the surface — recomputed only when the view
   * moves or turns, or every ten ticks. */
  private void plan(Watcher watcher, int h, int v) {
    class_3222 player = watcher.player;
    int cx = player.method_31477() >> 4;
    int cy = player.method_31478() >> 4;
    int cz = player.method_31479() >> 4;
    int sector = ViewOrder.sector(player.method_36454());
    CubeOffsets offsets = CubeOffsets.of(h, v, sector);
    watcher.plan.around(offsets, cx, cy, cz);
    if (SurfaceFlight.ENABLED && !watcher.deep) {
      surveys.lowest(cx, cz, Integer.MAX_VALUE);
      watcher.ground = SurfaceFlight.ground(
          surveys.surfaceBounds(cx, cz), watcher.ground);
    }
    watcher.flying = SurfaceFlight.active(
        player.method_23318(), watcher.ground, watcher.deep);
    if (!watcher.flying) {
      if (watcher.planOffsets != null) {
        land(watcher);
      }
      return;
    }
    // The surface plan is redone when the offsets change, the player moves
    // two cubes, or every ten ticks.
    if (watcher.planOffsets == offsets && watcher.planSector == sector
        && (ticks + player.method_5628()) % 10 != 0
        && Math.abs(cx - watcher.planX) < 2
        && Math.abs(cy - watcher.planY) < 2
        && Math.abs(cz - watcher.planZ) < 2) {
      return;
    }
    watcher.planX = cx;
    watcher.planY = cy;
    watcher.planZ = cz;
    watcher.planSector = sector;
    watcher.planOffsets = offsets;
    // A new set is built rather than the old one being cleared, because the old one may still be
    // published to workers through wantedSurfaces.
    LongOpenHashSet surface = new LongOpenHashSet(Math.max(16, watcher.surface.size()));
    SurfaceFlight.surface(cx, cz, h, surveys::surfaceBounds,
        player.method_23317(), player.method_23318(), player.method_23321(), surface::add);
    watcher.surface = surface;
    watcher.plan.surface(surface, player.method_23317(), player.method_23318(), player.method_23321(),
        player.method_36454());
  }

  /** The survey cap when no particular player is asking: the flight cap if
   * anyone is flying. */
  private int quietCap() {
    return SurfaceFlight.surveyCap(anyFlying, false);
  }

  /** Ends a watcher's flight and drops its surface plan. */
  private static void land(Watcher watcher) {
    watcher.flying = false;
    watcher.surface = LongSets.EMPTY_SET;
    watcher.planOffsets = null;
    watcher.plan.clear();
  }

  private void requestAround(Watcher watcher, int cx, int cz, int limit, int cap) {
    SurfaceFlight.Plan plan = watcher.plan;
    boolean flying = watcher.flying;
    for (int i = 0; i < plan.size() && limit > 0 && pending.size() < MAX_PENDING; i++) {
      long key = plan.key(i);
      int x = CubeKey.x(key);
      int y = CubeKey.y(key);
      int z = CubeKey.z(key);
      int dx = x - cx;
      int dz = z - cz;
      // buried answers 1 for buried and 0 for open; any other answer meets neither test. So an
      // on-foot player who is neither deep nor near does not ask for such a cube.
      if (cubes.containsKey(key) || pending.contains(key)
          // In the air, buried cubes are not asked for.
          || (flying && buried(x, y, z, cap) == 1)) {
        continue;
      }
      // Buried cubes are asked for only by deep players or near the player.
      if (!(watcher.deep
          || near(dx, dz, NEAR)
          || buried(x, y, z, cap) == 0)) {
        continue;
      }
      if (request(key, false)) {
        limit--;
      }
    }
  }

  /** The section's faces (bottom, top, north, south, west, east, as bits 1
   * to 32) that have at least one non-opaque cell; an empty section is open
   * on all six. */
  private static int openFaces(class_2826 section) {
    if (section.method_38292()) {
      return 0x3F;
    }
    int open = 0;
    // Stops as soon as all six faces are open. The face bits are 1: y = 0, 2: y = 15, 4: z = 0, 8:
    // z = 15, 16: x = 0, 32: x = 15.
    for (int i = 0; i < 16 && open != 0x3F; i++) {
      for (int j = 0; j < 16; j++) {
        if ((open & 1) == 0 && !section.method_12254(i, 0, j).method_26225()) {
          open |= 1;
        }
        if ((open & 2) == 0 && !section.method_12254(i, 15, j).method_26225()) {
          open |= 2;
        }
        if ((open & 4) == 0 && !section.method_12254(i, j, 0).method_26225()) {
          open |= 4;
        }
        if ((open & 8) == 0 && !section.method_12254(i, j, 15).method_26225()) {
          open |= 8;
        }
        if ((open & 16) == 0 && !section.method_12254(0, i, j).method_26225()) {
          open |= 16;
        }
        if ((open & 32) == 0 && !section.method_12254(15, i, j).method_26225()) {
          open |= 32;
        }
      }
    }
    return open;
  }

  /** Whether the horizontal offset is within {@code reach}, with a little
   * slack. */
  private static boolean near(int dx, int dz, int reach) {
    // For example, with reach 3 the limit is 12: offset (3, 1) at 10 and (2, 2) at 8 count as
    // near, while (3, 2) at 13 does not.
    return dx * dx + dz * dz <= reach * reach + reach;
  }

  /** Asks the column surveys whether the cube is buried. */
  private int buried(int x, int y, int z, int cap) {
    return surveys.buried(x, y, z, cap);
  }

  /** Whether the player is well below the ground: 16 blocks to become deep,
   * 8 to stay so. */
  private boolean deep(Watcher watcher) {
    if (ALL_BURIED) return true;
    int ground;
    try {
      ground = generator.surfaceY(watcher.player.method_31477(), watcher.player.method_31479());
    } catch (RuntimeException missing) {
      // If the ground cannot be read, the previous answer stands.
      return watcher.deep;
    }
    // Hysteresis: with ground at 64, a player becomes deep below 48 and stays deep until back at
    // 56 or higher.
    return watcher.player.method_31478() < ground - (watcher.deep ? 8 : 16);
  }

  private void send(Watcher watcher, int cx, int cz, int cap) {
    int budget = SEND_CUBES_PER_TICK;
    // Buried cubes not yet built are answered with stone, this many at most.
    int standIns = 640;
    // Bytes we may put on the wire this tick.
    int bytes = Throttle.allowance(watcher.player);
    SurfaceFlight.Plan plan = watcher.plan;
    // Bytes may go negative by the last payload; one cube past the allowance is sent before the
    // loop stops.
    for (int i = 0; i < plan.size() && budget > 0 && bytes > 0; i++) {
      long key = plan.key(i);
      int x = CubeKey.x(key);
      int y = CubeKey.y(key);
      int z = CubeKey.z(key);
      int dx = x - cx;
      int dz = z - cz;
      if (watcher.sent.contains(key)) {
        continue;
      }
      // In the air, buried cubes are not sent.
      if (!watcher.flying || buried(x, y, z, cap) != 1) {
        Cube cube = cubes.get(key);
        if (cube == null) {
          if (standIns > 0 && !watcher.stood.contains(key)
              && !near(dx, dz, NEAR) && buried(x, y, z, cap) == 1) {
            CubePayloads.CubeData data =
                new CubePayloads.CubeData(x, y, z, standIn, List.of());
            Platform.INSTANCE.sendToPlayer(watcher.player, data);
            watcher.stood.add(key);
            bytes -= data.size();
            standIns--;
          }
        } else {
          bytes -= sendCube(watcher, cube);
          budget--;
        }
      }
    }
  }

  /** Whether a sky cube lies within sky reach, plus {@code slack}, of the
   * given cube position. */
  private static boolean skyNear(long key, int cx, int cy, int cz, int slack) {
    return CubeKey.y(key) >= SKY_CUBE
        && CubeOffsets.within(CubeKey.x(key) - cx, CubeKey.y(key) - cy, CubeKey.z(key) - cz,
        SKY_REACH + slack, SKY_REACH_V + slack);
  }

  private void sendSkyBuilds(Watcher watcher, int cx, int cy, int cz) {
    if (skyBuilds.isEmpty()) {
      return;
    }
    int bytes = Throttle.allowance(watcher.player);
    LongIterator it = skyBuilds.iterator();
    while (it.hasNext() && bytes > 0) {
      long key = it.nextLong();
      // Only sky builds within sky reach are considered; those not loaded are requested and sent
      // on a later tick.
      if (watcher.sent.contains(key) || !skyNear(key, cx, cy, cz, 0)) {
        continue;
      }
      Cube cube = cubes.get(key);
      if (cube == null) {
        request(key, true);
        continue;
      }
      bytes -= sendCube(watcher, cube);
    }
  }

  /** Sends a player a cube, and its column's tops if they were not sent
   * yet; returns the size of the cube payload, for the budget. */
  private int sendCube(Watcher watcher, Cube cube) {
    // The column's tops go with the first cube sent from that column, as a copy.
    if (watcher.columns.add(CubeKey.column(cube.x, cube.z))) {
      Platform.INSTANCE.sendToPlayer(watcher.player,
          new CubePayloads.ColumnTops(cube.x, cube.z, topsFor(cube.x, cube.z).clone()));
    }
    CubePayloads.CubeData data = data(cube);
    Platform.INSTANCE.sendToPlayer(watcher.player, data);
    watcher.sent.add(cube.key);
    // The real cube replaces any stand-in.
    watcher.stood.remove(cube.key);
    return data.size();
  }

  /** The cube's blocks and block entities as the payload that carries it
   * to a client. */
  private CubePayloads.CubeData data(Cube cube) {
    List<class_2487> entities = new ArrayList<>();
    for (class_2586 entity : cube.blockEntities.values()) {
      class_2487 tag = updateTag(entity);
      if (tag != null) {
        entities.add(tag);
      }
    }
    return new CubePayloads.CubeData(cube.x, cube.y, cube.z, CubeCodec.sectionBytes(cube.section), entities);
  }

  /** The tag that gets a block entity to a client, with its position added,
   * or <em>null</em> if the block entity was removed. */
  private class_2487 updateTag(class_2586 entity) {
    if (entity.method_11015()) {
      return null;
    }
    class_2487 tag = entity.method_16887(server.method_30349());
    class_2338 pos = entity.method_11016();
    tag.method_10569("x", pos.method_10263());
    tag.method_10569("y", pos.method_10264());
    tag.method_10569("z", pos.method_10260());
    return tag;
  }

  private void unsend(Watcher watcher, int h, int v, int cx, int cy, int cz, boolean sky, int cap) {
    // With sky set, surface cells are not kept, since a player outrunning the terrain has no
    // surface plan.
    LongArrayList dropped = new LongArrayList();
    // In the air the planned surface is kept.
    boolean flying = !sky && watcher.flying;
    LongIterator it = watcher.sent.iterator();
    while (it.hasNext()) {
      long key = it.nextLong();
      // Above the terrain, nearby sky builds are kept.
      if (sky && skyNear(key, cx, cy, cz, 1)) {
        continue;
      }
      if (flying && watcher.surface.contains(key)) {
        continue;
      }
      if (CubeOffsets.within(CubeKey.x(key) - cx, CubeKey.y(key) - cy, CubeKey.z(key) - cz, h, v)
          && (!flying || buried(CubeKey.x(key), CubeKey.y(key), CubeKey.z(key), cap) != 1)) {
        continue;
      }
      dropped.add(key);
      it.remove();
    }
    // Stand-ins out of range are dropped the same way.
    it = watcher.stood.iterator();
    while (it.hasNext()) {
      long key = it.nextLong();
      if (CubeOffsets.within(CubeKey.x(key) - cx, CubeKey.y(key) - cy, CubeKey.z(key) - cz, h, v)
          && (!flying || buried(CubeKey.x(key), CubeKey.y(key), CubeKey.z(key), cap) != 1)) {
        continue;
      }
      dropped.add(key);
      it.remove();
    }
    // Column tops are forgotten further out, and above the terrain further still.
    int columns = sky ? Math.max(h, 65) : h;
    // Above the terrain, tops are kept out to 65 columns. For example, with h = 1, a column stays
    // while dx² + dz² ≤ 66² = 4356.
    it = watcher.columns.iterator();
    while (it.hasNext()) {
      long column = it.nextLong();
      int dx = CubeKey.columnX(column) - cx;
      int dz = CubeKey.columnZ(column) - cz;
      if (dx * dx + dz * dz > (columns + 1) * (columns + 1)) {
        it.remove();
      }
    }
    if (!dropped.isEmpty()) {
      Platform.INSTANCE.sendToPlayer(watcher.player,
          new CubePayloads.CubeUnload(dropped.toLongArray()));
    }
  }

  private void flushChanges() {
    if (!changed.isEmpty()) {
      for (class_2338 pos : changed) {
        Cube cube = cubes.get(CubeKey.ofBlock(pos));
        if (cube == null) {
          continue;
        }
        class_2680 state = cube.get(pos.method_10263(), pos.method_10264(), pos.method_10260());
        // The block entity is looked up only when the state has one; a removed one yields no tag.
        class_2586 entity = state.method_31709() ? cube.blockEntities.get(pos) : null;
        class_2487 tag = entity == null ? null : updateTag(entity);
        CubePayloads.Change change = new CubePayloads.Change(pos.method_10263(), pos.method_10264(),
            pos.method_10260(), class_2248.method_9507(state), tag);
        for (Watcher watcher : watchers.values()) {
          // Changes reach only watchers that hold the cube; others get the whole cube when it is
          // next sent.
          if (watcher.sent.contains(cube.key)) {
            watcher.changes.add(change);
          }
        }
      }
      changed.clear();
      // Send each watcher its batch.
      for (Watcher watcher : watchers.values()) {
        if (watcher.changes.isEmpty()) {
          continue;
        }
        if (Cubic.TRACE) LordaLixMod.LOGGER.info("cubic: sending {} block changes to {}",
            watcher.changes.size(), watcher.player.method_5820());
        // The batch is copied because the watcher's list is cleared right after.
        Platform.INSTANCE.sendToPlayer(watcher.player,
            new CubePayloads.BlockChanges(List.copyOf(watcher.changes)));
        watcher.changes.clear();
      }
    }
    if (!changedColumns.isEmpty()) {
      LongIterator it = changedColumns.iterator();
      while (it.hasNext()) {
        long column = it.nextLong();
        // Columns whose tops were pruned since the change are skipped.
        int[] tops = this.tops.get(column);
        if (tops == null) {
          continue;
        }
        CubePayloads.ColumnTops payload =
            new CubePayloads.ColumnTops(CubeKey.columnX(column), CubeKey.columnZ(column), tops.clone());
        for (Watcher watcher : watchers.values()) {
          if (watcher.columns.contains(column)) {
            Platform.INSTANCE.sendToPlayer(watcher.player, payload);
          }
        }
      }
      changedColumns.clear();
    }
  }

  /** Whether any player still needs this cube loaded. */
  private boolean watched(long key, int h, int v) {
    return watched(key, h, v, false);
  }

  /** @param edited the cube holds an edit, so buriedness does not let it go */
  private boolean watched(long key, int h, int v, boolean edited) {
    int x = CubeKey.x(key);
    int y = CubeKey.y(key);
    int z = CubeKey.z(key);
    for (Watcher watcher : watchers.values()) {
      if (watcher.flying && watcher.surface.contains(key)) {
        return true;
      }
      int dx = x - (watcher.player.method_31477() >> 4);
      int dz = z - (watcher.player.method_31479() >> 4);
      // Sky cubes near a player above the terrain are kept.
      if (y >= SKY_CUBE && CubeOffsets.within(dx, y - (watcher.player.method_31478() >> 4), dz,
          SKY_REACH + 2, SKY_REACH_V + 2) && JetStream.aboveTerrain(watcher.player)) {
        return true;
      }
      if (!CubeOffsets.within(dx, y - (watcher.player.method_31478() >> 4), dz, h, v)) {
        continue;
      }
      // In range: kept unless it is buried, unedited, and neither the player
      // is deep nor, on foot, near it.
      if (watcher.deep || edited || (!watcher.flying && near(dx, dz, NEAR + 2))
          || buried(x, y, z, SurfaceFlight.surveyCap(watcher.flying, false)) != 1) {
        return true;
      }
    }
    return false;
  }

  /** Whether any player is within {@code h} columns of the column. */
  private boolean columnWatched(long column, int h) {
    int x = CubeKey.columnX(column);
    int z = CubeKey.columnZ(column);
    for (Watcher watcher : watchers.values()) {
      if (CubeOffsets.within(x - (watcher.player.method_31477() >> 4), 0,
          z - (watcher.player.method_31479() >> 4), h, 0)) {
        return true;
      }
    }
    return false;
  }

  /** Saves and unloads the cubes no player is watching. */
  private void unloadUnwatched(int h, int v) {
    long start = System.nanoTime();
    try {
      unload(h, v);
    } finally {
      Timings.CUBE_UNLOAD.since(start);
    }
  }

  private void unload(int h, int v) {
    List<Cube> drop = new ArrayList<>();
    for (Iterator<Cube> it = cubes.values().iterator(); it.hasNext();) {
      Cube cube = it.next();
      // Edited cubes in range are kept even when buried, so edits stay live near players.
      if (!watched(cube.key, h, v, cube.edited)) {
        drop.add(cube);
      }
    }
    if (drop.isEmpty()) {
      return;
    }
    for (Cube cube : drop) {
      // Stored before forgetting, since forget drops the cube's light and the cube leaves the
      // world.
      store(cube);
      forget(cube);
      // Points of interest go with the cube.
      ((CubicPoiStore) server.method_19494())
          .lordalix$forget(class_4076.method_18685(cube.x, cube.y, cube.z));
    }
    // Column tops and surveys are kept only for columns near players.
    tops.long2ObjectEntrySet().removeIf(entry -> !columnWatched(entry.getLongKey(), h * 3));
    // Surveys, like column tops, are kept out to three times the view radius.
    surveys.prune(column -> columnWatched(column, h * 3));
    long start = System.nanoTime();
    storage.flushLater();
    Timings.CUBE_FLUSH.since(start);
  }

  /** Random-ticks {@code speed} random blocks per loaded cube, as vanilla
   * does per section, in ticking chunks near a player vertically. */
  private void randomTicks(int v) {
    int speed = server.method_8450().method_8356(class_1928.field_19399);
    if (speed <= 0 || watchers.isEmpty()) {
      return;
    }
    class_5819 random = server.method_8409();
    class_2338.class_2339 pos = new class_2338.class_2339();
    for (Cube cube : cubes.values()) {
      if (!cube.section.method_12262() || !server.method_39425(
          class_1923.method_8331(cube.x, cube.z)) || !watchedVertically(cube.y, v)) {
        continue;
      }
      int x0 = cube.x << 4;
      int y0 = cube.y << 4;
      int z0 = cube.z << 4;
      // Coordinates are drawn uniformly from 0 to 15 on each axis, once per unit of speed.
      for (int i = 0; i < speed; i++) {
        int bx = random.method_43048(16);
        int by = random.method_43048(16);
        int bz = random.method_43048(16);
        class_2680 state = cube.section.method_12254(bx, by, bz);
        pos.method_10103(x0 + bx, y0 + by, z0 + bz);
        if (state.method_26229()) {
          state.method_26199(server, pos.method_10062(), random);
        }
        class_3610 fluid = state.method_26227();
        if (fluid.method_15773()) {
          fluid.method_15757(server, pos.method_10062(), random);
        }
      }
    }
  }

  private boolean watchedVertically(int cubeY, int v) {
    for (Watcher watcher : watchers.values()) {
      if (Math.abs(cubeY - (watcher.player.method_31478() >> 4)) <= v) {
        return true;
      }
    }
    return false;
  }

  /** A random place in the chunk to try spawning a mob: within 64 blocks
   * vertically of the nearest non-spectator player and not above the sky top,
   * in a loaded cube whose light is ready; <em>null</em> if there is none. */
  @Nullable
  public class_2338 spawnCandidate(class_1923 chunk, class_5819 random) {
    int x = chunk.method_8326() + random.method_43048(16);
    int z = chunk.method_8328() + random.method_43048(16);
    // The nearest player horizontally.
    class_3222 nearest = null;
    double best = Double.MAX_VALUE;
    for (Watcher watcher : watchers.values()) {
      if (watcher.player.method_7325()) {
        continue;
      }
      double dx = watcher.player.method_23317() - x;
      double dz = watcher.player.method_23321() - z;
      double distance = dx * dx + dz * dz;
      if (distance < best) {
        best = distance;
        nearest = watcher.player;
      }
    }
    if (nearest == null) {
      return null;
    }
    if (columnTops(x >> 4, z >> 4) == null) {
      return null;
    }
    // For example, a player at y 70 under a sky top of 80 gives a range of 6..81. The check below
    // keeps the bound passed to the random draw positive.
    int low = nearest.method_31478() - 64;
    int high = Math.min(nearest.method_31478() + 64, skyTop(x, z) + 1);
    if (high < low) {
      return null;
    }
    // The candidate is returned only if its cube is loaded and its light is current; otherwise
    // that light is asked for.
    class_2338 pos = new class_2338(x, low + random.method_43048(high - low + 1), z);
    return cubes.containsKey(CubeKey.ofBlock(pos)) && lightReady(pos) ? pos : null;
  }

  /** Populates (spawns animals in) surface cubes once the cube above is
   * loaded and the chunk can take entities; places waiting entities first. */
  private void populate() {
    placeEntities();
    if (unpopulated.isEmpty()) {
      return;
    }
    for (Iterator<Long> it = unpopulated.iterator(); it.hasNext();) {
      Cube cube = cubes.get(it.next());
      if (cube == null) {
        // Unloaded before it was populated; nothing to do.
        it.remove();
        continue;
      }
      class_1923 chunk = new class_1923(cube.x, cube.z);
      // A surface cube stays in the set until the cube above it is loaded and the chunk can take
      // entities.
      if (cubes.containsKey(CubeKey.pack(cube.x, cube.y + 1, cube.z)) && server.method_39998(chunk)) {
        it.remove();
        int x = chunk.method_33940();
        int z = chunk.method_33942();
        class_1948.method_8661(server, server.method_23753(new class_2338(x, skyTop(x, z) + 1, z)), chunk,
            server.method_8409());
        cube.markUnsaved();
      }
    }
  }

  /** Places entities waiting for their chunk to take them; those of
   * unloaded cubes are dropped. */
  private void placeEntities() {
    if (unplacedEntities.isEmpty()) {
      return;
    }
    // Keys are copied first, because entries are removed while looping.
    for (long key : unplacedEntities.keySet().toLongArray()) {
      Cube cube = cubes.get(key);
      if (cube == null) {
        unplacedEntities.remove(key);
      } else if (server.method_39998(new class_1923(cube.x, cube.z))) {
        for (class_2487 tag : unplacedEntities.remove(key)) {
          class_1297 entity =
              class_1299.method_17842(tag, server, e -> e);
          if (entity != null) {
            server.method_8649(entity);
          }
        }
        cube.markUnsaved();
      }
    }
  }

  @Override
  public int getBrightness(class_1944 layer, class_2338 pos) {
    // A cube's light is current only while its stamp equals lightStamps; that map answers 0 for a
    // cube never made stale, so a first result computed at stamp 0 counts as current.
    long key = CubeKey.ofBlock(pos);
    Lit values = light.get(key);
    // Missing or stale light is asked for; the old values serve meanwhile.
    if ((values == null || values.stamp != lightStamps.get(key)) && cubes.containsKey(key)
        && !lightPending.contains(key)) {
      lightWanted.add(key);
    }
    if (values == null) {
      return super.getBrightness(layer, pos);
    }
    // The light array is indexed as y, z, x in the low four bits of each coordinate: y << 8 | z <<
    // 4 | x. For example, block (3, 18, 5) reads slot 2 * 256 + 5 * 16 + 3 = 595.
    int packed = values.values[(pos.method_10264() & 0xf) << 8 | (pos.method_10260() & 0xf) << 4
        | pos.method_10263() & 0xf];
    // Each entry packs two 4-bit levels: the high nibble for this layer, the low nibble for the
    // other. The mask after the shift discards the sign extension of the byte. For example, byte
    // 0xE5 read as an int is -27; shifted and masked it gives 14, and masked alone it gives 5.
    return layer == class_1944.field_9284 ? packed >> 4 & 0xf : packed & 0xf;
  }

  /** Whether the light at the position is computed and current; asks for it
   * if not. */
  public boolean lightReady(class_2338 pos) {
    long key = CubeKey.ofBlock(pos);
    Lit values = light.get(key);
    if (values != null && values.stamp == lightStamps.get(key)) {
      return true;
    }
    if (cubes.containsKey(key) && !lightPending.contains(key)) {
      lightWanted.add(key);
    }
    return false;
  }

  /**
   * The stamp is bumped only when there is light or a computation to invalidate. Otherwise the
   * next computation reads whatever stamp is current, so nothing needs marking.
   */
  private void staleLight(long key) {
    if (light.containsKey(key) || lightPending.contains(key)) {
      lightStamps.addTo(key, 1);
    }
  }

  private void staleLightAround(int cx, int cy, int cz) {
    for (int dy = -1; dy <= 1; dy++) {
      for (int dz = -1; dz <= 1; dz++) {
        for (int dx = -1; dx <= 1; dx++) {
          staleLight(CubeKey.pack(cx + dx, cy + dy, cz + dz));
        }
      }
    }
  }

  /** Takes in finished light, then starts lighting up to
   * {@link #LIGHT_PER_TICK} wanted cubes on the workers, each from a copy of
   * its 3×3×3 neighbourhood and the column tops around it. */
  private void lightCubes() {
    Lit result;
    while ((result = lit.poll()) != null) {
      lightPending.remove(result.key);
      // Failed lighting (null values) and results for cubes unloaded meanwhile are discarded.
      // lightPending is still cleared, so the cube can be asked for again.
      if (result.values != null && cubes.containsKey(result.key)) {
        light.put(result.key, result);
      }
    }
    int budget = LIGHT_PER_TICK;
    while (budget > 0 && !lightWanted.isEmpty()) {
      long key = lightWanted.removeFirstLong();
      Cube cube = cubes.get(key);
      if (cube == null || lightPending.contains(key)) {
        continue;
      }
      class_2841<class_2680>[] states = new class_2841[27];
      // Neighbour slot layout: index % 3 is the x offset, index / 3 % 3 the z offset and index / 9
      // the y offset, each minus 1. Slot 13 is the cube itself; neighbours not loaded stay null.
      for (int index = 0; index < 27; index++) {
        Cube near = cubes.get(CubeKey.pack(cube.x + index % 3 - 1,
            cube.y + index / 9 - 1, cube.z + index / 3 % 3 - 1));
        states[index] = near == null ? null : near.section.method_12265().method_39957();
      }
      int[][] columns = new int[9][];
      // Column slots run x fastest (i % 3), then z (i / 3). Copies are handed over, so later top
      // changes on the server thread do not reach the worker.
      for (int i = 0; i < 9; i++) {
        columns[i] = topsFor(cube.x + i % 3 - 1, cube.z + i / 3 - 1).clone();
      }
      // The stamp is captured before the copy goes to a worker. Any staleLight during the
      // computation bumps it, so the result comes back out of date and is asked for again on the
      // next read.
      int stamp = lightStamps.get(key);
      int cy = cube.y;
      // Marked pending before the task starts, so getBrightness and lightReady do not queue the
      // cube again while it is being lit.
      lightPending.add(key);
      workers.execute(() -> {
        byte[] values = null;
        try {
          values = CubeLight.centre(CubeLight.light(states, columns, cy));
        } catch (RuntimeException failure) {
          LordaLixMod.LOGGER.error("Could not light cube {}", CubeKey.toString(key), failure);
        } finally {
          // A result is always posted, even on failure. Without it the key would stay in
          // lightPending and the cube could never be lit again.
          lit.add(new Lit(key, stamp, values));
        }
      });
      budget--;
    }
  }

  private void store(Cube cube) {
    store(cube, false);
  }

  /** @param now write the whole cube here, even if it was never edited */
  private void store(Cube cube, boolean now) {
    // Only dirty cubes are written. Edited cubes, or any cube when now is set, are encoded here;
    // the rest go through storeUntouched.
    if (cube.modified && cube.dirty) {
      if (cube.edited || now) {
        try {
          class_2487 tag = codec.write(cube, server.method_30349());
          if (unpopulated.contains(cube.key)) {
            tag.method_10556("unpopulated", true);
          }
          List<class_2487> owed = unplacedEntities.get(cube.key);
          if (owed != null && !owed.isEmpty()) {
            class_2499 list = new class_2499();
            list.addAll(owed);
            tag.method_10566("entities", list);
          }
          storage.put(cube.key, tag);
          cube.dirty = false;
          if (buried(cube.x, cube.y, cube.z, quietCap()) != 0) {
            surveys.keep(cube.key);
          }
          // A reshaped cube updates the far view.
          if (cube.reshaped) {
            cube.reshaped = false;
            far.edited(cube.x, cube.z);
            far.summarize(cube.key, cube.section.method_12265().method_39957());
          }
        } catch (IOException | RuntimeException failure) {
          LordaLixMod.LOGGER.error("Could not store cube {}", CubeKey.toString(cube.key), failure);
        }
        return;
      }
      storeUntouched(cube);
    }
  }

  /** Stores a cube that was never edited: it is copied here, encoded on a
   * worker, and written on the server thread unless it was edited or
   * replaced in the meantime. */
  private void storeUntouched(Cube cube) {
    // Cleared before the copy is made, so a later store does not queue the same cube again unless
    // it is marked dirty once more.
    cube.dirty = false;
    long key = cube.key;
    int x = cube.x;
    int y = cube.y;
    int z = cube.z;
    // Everything the worker needs is copied here on the server thread; the live cube is read again
    // only back on the server thread.
    class_2826 section = new class_2826(
        cube.section.method_12265().method_39957(), cube.section.method_38294());
    List<class_2487> blockEntities = new ArrayList<>();
    for (class_2586 entity : cube.blockEntities.values()) {
      if (!entity.method_11015()) {
        blockEntities.add(entity.method_38242(server.method_30349()));
      }
    }
    boolean owedAnimals = unpopulated.contains(key);
    List<class_2487> owed = unplacedEntities.get(key);
    List<class_2487> entities = owed == null ? List.of() : List.copyOf(owed);
    workers.execute(() -> {
      class_2487 tag;
      try {
        tag = codec.writeGenerated(x, y, z, section, blockEntities);
        if (owedAnimals) {
          tag.method_10556("unpopulated", true);
        }
        if (!entities.isEmpty()) {
          class_2499 list = new class_2499();
          list.addAll(entities);
          tag.method_10566("entities", list);
        }
      } catch (RuntimeException failure) {
        LordaLixMod.LOGGER.error("Could not store cube {}", CubeKey.toString(key), failure);
        return;
      }
      server.method_8503().execute(() -> {
        // An edit or a newer copy since makes this write out of date.
        Cube now = cubes.get(key);
        // The write is skipped after close, after an edit, or when a newer copy of the cube is
        // loaded. A cube unloaded meanwhile is still written.
        if (closed || cube.edited || (now != null && now != cube)) {
          return;
        }
        try {
          storage.put(key, tag);
        } catch (IOException failure) {
          LordaLixMod.LOGGER.error("Could not store cube {}", CubeKey.toString(key), failure);
        }
      });
    });
  }

  private void flushStorage() {
    try {
      storage.flush();
    } catch (IOException failure) {
      LordaLixMod.LOGGER.error("Could not write cube regions", failure);
    }
  }

  /** Writes everything out, if there is anything to write. */
  public void save() {
    for (Cube cube : cubes.values()) {
      store(cube);
    }
    flushStorage();
    far.flush();
  }

  /** Writes everything out and lets go. */
  public void close() {
    if (closed) {
      return;
    }
    // Every dirty cube is written synchronously here; storeUntouched is bypassed.
    for (Cube cube : cubes.values()) {
      // Written here, without a worker, as the workers are about to stop.
      store(cube, true);
    }
    try {
      storage.close();
    } catch (IOException failure) {
      LordaLixMod.LOGGER.error("Could not write cube regions", failure);
    }
    // Set before the workers stop, so any queued untouched writes returning to the server thread
    // are discarded.
    closed = true;
    surveys.close();
    workers.shutdownNow();
    far.close();
    // Iterates a copy so forget can change the loaded cubes.
    for (Cube cube : new ArrayList<>(cubes.values())) {
      forget(cube);
    }
  }

  /** A short status line. */
  public String describe() {
    int standing = 0;
    for (Watcher watcher : watchers.values()) {
      standing += watcher.stood.size();
    }
    return generator.id() + ", " + cubes.size() + " cubes loaded, " + standing + " buried cubes stood in for, "
        + surveys.opened() + " opened by caves, "
        + pending.size() + " pending (" + generated + " made, " + dropped
        + " dropped as no longer wanted), " + light.size() + " lit, "
        + watchers.size() + " watching, " + far.cached() + " far columns cached, "
        + far.stored() + ", " + far.made() + ", " + far.builds()
        + (failures > 0 ? ", " + failures + " generation failures" : "");
  }

  /** Every cube loaded. */
  public Iterator<Cube> loaded() {
    return cubes.values().iterator();
  }
}
