/*
 * Samples a set of single-band float rasters, one per integer file number, by bilinear
 * interpolation at map coordinates. A caller first turns a file, overview and position into a Grid
 * through grid(), which parses and caches that file's header, then calls metres() for the
 * no-data-aware interpolated value or coverage() for the share of weight on recorded pixels. A
 * pixel lookup tries, in order, a small ring of recent blocks, the blocks a Reader fetched ahead,
 * a shared in-memory map trimmed to a byte budget, a disk cache, and finally a ranged fetch
 * through RangeFiles. A Reader lets one thread announce the blocks it will need with wantMetres or
 * wantCoverage, then fetch them all with load() before sampling.
 */
package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

/**
 * Random-access view over a set of tiled single-band float Cloud Optimized
 * GeoTIFFs stored under one base URI. A single {@link RangeFiles} handles
 * range fetches and the bounded transfer pool; headers and blocks are
 * cached on disk, decoded blocks in memory.
 */
final class FloatCogs implements AutoCloseable {

    /**
     * The first header fetch reads this many bytes from offset 0, and each follow-up header fetch
     * asks for at least this many.
     */
    private static final int HEADER_BYTES = 64 * 1024;
    /**
     * A follow-up header request longer than this makes the file count as missing.
     */
    private static final int MAX_HEADER_BYTES = 1 << 20;
    /** Upper bound on the byte count of one fetched block. */
    private static final int MAX_BLOCK_BYTES = 4 << 20;

    /** {@code -Dlordalix.cogs.fastRead=false} turns off the last-block window shortcuts. */
    private static final boolean FAST_READ = !"false".equals(System.getProperty("lordalix.cogs.fastRead"));

    /**
     * Label used in exception messages, warnings and fetch descriptions.
     */
    private final String what;
    /**
     * Each file's address is base.resolve(name).
     */
    private final URI base;
    /**
     * Maps a file number to its file name, which is used for the address, the disk cache paths and
     * messages.
     */
    private final IntFunction<String> names;
    /**
     * Pixels holding this value get no weight, just like non-finite ones, and blocks that have no
     * data in the file are filled with it.
     */
    private final float noData;
    /**
     * When null, every disk cache read and write is off, including the .none markers for missing
     * files.
     */
    private final Path cacheRoot;
    /**
     * When false, anything not already on disk throws MissingTerrainException instead of being
     * fetched.
     */
    private final boolean allowNetwork;
    /**
     * trimMemory passes this through MemoryPressure.scaled and uses the result as a number of MiB
     * of decoded blocks.
     */
    private final int maxBlocksInMemory;
    /**
     * Passed to CogHeader.parse for every header, whether cached or fetched; the constructor
     * accepts only 0 to 4.
     */
    private final int skipLevels;

    /**
     * Does every range fetch and waits on shared futures, and it holds the download, disk-hit and
     * failure counters that stats() reports.
     */
    private final RangeFiles files;

    /**
     * Holds one future per file number; a failed read removes its own future, so the next header()
     * call reads the file again.
     */
    private final Map<Integer, CompletableFuture<Header>> headers = new ConcurrentHashMap<>();
    /**
     * Decoded blocks by key, shared across threads; every access holds this map's monitor, which
     * also guards memoryBytes.
     */
    private final LruMap<Long, float[]> memory = new LruMap<>(32);
    // Bytes held by memory, trimmed against the scaled budget.
    private long memoryBytes;
    /**
     * Keeps the hook through which memory pressure calls shedMemory.
     */
    private final MemoryPressure.Hook pressure = MemoryPressure.keep(this::shedMemory);

    /**
     * Block reads in progress, keyed like memory, passed with each key to files.singleFlight.
     */
    private final Map<Long, CompletableFuture<float[]>> inFlight = new ConcurrentHashMap<>();

    /**
     * Per-thread block memo: a small ring of recently used blocks, the
     * window of the block last read for the fast path, and the blocks a
     * {@link Reader} loaded ahead.
     */
    private static final class Recent {
        /**
         * A value of -1 marks an empty slot.
         */
        final long[] keys;
        /**
         * Each block matches the key in the same slot of keys.
         */
        final float[][] blocks;
        /**
         * Slot the next new block overwrites; it wraps round the ring.
         */
        int next;
        /**
         * Set only in a Reader's memo; it is a concurrent map because load() may fill it from pool
         * threads.
         */
        java.util.Map<Long, float[]> held;
        /**
         * Block pixel() last read from, used by the fast path of metres and coverage.
         */
        float[] lastBlock;
        int lastFile = -1;
        int lastOverview = -1;
        /**
         * C0 and R0 are the block's first column and row, while C1 and R1 are one less than its
         * end, so a test i < lastC1 also keeps i + 1 inside the block.
         */
        int lastC0;
        int lastC1;
        int lastR0;
        int lastR1;

        /** Whether pixel {@code (i,j)} and its right and lower neighbours lie in the last block read. */
        boolean covers(Grid grid, int i, int j) {
            // Only the upper-left corner is tested, because the window's shortened end already
            // leaves room for i + 1 and j + 1.
            return lastBlock != null && grid.file == lastFile && grid.overview == lastOverview && i >= lastC0
                    && i < lastC1 && j >= lastR0 && j < lastR1;
        }

        void last(Grid grid, int column, int row, float[] block) {
            Level level = grid.level;
            int size = level.block;
            lastBlock = block;
            lastFile = grid.file;
            lastOverview = grid.overview;
            // Example: with block size 256 and column 300, lastC0 is 256 and lastC1 is 511 on a
            // wide level, so i from 256 to 510 passes covers; on a level 400 wide, lastC1 is 399.
            lastC0 = (column / size) * size;
            // The min trims the window at the level's right edge, where the last block is only
            // partly filled.
            lastC1 = Math.min(lastC0 + size, level.width) - 1;
            lastR0 = (row / size) * size;
            lastR1 = Math.min(lastR0 + size, level.height) - 1;
        }

        Recent(int size) {
            keys = new long[size];
            // Filled with -1 so an empty slot cannot match key 0, which is file 0, overview 0,
            // block 0.
            Arrays.fill(keys, -1);
            blocks = new float[size][];
        }
    }
    /**
     * Memo for callers that do not use a Reader: four slots per thread and no held map.
     */
    private final ThreadLocal<Recent> recent = ThreadLocal.withInitial(() -> new Recent(4));

    FloatCogs(String what, String datasetId, String threadName, URI base, IntFunction<String> names,
              float noData, Path cacheRoot, boolean allowNetwork, int maxBlocksInMemory,
              int maxConcurrentTransfers, Duration requestTimeout) throws IOException {
        this(what, datasetId, threadName, base, names, noData, cacheRoot, allowNetwork,
                maxBlocksInMemory, maxConcurrentTransfers, requestTimeout, 0);
    }

    FloatCogs(String what, String datasetId, String threadName, URI base, IntFunction<String> names,
              float noData, Path cacheRoot, boolean allowNetwork, int maxBlocksInMemory,
              int maxConcurrentTransfers, Duration requestTimeout, int skipLevels) throws IOException {
        // Checked first, so a bad value fails before the cache directory is created.
        if (skipLevels < 0 || skipLevels > 4) {
            throw new IllegalArgumentException("Unsupported " + what + " levels skipped: " + skipLevels);
        }
        this.skipLevels = skipLevels;
        this.what = what;
        this.base = Objects.requireNonNull(base);
        // URI.resolve replaces the last path segment of a base that lacks a trailing slash, so
        // every file name would resolve to the wrong address.
        if (!base.toString().endsWith("/")) {
            throw new IllegalArgumentException(what + " base URI must end with /");
        }
        // Budgets below one and a zero or negative timeout are refused; a null requestTimeout
        // throws NullPointerException here.
        if (maxBlocksInMemory < 1 || maxConcurrentTransfers < 1 || requestTimeout.isNegative() || requestTimeout.isZero()) {
            throw new IllegalArgumentException("Invalid " + what + " source budget");
        }
        if (cacheRoot != null) {
            // Creating the directory here makes an unusable cache location fail at construction
            // with an IOException.
            Files.createDirectories(cacheRoot);
        }
        this.names = names;
        this.noData = noData;
        this.cacheRoot = cacheRoot;
        this.allowNetwork = allowNetwork;
        this.maxBlocksInMemory = maxBlocksInMemory;
        this.files = new RangeFiles(what, datasetId, threadName, maxConcurrentTransfers, requestTimeout);
    }

    /** One IFD level: square blocks in row-major order, with their file offsets and byte counts. */
    record Level(int width, int height, int block, long[] offsets, long[] counts) {}

    /**
     * levels[0] is the full-resolution level; x0 and y0 are its upper-left corner, and pixelX and
     * pixelY are full-resolution pixel sizes, with y decreasing downward as inside() and metres()
     * treat it.
     */
    record Header(Level[] levels, double x0, double y0, double pixelX, double pixelY,
                  boolean bigEndian, int predictor, boolean compressed) {
        /**
         * With no levels, shape() returns null, so every grid() call for a missing file returns
         * null and no block of it is ever read.
         */
        static final Header MISSING = new Header(new Level[0], 0, 0, 0, 0, false, 1, true);

        /**
         * Counts every level, including those with no offsets.
         */
        int overviews() {
            return levels.length;
        }
    }

    /**
     * Holds no position, so the same Grid serves every point of one file and overview.
     */
    record Grid(int file, int overview, Header header, Level level, double pixelX, double pixelY) {}

    /**
     * A reader for one consumer thread, with its own block memo and a batch
     * of blocks announced ahead and fetched together by {@link Reader#load()}.
     */
    Reader reader() {
        // Each call makes a new Reader with its own eight-slot memo, kept apart from the
        // per-thread one.
        return new Reader();
    }

    final class Reader {
        private final Recent recent = new Recent(8);
        {
            recent.held = new java.util.concurrent.ConcurrentHashMap<>();
        }
        /** Blocks announced since the last load(), by block key. */
        private final java.util.Map<Long, Grid> wanted = new java.util.HashMap<>();
        /**
         * Last key added to wanted, so a run of corners falling in one block enters the map only
         * once.
         */
        private long lastWanted = -1;
        /** Block window last announced, so pixels inside it are not announced again. */
        private int wantFile = -1, wantOverview, wantC0, wantC1, wantR0, wantR1;
        /**
         * File whose header and shapes are cached here; it is -1 until the first grid() call.
         */
        private int file = -1;
        private Header header;
        // Per-overview shapes of the current file's header, so grid() needs no lookup per call.
        private final Grid[] shapes = new Grid[8];
        /**
         * shapes may hold null for a file with no usable level, so this separate flag marks which
         * slots have been computed.
         */
        private final boolean[] shaped = new boolean[8];

        Grid grid(int file, int overview, double x, double y) {
            if (overview < 0) {
                throw new IllegalArgumentException("Unsupported " + what + " overview " + overview);
            }
            if (!Double.isFinite(x) || !Double.isFinite(y)) {
                return null;
            }
            // If header() blocks or throws, file and header keep their old values, because both
            // are assigned only after it returns.
            if (file != this.file) {
                header = FloatCogs.this.header(file);
                this.file = file;
                // The cached shapes belong to the old header.
                Arrays.fill(shaped, false);
            }
            // Overviews past the eight cached slots, or any overview when fast reads are off, take
            // the uncached path.
            if (!FAST_READ || overview >= shaped.length) {
                return FloatCogs.grid(header, file, overview, x, y);
            }
            if (!shaped[overview]) {
                shapes[overview] = shape(header, file, overview);
                shaped[overview] = true;
            }
            Grid shape = shapes[overview];
            // Applies the same bounds test as FloatCogs.grid, per position, to the cached shape.
            return shape != null && inside(header, x, y) ? shape : null;
        }

        double metres(Grid grid, double x, double y) {
            return FloatCogs.this.metres(grid, x, y, recent);
        }

        double coverage(Grid grid, double x, double y) {
            return FloatCogs.this.coverage(grid, x, y, recent);
        }

        /** Announces the blocks of all four corners {@link #coverage} reads at {@code (x,y)}. */
        void wantCoverage(Grid grid, double x, double y) {
            want(grid, x, y, true);
        }

        /** As {@link #wantCoverage}, but only the corners with non-zero weight, which {@link #metres} reads. */
        void wantMetres(Grid grid, double x, double y) {
            want(grid, x, y, false);
        }

        private void want(Grid grid, double x, double y, boolean every) {
            // Same arithmetic as metres, giving the upper-left corner (i,j) and the fractions tx
            // and ty.
            double fx = (x - grid.header.x0) / grid.pixelX - 0.5;
            double fy = (grid.header.y0 - y) / grid.pixelY - 0.5;
            int i = (int) Math.floor(fx);
            int j = (int) Math.floor(fy);
            double tx = fx - i;
            double ty = fy - j;
            // If (i,j) lies in the window last announced, all four corners fall in one block that
            // is already wanted.
            if (FAST_READ && wantFile == grid.file && wantOverview == grid.overview
                    && i >= wantC0 && i < wantC1 && j >= wantR0 && j < wantR1) {
                return;
            }
            for (int dj = 0; dj <= 1; dj++) {
                for (int di = 0; di <= 1; di++) {
                    if (!every) {
                        // Uses the same weights as metres, so wantMetres skips exactly the corners
                        // that metres does not read.
                        double w = (di == 0 ? 1 - tx : tx) * (dj == 0 ? 1 - ty : ty);
                        if (w == 0) {
                            continue;
                        }
                    }
                    // index() clamps the corner to the level, so a corner beyond the edge names
                    // the edge block.
                    long key = key(grid, index(grid, i + di, j + dj));
                    // Consecutive repeats of one block are skipped.
                    if (key == lastWanted) {
                        continue;
                    }
                    lastWanted = key;
                    // For a repeated key, the first grid announced is kept.
                    wanted.putIfAbsent(key, grid);
                    if (!FAST_READ) {
                        continue;
                    }
                    Level level = grid.level;
                    int size = level.block;
                    // Clamped as in index(), so the window becomes the block of the corner just
                    // added.
                    int column = Math.max(0, Math.min(level.width - 1, i + di));
                    int row = Math.max(0, Math.min(level.height - 1, j + dj));
                    wantFile = grid.file;
                    wantOverview = grid.overview;
                    // The window now belongs to the newest key, so later positions inside it
                    // return early without walking their corners.
                    wantC0 = (column / size) * size;
                    wantC1 = Math.min(wantC0 + size, level.width) - 1;
                    wantR0 = (row / size) * size;
                    wantR1 = Math.min(wantR0 + size, level.height) - 1;
                }
            }
        }

        /** Fetches every block announced since the last {@link #load()} that is not already held. */
        void load() {
            java.util.List<Runnable> loads = new java.util.ArrayList<>();
            for (java.util.Map.Entry<Long, Grid> entry : wanted.entrySet()) {
                long key = entry.getKey();
                // Held blocks stay in the map across loads, so they are not fetched again.
                if (recent.held.containsKey(key)) {
                    continue; // already held
                }
                Grid grid = entry.getValue();
                // The block index is the low 20 bits of the key: file 3, overview 1, index 5 gives
                // key 50,331,648 + 1,048,576 + 5 = 51,380,229, and 51,380,229 & 0xFFFFF is 5.
                loads.add(() -> recent.held.put(key, block(grid, (int) (key & 0xFFFFF), key)));
            }
            // Cleared before fetching, so announcements made after this call start a new batch;
            // lastWanted and the window are reset too, or positions inside the old window would
            // never be announced again.
            wanted.clear();
            lastWanted = -1;
            wantFile = -1;
            if (loads.size() == 1) {
                loads.get(0).run(); // a single load runs inline
            } else if (!loads.isEmpty()) {
                RangeFiles.all(loads);
            }
        }
    }

    /**
     * Reads the headers of {@code files} concurrently, ahead of need.
     * Failures are dropped, not thrown: {@link #header} redoes the work
     * and reports them.
     */
    void headers(java.util.Collection<Integer> files) {
        java.util.List<Runnable> loads = new java.util.ArrayList<>();
        for (int file : files) {
            // A done future may be a failed one; header() removes a failed future from the map, so
            // that file gets read again.
            CompletableFuture<Header> known = headers.get(file);
            if (known != null && known.isDone()) {
                continue; // already read
            }
            loads.add(() -> {
                try {
                    // header() stores its result in headers, which is the only effect of this
                    // prefetch.
                    header(file);
                } catch (RuntimeException e) {
                    // dropped: header() reports it when next needed
                }
            });
        }
        if (loads.size() == 1) {
            loads.get(0).run(); // a single load runs inline
        } else if (!loads.isEmpty()) {
            RangeFiles.all(loads);
        }
    }

    /** Block index of the clamped pixel {@code (column,row)} at {@code grid}'s level. */
    private static int index(Grid grid, int column, int row) {
        // Clamping moves out-of-range pixels to the nearest edge pixel, as pixel() does.
        Level level = grid.level;
        column = Math.max(0, Math.min(level.width - 1, column));
        row = Math.max(0, Math.min(level.height - 1, row));
        int size = level.block;
        // Blocks per row round up: a width of 1000 with 256-pixel blocks gives 4 blocks across,
        // the last one covering 232 columns.
        int across = Math.ceilDiv(level.width, size);
        return (row / size) * across + column / size;
    }

    private static long key(Grid grid, int index) {
        // Bits 24 and above hold the file, bits 20 to 23 the overview and the low 20 bits the
        // block index, so keys stay distinct only while the overview is below 16 and the index
        // below 1,048,576.
        return ((long) grid.file << 24) | ((long) grid.overview << 20) | index;
    }

    Grid grid(int file, int overview, double x, double y) {
        if (overview < 0) {
            throw new IllegalArgumentException("Unsupported " + what + " overview " + overview);
        }
        // A non-finite position returns null before any header is read.
        if (!Double.isFinite(x) || !Double.isFinite(y)) {
            return null;
        }
        // header() may throw, for example MissingTerrainException when the file is not cached and
        // network access is off.
        return grid(header(file), file, overview, x, y);
    }

    private static Grid grid(Header header, int file, int overview, double x, double y) {
        Grid shape = shape(header, file, overview);
        // Null means a missing file or a position outside the full level's extent.
        return shape != null && inside(header, x, y) ? shape : null;
    }

    private static boolean inside(Header header, double x, double y) {
        Level full = header.levels[0];
        // The extent comes from the full level, because coarser levels cover the same area.
        double right = header.x0 + header.pixelX * full.width;
        double bottom = header.y0 - header.pixelY * full.height;
        // The left and top edges count as inside and the right and bottom edges as outside: with
        // x0 0, pixelX 10 and width 100, x 0 is inside and x 1000 is not.
        return !(x < header.x0) && !(x >= right) && !(y > header.y0) && !(y <= bottom);
    }

    /** The header-only half of {@link #grid}: everything but the position itself. */
    private static Grid shape(Header header, int file, int overview) {
        if (header.levels.length == 0) {
            return null;
        }
        // A request past the coarsest level gets the last level.
        overview = Math.min(overview, header.levels.length - 1);
        // Levels with no offsets are passed over toward higher indices; the last level is never
        // passed over and is checked just below.
        while (overview < header.levels.length - 1 && header.levels[overview].offsets == null) {
            overview++;
        }
        Level level = header.levels[overview];
        Level full = header.levels[0];
        if (level.offsets == null) {
            return null; // a directory with no populated levels
        }
        // The pixel size at this level scales the full pixel size by the width ratio: pixelX 10,
        // full width 1000 and level width 250 give 40.
        return new Grid(file, overview, header, level,
                header.pixelX * full.width / level.width,
                header.pixelY * full.height / level.height);
    }

    /** Bilinear-sampled value at {@code (x,y)} for this grid's level with central cell placement, skipping no-data cells. */
    double metres(Grid grid, double x, double y) {
        // Uses the calling thread's four-slot memo.
        return metres(grid, x, y, recent.get());
    }

    private double metres(Grid grid, double x, double y, Recent recent) {
        // Subtracting 0.5 places samples at pixel centres: with x0 0 and pixelX 10, x 25 gives fx
        // 2.0, i 2 and tx 0, so only column 2 has weight and the result is exactly that pixel's
        // value.
        double fx = (x - grid.header.x0) / grid.pixelX - 0.5;
        double fy = (grid.header.y0 - y) / grid.pixelY - 0.5;
        int i = (int) Math.floor(fx);
        int j = (int) Math.floor(fy);
        double tx = fx - i;
        double ty = fy - j;
        double sum = 0;
        double weights = 0;
        // Fast path: all four corners lie in the block pixel() read last.
        boolean near = FAST_READ && recent.covers(grid, i, j);
        int size = grid.level.block;
        // Offset of corner (i,j) in the block's row-major array; the corner to its right is at +1
        // and the one below at +size.
        int at = near ? (j - recent.lastR0) * size + i - recent.lastC0 : 0;
        for (int dj = 0; dj <= 1; dj++) {
            for (int di = 0; di <= 1; di++) {
                double w = (di == 0 ? 1 - tx : tx) * (dj == 0 ? 1 - ty : ty);
                // Zero-weight corners are never read, so they need no block and cannot change the
                // value.
                if (w == 0) {
                    continue;
                }
                float v = near ? recent.lastBlock[at + dj * size + di] : pixel(grid, i + di, j + dj, recent);
                // Dropped corners leave the others renormalised: with tx and ty both 0.5 and one
                // corner no-data, the remaining three weigh 0.25 each and the result is sum /
                // 0.75, their plain mean.
                if (v == noData || !Float.isFinite(v)) {
                    continue;
                }
                sum += w * v;
                weights += w;
            }
        }
        // Too little weight on recorded pixels: no value.
        return weights > 1e-9 ? sum / weights : Double.NaN;
    }

    /** Fraction of the bilinear weight landing on recorded pixels: zero means none of the four corners is recorded. */
    double coverage(Grid grid, double x, double y) {
        // Uses the calling thread's four-slot memo.
        return coverage(grid, x, y, recent.get());
    }

    private double coverage(Grid grid, double x, double y, Recent recent) {
        double fx = (x - grid.header.x0) / grid.pixelX - 0.5;
        double fy = (grid.header.y0 - y) / grid.pixelY - 0.5;
        int i = (int) Math.floor(fx);
        int j = (int) Math.floor(fy);
        double tx = fx - i;
        double ty = fy - j;
        double share = 0;
        // Unlike metres, this reads all four corners even at zero weight, which is why
        // wantCoverage announces every corner.
        boolean near = FAST_READ && recent.covers(grid, i, j);
        int size = grid.level.block;
        int at = near ? (j - recent.lastR0) * size + i - recent.lastC0 : 0;
        for (int dj = 0; dj <= 1; dj++) {
            for (int di = 0; di <= 1; di++) {
                float v = near ? recent.lastBlock[at + dj * size + di] : pixel(grid, i + di, j + dj, recent);
                if (v != noData && Float.isFinite(v)) {
                    // Example: tx 0.25 and ty 0 with the right-hand column unrecorded gives 0.75,
                    // which is the whole weight of the left corners.
                    share += (di == 0 ? 1 - tx : tx) * (dj == 0 ? 1 - ty : ty);
                }
            }
        }
        return share;
    }

    /**
     * Value of the clamped pixel {@code (column,row)}, looked up through the
     * per-thread ring, then the blocks loaded ahead, then the shared cache.
     */
    private float pixel(Grid grid, int column, int row, Recent recent) {
        Level level = grid.level;
        // Clamped pixels repeat the edge value, so sampling along the border reuses the edge
        // pixels.
        column = Math.max(0, Math.min(level.width - 1, column));
        row = Math.max(0, Math.min(level.height - 1, row));
        int size = level.block;
        int across = Math.ceilDiv(level.width, size);
        int index = (row / size) * across + column / size;
        // Same bit layout as key().
        long key = ((long) grid.file << 24) | ((long) grid.overview << 20) | index;
        float[] block = null;
        for (int i = 0; i < recent.keys.length; i++) {
            if (recent.keys[i] == key) {
                block = recent.blocks[i];
                break;
            }
        }
        if (block == null) {
            // Blocks a Reader loaded ahead, if any.
            if (recent.held != null) {
                block = recent.held.get(key);
            }
            if (block == null) {
                block = block(grid, index, key);
            }
            // Any block not found in the ring, whether held or freshly fetched, takes the next
            // slot and pushes out the oldest one.
            recent.keys[recent.next] = key;
            recent.blocks[recent.next] = block;
            recent.next = (recent.next + 1) % recent.keys.length;
        }
        if (FAST_READ) {
            // The window the fast path of metres/coverage tests.
            recent.last(grid, column, row, block);
        }
        // Position inside the square row-major block: with 256-pixel blocks, column 300 and row 10
        // give element 10·256 + 44 = 2,604.
        return block[(row % size) * size + column % size];
    }

    private float[] block(Grid grid, int index, long key) {
        // Quick lookup before going through singleFlight.
        synchronized (memory) {
            float[] hit = memory.get(key);
            if (hit != null) {
                return hit;
            }
        }
        return files.singleFlight(inFlight, key, () -> {
            synchronized (memory) {
                // Checked again because another read of this key may have stored its block after
                // the first check.
                float[] ready = memory.get(key);
                if (ready != null) {
                    return ready;
                }
            }
            // Read and decoded outside the lock, so a slow fetch does not hold up other threads'
            // lookups.
            float[] decoded = readBlock(grid, index);
            synchronized (memory) {
                float[] previous = memory.put(key, decoded);
                // Four bytes per float; on replacement only the size difference is added, so
                // memoryBytes stays equal to the bytes held.
                memoryBytes += decoded.length * 4L - (previous == null ? 0 : previous.length * 4L);
                trimMemory();
            }
            return decoded;
        }, what + " block");
    }

    // Memory pressure hook: trims the shared cache to the scaled budget.
    private void shedMemory() {
        // Takes the lock that trimMemory expects its caller to hold.
        synchronized (memory) {
            trimMemory();
        }
    }

    private void trimMemory() {
        // The budget is the scaled value times 1 MiB: if scaled returns 64, that is 67,108,864
        // bytes, room for 256 blocks of 256×256 floats at 262,144 bytes each.
        long budget = (long) MemoryPressure.scaled(maxBlocksInMemory) << 20;
        Iterator<java.util.Map.Entry<Long, float[]>> iterator = memory.entrySet().iterator();
        // Removes entries in the map's iteration order and keeps at least one, even when that one
        // alone exceeds the budget.
        while (memoryBytes > budget && memory.size() > 1 && iterator.hasNext()) {
            memoryBytes -= iterator.next().getValue().length * 4L;
            iterator.remove();
        }
    }

    private Header header(int file) {
        CompletableFuture<Header> known = headers.get(file);
        // A header that completed normally is returned directly; every other case goes through the
        // shared future below.
        if (known != null && known.isDone() && !known.isCompletedExceptionally()) {
            return known.join();
        }
        CompletableFuture<Header> mine = new CompletableFuture<>();
        // The thread whose future lands in the map does the read, and the rest wait on that
        // future.
        CompletableFuture<Header> shared = headers.putIfAbsent(file, mine);
        if (shared == null) {
            try {
                // The read runs on the calling thread, not on the transfer pool.
                mine.complete(readHeader(file));
            } catch (Throwable failure) {
                files.failures.incrementAndGet();
                mine.completeExceptionally(failure);
                // Removed only if the map still holds this future, so the next call starts a fresh
                // read instead of reusing the failure.
                headers.remove(file, mine);
            }
            shared = mine;
        }
        // The reading thread also returns through await, so a failure reaches it the same way it
        // reaches the waiters.
        return files.await(shared, what + " header " + names.apply(file));
    }

    /** {@code name} minus its {@code .tif}, plus {@code suffix}, or null without a cache root. */
    private Path cached(String name, String suffix) {
        // Example: name a.tif with suffix .header gives cacheRoot/a.header.
        return cacheRoot == null ? null : cacheRoot.resolve(name.replace(".tif", "") + suffix);
    }

    private Header readHeader(int file) throws IOException, InterruptedException {
        String name = names.apply(file);
        Path cached = cached(name, ".header");
        Path missing = cached(name, ".none");
        // A .none marker records an earlier fetch that found no file, and it is honoured without
        // any network check.
        if (missing != null && Files.exists(missing)) {
            return Header.MISSING;
        }
        if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
            try {
                // Only the raw bytes are cached, and they are parsed with the current skipLevels.
                Header header = CogHeader.parse(CogHeader.Pieces.of(DiskCache.read(cached)), skipLevels);
                files.diskHits.incrementAndGet();
                return header;
            } catch (IOException | RuntimeException corrupt) {
                // A cached header that cannot be parsed is deleted, and the file is fetched again
                // if network access is allowed.
                Files.deleteIfExists(cached);
            }
        }
        if (!allowNetwork) {
            throw new MissingTerrainException(what + " " + name + " not cached and network access is disabled");
        }

        byte[] start = files.fetch(base.resolve(name), 0, HEADER_BYTES);
        // A null fetch for the start of the file writes an empty .none marker, so later runs skip
        // the network for this file.
        if (start == null) {
            if (missing != null) {
                DiskCache.write(missing, new byte[0]);
            }
            return Header.MISSING;
        }
        CogHeader.Pieces pieces = new CogHeader.Pieces();
        pieces.add(0, start);
        // Each round either returns or adds fetched bytes, and the size check below caps how far
        // pieces can grow.
        while (true) {
            try {
                Header header = CogHeader.parse(pieces, skipLevels);
                if (cached != null) {
                    // The raw bytes are cached rather than the parsed header, so a later parse can
                    // use a different skipLevels.
                    DiskCache.write(cached, pieces.bytes());
                }
                return header;
            } catch (UnsupportedFile unsupported) {
                TerrariumTileSource.warnOnce(what + " " + name, "Cannot read " + what + " " + name
                        + "; leaving it out", unsupported);
                return Header.MISSING;
            } catch (HeaderTooShort need) {
                // Fetches at least 64 KiB, even when the parser needs less.
                int length = (int) Math.max(need.length, HEADER_BYTES);
                // Gives up on a negative offset, on a single request over 1 MiB, or when pieces
                // would grow past MAX_BLOCK_BYTES (4 MiB) in total.
                if (need.offset < 0 || need.length > MAX_HEADER_BYTES || pieces.size() + length > MAX_BLOCK_BYTES) {
                    TerrariumTileSource.warnOnce(what + " " + name, "Cannot read " + what + " " + name
                            + "; leaving it out", need);
                    return Header.MISSING;
                }
                byte[] more = files.fetch(base.resolve(name), need.offset, length);
                if (more == null || more.length < need.length) {
                    // The file ends before the header does.
                    TerrariumTileSource.warnOnce(what + " " + name, "Cannot read " + what + " " + name
                            + ": it ends before its header does; leaving it out", need);
                    return Header.MISSING;
                }
                pieces.add(need.offset, more);
            }
        }
    }

    private float[] readBlock(Grid grid, int index) throws IOException, InterruptedException {
        String name = names.apply(grid.file);
        // Cached as <name without .tif>/<overview>/<index>.lzw
        Path cached = cached(name, "/" + grid.overview + "/" + index + ".lzw");
        if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
            try {
                float[] decoded = decode(DiskCache.read(cached), grid);
                files.diskHits.incrementAndGet();
                return decoded;
            } catch (IOException corrupt) {
                Files.deleteIfExists(cached);
            }
        }
        long offset = grid.level.offsets[index];
        long count = grid.level.counts[index];
        // A zero offset or count marks a block absent from the file: it comes back filled with
        // noData, is neither fetched nor written to disk, and block() still keeps it in memory.
        if (offset == 0 || count == 0) {
            float[] empty = new float[grid.level.block * grid.level.block];
            Arrays.fill(empty, noData);
            return empty;
        }
        // A count from the directory is not trusted to size the fetch.
        if (count > MAX_BLOCK_BYTES) {
            throw new MissingTerrainException("Oversized " + what + " block in " + name);
        }
        if (!allowNetwork) {
            throw new MissingTerrainException(what + " block of " + name
                    + " not cached and network access is disabled");
        }
        // count is at most 4 MiB here, so it fits in an int.
        byte[] raw = files.fetch(base.resolve(name), offset, (int) count);
        if (raw == null || raw.length != count) {
            // The directory promised these bytes: fail rather than cache a miss.
            throw new MissingTerrainException(what + " block of " + name + " is missing");
        }
        // Decoding before writing means bytes that fail to decode are never cached on disk.
        float[] decoded = decode(raw, grid);
        if (cached != null) {
            DiskCache.write(cached, raw);
        }
        return decoded;
    }

    /** Decodes one full block's worth of floats using the grid's own layout (compression, predictor, byte order). */
    static float[] decode(byte[] raw, Grid grid) throws IOException {
        // Byte order, predictor and compression all come from the file's header, so blocks of
        // different files may decode differently.
        return CogBlocks.decode(raw, grid.level.block, grid.header.bigEndian, grid.header.predictor,
                grid.header.compressed);
    }

    /**
     * readHeader treats a file that throws this as missing and warns once about it.
     */
    static final class UnsupportedFile extends IOException {
        UnsupportedFile(String message) {
            super(message);
        }
    }

    /** Thrown while parsing when the header needs bytes that have not been fetched yet. */
    static final class HeaderTooShort extends IOException {
        /**
         * Absolute byte offset in the file where the unread range starts.
         */
        final long offset;
        /**
         * Minimum number of bytes needed from offset; readHeader fetches at least 64 KiB in any
         * case.
         */
        final long length;

        HeaderTooShort(long offset, long length) {
            super("Header needs bytes " + offset + " to " + (offset + length) + ", not read yet");
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * The counters are read one at a time, so the result is a snapshot whose numbers may come from
     * slightly different moments.
     */
    Stats stats() {
        int resident;
        synchronized (memory) {
            resident = memory.size();
        }
        return new Stats(files.downloads.get(), files.diskHits.get(), files.failures.get(), resident);
    }

    /**
     * residentBlocks counts entries in the shared memory map only, not those in per-thread memos
     * or in a Reader's held map.
     */
    record Stats(long downloads, long diskHits, long failures, int residentBlocks) {}

    @Override
    public void close() {
        // Only the range fetcher is closed; the caches are left as they are.
        files.close();
    }
}
