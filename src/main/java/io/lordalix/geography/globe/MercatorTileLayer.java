package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * An elevation layer read from 256x256 Web Mercator tiles. Subclasses name the source
 * tiles a tile draws on and decode them; this class fetches them through
 * {@link RangeFiles}, keeps decoded tiles in a small in-memory LRU, caches the bytes on
 * disk (gzip-compressed when {@link #gzip()} says so) and remembers tiles without data
 * with a {@code .none} marker. The decoded heights are blended into the values passed to
 * {@link #refine}.
 */
abstract class MercatorTileLayer implements ElevationLayer, AutoCloseable {

    /**
     * fill, bilinear and blend index cells as row * SIZE + column, so every decoded source must
     * hold exactly SIZE * SIZE heights.
     */
    static final int SIZE = 256;

    /** Height in metres a source must reach before it may fill a zero value near the edge of its coverage. */
    static final double VOID_ABOVE_SEA = 50D;

    /** Radius, in cells, of the square the blend measures source coverage over. */
    private static final int EASE = 3;

    /**
     * This upper bound is passed to every network fetch.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    record Piece(String product, int zoom, int x, int y, URI uri) {
        /**
         * One key serves three purposes: the memory key, the in-flight key and the cache path
         * without its suffix.
         */
        String file() {return product + "/" + zoom + "/" + x + "/" + y;}
    }

    private final String id;
    private final String what;
    private final TileCoverage coverage;
    private final int minZoom;
    private final Path cacheRoot;
    private final boolean allowNetwork;
    private final RangeFiles files;
    private final Map<String, CompletableFuture<float[]>> inFlight = new ConcurrentHashMap<>();
    private final LruMap<String, float[]> memory = new LruMap<>(32);
    private final int kept;

    MercatorTileLayer(String id, String what, String threadName, TileCoverage coverage, int minZoom,
                      Path cacheRoot, boolean allowNetwork, int maxTilesInMemory, int maxConcurrentTransfers,
                      Duration timeout) throws IOException {
        this.id = id;
        this.what = what;
        this.coverage = coverage;
        this.minZoom = minZoom;
        // A zero or negative timeout, or a budget below one tile or one transfer, is refused
        // before any directory or transfer pool is created.
        if (maxTilesInMemory < 1 || maxConcurrentTransfers < 1 || timeout.isNegative() || timeout.isZero())
            throw new IllegalArgumentException("Invalid " + what + " source budget");
        // A null cacheRoot turns off disk caching, and read then skips every file step.
        if (cacheRoot != null) Files.createDirectories(cacheRoot);
        this.cacheRoot = cacheRoot;
        this.allowNetwork = allowNetwork;
        this.kept = maxTilesInMemory;
        this.files = new RangeFiles(what, id, threadName, maxConcurrentTransfers, timeout);
    }

    /** The source tiles a level/column/row draws on, earlier ones taking precedence. */
    abstract List<Piece> pieces(int z, int x, int y);

    /** A source tile's bytes as 256x256 heights in metres, {@code Float.NaN} for voids, or null for no data. */
    abstract float[] decode(Piece piece, byte[] bytes) throws IOException;

    /** Whether cached tile bytes are stored gzip-compressed. */
    boolean gzip() {
        return false;
    }

    @Override
    public String id() {
        return id;
    }

    boolean reads(int z, int x, int y) {
        return z >= minZoom && coverage.covers(z, x, y);
    }

    @Override
    public void prefetch(int z, int x, int y) {
        if (!reads(z, x, y))
            return;
        // Loaded tiles are discarded here; the point is to fill the memory cache before refine
        // asks.
        load(pieces(z, x, y));
    }

    @Override
    public void refine(int z, int x, int y, float[] values) {
        if (!reads(z, x, y))
            return;
        List<Piece> pieces = pieces(z, x, y);
        List<float[]> sources = load(pieces);
        float[] metres = new float[SIZE * SIZE];
        // NaN marks cells that are still unfilled. fill only writes NaN cells, so earlier pieces
        // keep priority over later ones.
        Arrays.fill(metres, Float.NaN);
        boolean any = false;
        for (int p = 0; p < pieces.size(); p++) {
            float[] source = sources.get(p);
            if (source != null)
                any |= fill(metres, source, z, x, y, pieces.get(p));
        }
        // If no piece supplied a single height, values is left untouched.
        if (any)
            blend(values, metres);
    }

    /**
     * Fills the still-void cells of {@code metres} from a source tile, resampled bilinearly
     * when the source is at a coarser zoom; returns whether any cell was filled.
     */
    private static boolean fill(float[] metres, float[] source, int z, int x, int y, Piece piece) {
        boolean any = false;
        // shift is the number of levels the requested tile lies below its source. The code assumes
        // it is never negative, because of the 1 << shift below.
        int shift = z - piece.zoom();
        if (shift == 0) {
            for (int at = 0; at < metres.length; at++)
                if (Float.isNaN(metres[at]) && !Float.isNaN(source[at])) {
                    metres[at] = source[at];
                    any = true;
                }
            return any;
        }
        double scale = 1.0 / (1 << shift); // source pixels per refinement texel
        // This is the requested tile's offset inside the source, in source pixels. For example,
        // shift 1 and x = 2 * piece.x + 1 give 256 * 0.5 = 128. The long casts keep the shifted
        // columns from overflowing at deep zooms.
        double left = (x - ((long) piece.x() << shift)) * (long) SIZE * scale;
        double top = (y - ((long) piece.y() << shift)) * (long) SIZE * scale;
        for (int j = 0; j < SIZE; j++) {
            // Texel centres are mapped to source pixel-centre coordinates. With shift 1 and top 0,
            // row 0 samples at -0.25, and bilinear clamps that to the edge.
            double fy = top + (j + 0.5) * scale - 0.5;
            for (int i = 0; i < SIZE; i++) {
                int at = j * SIZE + i;
                if (!Float.isNaN(metres[at]))
                    continue;
                double value = bilinear(source, left + (i + 0.5) * scale - 0.5, fy);
                if (!Double.isNaN(value)) {
                    metres[at] = (float) value;
                    any = true;
                }
            }
        }
        return any;
    }

    /** Weight-renormalised so one void corner does not turn its neighbours into void. */
    static double bilinear(float[] source, double fx, double fy) {
        // floor rather than a cast, so that -0.25 goes to -1 and tx stays within [0, 1).
        int i = (int) Math.floor(fx);
        int j = (int) Math.floor(fy);
        double tx = fx - i;
        double ty = fy - j;
        double sum = 0;
        double weights = 0;
        for (int dj = 0; dj <= 1; dj++)
            for (int di = 0; di <= 1; di++) {
                double w = (di == 0 ? 1 - tx : tx) * (dj == 0 ? 1 - ty : ty);
                if (w == 0)
                    continue;
                int column = Math.clamp(i + di, 0, SIZE - 1);
                int row = Math.clamp(j + dj, 0, SIZE - 1);
                float v = source[row * SIZE + column];
                if (!Float.isNaN(v)) {
                    sum += w * v;
                    weights += w;
                }
            }
        // When only voids, or a vanishing weight, remain, the result is void rather than a
        // division by almost nothing.
        return weights > 1.0e-9 ? sum / weights : Double.NaN;
    }

    /**
     * Blends the source heights into {@code values}. Each cell's weight rises smoothly with
     * the share of source cells in the {@link #EASE}-radius square around it, from nothing
     * at half coverage to full at complete coverage. A result of exactly zero is stored as
     * {@code Float.MIN_VALUE}, so zero stays free to mean an unset value.
     */
    static void blend(float[] values, float[] metres) {
        // This is a summed-area table with an extra zero row and column, so a rectangle's count
        // takes four lookups and no bounds checks.
        int side = SIZE + 1;
        int[] sums = new int[side * side];
        for (int j = 0; j < SIZE; j++) {
            int row = 0;
            for (int i = 0; i < SIZE; i++) {
                row += Float.isNaN(metres[j * SIZE + i]) ? 0 : 1;
                sums[(j + 1) * side + (i + 1)] = sums[j * side + (i + 1)] + row;
            }
        }
        for (int j = 0; j < SIZE; j++) {
            int top = Math.max(0, j - EASE);
            // The window is clipped at the tile edge, and share divides by the clipped area, so
            // edge cells are not penalised for cells outside the tile.
            int bottom = Math.min(SIZE, j + EASE + 1);
            for (int i = 0; i < SIZE; i++) {
                int at = j * SIZE + i;
                float source = metres[at];
                if (Float.isNaN(source))
                    continue;
                int left = Math.max(0, i - EASE);
                int right = Math.min(SIZE, i + EASE + 1);
                int count = sums[bottom * side + right] - sums[top * side + right]
                    - sums[bottom * side + left] + sums[top * side + left];
                // For example, an interior 7x7 window holds 49 cells and needs at least 25 source
                // cells to pass the 0.5 cut.
                double share = (double) count / ((bottom - top) * (right - left));
                if (share <= 0.5)
                    continue;
                float own = values[at];
                if (source <= 0 && own < 0)
                    continue; // both below sea level: the existing value is kept
                if (own == 0 && (share < 1 || source < VOID_ABOVE_SEA))
                    continue; // a zero value is only replaced by full coverage at least VOID_ABOVE_SEA high
                // This is a smoothstep: share 0.75 gives s 0.5 and weight 0.5, and share 1 gives
                // weight 1.
                double s = Math.min(1.0, (share - 0.5) * 2.0);
                double weight = s * s * (3 - 2 * s);
                float out = (float) (own + weight * (source - own));
                values[at] = out != 0 ? out : Float.MIN_VALUE;
            }
        }
    }

    private List<float[]> load(List<Piece> pieces) {
        // The list is pre-sized so each load writes its own slot, which keeps results in piece
        // order for fill's precedence.
        List<float[]> out = new ArrayList<>(Collections.nCopies(pieces.size(), null));
        // A single piece is loaded on the calling thread.
        if (pieces.size() == 1) {
            out.set(0, tile(pieces.get(0)));
            return out;
        }
        List<Runnable> loads = new ArrayList<>();
        for (int p = 0; p < pieces.size(); p++) {
            int at = p;
            loads.add(() -> out.set(at, tile(pieces.get(at))));
        }
        RangeFiles.all(loads);
        return out;
    }

    /**
     * NONE and BROKEN are told apart by identity, not by content. Both exist because a null from
     * memory.get means a miss.
     */
    private static final float[] NONE = new float[0]; // confirmed absent, so not re-asked this run

    // marks an answer that could not be decoded as a tile; it is reported and never cached
    private static final float[] BROKEN = new float[0];

    private float[] tile(Piece piece) {
        String key = piece.file();
        synchronized (memory) {
            float[] hit = memory.get(key);
            if (hit != null)
                return hit == NONE ? null : hit;
        }
        float[] read = files.singleFlight(inFlight, key, () -> {
            float[] decoded = read(piece);
            if (decoded == BROKEN)
                return BROKEN; // never cached, so a later request asks again
            float[] kept = decoded == null ? NONE : decoded;
            synchronized (memory) {
                memory.putAndTrim(key, kept, this.kept);
            }
            return kept;
        }, what + " tile " + key);
        if (read == BROKEN)
            throw new IllegalStateException(what + " answered " + piece.uri()
                + " with something other than a tile");
        return read == NONE ? null : read;
    }

    private float[] read(Piece piece) throws IOException, InterruptedException {
        Path cached = cacheRoot == null ? null : cacheRoot.resolve(piece.file()
            + (gzip() ? ".gz" : ".tile"));
        Path none = cacheRoot == null ? null : cacheRoot.resolve(piece.file() + ".none");
        // A .none marker is checked first and wins even when a tile file exists beside it.
        if (none != null && Files.exists(none, LinkOption.NOFOLLOW_LINKS)) {
            DiskCache.used(none);
            files.diskHits.incrementAndGet();
            return null;
        }
        if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
            try {
                byte[] bytes = DiskCache.read(cached);
                // If the read or decode fails, the entry is deleted and the fetch falls through to
                // the network below.
                float[] decoded = decode(piece, gzip() ? gunzip(bytes) : bytes);
                files.diskHits.incrementAndGet();
                return decoded;
            } catch (IOException | RuntimeException corrupt) {
                Files.deleteIfExists(cached); // a torn entry is a cache miss, not a black block
            }
        }
        // When offline, a miss is thrown rather than treated as no data, so no .none marker is
        // written for it.
        if (!allowNetwork)
            throw new MissingTerrainException(what + " tile " + piece.file() + " not cached and network access is disabled");

        byte[] bytes = files.fetch(piece.uri(), 0, MAX_BYTES);
        float[] decoded;
        try {
            // A null fetch means no data. Only an IOException from decode is turned into BROKEN; a
            // RuntimeException propagates.
            decoded = bytes == null ? null : decode(piece, bytes);
        } catch (IOException malformed) {
            return BROKEN;
        }
        // a tile that is void everywhere counts as no data
        if (decoded != null) {
            boolean any = false;
            for (float v : decoded)
                if (!Float.isNaN(v)) {any = true; break;}
            if (!any)
                decoded = null;
        }
        if (decoded == null) {
            // The marker's existence is the whole record, so it stays empty.
            if (none != null) DiskCache.write(none, new byte[0]);
            return null;
        }
        // The raw fetched bytes are cached rather than heights, so every disk hit decodes them
        // again.
        if (cached != null) DiskCache.write(cached, gzip() ? gzipped(bytes) : bytes);
        return decoded;
    }
    private static byte[] gzipped(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 2);
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {zip.write(bytes);}
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] bytes) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        }
    }

    /** The latitude of a row in a world {@code world} rows tall. */
    static double latitude(double world, double row) {
        // Mercator.latitude takes the row first, then the world height.
        return Mercator.latitude(row, world);
    }

    /** Transfer statistics. */
    public RangeStats stats() {
        return new RangeStats(files.downloads.get(), files.diskHits.get(), files.failures.get());
    }

    /** Downloads, disk-cache hits, transfer failures. */
    public record RangeStats(long downloads, long diskHits, long failures) {
    }

    @Override
    public void close() {
        files.close();
    }
}
