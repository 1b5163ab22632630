package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Source of Terrarium elevation tiles. Tiles are Web Mercator, 256×256, and decode as:
 * <pre>{@code elevation = red * 256 + green + blue / 256 - 32768}</pre>
 * Downloaded tiles are cached on disk as the exact PNG bytes; decoded tiles are kept in bounded memory maps, and each tile is
 * refined by the configured elevation layers.
 */
public final class TerrariumTileSource implements AutoCloseable {
    public static final String DATASET_ID = "terrarium-v1";
    public static final URI AWS_TERRAIN_TILES = URI.create("https://s3.amazonaws.com/elevation-tiles-prod/terrarium/");
    public static final int TILE_SIZE = 256;
    /**
     * Tile keys pack zoom into 4 bits and x, y into 29 bits each, so this limit keeps them from
     * overlapping; key() must be rechecked before raising it.
     */
    public static final int MAX_ZOOM = 15;
    /** Largest accepted body for one Terrarium PNG. */
    private static final int MAX_TILE_BYTES = 4 * 1024 * 1024;
    /** The zoom whose tiles serve as the reference when repairing tiles more than one zoom deeper. */
    static final int REFERENCE_ZOOM = 11;
    public static final String ATTRIBUTION = "ArcticDEM terrain data DEM(s) were created from DigitalGlobe, Inc., imagery and funded under National Science Foundation awards 1043681, 1559691, and 1542736;\nAustralia terrain data \u00a9 Commonwealth of Australia (Geoscience Australia) 2017;\nAustria terrain data \u00a9 offene Daten \u00d6sterreichs \u2013 Digitales Gel\u00e4ndemodell (DGM) \u00d6sterreich;\nCanada terrain data contains information licensed under the Open Government Licence \u2013 Canada;\nEurope terrain data produced using Copernicus data and information funded by the European Union - EU-DEM layers;\nGlobal ETOPO1 terrain data U.S. National Oceanic and Atmospheric Administration;\nMexico terrain data source: INEGI, Continental relief, 2016;\nNew Zealand terrain data Copyright 2011 Crown copyright (c) Land Information New Zealand and the New Zealand Government (All rights reserved);\nNorway terrain data \u00a9 Kartverket;\nUnited Kingdom terrain data \u00a9 Environment Agency copyright and/or database right 2015. All rights reserved;\nUnited States 3DEP (formerly NED) and global GMTED2010 and SRTM terrain data courtesy of the U.S. Geological Survey.\n";

    private final URI base;
    private final Path cacheRoot;
    private final boolean allowNetwork;
    private final int maxTilesInMemory;
    private final Duration timeout;
    private final HttpClient http;
    private final Semaphore transfers;
    private final java.util.concurrent.ExecutorService executor;
    /**
     * Holds finished tiles. Callers receive these arrays themselves, so changing one in place
     * changes what later callers get. Each insert trims to maxTilesInMemory.
     */
    private final LruMap<Long, float[]> memory = new LruMap<>(64);
    /**
     * Holds one future per tile that is being built; only the caller that inserts it does the
     * work.
     */
    private final Map<Long, CompletableFuture<float[]>> inFlight = new ConcurrentHashMap<>();
    /** Deduplicates raw tile loads, separately from the finished-tile requests in {@code inFlight}. */
    private final Map<Long, CompletableFuture<float[]>> rawInFlight = new ConcurrentHashMap<>();
    /** Layers refined over each tile, in order. */
    private final List<ElevationLayer> layers;
    private final AtomicLong downloads = new AtomicLong();
    private final AtomicLong diskHits = new AtomicLong();
    private final AtomicLong memoryHits = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();

    public TerrariumTileSource(URI base, Path cacheRoot, boolean allowNetwork, int maxTilesInMemory, int maxConcurrentTransfers, Duration timeout) throws IOException {
        this(base, cacheRoot, allowNetwork, maxTilesInMemory, maxConcurrentTransfers, timeout, List.of());
    }

    /** Creates a source whose tiles are refined by the given layers. */
    public TerrariumTileSource(URI base, Path cacheRoot, boolean allowNetwork, int maxTilesInMemory, int maxConcurrentTransfers, Duration timeout, List<ElevationLayer> layers) throws IOException {
        // List.copyOf rejects a null list or null elements, and later changes to the caller's list
        // have no effect here.
        this.layers = List.copyOf(layers);
        this.base = Objects.requireNonNull(base);
        // URI.resolve replaces the last path segment when there is no trailing slash, so
        // ".../terrarium" would resolve tiles beside it rather than under it.
        if (!base.toString().endsWith("/")) {
            throw new IllegalArgumentException("Tile base URI must end with /");
        }
        // Every budget must be positive: at least one tile in memory, one transfer, and a timeout
        // above zero.
        if (maxTilesInMemory < 1 || maxConcurrentTransfers < 1 || timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("Invalid tile source budget");
        }
        if (cacheRoot != null) {
            Files.createDirectories(cacheRoot);
        }
        this.cacheRoot = cacheRoot;
        this.allowNetwork = allowNetwork;
        this.maxTilesInMemory = maxTilesInMemory;
        this.timeout = timeout;
        transfers = new Semaphore(maxConcurrentTransfers);
        // The pool has as many threads as there are transfer permits. Daemon threads do not keep
        // the JVM alive.
        executor = java.util.concurrent.Executors.newFixedThreadPool(maxConcurrentTransfers, runnable -> {
            Thread thread = new Thread(runnable, "earth-terrarium-io");
            thread.setDaemon(true);
            return thread;
        });
        // The same timeout bounds connecting. Redirects are never followed, so a 3xx comes back as
        // an ordinary status.
        http = HttpClient.newBuilder().connectTimeout(timeout).followRedirects(HttpClient.Redirect.NEVER).executor(executor).build();
    }

    /**
     * Returns one tile's heights in metres, refined by the layers. Concurrent requests for the same tile share one read.
     *
     * @throws MissingTerrainException if the tile cannot be read, fails, or takes too long.
     */
    public float[] tile(int zoom, int x, int y) {
        checkTile(zoom, x, y);
        long key = key(zoom, x, y);
        // A memory hit returns without giving way to the tick or entering heavy work.
        synchronized (memory) {
            float[] hit = memory.get(key);
            if (hit != null) {
                memoryHits.incrementAndGet();
                return hit;
            }
        }
        // Let a running tick go first.
        TickShare.giveWay();
        // Every exit from the block below reaches the matching exitHeavy in finally.
        MemoryPressure.enterHeavy();
        try {
            CompletableFuture<float[]> mine = new CompletableFuture<>();
            CompletableFuture<float[]> shared = inFlight.putIfAbsent(key, mine);
            if (shared == null) {
                try {
                    // Start the layers' plans and the neighbour loads before the local read.
                    List<CompletableFuture<Object>> plans = early(zoom, x, y);
                    float[] values = read(zoom, x, y);
                    // Layers below the highest one that replaces them are skipped.
                    for (int i = first(plans); i < layers.size(); i++) refine(layers.get(i), zoom, x, y, values, plans.get(i));
                    // Despiking runs after all layers, and only from zoom 10 up.
                    if (zoom >= 10) TileDespike.despike(values);
                    // The tile is stored before the future completes and before it leaves
                    // inFlight, so a later caller finds it in one place or the other.
                    synchronized (memory) {
                        memory.putAndTrim(key, values, maxTilesInMemory);
                    }
                    mine.complete(values);
                } catch (Throwable failure) {
                    failures.incrementAndGet();
                    mine.completeExceptionally(failure);
                } finally {
                    // The two-argument remove deletes only this caller's future, never a newer one
                    // for the same key.
                    inFlight.remove(key, mine);
                }
                shared = mine;
            }
            try {
                // Waiters allow four times the transfer timeout, for example 20 s for a 5 s
                // timeout. The loader itself passes here too, on an already finished future.
                return DataWaits.get(shared, timeout.toMillis() * 4L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new MissingTerrainException("Interrupted waiting for elevation tile " + zoom + "/" + x + "/" + y);
            } catch (java.util.concurrent.TimeoutException late) {
                throw new MissingTerrainException("Timed out waiting for elevation tile " + zoom + "/" + x + "/" + y);
            } catch (ExecutionException failed) {
                // A MissingTerrainException from the loader is rethrown as is; any other failure
                // is wrapped.
                if (failed.getCause() instanceof MissingTerrainException missing) throw missing;
                throw new MissingTerrainException("Elevation tile " + zoom + "/" + x + "/" + y + " failed: " + failed.getCause());
            }
        } finally {
            MemoryPressure.exitHeavy();
        }
    }

    /** Repairs a deep tile against its ancestor at the reference zoom. */
    private void repair(float[] values, int zoom, int x, int y) {
        // Only zooms above 12 get here, so shift is at least 2. At zoom 14, tile x=10000 maps to
        // reference x=1250.
        int shift = zoom - REFERENCE_ZOOM;
        float[] reference;
        try {
            // The reference goes through tile(), so it is cached and refined. Zoom 11 is never
            // repaired, so this recursion ends after one level.
            reference = tile(REFERENCE_ZOOM, x >> shift, y >> shift);
        } catch (MissingTerrainException missing) {
            // Without a reference the tile stays as read.
            return;
        }
        TileRepair.repair(values, reference, shift, x, y);
    }

    /** Reads a tile and cleans it: stray zeros, seams, mending, and repair for deep zooms. */
    private float[] read(int zoom, int x, int y) throws IOException, InterruptedException {
        float[] kept;
        synchronized (cleanMemory) {
            kept = cleanMemory.get(key(zoom, x, y));
        }
        // The copy matters because tile() refines the result in place, and that must not alter the
        // cleaned tile kept in cleanMemory.
        if (kept != null) return kept.clone();
        // Order: stray zeros, then seams, then mending, each working on the previous step's
        // output.
        float[] values = TileMending.mend(TileSeams.seams(StrayZeros.strayZeros(raw(zoom, x, y), zoom, x, y,
                this::neighbour), zoom, x, y, this::neighbour), zoom, y);
        if (zoom > 12) repair(values, zoom, x, y);
        return values;
    }

    /** Cleaned tiles without layer refinement, as returned by {@link #cleaned}. */
    private final LruMap<Long, float[]> cleanMemory = new LruMap<>(64);
    /**
     * cleanMemory is trimmed to this count, not to maxTilesInMemory.
     */
    private static final int CLEAN_KEEP = 48;

    public float[] cleaned(int zoom, int x, int y) {
        checkTile(zoom, x, y);
        long key = key(zoom, x, y);
        synchronized (cleanMemory) {
            float[] kept = cleanMemory.get(key);
            // Unlike read(), this returns the stored array itself.
            if (kept != null) return kept;
        }
        MemoryPressure.enterHeavy();
        try {
            earlyNeighbours(zoom, x, y);
            // Concurrent calls for the same tile each run the cleaning; only the raw load below is
            // shared.
            float[] values = read(zoom, x, y);
            synchronized (cleanMemory) {
                cleanMemory.putAndTrim(key, values, CLEAN_KEEP);
                return values;
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new MissingTerrainException("Interrupted reading elevation tile " + zoom + "/" + x + "/" + y);
        } catch (IOException failure) {
            throw new MissingTerrainException("Elevation tile " + zoom + "/" + x + "/" + y + " failed: " + failure);
        } finally {
            MemoryPressure.exitHeavy();
        }
    }

    /** Starts the reference tile, every layer's prefetch and plan, and the neighbour loads in the background. */
    private List<CompletableFuture<Object>> early(int zoom, int x, int y) {
        // Deep tiles are repaired against the reference tile; start it if it is not in memory yet.
        if (zoom > 12) {
            int shift = zoom - REFERENCE_ZOOM;
            boolean known;
            synchronized (memory) { known = memory.containsKey(key(REFERENCE_ZOOM, x >> shift, y >> shift)); }
            // Started in the background and its failure ignored; repair() asks for the reference
            // again and skips repairing if it is missing.
            if (!known) Thread.ofVirtual().start(() -> { try { tile(REFERENCE_ZOOM, x >> shift, y >> shift); } catch (RuntimeException ignored) {} });
        }
        List<CompletableFuture<Object>> plans = new ArrayList<>(layers.size());
        for (ElevationLayer layer : layers) {
            CompletableFuture<Object> plan = new CompletableFuture<>();
            plans.add(plan);
            // Prefetch failures are ignored; only the plan feeds refinement.
            Thread.ofVirtual().start(() -> { try { layer.prefetch(zoom, x, y); } catch (RuntimeException ignored) {} });
            // A failed plan completes empty, so the layer still refines without it.
            Thread.ofVirtual().start(() -> { try { plan.complete(layer.plan(zoom, x, y)); } catch (Throwable missing) { plan.complete(null); } });
        }
        earlyNeighbours(zoom, x, y);
        return plans;
    }

    /** When set, every layer refines each tile, even below a layer that replaces them. */
    private static final boolean EVERY_LAYER = Boolean.getBoolean("lordalix.earth.everyLayer");

    /** The index of the highest layer that replaces everything under it, or 0. */
    private int first(List<CompletableFuture<Object>> plans) {
        // Set with -Dlordalix.earth.everyLayer=true.
        if (EVERY_LAYER) return 0;
        // The loop stops at 1 because returning 0 already means every layer runs.
        for (int i = layers.size() - 1; i > 0; i--) {
            CompletableFuture<Object> plan = plans.get(i);
            try {
                // A layer whose replaces() throws counts as not replacing.
                if (layers.get(i).replaces(() -> ahead(plan))) return i;
            } catch (RuntimeException ignored) {}
        }
        return 0;
    }

    /** Waits for a layer's plan; a missing or failed plan reads as null. */
    private static Object ahead(CompletableFuture<Object> plan) {
        if (plan == null) return null;
        try {
            return DataWaits.get(plan);
        } catch (ExecutionException unreachable) {
            return null;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Starts loading the seam neighbours of a tile that is not on disk, skipping neighbours already on disk. */
    private void earlyNeighbours(int zoom, int x, int y) {
        // NOFOLLOW_LINKS makes a symlinked cache file count as absent.
        if (cacheRoot != null && Files.isRegularFile(cacheRoot.resolve(zoom + "/" + x + "/" + y + ".png"), LinkOption.NOFOLLOW_LINKS)) return;
        TileSeams.seamNeighbours(zoom, x, y, (nz, nx, ny) -> {
            // Rows past the top or bottom have no tile. x wraps: at zoom 2, x = -1 becomes 3.
            if (ny < 0 || ny >= (1 << nz)) return;
            int wrapped = Math.floorMod(nx, 1 << nz);
            if (cacheRoot != null && Files.isRegularFile(cacheRoot.resolve(nz + "/" + wrapped + "/" + ny + ".png"), LinkOption.NOFOLLOW_LINKS)) return;
            Thread.ofVirtual().start(() -> neighbour(nz, wrapped, ny));
        });
    }

    /** Loads one tile's decoded heights, sharing a load already in flight; each caller gets its own copy. */
    private float[] raw(int zoom, int x, int y) throws IOException, InterruptedException {
        long key = key(zoom, x, y);
        CompletableFuture<float[]> mine = new CompletableFuture<>();
        // Only the caller that inserts the future loads; the others wait on it.
        CompletableFuture<float[]> shared = rawInFlight.putIfAbsent(key, mine);
        if (shared == null) {
            try {
                float[] values = load(zoom, x, y);
                mine.complete(values);
                // Callers change their copy in place, so the shared original stays untouched.
                return values.clone();
            } catch (Throwable failure) {
                mine.completeExceptionally(failure);
                // Waiters receive the same failure through the future.
                throw failure;
            } finally {
                rawInFlight.remove(key, mine);
            }
        }
        try {
            // Each waiter gets its own copy of the shared array.
            return DataWaits.get(shared).clone();
        } catch (ExecutionException failed) {
            // IOException and RuntimeException causes are unwrapped so callers see the loader's
            // own exception.
            if (failed.getCause() instanceof IOException ioFailure) throw ioFailure;
            if (failed.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new MissingTerrainException("Elevation tile " + zoom + "/" + x + "/" + y + " failed: " + failed.getCause());
        }
    }

    /** Reads a tile from the disk cache, or downloads it and caches the bytes; a corrupt cached file is deleted. */
    private float[] load(int zoom, int x, int y) throws IOException, InterruptedException {
        Path cached = cacheRoot == null ? null : cacheRoot.resolve(zoom + "/" + x + "/" + y + ".png");
        if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
            try {
                float[] values = TerrariumPng.decode(DiskCache.read(cached));
                diskHits.incrementAndGet();
                return values;
            } catch (IOException corrupt) {
                // After deleting the file, loading falls through to the network, if allowed.
                Files.deleteIfExists(cached);
            }
        }
        if (!allowNetwork) {
            throw new MissingTerrainException("Elevation tile " + zoom + "/" + x + "/" + y + " not cached and network access is disabled");
        }
        // The bytes are cached only after they decode.
        byte[] bytes = download(zoom, x, y);
        float[] values = TerrariumPng.decode(bytes);
        if (cached != null) DiskCache.write(cached, bytes, "tile");
        return values;
    }

    /** A neighbouring tile's heights, wrapping x; null past the top or bottom row or when it cannot be read. */
    private float[] neighbour(int zoom, int x, int y) {
        if (y < 0 || y >= (1 << zoom)) return null;
        try {
            return raw(zoom, Math.floorMod(x, 1 << zoom), y);
        } catch (IOException | RuntimeException missing) {
            return null;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Runs the transfer between {@code DataWaits.before()} and {@code DataWaits.after()}. */
    private byte[] download(int zoom, int x, int y) throws IOException, InterruptedException {
        DataWaits.before();
        try {
            return transfer(zoom, x, y);
        } finally {
            DataWaits.after();
        }
    }

    /** Downloads one tile in up to three attempts, backing off when the host asks to slow down. */
    private byte[] transfer(int zoom, int x, int y) throws IOException, InterruptedException {
        URI uri = base.resolve(zoom + "/" + x + "/" + y + ".png");
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(timeout).header("User-Agent", "earth-platform/terrarium-v1").GET().build();
        IOException last = null;
        int slowed = 0;
        for (int attempt = 0; attempt < 3; attempt++) {
            // Backoff before retries: 500 ms before the second attempt and 1000 ms before the
            // third.
            if (attempt > 0) Thread.sleep(250L << attempt);
            HostBackoff.await(uri);
            HostBackoff.reachable(uri, "Elevation tiles");
            // The permit caps concurrent requests at maxConcurrentTransfers. The finally releases
            // it on every path, including throws.
            transfers.acquire();
            try {
                HostBackoff.reachable(uri, "Elevation tiles");
                long start = System.nanoTime();
                HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
                int status = response.statusCode();
                // Only 5xx answers that are not slow-down replies count as host failures.
                if (status < 500 || HostBackoff.slowDown(status)) HostBackoff.answered(uri);
                else HostBackoff.failed(uri, "Elevation tiles", "HTTP " + status);
                if (status == 200) {
                    downloads.incrementAndGet();
                    Downloads.count("Elevation tiles", response.body().length, System.nanoTime() - start);
                    // Verify size before decode or cache.
                    if (response.body().length > MAX_TILE_BYTES) throw new MissingTerrainException("Oversized elevation tile " + uri);
                    return response.body();
                } else if (status == 403 || status == 404) {
                    throw new MissingTerrainException("Elevation tile not available (" + status + "): " + uri);
                }
                last = new IOException("HTTP " + status + " for " + uri);
                // slowed runs from 1 to 4 here, so at most four slow-down answers are retried
                // without using up an attempt.
                if (HostBackoff.slowDown(status) && ++slowed < 5) { HostBackoff.pause(uri, response, slowed, "Elevation tiles"); attempt--; } // a slow-down answer does not use up an attempt
            } catch (java.io.InterruptedIOException interrupted) {
                throw interrupted;
            } catch (IOException failure) {
                last = failure;
                HostBackoff.failed(uri, "Elevation tiles", failure);
            } finally {
                transfers.release();
            }
        }
        // last holds the most recent status or I/O failure.
        throw new MissingTerrainException("Elevation tile download failed after retries: " + uri + " (" + last + ")");
    }

    /** Encodes 256×256 heights in metres as Terrarium PNG bytes. */
    public static byte[] encode(float[] metres) throws IOException {
        if (metres.length != TILE_SIZE * TILE_SIZE) throw new IllegalArgumentException("Tile must be 256x256");
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < metres.length; i++) {
            // Heights outside the Terrarium range, and NaN, have no encoding.
            double v = metres[i] + 32768.0;
            if (!(v >= 0 && v < 65536)) throw new IllegalArgumentException("Elevation outside Terrarium range");
            // Example: 100.5 m gives v = 32868.5, so r = 128, g = 100, b = 128.
            int r = (int)(v / 256), g = (int)v % 256, b = (int)Math.floor((v - Math.floor(v)) * 256);
            // Heights are row-major: index i is column i % 256, row i / 256.
            image.setRGB(i % TILE_SIZE, i / TILE_SIZE, (r << 16) | (g << 8) | b);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void checkTile(int zoom, int x, int y) {
        if (zoom < 0 || zoom > MAX_ZOOM) throw new IllegalArgumentException("Unsupported Terrarium zoom " + zoom);
        // At zoom 15, n = 32768.
        int n = 1 << zoom;
        if (x < 0 || x >= n || y < 0 || y >= n) throw new IllegalArgumentException("Tile outside zoom " + zoom + ": " + x + "," + y);
    }

    private static long key(int zoom, int x, int y) {
        // Example: key(1, 1, 0) = 2^58 + 2^29. Each field fits because zoom ≤ 15 and x, y < 2^15.
        return ((long) zoom << 58) | ((long) x << 29) | y;
    }

    /** Refines one tile's heights with one layer, without a plan. */
    static void refine(ElevationLayer layer, int zoom, int x, int y, float[] values) {
        refine(layer, zoom, x, y, values, null);
    }

    /**
     * Refines one tile's heights with one layer, using its plan when there is one. A missing tile propagates; any other failure
     * restores the heights as they were and is logged once per layer.
     */
    static void refine(ElevationLayer layer, int zoom, int x, int y, float[] values, CompletableFuture<Object> plan) {
        // The copy lets a failing layer's partial changes be undone.
        float[] before = values.clone();
        try {
            Object read = null;
            if (plan != null) {
                try {
                    // A failed plan leaves read null; the layer still runs.
                    read = DataWaits.get(plan);
                } catch (ExecutionException ignored) {
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new MissingTerrainException("Interrupted reading elevation layer " + layer.id() + " for tile " + zoom + "/" + x + "/" + y);
                }
            }
            layer.refine(zoom, x, y, values, read);
        } catch (MissingTerrainException missing) {
            // Missing terrain fails the whole tile instead of being masked like other layer
            // failures.
            throw missing;
        } catch (RuntimeException broken) {
            // Serve the tile without the broken layer.
            System.arraycopy(before, 0, values, 0, values.length);
            warnOnce(layer.id(), "Elevation layer " + layer.id() + " failed on tile " + zoom + "/" + x + "/" + y + "; using the tile without it", broken);
        }
    }

    /** Sources already warned about, so each is logged only once. */
    private static final java.util.Set<String> WARNED = ConcurrentHashMap.newKeySet();

    static void warnOnce(String source, String message, Throwable failure) {
        // WARNED is static, so each layer id is logged at most once for the life of the process,
        // across all sources.
        if (WARNED.add(source)) System.getLogger("lordalix").log(System.Logger.Level.WARNING, message, failure);
    }

    public List<ElevationLayer> layers() {
        return layers;
    }

    public Stats stats() {
        int resident;
        synchronized (memory) { resident = memory.size(); }
        // inFlight counts finished-tile requests only, not raw loads.
        return new Stats(downloads.get(), diskHits.get(), memoryHits.get(), failures.get(), resident, inFlight.size());
    }

    /** Looks up a neighbouring tile's heights. */
    interface Neighbours {
        /** The tile's heights, or {@code null} when there is none. */
        float[] tile(int zoom, int x, int y);
    }

    public record Stats(long downloads, long diskHits, long memoryHits, long failures, int residentTiles, int inFlight) {}

    @Override
    public void close() {
        // This stops the HttpClient's executor; the virtual threads started in early() and
        // earthNeighbours() do not run on it.
        executor.shutdownNow();
    }
}
