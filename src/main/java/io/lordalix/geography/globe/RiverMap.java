/*
 * Builds river strength on a global pixel grid of 4000 pixels per degree, with 1440000 columns
 * from longitude -180 and 560000 rows from latitude 80. Tiles of 256 pixels are traced on demand
 * by the private trace method from a margined window of surface-water occurrence and, when a
 * drainage source is given, of stream courses routed over heights; the static trace then closes
 * gaps, adds streams, joins line ends and removes wide water. Each finished tile keeps a byte
 * coverage plane and a plane of per-cell maxima. These are kept in a per-thread last-tile slot and
 * a locked LRU map, and an in-flight map makes concurrent requests share one tracing. strength and
 * near read these planes, through a direct fast path when the footprint stays inside one tile and
 * a reference path otherwise.
 */
package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * River strength on the shared 1/4000 degree grid between 80 degrees north
 * and 60 degrees south.
 *
 * <p>Strength is traced per tile of 256 pixels from surface-water
 * occurrence, optionally together with stream courses from a drainage
 * source. {@link #strength} interpolates it smoothly, and {@link #near}
 * reports the largest value in the coarse cells around a point.</p>
 */
public final class RiverMap {
  public static final double EDGE = 0.3;

  /** Occurrence at or below which coverage is zero. */
  static final int NONE = 3;
  /** Occurrence at or above which coverage is full. */
  static final int FULL = 15;
  /** Reach around any water within which gaps are closed. */
  static final int CLOSE = 3;
  /** Search radius, in pixels, for joining line ends. */
  static final int JOIN = 36;
  /** Steps spent measuring a line before committing to a direction. */
  private static final int WALK = 10;
  /** Shortest skeleton line whose ends are joined. */
  static final int LONG = 6;
  /** Most hops one end may chain across short lines. */
  static final int HOPS = 8;
  /** Most water pixels around a point for it to count as narrow. */
  static final int NARROW = 12;
  static final int MEANDER = 9;
  /** Radius of the opening that finds wide water. */
  static final int WIDE = 3;
  /** Edge of a traced tile in source pixels. */
  private static final int TILE = 256;
  /** Context traced around a tile so its edges match its neighbours. */
  private static final int MARGIN = 56;
  /**
   * Edge of the traced window: 256 + 2 * 56 = 368 pixels, so coverage near a tile border sees the
   * same neighbourhood as its neighbour does.
   */
  private static final int SPAN = TILE + 2 * MARGIN;
  /** Edge of a cell in the coarse maximum grid. */
  private static final int CELL = 16;
  /** Coverage at which a pixel counts as water. */
  private static final float SOLID = .5f;
  /** Radius within which a stream end snaps to the lowest pixel. */
  static final int SNAP = 3;
  static final int ROOM = 4;
  /** Extra course cost per metre above the local floor. */
  static final double CLIMB = 30.0;
  /** Radius of the local floor under a stream course. */
  static final int FLOOR = 3;
  /** Length of the spurs pruned from stream courses. */
  static final int SPUR = 3;
  /** Distance from narrow water inside which streams are not adopted. */
  static final int BESIDE = 12;
  /** Strength of the smallest stream. */
  private static final float STREAM = .7f;
  /**
   * The fast sampling paths are on unless the system property is exactly "false"; an unset
   * property leaves them on.
   */
  private static final boolean FAST_SAMPLE = !"false".equals(
      System.getProperty("lordalix.rivers.fastSample"));
  /**
   * Occurrence is read through this both by pixel, when tracing, and by coordinate in
   * occurrence().
   */
  private final SurfaceWaterSource source;
  /**
   * When null, tiles are traced from occurrence alone and prefetch loads no drainage.
   */
  private final Drainage drainage;
  /**
   * Bound passed to putAndTrim each time a traced tile enters memory.
   */
  private final int maxTiles;
  /**
   * Traced tiles by key; every read and write happens inside synchronized (memory).
   */
  private final LruMap<Long, Traced> memory = new LruMap<>(64);
  /**
   * Tracings currently running, by key, so a second caller waits on the first one's future rather
   * than tracing the tile again.
   */
  private final Map<Long, CompletableFuture<Traced>> inFlight = new ConcurrentHashMap<>();
  /**
   * Last tile this thread used; repeated samples inside one tile skip the lock and the map lookup.
   */
  private final ThreadLocal<Traced> recent = new ThreadLocal<>();

  /**
   * coverage holds 256 x 256 bytes of strength scaled to 0..255, row-major; regions holds the 16 x
   * 16 maxima of the 16-pixel cells.
   */
  private record Traced(long key, byte[] coverage, byte[] regions) {}

  /** @param maxTiles cap on loaded river tiles; at least four */
  public RiverMap(SurfaceWaterSource source, int maxTiles) {
    // Without drainage, strength comes from surface-water occurrence alone.
    this(source, null, maxTiles);
  }

  /** @param drainage optional source of heights and stream links; may be null */
  public RiverMap(SurfaceWaterSource source, Drainage drainage, int maxTiles) {
    this.source = Objects.requireNonNull(source);
    this.drainage = drainage;
    // Checked after the source, so a null source fails with the null check first.
    if (maxTiles < 4) {
      throw new IllegalArgumentException(
          "River map needs room for at least four squares");
    }
    this.maxTiles = maxTiles;
  }

  /** Smoothly interpolated river strength, from zero to one. */
  public double strength(double latitude, double longitude) {
    // With fast sampling off, every call takes the reference path.
    if (!FAST_SAMPLE) {
      return strengthReference(latitude, longitude);
    }
    // Pixel centres lie at half-pixel offsets, so subtracting .5 puts centres on whole numbers; at
    // longitude -180 + 1/8000, the centre of column 0, fx is 0, ix 0 and tx 0.
    double fx = (longitude + 180) * 4000.0 - .5;
    double fy = (80 - latitude) * 4000.0 - .5;
    // Coordinates that are not finite or will not fit an int go to the reference path.
    if (!Double.isFinite(fx) || !Double.isFinite(fy)
        || fx < Integer.MIN_VALUE || fx > Integer.MAX_VALUE
        || fy < Integer.MIN_VALUE || fy > Integer.MAX_VALUE) {
      return strengthReference(latitude, longitude);
    }
    int ix = (int) Math.floor(fx);
    int iy = (int) Math.floor(fy);
    double tx = fx - ix;
    double ty = fy - iy;
    double sx = 1 - tx;
    double sy = 1 - ty;
    // The same weights spline() returns, kept in locals; at tx = 0 they are 1/6, 4/6, 1/6 and 0,
    // summing to one.
    double wx0 = sx * sx * sx / 6;
    double wx1 = (4 - 6 * tx * tx + 3 * tx * tx * tx) / 6;
    double wx2 = (4 - 6 * sx * sx + 3 * sx * sx * sx) / 6;
    double wx3 = tx * tx * tx / 6;
    double wy0 = sy * sy * sy / 6;
    double wy1 = (4 - 6 * ty * ty + 3 * ty * ty * ty) / 6;
    double wy2 = (4 - 6 * sy * sy + 3 * sy * sy * sy) / 6;
    double wy3 = ty * ty * ty / 6;
    // The 4 x 4 footprint starts one pixel up and left of (ix, iy).
    int x = ix - 1;
    int y = iy - 1;
    // The fast path needs ix - 1 to stay in int range and all four rows inside the map; footprints
    // touching rows outside it go to the reference path, which reads those rows as zero.
    if (ix <= Integer.MIN_VALUE || ix > Integer.MAX_VALUE - 2
        || y < 0 || y > 560000 - 4) {
      return strengthReference(latitude, longitude);
    }
    // Wrapping the column keeps lx non-negative; 1440000 is a whole number of 256-pixel tiles, so
    // the wrap never splits a tile.
    int column = Math.floorMod(x, 1440000);
    int lx = column % TILE;
    int ly = y % TILE;
    // Four columns from lx fit only while lx <= 252; at lx = 253 the last column falls in the next
    // tile, so the reference path takes over.
    if (lx > TILE - 4 || ly > TILE - 4) {
      return strengthReference(latitude, longitude);
    }
    // The 4x4 footprint lies inside one tile; read it directly, in the
    // same order as the reference.
    byte[] values = traced(column, y).coverage;
    // Index of the footprint's top-left byte; each row step adds TILE.
    int at = ly * TILE + lx;
    double sum = 0;
    for (int j = 0; j < 4; j++, at += TILE) {
      double row = 0;
      row += wx0 * (values[at] & 255);
      row += wx1 * (values[at + 1] & 255);
      row += wx2 * (values[at + 2] & 255);
      row += wx3 * (values[at + 3] & 255);
      // Each row sum takes the vertical weight for row j, matching the reference's order of
      // additions.
      sum += weight(j, wy0, wy1, wy2, wy3) * row;
    }
    // Bytes run 0..255, so dividing gives a strength from zero to one.
    return sum / 255;
  }

  /**
   * Samples each of the 16 pixels through pixel(), which wraps columns, reads rows outside the map
   * as zero and may load up to four tiles.
   */
  double strengthReference(double latitude, double longitude) {
    double fx = (longitude + 180) * 4000.0 - .5;
    double fy = (80 - latitude) * 4000.0 - .5;
    int ix = (int) Math.floor(fx);
    int iy = (int) Math.floor(fy);
    double tx = fx - ix;
    double ty = fy - iy;
    // Cubic B-spline weights over the 4x4 neighbourhood.
    double[] wx = spline(tx);
    double[] wy = spline(ty);
    double sum = 0;
    for (int j = 0; j < 4; j++) {
      double row = 0;
      for (int i = 0; i < 4; i++) {
        row += wx[i] * pixel(ix - 1 + i, iy - 1 + j);
      }
      sum += wy[j] * row;
    }
    return sum / 255;
  }

  /**
   * Any index from 3 up yields w3.
   */
  private static double weight(int index, double w0, double w1, double w2, double w3) {
    return switch (index) {
      case 0 -> w0;
      case 1 -> w1;
      case 2 -> w2;
      default -> w3;
    };
  }

  /**
   * Raw occurrence from the source at this coordinate, with no tracing or caching.
   */
  public int occurrence(double latitude, double longitude) {
    return source.occurrence(latitude, longitude);
  }

  /**
   * Largest strength in the 3x3 coarse cells around a point, from zero
   * to one.
   */
  public double near(double latitude, double longitude) {
    // With fast sampling off, every call takes the reference path.
    if (!FAST_SAMPLE) {
      return nearReference(latitude, longitude);
    }
    // No half-pixel shift here: a point belongs to the cell of the pixel that contains it.
    double fx = (longitude + 180) * 4000.0;
    double fy = (80 - latitude) * 4000.0;
    if (!Double.isFinite(fx) || !Double.isFinite(fy)
        || fx < Integer.MIN_VALUE || fx > Integer.MAX_VALUE
        || fy < Integer.MIN_VALUE || fy > Integer.MAX_VALUE) {
      return nearReference(latitude, longitude);
    }
    int column = (int) Math.floor(fx);
    int row = (int) Math.floor(fy);
    // Rows within one cell of either map edge go to the reference path, which skips cells outside
    // the map; the bounds on column keep the cell arithmetic inside int range.
    if (column < Integer.MIN_VALUE + CELL
        || column > Integer.MAX_VALUE - CELL
        || row < CELL
        || row >= 560000 - CELL) {
      return nearReference(latitude, longitude);
    }
    // Left edge of the cell column left of the point's cell: column 100 lies in cell 6, so x is 80
    // and the cells read start at 80, 96 and 112.
    int x = (Math.floorDiv(column, CELL) - 1) * CELL;
    int y = (Math.floorDiv(row, CELL) - 1) * CELL;
    int wrapped = Math.floorMod(x, 1440000);
    int lx = wrapped % TILE;
    int ly = y % TILE;
    // x is a multiple of 16 and so is its wrap, so three cells fit in the tile exactly when lx <=
    // 208; otherwise the cells span two tiles.
    if (lx > TILE - 3 * CELL || ly > TILE - 3 * CELL) {
      return nearReference(latitude, longitude);
    }
    byte[] cells = traced(wrapped, y).regions;
    // Index into the 16 x 16 regions grid; each row of cells adds TILE / CELL.
    int at = (ly / CELL) * (TILE / CELL) + lx / CELL;
    int most = 0;
    for (int j = 0; j < 3; j++, at += TILE / CELL) {
      for (int i = 0; i < 3; i++) {
        most = Math.max(most, cells[at + i] & 255);
      }
    }
    return most / 255.0;
  }

  double nearReference(double latitude, double longitude) {
    // Cells are found one at a time here, each through traced(), so neighbouring cells may come
    // from other tiles; cells above or below the map are skipped.
    int column = (int) Math.floor((longitude + 180) * 4000.0);
    int row = (int) Math.floor((80 - latitude) * 4000.0);
    int cx = Math.floorDiv(column, CELL);
    int cy = Math.floorDiv(row, CELL);
    int most = 0;
    for (int j = -1; j <= 1; j++) {
      for (int i = -1; i <= 1; i++) {
        int x = (cx + i) * CELL;
        int y = (cy + j) * CELL;
        if (y < 0 || y >= 560000) {
          continue;
        }
        Traced traced = traced(x, y);
        int lx = Math.floorMod(x, 1440000) % TILE;
        int ly = y % TILE;
        most = Math.max(most,
            traced.regions[(ly / CELL) * (TILE / CELL) + lx / CELL] & 255);
      }
    }
    return most / 255.0;
  }

  public void prefetch(double south, double west, double north, double east) {
    // Tile rows are clamped to the map's latitude band; tile columns are left unwrapped because
    // traced() wraps them.
    int r0 = (int) Math.floor((80 - Math.min(80.0, north)) * 4000.0) / TILE;
    int r1 = (int) Math.floor((80 - Math.max(-60.0, south)) * 4000.0) / TILE;
    int c0 = (int) Math.floor((west + 180) * 4000.0) / TILE;
    int c1 = (int) Math.floor((east + 180) * 4000.0) / TILE;
    List<Runnable> loads = new ArrayList<>();
    // The drainage request covers the same tile rows and columns as the traced tiles, with a
    // margin of zero degrees.
    if (drainage != null) {
      double margin = 0;
      double top = 80 - Math.max(0, r0) * TILE / 4000.0 + margin;
      double bottom = 80 - (r1 + 1) * TILE / 4000.0 - margin;
      double left = c0 * (double) TILE / 4000.0 - 180 - margin;
      double right = (c1 + 1) * (double) TILE / 4000.0 - 180 + margin;
      loads.add(() -> drainage.prefetch(bottom, left, top, right));
    }
    // Only tile rows inside the map's 560000 rows are queued.
    for (int r = Math.max(0, r0); r <= r1 && r * TILE < 560000; r++) {
      for (int c = c0; c <= c1; c++) {
        int row = r * TILE;
        int column = c * TILE;
        loads.add(() -> traced(column, row));
      }
    }
    // Holds one drainage load, when there is drainage, followed by one traced() load per tile.
    RangeFiles.all(loads);
  }

  /**
   * Uniform cubic B-spline basis for offset t; the four weights always sum to one, e.g. t = .5
   * gives 1/48, 23/48, 23/48 and 1/48.
   */
  private static double[] spline(double t) {
    double s = 1 - t;
    return new double[] {
      s * s * s / 6,
      (4 - 6 * t * t + 3 * t * t * t) / 6,
      (4 - 6 * s * s + 3 * s * s * s) / 6,
      t * t * t / 6
    };
  }

  /**
   * Rows outside the map read as zero; columns wrap around the globe.
   */
  private int pixel(int column, int row) {
    if (row < 0 || row >= 560000) {
      return 0;
    }
    Traced traced = traced(column, row);
    // Row offset in the tile, then the wrapped column's offset.
    return traced.coverage[row % TILE * TILE + Math.floorMod(column, 1440000) % TILE] & 255;
  }

  /**
   * Looks in the thread's recent slot, then in memory, then traces the tile itself or waits for a
   * thread already tracing it.
   */
  private Traced traced(int column, int row) {
    column = Math.floorMod(column, 1440000);
    // The tile row goes into the high 32 bits and the tile column (0..5624) into the low ones, so
    // each tile gets its own key.
    long key = (long) (row / TILE) << 32 | column / TILE;
    // Checked before taking the lock, so consecutive samples in one tile cost only a key
    // comparison.
    Traced last = recent.get();
    if (last != null && last.key == key) {
      return last;
    }
    Traced traced;
    synchronized (memory) {
      traced = memory.get(key);
    }
    if (traced == null) {
      CompletableFuture<Traced> mine = new CompletableFuture<>();
      // putIfAbsent decides ownership: only the thread whose future was stored traces; the others
      // find the owner's future and wait on it.
      CompletableFuture<Traced> shared = inFlight.putIfAbsent(key, mine);
      // Tiles are traced from their top-left pixel, found by rounding the column and row down to
      // multiples of TILE.
      if (shared == null) {
        try {
          Traced made = trace(key, column / TILE * TILE, row / TILE * TILE);
          synchronized (memory) {
            memory.putAndTrim(key, made, maxTiles);
          }
          mine.complete(made);
        } catch (Throwable failure) {
          // Waiters get the same failure before it is rethrown to the owner.
          mine.completeExceptionally(failure);
          throw failure;
        } finally {
          // Removing the entry in every case lets a later call trace a failed tile again;
          // two-argument remove drops only this thread's own future.
          inFlight.remove(key, mine);
        }
        shared = mine;
      }
      // The owner joins its own completed future, so both branches leave traced set the same way.
      traced = DataWaits.join(shared);
    }
    // Remembered for this thread's next call.
    recent.set(traced);
    return traced;
  }

  // Half of the line directions around a pixel; each is also walked
  // backwards.
  private static final int[][] DIRECTIONS = {
    {1, 0}, {0, 1}, {1, 1}, {1, -1}, {2, 1}, {1, 2}, {2, -1}, {1, -2}
  };

  // Steps along each direction that cover about three pixels.
  private static final int[] CLOSE_STEPS = Arrays.stream(DIRECTIONS)
      .mapToInt(d -> Math.max(1, (int) Math.round(3 / Math.hypot(d[0], d[1])))).toArray();

  /**
   * Traces the 368 x 368 window around one tile and keeps its central 256 x 256 pixels plus the
   * cell maxima.
   */
  private Traced trace(long key, int x0, int y0) {
    // Stream courses are traced on a virtual thread while occurrence is
    // read.
    FutureTask<float[]> atlas = drainage == null ? null
        : new FutureTask<>(() -> streams(x0 - MARGIN, y0 - MARGIN));
    // Stream routing runs concurrently with the occurrence reads below; finished() waits for it
    // before tracing.
    if (atlas != null) {
      Thread.ofVirtual().start(atlas);
    }
    // Occurrence is read by pixel over the whole window, starting MARGIN pixels up and left of the
    // tile.
    int[] occurrence = new int[SPAN * SPAN];
    for (int j = 0; j < SPAN; j++) {
      for (int i = 0; i < SPAN; i++) {
        occurrence[j * SPAN + i] = source.occurrence(x0 - MARGIN + i, y0 - MARGIN + j);
      }
    }
    // Uses the static trace with the span of the margined window.
    float[] coverage = trace(occurrence, atlas == null ? null : finished(atlas), SPAN);
    byte[] out = new byte[TILE * TILE];
    // One byte per 16-pixel cell: 16 x 16 cells per tile.
    byte[] regions = new byte[(TILE / CELL) * (TILE / CELL)];
    for (int j = 0; j < TILE; j++) {
      for (int i = 0; i < TILE; i++) {
        // Coverage is capped at one and rounded to 0..255; the window offset MARGIN skips the
        // margin.
        int value = Math.round(Math.min(1f, coverage[(j + MARGIN) * SPAN + i + MARGIN]) * 255);
        out[j * TILE + i] = (byte) value;
        int cell = (j / CELL) * (TILE / CELL) + i / CELL;
        // Each cell keeps the largest byte among its 256 pixels; near() reads these.
        if (value > (regions[cell] & 255)) {
          regions[cell] = (byte) value;
        }
      }
    }
    return new Traced(key, out, regions);
  }

  /**
   * Waits for the stream task and reports its failures in the caller's terms.
   */
  private static float[] finished(FutureTask<float[]> task) {
    try {
      return DataWaits.get(task);
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag before reporting the missing terrain.
      Thread.currentThread().interrupt();
      throw new MissingTerrainException("Interrupted while tracing streams");
    } catch (ExecutionException failed) {
      // Unchecked failures and errors are rethrown unchanged; any other cause is wrapped.
      if (failed.getCause() instanceof RuntimeException runtime) {
        throw runtime;
      }
      if (failed.getCause() instanceof Error error) {
        throw error;
      }
      throw new IllegalStateException(failed.getCause());
    }
  }

  /** Traces river strength from occurrence alone. */
  static float[] trace(int[] occurrence, int span) {
    // Same pipeline with no streams adopted.
    return trace(occurrence, null, span);
  }

  /**
   * Maps occurrence from 3 to 15 onto a zero-to-one coverage, closes small
   * gaps, adds streams away from narrow water, joins line ends and clears
   * wide water.
   */
  static float[] trace(int[] occurrence, float[] streams, int span) {
    // Works on a square of span x span values in row-major order.
    int n = span * span;
    float[] v = new float[n];
    for (int k = 0; k < n; k++) {
      // Occurrence maps linearly from 3 to 15 onto zero to one and is clamped: 9 gives (9 - 3) /
      // 12 = .5, and anything up to 3 gives zero.
      v[k] = Math.max(0f, Math.min(1f, (occurrence[k] - NONE) / (float) (FULL - NONE)));
    }
    // Gap closing reads the original v and writes a copy, so bridged values never feed further
    // bridging in the same pass.
    float[] f = close(v, span);
    boolean[] solid = new boolean[n];
    for (int k = 0; k < n; k++) {
      // Water for the morphology below is any pixel at half strength or more.
      solid[k] = f[k] >= SOLID;
    }
    if (streams != null) {
      // Streams are only adopted away from narrow water, which already
      // shows the river.
      boolean[] wide = Morphology.open(solid, span, WIDE);
      // Narrow water is solid water that the opening of radius 3 removes.
      boolean[] narrow = new boolean[n];
      for (int k = 0; k < n; k++) {
        narrow[k] = solid[k] && !wide[k];
      }
      // Grown by 12 pixels, this marks everywhere a stream would run close beside existing narrow
      // water.
      boolean[] beside = Morphology.grow(narrow, span, BESIDE);
      for (int k = 0; k < n; k++) {
        // Adopted stream pixels keep the larger value, and those at .5 or above join solid so
        // join() can link them.
        if (streams[k] > 0 && !beside[k]) {
          f[k] = Math.max(f[k], streams[k]);
          solid[k] |= streams[k] >= SOLID;
        }
      }
    }
    // join() paints into f, but solid stays as it was before joining.
    join(f, solid, span);
    // Wide water is left out; only narrow channels keep their strength.
    boolean[] wide = Morphology.open(solid, span, WIDE);
    for (int k = 0; k < n; k++) {
      if (wide[k]) {
        f[k] = 0;
      }
    }
    return f;
  }

  /**
   * Routes drainage links over heights inside a 368-pixel window whose top-left pixel is (column,
   * row) and returns stream strengths for that window.
   */
  private float[] streams(int column, int row) {
    int span = SPAN;
    int n = span * span;
    float[] height = new float[n];
    // Heights are sampled at pixel centres.
    double[] latitudes = new double[span];
    double[] longitudes = new double[span];
    for (int j = 0; j < span; j++) {
      latitudes[j] = 80 - (row + j + .5) / 4000.0;
    }
    for (int i = 0; i < span; i++) {
      longitudes[i] = (column + i + .5) / 4000.0 - 180;
    }
    // Fills height with metres for every pair of latitude and longitude, in row-major order.
    drainage.metres(latitudes, longitudes, height);
    // Local floor within FLOOR pixels, used by course() to price climbing.
    float[] floor = Morphology.lowest(height, span, FLOOR);
    float[] streams = new float[n];
    double north = 80 - row / 4000.0;
    double south = 80 - (row + span) / 4000.0;
    double west = column / 4000.0 - 180;
    double east = (column + span) / 4000.0 - 180;
    // Requests the links inside the window's bounding box; each arrives with both endpoints and a
    // drainage area.
    drainage.links(south, west, north, east, (latitude, longitude,
        toLatitude, toLongitude, area) -> {
      // Both endpoints become pixel offsets inside the window.
      int ax = (int) Math.floor((longitude + 180) * 4000.0) - column;
      int ay = (int) Math.floor((80 - latitude) * 4000.0) - row;
      int bx = (int) Math.floor((toLongitude + 180) * 4000.0) - column;
      int by = (int) Math.floor((80 - toLatitude) * 4000.0) - row;
      // Links with either end outside the window are dropped, so courses never leave it.
      if (ax < 0 || ay < 0 || bx < 0 || by < 0 || ax >= span || ay >= span
          || bx >= span || by >= span) {
        return;
      }
      // Larger drainage areas give stronger streams, on a log scale.
      double share = Math.log(Math.max(1.0, area / 30.0)) / Math.log(25.0);
      // Areas up to 30 give 0.7, area 150 gives share .5 and strength .85, and areas of 750 or
      // more give full strength one.
      float strength = (float) (STREAM
          + (1 - STREAM) * Math.min(1.0, share));
      // Both ends move to the lowest nearby pixel before the course is routed between them.
      course(height, floor, streams, span, snap(height, span, ax, ay),
          snap(height, span, bx, by), strength);
    });
    // Prune short spurs from the stream courses.
    boolean[] on = new boolean[n];
    for (int k = 0; k < n; k++) {
      on[k] = streams[k] > 0;
    }
    // Spurs up to SPUR pixels long are pruned from the course mask; pruned pixels then lose their
    // strength.
    Morphology.prune(on, span, SPUR);
    for (int k = 0; k < n; k++) {
      if (!on[k]) {
        streams[k] = 0;
      }
    }
    return streams;
  }

  /**
   * Returns the index of the lowest height in a 7 x 7 box, clipped to the window; ties keep the
   * first in row-major order.
   */
  private static int snap(float[] height, int span, int x, int y) {
    int best = -1;
    for (int j = Math.max(0, y - SNAP); j <= Math.min(span - 1, y + SNAP); j++) {
      for (int i = Math.max(0, x - SNAP); i <= Math.min(span - 1, x + SNAP); i++) {
        // best starts at -1, so the first pixel examined is always taken.
        if (best < 0 || height[j * span + i] < height[best]) {
          best = j * span + i;
        }
      }
    }
    return best;
  }

  private static void course(float[] height, float[] floor, float[] out,
      int span, int from, int to, float strength) {
    // from and to are row-major indices into the window.
    int fx = from % span;
    int fy = from / span;
    int tx = to % span;
    int ty = to / span;
    // Search box: both ends plus SNAP + 1 pixels, clipped to the window.
    int x0 = Math.max(0, Math.min(fx, tx) - SNAP - 1);
    int y0 = Math.max(0, Math.min(fy, ty) - SNAP - 1);
    int x1 = Math.min(span - 1, Math.max(fx, tx) + SNAP + 1);
    int y1 = Math.min(span - 1, Math.max(fy, ty) + SNAP + 1);
    int w = x1 - x0 + 1;
    int h = y1 - y0 + 1;
    int n = w * h;
    // Cheapest path between both ends, searched inside a box around them.
    double[] cost = new double[n];
    int[] previous = new int[n];
    Arrays.fill(cost, Double.MAX_VALUE);
    // Ties in cost are broken by box index, so equal paths are chosen the same way each run.
    PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) ->
        a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
    // Indices here are in box coordinates with width w.
    int start = (fy - y0) * w + fx - x0;
    int goal = (ty - y0) * w + tx - x0;
    cost[start] = 0;
    previous[start] = -1;
    queue.add(new double[] {0, start});
    while (!queue.isEmpty()) {
      double[] top = queue.poll();
      int at = (int) top[1];
      // A node can be queued several times; stale entries with a higher cost than the best known
      // are skipped.
      if (top[0] > cost[at]) {
        continue;
      }
      // The first time the goal is popped its cost is final, so the search stops there.
      if (at == goal) {
        break;
      }
      int x = at % w;
      int y = at / w;
      for (int d = 0; d < 8; d++) {
        int nx = x + Morphology.NX[d];
        int ny = y + Morphology.NY[d];
        if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
          continue;
        }
        int next = ny * w + nx;
        int k = (ny + y0) * span + nx + x0;
        // Height above the local floor makes a step dearer.
        double step = (1 + CLIMB * (height[k] - floor[k]))
            * (d % 2 == 1 ? Math.sqrt(2.0) : 1);
        // A step costs 1 plus 30 per metre above the floor, times sqrt(2) for odd direction
        // indices: a pixel .1 m above its floor costs 4 per straight step.
        if (cost[at] + step < cost[next]) {
          cost[next] = cost[at] + step;
          previous[next] = at;
          queue.add(new double[] {cost[next], next});
        }
      }
    }
    // Walks previous links back from goal to start, painting each pixel with the larger of its
    // value and strength; when start equals goal only that pixel is painted.
    for (int at = goal; at >= 0; at = at == start ? -1 : previous[at]) {
      int k = (at / w + y0) * span + at % w + x0;
      out[k] = Math.max(out[k], strength);
    }
  }

  /** Bridges short gaps that have water on both sides. */
  static float[] close(float[] v, int span) {
    // Only pixels within CLOSE of some nonzero value and below .8 can change.
    float[] f = v.clone();
    boolean[] some = new boolean[v.length];
    for (int k = 0; k < v.length; k++) {
      some[k] = v[k] > 0;
    }
    // Pixels farther than CLOSE from any water are never filled.
    boolean[] near = Morphology.grow(some, span, CLOSE);
    for (int y = 0; y < span; y++) {
      for (int x = 0; x < span; x++) {
        int k = y * span + x;
        // Values at .8 or above would not rise, since a bridge is at most .8.
        if (!near[k] || v[k] >= .8f) {
          continue;
        }
        // A gap takes the weaker of its two sides, at 80 %.
        float best = 0;
        for (int i = 0; i < DIRECTIONS.length; i++) {
          int[] d = DIRECTIONS[i];
          // The step count keeps each probe about three pixels long: 3 steps along an axis, 2 on a
          // diagonal, 1 for the knight-like directions.
          int steps = CLOSE_STEPS[i];
          float ahead = 0;
          float behind = 0;
          for (int s = 1; s <= steps; s++) {
            ahead = Math.max(ahead, Morphology.at(v, span, x + d[0] * s,
                y + d[1] * s));
            behind = Math.max(behind, Morphology.at(v, span, x - d[0] * s,
                y - d[1] * s));
          }
          // Both sides must hold water along the same direction; the weaker side limits the
          // bridge, and the best direction wins.
          best = Math.max(best, Math.min(ahead, behind));
        }
        // A gap with 1.0 two pixels left and .6 one pixel right becomes max(v, .6 * .8) = .48.
        f[k] = Math.max(v[k], best * .8f);
      }
    }
    return f;
  }

  /**
   * A line end: position, unit direction pointing out past the end, channel width and skeleton
   * label.
   */
  private record End(int x, int y, double dx, double dy, double width, int line) {}

  /**
   * Joins ends of skeleton lines to other lines ahead of them by painting
   * a curved, gently meandering channel between them.
   */
  static void join(float[] f, boolean[] solid, int span) {
    // Skeleton pixels get labels; label 0 marks pixels off any line, as the binning below relies
    // on.
    boolean[] skeleton = Morphology.thin(solid, span);
    int[] line = Morphology.label(skeleton, span);
    int lines = 0;
    for (int l : line) {
      lines = Math.max(lines, l);
    }
    // size counts pixels per label; root is a union-find forest so lines already joined are not
    // joined again.
    int[] size = new int[lines + 1];
    int[] root = new int[lines + 1];
    for (int l : line) {
      size[l]++;
    }
    for (int l = 0; l <= lines; l++) {
      root[l] = l;
    }
    List<End> ends = new ArrayList<>();
    // Ends within SPUR + 1 pixels of the window border are ignored.
    int edge = SPUR + 1;
    for (int y = edge; y < span - edge; y++) {
      for (int x = edge; x < span - edge; x++) {
        // Only ends of lines with at least LONG pixels start joins.
        if (!skeleton[y * span + x] || size[line[y * span + x]] < LONG
            || !end(skeleton, span, x, y)) {
          continue;
        }
        // Walks inward from the end for up to WALK steps to measure the line's direction.
        int px = x;
        int py = y;
        int steps = 0;
        // seen keeps the walk from stepping back onto visited pixels.
        List<Integer> seen = new ArrayList<>(List.of(y * span + x));
        while (steps < WALK) {
          int bx = -1;
          int by = -1;
          int count = 0;
          int[] cx = new int[8];
          int[] cy = new int[8];
          for (int d = 0; d < 8; d++) {
            int qx = px + Morphology.NX[d];
            int qy = py + Morphology.NY[d];
            if (Morphology.at(skeleton, span, qx, qy)
                && !seen.contains(qy * span + qx)) {
              cx[count] = qx;
              cy[count++] = qy;
            }
          }
          // Stop at a fork: the new neighbours must all touch each other.
          boolean together = count > 0;
          // Neighbours that are not all adjacent to each other mean a fork, which ends the walk;
          // no neighbours also ends it.
          for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
              together &= Math.abs(cx[i] - cx[j]) <= 1
                  && Math.abs(cy[i] - cy[j]) <= 1;
            }
          }
          if (!together) {
            break;
          }
          // All new neighbours are marked seen, and the walk moves to the one farthest from the
          // end.
          double far = -1;
          for (int i = 0; i < count; i++) {
            seen.add(cy[i] * span + cx[i]);
            double d = Math.hypot(cx[i] - x, cy[i] - y);
            if (d > far) {
              far = d;
              bx = cx[i];
              by = cy[i];
            }
          }
          px = bx;
          py = by;
          steps++;
        }
        // Walks shorter than 3 steps give too little line to set a direction.
        if (steps < LONG / 2) {
          continue;
        }
        // Points from the walked pixel back to the end, so the direction faces out past the end.
        double dx = x - px;
        double dy = y - py;
        double length = Math.hypot(dx, dy);
        if (length == 0) {
          continue;
        }
        // Ends with more than 12 of 25 surrounding pixels solid sit in broad water and are
        // skipped.
        int wet = wet(solid, span, x, y);
        if (wet > NARROW) {
          continue;
        }
        // Width grows with surrounding water: 10 wet pixels give 2.0, and never less than one.
        ends.add(new End(x, y, dx / length, dy / length,
            Math.max(1, wet / 5.0), line[y * span + x]));
      }
    }
    // Bins let each attempt inspect only the small window around the
    // end instead of scanning the whole tile.
    int[] rowStart = new int[span + 1];
    // Counts labelled pixels per row, then prefix sums turn the counts into row start offsets.
    for (int k = 0; k < line.length; k++) {
      if (line[k] != 0) {
        rowStart[k / span + 1]++;
      }
    }
    for (int y = 0; y < span; y++) {
      rowStart[y + 1] += rowStart[y];
    }
    // Columns are filled in row-major order, so each row's slice is sorted ascending, which
    // first() needs.
    int[] columns = new int[rowStart[span]];
    int at = 0;
    for (int k = 0; k < line.length; k++) {
      if (line[k] != 0) {
        columns[at++] = k % span;
      }
    }
    // Each end may chain up to HOPS joins, hopping across short lines until a long one is reached.
    for (End start : ends) {
      End at1 = start;
      for (int hop = 0; hop < HOPS; hop++) {
        // Recomputed per hop because unions from earlier hops change the roots.
        int own = find(root, at1.line);
        int tx = -1;
        int ty = -1;
        double best = Double.MAX_VALUE;
        // Only labelled pixels within JOIN rows and columns of the end are examined, found through
        // the row slices.
        for (int y = Math.max(0, at1.y - JOIN); y <= Math.min(span - 1, at1.y + JOIN); y++) {
          for (int c = first(columns, rowStart[y], rowStart[y + 1], at1.x - JOIN);
              c < rowStart[y + 1] && columns[c] <= at1.x + JOIN; c++) {
            int x = columns[c];
            int l = line[y * span + x];
            double gx = x - at1.x;
            double gy = y - at1.y;
            double squared = gx * gx + gy * gy;
            // Targets on the end's own pixel, beyond 36 pixels, or already joined to this line are
            // skipped.
            if (squared > JOIN * (double) JOIN || squared < 1
                || find(root, l) == own) {
              continue;
            }
            double d = Math.hypot(gx, gy);
            // Cosine between the end's direction and the way to the target.
            double ahead = (at1.dx * gx + at1.dy * gy) / d;
            // Only targets inside a cone ahead, narrowing with distance.
            if (ahead < .5 + .4 * d / JOIN) {
              // The cone needs cosine .5 (60 degrees) at distance zero and .9 (about 26 degrees)
              // at 36 pixels.
              continue;
            }
            // Straight-ahead targets score their distance: one 10 pixels ahead scores 10, one with
            // cosine .7 scores 13.
            double score = d * (2 - ahead);
            // Targets in broad water are refused, as ends are.
            if (score < best && wet(solid, span, x, y) <= NARROW) {
              best = score;
              tx = x;
              ty = y;
            }
          }
        }
        if (tx < 0) {
          break;
        }
        // Label of the chosen pixel, used to union it and to read its size.
        int target = line[ty * span + tx];
        double gx = tx - at1.x;
        double gy = ty - at1.y;
        double d = Math.hypot(gx, gy);
        // The arrival tangent is halfway between the end's direction and the straight line to the
        // target.
        double hx = at1.dx + gx / d;
        double hy = at1.dy + gy / d;
        double h = Math.hypot(hx, hy);
        hx /= h;
        hy /= h;
        // Hermite tangents are scaled by the gap length; width stays the first end's for the whole
        // chain, and the phase is a small value 0..6 set by the position.
        paint(f, span, at1.x, at1.y, at1.dx * d, at1.dy * d, tx, ty,
            hx * d, hy * d, start.width, (at1.x * 31 + at1.y * 17) % 7);
        // The target's component joins this line's, so later searches skip it.
        root[find(root, target)] = own;
        // A long line ends the chain; a short one is crossed and the chain goes on from its far
        // end.
        if (size[target] >= LONG) {
          break;
        }
        // The next end is the target line's pixel furthest along the arrival heading within LONG
        // pixels.
        int fx = tx;
        int fy = ty;
        double furthest = Double.NEGATIVE_INFINITY;
        for (int y = Math.max(0, ty - LONG); y <= Math.min(span - 1, ty + LONG); y++) {
          for (int x = Math.max(0, tx - LONG); x <= Math.min(span - 1, tx + LONG); x++) {
            if (line[y * span + x] == target) {
              double along = (x - tx) * hx + (y - ty) * hy;
              if (along > furthest) {
                furthest = along;
                fx = x;
                fy = y;
              }
            }
          }
        }
        // The chain continues with the arrival heading as its direction.
        at1 = new End(fx, fy, hx, hy, start.width, target);
      }
    }
  }

  /**
   * Lower bound: first index in columns[from, to) whose value is at least x, or to if none is.
   */
  private static int first(int[] columns, int from, int to, int x) {
    while (from < to) {
      int middle = (from + to) >>> 1;
      if (columns[middle] < x) {
        from = middle + 1;
      } else {
        to = middle;
      }
    }
    return from;
  }

  /**
   * Counts solid pixels in the 5 x 5 box, from 0 to 25.
   */
  private static int wet(boolean[] solid, int span, int x, int y) {
    int wet = 0;
    for (int j = -2; j <= 2; j++) {
      for (int i = -2; i <= 2; i++) {
        if (Morphology.at(solid, span, x + i, y + j)) {
          wet++;
        }
      }
    }
    return wet;
  }

  /**
   * Union-find lookup with path halving: each visited node is pointed at its grandparent.
   */
  private static int find(int[] root, int l) {
    while (root[l] != l) {
      root[l] = root[root[l]];
      l = root[l];
    }
    return l;
  }

  /**
   * Paints a cubic Hermite channel from (ax, ay) to (bx, by) with end tangents (tax, tay) and
   * (tbx, tby), setting every pixel within the radius to one.
   */
  private static void paint(float[] f, int span, double ax, double ay,
      double tax, double tay, double bx, double by, double tbx, double tby,
      double width, int phase) {
    // Straight-line length; the curve is sampled about four times per pixel of it.
    double length = Math.hypot(bx - ax, by - ay);
    int steps = (int) Math.ceil(length * 4) + 1;
    // Width 2 gives radius .75; width 1 or less gives the floor of .5.
    double radius = Math.max(.5, width / 2 - .25);
    // Sway sideways in about one bend per nine pixels of length, fading
    // out at both ends.
    double bends = Math.max(1, Math.round(length / 9.0));
    // Sideways swing is 7 % of the length up to 3 pixels: a gap of 20 pixels swings by 1.4.
    double swing = Math.min(3.0, length * .07);
    // Sample s gives t from 0 to 1, including both ends.
    for (int s = 0; s <= steps; s++) {
      double t = s / (double) steps;
      double t2 = t * t;
      double t3 = t2 * t;
      // Hermite basis functions for position at t.
      double h00 = 2 * t3 - 3 * t2 + 1;
      double h10 = t3 - 2 * t2 + t;
      double h01 = -2 * t3 + 3 * t2;
      double h11 = t3 - t2;
      double x = h00 * ax + h10 * tax + h01 * bx + h11 * tbx;
      double y = h00 * ay + h10 * tay + h01 * by + h11 * tby;
      // Derivative of the same Hermite curve, giving the tangent at t.
      double dx = 6 * t2 - 6 * t;
      double dy = dx;
      dx = dx * ax + (3 * t2 - 4 * t + 1) * tax
          + (-6 * t2 + 6 * t) * bx + (3 * t2 - 2 * t) * tbx;
      dy = dy * ay + (3 * t2 - 4 * t + 1) * tay
          + (-6 * t2 + 6 * t) * by + (3 * t2 - 2 * t) * tby;
      double norm = Math.hypot(dx, dy);
      if (norm > 0) {
        // The offset runs along the curve's normal; sin(pi t) fades it to zero at both ends.
        double side = swing * Math.sin(Math.PI * bends * t + phase)
            * Math.sin(Math.PI * t);
        x += -dy / norm * side;
        y += dx / norm * side;
      }
      // Every pixel within radius of the sample is set to one.
      int r = (int) Math.ceil(radius);
      for (int j = -r; j <= r; j++) {
        for (int i = -r; i <= r; i++) {
          int qx = (int) Math.round(x) + i;
          int qy = (int) Math.round(y) + j;
          if (qx >= 0 && qy >= 0 && qx < span && qy < span
              && Math.hypot(qx - x, qy - y) <= radius) {
            f[qy * span + qx] = Math.max(f[qy * span + qx], 1f);
          }
        }
      }
    }
  }

  /** Line end: one or two connected neighbours, not a crossing. */
  private static boolean end(boolean[] a, int span, int x, int y) {
    // Counts filled neighbours and the empty-to-filled changes going round the ring of NX/NY
    // indices.
    int count = 0;
    int turns = 0;
    // Index (d + 1) % 8 is taken as the next neighbour around the ring, closing it at the end.
    for (int d = 0; d < 8; d++) {
      boolean here = Morphology.at(a, span, x + Morphology.NX[d], y + Morphology.NY[d]);
      boolean next = Morphology.at(a, span, x + Morphology.NX[(d + 1) % 8],
          y + Morphology.NY[(d + 1) % 8]);
      if (here) {
        count++;
      }
      if (!here && next) {
        turns++;
      }
    }
    // One change means the filled neighbours form one run, so one or two of them mark a line end
    // rather than a crossing.
    return count >= 1 && count <= 2 && turns == 1;
  }

}
