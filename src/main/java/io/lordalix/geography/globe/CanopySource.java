/*
 * Looks up canopy height in metres by projecting a position onto a WebMercator pixel grid, picking
 * the zoom-7 TIFF tile and the 512-pixel-square block that hold the pixel, and reading one byte.
 * metres first checks a per-thread memo of the last block. block then checks the shared in-memory
 * map, and on a miss readBlock tries the disk cache before a range fetch of the tile file. Each
 * tile's parsed header is held as a future in headers, and a failed load is removed so a later
 * call retries. prefetch passes one metres call per grid point to RangeFiles.all to fill the
 * caches.
 */
package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import java.util.zip.DataFormatException;

/**
 * Global metric canopy height with cloud-optimized TIFF range reads, raw blocks cached on disk and
 * decoded blocks in an in-memory LRU. Request level 0 or an overview up to {@link #MAX_OVERVIEW};
 * each overview halves the samples along both axes of the WebMercator grid. Missing, empty or
 * no-data samples report {@link #UNKNOWN}.
 */
public final class CanopySource implements AutoCloseable {

    public static final String DATASET_ID = "meta-wri-chm-v2-p95";
    public static final URI AWS_CANOPY = URI.create(
            "https://dataforgood-fb-data.s3.amazonaws.com/forests/v2/global/dinov3_global_chm_v2_ml3_10m_p95/chm/");
    public static final String ATTRIBUTION =
            "Canopy height: Meta and World Resources Institute, High Resolution Canopy Height Maps v2 (CC BY 4.0)";
    /**
     * Returned beyond the latitude limit, for absent tiles or blocks, and for the no-data byte, so
     * real heights run from 0 to 254.
     */
    public static final int UNKNOWN = -1;
    public static final int MAX_OVERVIEW = 6;

    /**
     * At level 0 the world grid is 2^22 pixels on a side and each zoom-7 tile covers 2^15 = 32768
     * of them, which parse requires as the full-resolution tile width.
     */
    private static final int TILE_ZOOM = 7;
    private static final int WORLD_BITS = 22;
    private static final int TILE_BITS = WORLD_BITS - TILE_ZOOM;
    private static final int BLOCK_BITS = 9;
    private static final int BLOCK = 1 << BLOCK_BITS;
    private static final int NO_DATA = 0xFF;
    /**
     * The first header fetch reads 64 KiB; readHeader multiplies this by four, up to 1 MiB, while
     * the directories run past the bytes read.
     */
    private static final int HEADER_BYTES = 64 * 1024;
    private static final int MAX_HEADER_BYTES = 1024 * 1024;
    private static final int MAX_BLOCK_BYTES = 2 * 1024 * 1024;
    /**
     * The WebMercator latitude limit; metres returns UNKNOWN at or beyond it.
     */
    private static final double MAX_LATITUDE = 85.05112878;

    private final URI base;
    private final Path cacheRoot;
    private final boolean allowNetwork;
    private final int maxBlocksInMemory;
    private final RangeFiles files;
    /**
     * One future per tile index. A failed load removes its entry, while a MISSING result stays so
     * that an absent tile is not requested again.
     */
    private final Map<Integer, CompletableFuture<Header>> headers = new ConcurrentHashMap<>();
    /**
     * Read and written only inside synchronized (memory), in block and stats.
     */
    private final LruMap<Long, byte[]> memory = new LruMap<>(64);
    private final Map<Long, CompletableFuture<byte[]>> inFlight = new ConcurrentHashMap<>();

    public CanopySource(
            URI base,
            Path cacheRoot,
            boolean allowNetwork,
            int maxBlocksInMemory,
            int maxConcurrentTransfers,
            Duration timeout)
            throws IOException {
        // The base must end with / because tile names are resolved against it, and URI.resolve
        // would otherwise replace its last path segment.
        this.base = Objects.requireNonNull(base);
        if (!base.toString().endsWith("/")) {
            throw new IllegalArgumentException("Canopy base URI must end with /");
        }
        if (maxBlocksInMemory < 1 || maxConcurrentTransfers < 1 || timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("Invalid canopy source budget");
        }
        // A null cacheRoot turns off every disk read and write in readHeader and readBlock.
        if (cacheRoot != null) {
            Files.createDirectories(cacheRoot);
        }
        this.cacheRoot = cacheRoot;
        this.allowNetwork = allowNetwork;
        this.maxBlocksInMemory = maxBlocksInMemory;
        files = new RangeFiles(
                "Canopy height", DATASET_ID, "earth-canopy-io", maxConcurrentTransfers, timeout);
    }

    public int metres(double latitude, double longitude, int overview) {
        if (overview < 0 || overview > MAX_OVERVIEW) {
            throw new IllegalArgumentException("Unsupported canopy overview " + overview);
        }
        // Written as !(abs <= 90) so that a NaN latitude is rejected too.
        if (!(Math.abs(latitude) <= 90) || !Double.isFinite(longitude)) {
            throw new IllegalArgumentException("Invalid position " + latitude + ", " + longitude);
        }
        if (Math.abs(latitude) >= MAX_LATITUDE) {
            return UNKNOWN;
        }
        double world = 1 << WORLD_BITS;
        // fx maps longitude linearly onto [0, 2^22), and fy is the WebMercator y with 0 at the
        // top. For example, 0, 0 gives fx = fy = 2097152, which is tile column and row 64 and
        // in-tile pixel 0.
        double fx = (wrap(longitude) + 180) / 360 * world;
        double radians = Math.toRadians(latitude);
        double fy = (1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2 * world;
        // Clamped to the grid so that rounding at the edges cannot index outside it.
        int gx = (int) Math.min(world - 1, Math.max(0, fx));
        int gy = (int) Math.min(world - 1, Math.max(0, fy));
        // Packs the tile row above the column as y * 128 + x, the layout that name() unpacks; the
        // example above gives tile 8256.
        int tile = (gy >> TILE_BITS) << TILE_ZOOM | (gx >> TILE_BITS);
        // Pixel within the tile, shifted right by the overview because each overview halves both
        // axes; the block row and column are these coordinates divided by 512.
        int px = (gx & ((1 << TILE_BITS) - 1)) >> overview;
        int py = (gy & ((1 << TILE_BITS) - 1)) >> overview;
        long key = blockKey(tile, overview, py >> BLOCK_BITS, px >> BLOCK_BITS);
        // A per-thread memo of the last block, so repeated lookups inside one block skip block()
        // and its lock.
        Last cached = recent.get();
        if (cached.key != key) {
            cached.block = block(tile, overview, py >> BLOCK_BITS, px >> BLOCK_BITS);
            cached.key = key;
        }
        byte[] block = cached.block;
        // An empty array marks a missing tile or a block without data.
        if (block.length == 0) {
            return UNKNOWN;
        }
        // Row-major index within the 512 x 512 block.
        int metres = block[((py & (BLOCK - 1)) << BLOCK_BITS) | (px & (BLOCK - 1))] & 0xFF;
        return metres == NO_DATA ? UNKNOWN : metres;
    }

    public void prefetch(double south, double west, double north, double east, int overview) {
        // One block's span in degrees at this overview; for example, overview 0 gives 360 * 512 /
        // 2^22 ≈ 0.0439.
        double step = 360.0 * (BLOCK << overview) / (1 << WORLD_BITS);
        // Clamped just inside MAX_LATITUDE, where metres would return UNKNOWN without loading
        // anything.
        south = Math.max(-85.04112878, south);
        north = Math.min(85.04112878, north);
        List<double[]> points = new ArrayList<>();
        // The latitude step shrinks with cos(lat), floored at 5%, because WebMercator blocks cover
        // fewer degrees of latitude toward the poles. Both loops overshoot by one step and clamp
        // the last point to north and east, so the far edge is covered.
        for (double lat = south; lat <= north + step; lat += step * Math.max(0.05, Math.cos(Math.toRadians(lat)))) {
            for (double lon = west; lon <= east + step; lon += step) {
                points.add(new double[] {Math.min(lat, north), Math.min(lon, east)});
            }
        }
        List<Runnable> loads = new ArrayList<>(points.size());
        for (var p : points) {
            loads.add(() -> metres(p[0], p[1], overview));
        }
        RangeFiles.all(loads);
    }

    /**
     * Pixel size of one level, plus the byte offset and length of each block in row-major order.
     */
    private record Level(int width, int height, long[] offsets, long[] counts) {}

    /**
     * deflate and differenced come from the last directory parsed and are applied to every level;
     * MISSING, with no levels, marks a tile whose fetch returned nothing.
     */
    private record Header(Level[] levels, boolean deflate, boolean differenced) {
        static final Header MISSING = new Header(new Level[0], false, false);
    }

    /** Quadkey file name of a zoom-7 tile. */
    static String name(int tile) {
        // Each quadkey digit, most significant bit first, is the x bit plus twice the y bit, so
        // tile x = 64, y = 64 gives "3000000.tif".
        int x = tile & ((1 << TILE_ZOOM) - 1);
        int y = tile >> TILE_ZOOM;
        var key = new StringBuilder(TILE_ZOOM + ".tif".length());
        for (int bit = TILE_ZOOM - 1; bit >= 0; bit--) {
            key.append((char) ('0' + (x >> bit & 1) + 2 * (y >> bit & 1)));
        }
        return key.append(".tif").toString();
    }

    private byte[] block(int tile, int overview, int row, int column) {
        Header header = header(tile);
        if (header.levels.length == 0) {
            return new byte[0];
        }
        Level level = header.levels[overview];
        // across is the number of blocks per row. The column check stops a column past the level's
        // width from wrapping into the next row, and the index checks stop rows past the end.
        int across = Math.ceilDiv(level.width, BLOCK);
        int index = row * across + column;
        if (column >= across || index < 0 || index >= level.offsets.length) {
            return new byte[0];
        }
        long key = blockKey(tile, overview, row, column);
        // Checked under the lock, while the load below runs outside it, so a slow fetch does not
        // hold up lookups of other blocks.
        synchronized (memory) {
            byte[] hit = memory.get(key);
            if (hit != null) {
                return hit;
            }
        }
        byte[] decoded = files.singleFlight(
                inFlight,
                key,
                () -> readBlock(tile, overview, index, header, level),
                "canopy height block");
        synchronized (memory) {
            memory.putAndTrim(key, decoded, maxBlocksInMemory);
        }
        return decoded;
    }

    private Header header(int tile) {
        // Only the caller whose future was installed runs readHeader; every caller then goes
        // through files.await on the shared future. On failure the entry is removed only if it is
        // still this caller's future, so a later call can retry.
        var mine = new CompletableFuture<Header>();
        var shared = headers.putIfAbsent(tile, mine);
        if (shared == null) {
            try {
                mine.complete(readHeader(tile));
            } catch (Throwable failure) {
                files.failures.incrementAndGet();
                mine.completeExceptionally(failure);
                headers.remove(tile, mine);
            }
            shared = mine;
        }
        return files.await(shared, "canopy height header " + name(tile));
    }

    private Header readHeader(int tile) throws IOException, InterruptedException {
        String name = name(tile);
        var cached = cacheRoot == null ? null : cacheRoot.resolve(name + ".header");
        var missing = cacheRoot == null ? null : cacheRoot.resolve(name + ".none");
        // The empty .none marker records an earlier fetch that returned null; it is checked first,
        // so an absent tile needs no network access.
        if (missing != null && Files.exists(missing)) {
            return Header.MISSING;
        }
        if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Header header = parse(DiskCache.read(cached));
                files.diskHits.incrementAndGet();
                return header;
            } catch (IOException | RuntimeException corrupt) {
                // A cached header that fails to parse is deleted, and control falls through to the
                // network path.
                Files.deleteIfExists(cached);
            }
        }
        if (!allowNetwork) {
            throw new MissingTerrainException(
                    "Canopy height " + name + " not cached and network access is disabled");
        }
        // Fetches a growing prefix of the file, first 64 KiB, then 256 KiB, then 1 MiB.
        var size = HEADER_BYTES;
        while (true) {
            byte[] bytes = files.fetch(base.resolve(name), 0L, size);
            // A null reply is treated as an absent file and remembered with a .none marker.
            if (bytes == null) {
                if (missing != null) {
                    DiskCache.write(missing, new byte[0]);
                }
                return Header.MISSING;
            }
            try {
                Header header = parse(bytes);
                // Header bytes are written to disk only after they parse.
                if (cached != null) {
                    DiskCache.write(cached, bytes);
                }
                return header;
            } catch (ClassicTiff.HeaderTooShort tooShort) {
                // A reply shorter than the request, or a request already at the 1 MiB cap, ends
                // the retries with an error.
                if (bytes.length < size || size >= MAX_HEADER_BYTES) {
                    throw new IOException("Unreadable canopy height header " + name);
                }
                size *= 4;
            }
        }
    }

    private byte[] readBlock(int tile, int overview, int index, Header header, Level level)
            throws IOException, InterruptedException {
        String name = name(tile);
        // Raw, still-compressed bytes are cached as quadkey/overview/index.z under cacheRoot.
        var cached = cacheRoot == null
                ? null
                : cacheRoot.resolve(name.replace(".tif", "") + "/" + overview + "/" + index + ".z");
        if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
            byte[] raw = DiskCache.read(cached);
            try {
                byte[] decoded = decode(raw, header);
                files.diskHits.incrementAndGet();
                return decoded;
            } catch (IOException corrupt) {
                // A cached block that fails to decode is deleted and fetched again.
                Files.deleteIfExists(cached);
            }
        }
        long offset = level.offsets[index];
        long count = level.counts[index];
        // A zero offset or byte count means the block has no data, so it comes back empty and
        // nothing is written to disk.
        if (offset == 0 || count == 0) {
            return new byte[0];
        }
        // This bound also keeps the int cast in the fetch below in range.
        if (count > MAX_BLOCK_BYTES) {
            throw new MissingTerrainException("Oversized canopy height block in " + name);
        }
        if (!allowNetwork) {
            throw new MissingTerrainException(
                    "Canopy height block of " + name + " not cached and network access is disabled");
        }
        byte[] raw = files.fetch(base.resolve(name), offset, (int) count);
        // A reply that is absent or of the wrong length is an error here, because the header gave
        // this exact range.
        if (raw == null || raw.length != count) {
            throw new MissingTerrainException("Canopy height block of " + name + " is missing");
        }
        // Decoded before writing, so that only bytes which decode are cached on disk.
        byte[] decoded = decode(raw, header);
        if (cached != null) {
            DiskCache.write(cached, raw);
        }
        return decoded;
    }

    private static byte[] decode(byte[] raw, Header header) throws IOException {
        // Uncompressed blocks must be exactly 512 * 512 = 262144 bytes and are copied. Compressed
        // ones, under either accepted compression code, must inflate to exactly that size.
        int size = BLOCK * BLOCK;
        byte[] out;
        if (!header.deflate) {
            if (raw.length != size) {
                throw new IOException("Unexpected canopy height block size");
            }
            out = raw.clone();
        } else {
            try {
                out = new byte[size];
                if (Deflate.inflate(raw, out) != size) {
                    throw new IOException("Short canopy height block");
                }
            } catch (DataFormatException malformed) {
                throw new IOException("Malformed canopy height block", malformed);
            }
        }
        // Undo horizontal differencing row by row.
        if (header.differenced) {
            // Each byte adds the value to its left, wrapping modulo 256, and the first byte of
            // each row stays as stored. For example, a stored row 10, 2, -3 becomes 10, 12, 9.
            for (int row = 0; row < size; row += BLOCK) {
                for (int i = row + 1; i < row + BLOCK; i++) {
                    out[i] += out[i - 1];
                }
            }
        }
        return out;
    }

    static Header parse(byte[] bytes) throws IOException {
        var in = ByteBuffer.wrap(bytes);
        if (bytes.length < 8) {
            throw new ClassicTiff.HeaderTooShort();
        }
        in.order(bytes[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        if (in.getShort(2) != 42) {
            throw new IOException("Not a classic TIFF");
        }
        // Offset of the first image directory; each directory ends with the offset of the next
        // one, or 0 if there is none.
        long next = Integer.toUnsignedLong(in.getInt(4));
        var levels = new ArrayList<Level>();
        boolean deflate = true;
        boolean differenced = false;
        // Reads at most MAX_OVERVIEW + 1 directories, that is level 0 and six overviews.
        while (next != 0 && levels.size() <= MAX_OVERVIEW) {
            if (next + 2 > bytes.length) {
                throw new ClassicTiff.HeaderTooShort();
            }
            int entries = Short.toUnsignedInt(in.getShort((int) next));
            // A directory is a 2-byte count, 12-byte entries and a 4-byte next offset. If that
            // runs past the bytes fetched, HeaderTooShort lets readHeader fetch a longer prefix.
            if (next + 2 + entries * 12L + 4 > bytes.length) {
                throw new ClassicTiff.HeaderTooShort();
            }
            int width = 0, height = 0, tileWidth = 0, tileHeight = 0;
            int compression = 1, bits = 8, samples = 1, predictor = 1;
            long[] offsets = null, counts = null;
            for (int e = 0; e < entries; e++) {
                int at = (int) next + 2 + e * 12;
                int tag = Short.toUnsignedInt(in.getShort(at));
                int type = Short.toUnsignedInt(in.getShort(at + 2));
                long count = Integer.toUnsignedLong(in.getInt(at + 4));
                switch (tag) {
                    case 0x100 -> width = (int) ClassicTiff.scalar(in, at, type);
                    case 0x101 -> height = (int) ClassicTiff.scalar(in, at, type);
                    case 0x102 -> bits = (int) ClassicTiff.scalar(in, at, type);
                    case 0x103 -> compression = (int) ClassicTiff.scalar(in, at, type);
                    case 0x115 -> samples = (int) ClassicTiff.scalar(in, at, type);
                    case 0x13D -> predictor = (int) ClassicTiff.scalar(in, at, type);
                    case 0x142 -> tileWidth = (int) ClassicTiff.scalar(in, at, type);
                    case 0x143 -> tileHeight = (int) ClassicTiff.scalar(in, at, type);
                    case 0x144 -> offsets = ClassicTiff.array(in, bytes.length, at, type, count);
                    case 0x145 -> counts = ClassicTiff.array(in, bytes.length, at, type, count);
                    default -> {
                    }
                }
            }
            if (bits != 8
                    || samples != 1
                    || predictor < 1
                    || predictor > 2
                    || !(compression == 1 || compression == 8 || compression == 0x80B2)) {
                throw new IOException("Unsupported canopy height encoding");
            }
            // Each level must be half the width of the one before, starting at 32768 pixels
            // square, tiled in 512-pixel blocks with one offset and one count per block. For
            // example, level 6 is 512 wide and holds a single block.
            if (width != 1 << (WORLD_BITS - TILE_ZOOM - levels.size())
                    || height != width
                    || tileWidth != BLOCK
                    || tileHeight != BLOCK
                    || offsets == null
                    || counts == null
                    || offsets.length != counts.length
                    || offsets.length != Math.ceilDiv(width, BLOCK) * Math.ceilDiv(height, BLOCK)) {
                throw new IOException("Unsupported canopy height layout");
            }
            deflate = compression != 1;
            differenced = predictor == 2;
            levels.add(new Level(width, height, offsets, counts));
            next = Integer.toUnsignedLong(in.getInt((int) next + 2 + entries * 12));
        }
        // Fewer than seven levels would leave an accepted overview number without data, so such a
        // file is refused.
        if (levels.size() <= MAX_OVERVIEW) {
            throw new IOException("Canopy height file lacks overviews");
        }
        return new Header(levels.toArray(Level[]::new), deflate, differenced);
    }

    /**
     * Packs the tile into the upper 32 bits, the overview into bits 28 to 31, the row from bit 14
     * and the column into the low 14 bits. Rows and columns stay below 64, since 32768 / 512 = 64,
     * so the fields never overlap.
     */
    private static long blockKey(int tile, int overview, int row, int column) {
        return ((long) tile << 32)
                | ((long) overview << 28)
                | ((long) row << 14)
                | column;
    }

    private static double wrap(double longitude) {
        // Adding 360 before the second remainder makes the result non-negative; for example, -190
        // gives 170 and 180 gives -180.
        double wrapped = ((longitude + 180) % 360 + 360) % 360 - 180;
        return wrapped == 180 ? -180 : wrapped;
    }

    public Stats stats() {
        int resident;
        synchronized (memory) {
            resident = memory.size();
        }
        // The counters belong to files, and residentBlocks is read under the memory lock.
        return new Stats(files.downloads.get(), files.diskHits.get(), files.failures.get(), resident);
    }

    public record Stats(long downloads, long diskHits, long failures, int residentBlocks) {}

    @Override
    public void close() {
        files.close();
    }

    /**
     * Reached only through recent, so each instance is confined to one thread and needs no
     * locking; key -1 matches no real block key.
     */
    private static final class Last {
        long key = -1;
        byte[] block;
    }

    private final ThreadLocal<Last> recent = ThreadLocal.withInitial(Last::new);
}
