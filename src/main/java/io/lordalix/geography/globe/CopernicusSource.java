/*
 * Gives elevation in metres for any latitude and longitude by finding the 1x1 degree square that
 * holds the point, loading that square's TIFF header, then loading the tile that holds each needed
 * pixel, and blending four pixels bilinearly. Headers are kept as futures per square, and decoded
 * blocks sit in an LRU map that every shown use guards with its own lock, with a per-thread slot
 * for the last block used. When a cache root is given, raw header bytes and raw block bytes are
 * also written to disk. Remote reads go through RangeFiles; with network access off, a header or
 * block that is not cached raises MissingTerrainException. A square whose object is absent becomes
 * Header.MISSING, so covers is false, metres is NaN and edge sampling reads 0.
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;

/**
 * Elevation samples from Copernicus GLO-30, read as 1x1 degree Cloud Optimized GeoTIFF squares
 * at overviews 0 through {@link #MAX_OVERVIEW}. Headers and blocks are kept in memory and,
 * when a cache root is given, on disk.
 */
public final class CopernicusSource implements AutoCloseable {
    public static final String DATASET_ID = "copernicus-glo30-v1";
    public static final URI AWS_COPERNICUS = URI.create("https://copernicus-dem-30m.s3.amazonaws.com/");
    public static final String ATTRIBUTION = "produced using Copernicus WorldDEM-30 © DLR e.V. 2010-2014 "
            + "and © Airbus Defence and Space GmbH 2014-2018 provided under COPERNICUS by the "
            + "European Union and ESA; all rights reserved";
    /**
     * parse needs exactly MAX_OVERVIEW + 1 image directories, so every header that has data holds
     * four levels, indexed 0 to 3 by overview.
     */
    public static final int MAX_OVERVIEW = 3;
    public static final int ROWS_PER_DEGREE = 3600;
    /**
     * A header read starts at 16 KiB and may grow by a factor of four up to 1 MiB; a block whose
     * byte count is above 8 MiB is refused before any fetch.
     */
    private static final int HEADER_BYTES = 16 * 1024, MAX_HEADER_BYTES = 1 << 20, MAX_BLOCK_BYTES = 8 << 20;

    private final URI base;
    private final Path cacheRoot;
    private final boolean allowNetwork;
    private final int maxBlocksInMemory;
    private final RangeFiles files;
    /**
     * One future per square key, so concurrent requests for a square share a single header load.
     */
    private final Map<Integer, CompletableFuture<Header>> headers = new ConcurrentHashMap<>();
    /**
     * Every shown access locks on this map; putAndTrim in block() is given maxBlocksInMemory as
     * the limit.
     */
    private final LruMap<Long, Block> memory = new LruMap<>(32);
    private final Map<Long, CompletableFuture<Block>> inFlight = new ConcurrentHashMap<>();
    /** Thread-local one-block cache: adjacent requests usually need the same block. */
    private final ThreadLocal<Last> recent = ThreadLocal.withInitial(Last::new);

    /**
     * key starts at -1, which no real block key can equal, because square codes and all other
     * fields are non-negative. The first lookup on a thread therefore always misses.
     */
    private static final class Last {
        long key = -1;
        Block block;
    }

    public CopernicusSource(URI base, Path cacheRoot, boolean allowNetwork, int maxBlocksInMemory,
                            int maxConcurrentTransfers, Duration timeout) throws IOException {
        this.base = Objects.requireNonNull(base);
        // uri() resolves names relative to base, and URI.resolve drops the last path segment of a
        // base without a trailing slash.
        if (!base.toString().endsWith("/"))
            throw new IllegalArgumentException("Copernicus base URI must end with /");
        if (maxBlocksInMemory < 1 || maxConcurrentTransfers < 1 || timeout.isNegative()
            || timeout.isZero()) throw new IllegalArgumentException("Invalid Copernicus source budget");
        if (cacheRoot != null) Files.createDirectories(cacheRoot);
        this.cacheRoot = cacheRoot;
        this.allowNetwork = allowNetwork;
        this.maxBlocksInMemory = maxBlocksInMemory;
        this.files = new RangeFiles("Copernicus elevation", DATASET_ID, "earth-copernicus-io",
            maxConcurrentTransfers, timeout);
    }

    /**
     * Loads the header from memory, disk or network as needed, so this call can block or throw
     * like metres.
     */
    public boolean covers(double latitude, double longitude) {
        longitude = wrap(longitude);
        return header(square(south(latitude), (int) Math.floor(longitude))).levels.length > 0;
    }

    /**
     * Returns the level's width and height in pixels, or null when the square has no data.
     */
    int[] size(double latitude, double longitude, int overview) {
        Header header = header(square(south(latitude), (int) Math.floor(wrap(longitude))));
        if (header.levels.length == 0) return null;
        var level = header.levels[overview];
        return new int[] { level.width, level.height };
    }

    /** Sample a native Copernicus level with bilinear interpolation between adjacent pixels. */
    public double metres(double latitude, double longitude, int overview) {
        if (overview < 0 || overview > MAX_OVERVIEW)
            throw new IllegalArgumentException("Unsupported Copernicus overview " + overview);
        // A NaN latitude fails the <= test, so the negated form rejects NaN as well as values
        // beyond the poles.
        if (!(Math.abs(latitude) <= 90) || !Double.isFinite(longitude))
            throw new IllegalArgumentException("Invalid position " + latitude + ", " + longitude);
        longitude = wrap(longitude);
        int south = south(latitude), west = (int) Math.floor(longitude);
        Header header = header(square(south, west));
        if (header.levels.length == 0) return Double.NaN;
        var level = header.levels[overview];

        // Pixel centres lie at half-pixel offsets, so 0.5 is subtracted to get a fractional row
        // counted from the north edge. Example: south 47, latitude 47.5, height 3600 gives fy =
        // 1800 - 0.5 = 1799.5, so y0 = 1799 and ty = 0.5.
        double fy = (south + 1 - latitude) * level.height - 0.5;
        double fx = (longitude - west) * level.width - 0.5;
        int y0 = (int) Math.floor(fy);
        int x0 = (int) Math.floor(fx);
        double ty = fy - y0, tx = fx - x0;
        // Interior samples read the four neighbours directly; samples at an edge go through
        // spill, which may read from a neighbouring square.
        double v00, v01, v10, v11;
        // The fast path needs the whole 2x2 neighbourhood inside the level. A point in the outer
        // half-pixel ring gives y0 or x0 of -1, or a +1 index at the size, and goes through spill.
        if (y0 >= 0 && x0 >= 0 && y0 + 1 < level.height && x0 + 1 < level.width) {
            v00 = pixel(south, west, overview, level, y0, x0);
            v01 = pixel(south, west, overview, level, y0, x0 + 1);
            v10 = pixel(south, west, overview, level, y0 + 1, x0);
            v11 = pixel(south, west, overview, level, y0 + 1, x0 + 1);
        } else {
            v00 = spill(south, west, overview, level, y0, x0);
            v01 = spill(south, west, overview, level, y0, x0 + 1);
            v10 = spill(south, west, overview, level, y0 + 1, x0);
            v11 = spill(south, west, overview, level, y0 + 1, x0 + 1);
        }
        // Blends along x first, then along y, weighting by tx and ty. Example: tx = ty = 0.5 gives
        // the plain mean of the four values.
        return (v00 * (1 - tx) + v01 * tx) * (1 - ty) + (v10 * (1 - tx) + v11 * tx) * ty;
    }

    /**
     * A row/column outside the current level usually belongs to an adjacent 1 degree square.
     * Resolve it at its geographic position and sample the nearest pixel there; at the poles the
     * position is clamped into the current square, and a square without data yields zero.
     */
    private double spill(int south, int west, int overview, Level level, int row, int column) {
        if (row >= 0 && column >= 0 && row < level.height && column < level.width)
            return pixel(south, west, overview, level, row, column);
        // Turns the out-of-range row and column back into the latitude and longitude of that
        // pixel's centre. Example: row -1 of a 3600-row level gives south + 1 + 0.5/3600, just
        // north of the square.
        double latitude = south + 1 - (row + 0.5) / level.height;
        double longitude = west + (column + 0.5) / level.width;
        // Past a pole there is no neighbouring square, so the indices are clamped into this level
        // instead.
        if (latitude >= 90 || latitude <= -90)
            return pixel(south, west, overview, level, Math.max(0, Math.min(level.height - 1, row)),
                Math.max(0, Math.min(level.width - 1, column)));
        longitude = wrap(longitude);
        int s = south(latitude), w = (int) Math.floor(longitude);
        Header header = header(square(s, w));
        // A neighbour without data gives 0, which then enters the bilinear blend like any other
        // value.
        if (header.levels.length == 0) return 0;
        var there = header.levels[overview];
        // Nearest pixel in the neighbour: floor of the fractional position, with no half-pixel
        // shift, clamped to that level's own size, which may differ from this one.
        int r = (int) Math.max(0, Math.min(there.height - 1, Math.floor((s + 1 - latitude) * there.height)));
        int c = (int) Math.max(0, Math.min(there.width - 1, Math.floor((longitude - w) * there.width)));
        return pixel(s, w, overview, there, r, c);
    }

    private float pixel(int south, int west, int overview, Level level, int row, int column) {
        int square = square(south, west);
        // Splits the pixel into a tile index and a position inside the tile. Example: tileWidth
        // 1024 and column 2500 give blockColumn 2 and offset 452 within the tile.
        int blockRow = row / level.tileHeight, blockColumn = column / level.tileWidth;
        long key = blockKey(square, overview, blockRow, blockColumn);
        var cached = recent.get();
        // On a miss, block() may wait on disk or network; a hit skips the shared map's lock
        // entirely.
        if (cached.key != key) {
            cached.block = block(square, overview, level, blockRow, blockColumn);
            cached.key = key;
        }
        Block block = cached.block;
        // Rows in the stored array are block.width long, which is the clipped width, not
        // tileWidth, so the stride must come from the block.
        return block.metres[(row - blockRow * level.tileHeight) * block.width + column
            - blockColumn * level.tileWidth];
    }

    /**
     * offsets and counts hold one entry per tile in row-major order; parse checks that their
     * length equals tiles across times tiles down.
     */
    private record Level(int width, int height, int tileWidth, int tileHeight,
                         long[] offsets, long[] counts) {}
    /**
     * The compression and predictor flags apply to every level. MISSING's empty level array is the
     * only marker of a square without data.
     */
    private record Header(Level[] levels, boolean deflate, boolean predicted, boolean bigEndian) {
        static final Header MISSING = new Header(new Level[0], false, false, false);
    }
    private record Block(int width, int height, float[] metres) {}

    private static int south(double latitude) {
        // Clamps to 89 so that latitude 90 falls in the square from 89 to 90, not in a 90th row of
        // squares that does not exist.
        return Math.min(89, (int) Math.floor(latitude));
    }

    private static int square(int south, int west) {
        // Packs the square's corner into one int. Example: south 47, west 8 gives 137 * 1000 + 188
        // = 137188, and south() and west() recover 47 and 8. This works because west + 180 stays
        // below 1000.
        return (south + 90) * 1000 + (west + 180);
    }

    private static int south(int square) {
        return square / 1000 - 90;
    }

    private static int west(int square) {
        return square % 1000 - 180;
    }

    private static long blockKey(int square, int overview, int row, int column) {
        // Square in the high 32 bits, overview from bit 28, then 14 bits each for block row and column.
        return ((long) square << 32) | ((long) overview << 28)
            | ((long) row << 14) | column;
    }

    /** Object name of the square whose south-west corner is at the given degrees. */
    static String name(int south, int west) {
        // Two-digit latitude and three-digit longitude with hemisphere letters. Example: south -3,
        // west 12 gives the parts S03 and E012.
        return String.format(Locale.ROOT, "Copernicus_DSM_COG_10_%s%02d_00_%s%03d_00_DEM",
            south < 0 ? "S" : "N", Math.abs(south), west < 0 ? "W" : "E", Math.abs(west));
    }

    private Block block(int square, int overview, Level level, int row, int column) {
        long key = blockKey(square, overview, row, column);
        // The lock is released during the load, so a slow fetch does not stall lookups of other
        // blocks.
        synchronized (memory) {
            Block hit = memory.get(key);
            if (hit != null) return hit;
        }
        Header header = header(square);
        // Tiles are numbered row-major. Example: width 3600 and tileWidth 1024 give 4 tiles
        // across, so row 1, column 2 is index 6.
        int across = Math.ceilDiv(level.width, level.tileWidth), index = row * across + column;
        Block decoded = files.singleFlight(inFlight, key,
            () -> readBlock(square, overview, index, row, column, header, level),
            "Copernicus elevation block");
        synchronized (memory) {
            memory.putAndTrim(key, decoded, maxBlocksInMemory);
        }
        return decoded;
    }

    private Header header(int square) {
        CompletableFuture<Header> known = headers.get(square);
        // The fast path returns a completed header without calling files.await. A failed or
        // pending future falls through to the shared path below.
        if (known != null && known.isDone() && !known.isCompletedExceptionally()) return known.join();
        // A TIFF header is a small prerequisite shared by all blocks in a square. Coalesce its
        // loads, and drop a failed load so that later requests of the square retry.
        CompletableFuture<Header> mine = new CompletableFuture<>();
        // Only the thread whose future is stored runs readHeader; the others get that future back
        // and wait on it.
        CompletableFuture<Header> shared = headers.putIfAbsent(square, mine);
        if (shared == null) {
            try {
                mine.complete(readHeader(square));
            } catch (Throwable failure) {
                files.failures.incrementAndGet();
                mine.completeExceptionally(failure);
                // The two-argument remove drops only this failed future, so a newer entry put in
                // by another thread is left alone.
                headers.remove(square, mine);
            }
            shared = mine;
        }
        return files.await(shared, "Copernicus elevation header " + name(south(square), west(square)));
    }

    private URI uri(String name) {
        return base.resolve(name + "/" + name + ".tif");
    }

    private Header readHeader(int square) throws IOException, InterruptedException {
        var name = name(south(square), west(square));
        Path cached = cacheRoot == null ? null : cacheRoot.resolve(name + ".header");
        Path missing = cacheRoot == null ? null : cacheRoot.resolve(name + ".none");
        // A .none marker records that the remote object is absent, so later runs return MISSING
        // without a request.
        if (missing != null && Files.exists(missing)) return Header.MISSING;
        if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Header header = parse(DiskCache.read(cached));
                files.diskHits.incrementAndGet();
                return header;
            } catch (IOException | RuntimeException corrupt) {
                // A header file that cannot be read or parsed is deleted and read again below,
                // when network access allows it.
                Files.deleteIfExists(cached);
            }
        }
        if (!allowNetwork)
            throw new MissingTerrainException("Copernicus elevation " + name
                + " not cached and network access is disabled");
        int length = HEADER_BYTES;
        while (true) {
            byte[] bytes = files.fetch(uri(name), 0, length);
            // files.fetch returning null is taken to mean the object does not exist, not that the
            // transfer failed.
            if (bytes == null) {
                if (missing != null) DiskCache.write(missing, new byte[0]);
                return Header.MISSING;
            }
            try {
                Header header = parse(bytes);
                if (cached != null) DiskCache.write(cached, bytes);
                return header;
            } catch (ClassicTiff.HeaderTooShort tooShort) {
                // A response shorter than requested means the file has no more bytes to give, and
                // 1 MiB is the limit. Otherwise the request grows 16 KiB, 64 KiB, 256 KiB, 1 MiB.
                if (bytes.length < length || length >= MAX_HEADER_BYTES)
                    throw new IOException("Unreadable Copernicus header " + name);
                length *= 4;
            }
        }
    }

    private Block readBlock(int square, int overview, int index, int row, int column,
                            Header header, Level level) throws IOException, InterruptedException {
        String name = name(south(square), west(square));
        // Edge tiles are clipped to the level. Example: width 3600, tileWidth 1024, column 3 gives
        // min(1024, 528) = 528.
        int width = Math.min(level.tileWidth, level.width - column * level.tileWidth);
        int height = Math.min(level.tileHeight, level.height - row * level.tileHeight);
        // The disk file keeps the raw encoded bytes, not the floats, so they are decoded again on
        // every load from disk.
        Path cached = cacheRoot == null ? null : cacheRoot.resolve(name + "/" + overview + "/" + index + ".z");
        if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
            byte[] raw = DiskCache.read(cached);
            try {
                Block decoded = new Block(width, height, decode(raw, header, level, width, height));
                files.diskHits.incrementAndGet();
                return decoded;
            } catch (IOException corrupt) {
                Files.deleteIfExists(cached);
            }
        }
        if (index >= level.offsets.length)
            throw new MissingTerrainException("Copernicus block outside " + name);
        long offset = level.offsets[index], count = level.counts[index];
        // A zero offset or byte count stands for a tile with no stored bytes, which becomes an
        // all-zero block.
        if (offset == 0 || count == 0) return new Block(width, height, new float[width * height]);
        if (count > MAX_BLOCK_BYTES) throw new MissingTerrainException("Oversized Copernicus block in " + name);
        if (!allowNetwork)
            throw new MissingTerrainException("Copernicus block of " + name
                + " not cached and network access is disabled");
        byte[] raw = files.fetch(uri(name), offset, (int) count);
        if (raw == null || raw.length != count)
            throw new MissingTerrainException("Copernicus block of " + name + " is missing");
        Block decoded = new Block(width, height, decode(raw, header, level, width, height));
        // The raw bytes are written only after decode succeeds, so bytes that fail to decode are
        // never cached.
        if (cached != null) DiskCache.write(cached, raw);
        return decoded;
    }

    static float[] decode(byte[] raw, Header header, Level level, int width, int height) throws IOException {
        // size is a full tile even for clipped edge tiles, because the stored tile keeps its
        // padding.
        int rowBytes = level.tileWidth * Float.BYTES, size = rowBytes * level.tileHeight;
        byte[] bytes;
        if (!header.deflate) {
            if (raw.length != size) throw new IOException("Unexpected Copernicus block size");
            // Undoing the predictor changes bytes in place. The clone keeps raw unchanged for the
            // disk write in readBlock.
            bytes = header.predicted ? raw.clone() : raw;
        } else {
            try {
                bytes = new byte[size];
                // The inflated output must fill the whole tile; anything shorter is rejected.
                if (Deflate.inflate(raw, bytes) != size) throw new IOException("Short Copernicus block");
            } catch (DataFormatException malformed) {
                throw new IOException("Malformed Copernicus block", malformed);
            }
        }
        float[] metres = new float[width * height];
        int tw = level.tileWidth;
        for (int y = 0; y < height; y++) {
            int at = y * rowBytes;
            if (header.predicted) {
                // Undoes the byte-wise horizontal differencing of the TIFF floating-point
                // predictor by running a sum over the whole padded row.
                for (int i = 1; i < rowBytes; i++) bytes[at + i] += bytes[at + i - 1];
                // After the running sum, the row holds four byte planes of tileWidth bytes each,
                // most significant first. Example: x 5 with tileWidth 1024 takes bytes 5, 1029,
                // 2053 and 3077 of the row.
                for (int x = 0; x < width; x++)
                    metres[y * width + x] = Float.intBitsToFloat(((bytes[at + x] & 0xff) << 24)
                        | ((bytes[at + tw + x] & 0xff) << 16) | ((bytes[at + 2 * tw + x] & 0xff) << 8)
                        | (bytes[at + 3 * tw + x] & 0xff));
            } else {
                ByteBuffer row = ByteBuffer.wrap(bytes).order(header.bigEndian
                    ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
                // getFloat uses an absolute index, so the buffer's position never moves, and
                // columns past width are skipped.
                for (int x = 0; x < width; x++) metres[y * width + x] = row.getFloat(at + x * Float.BYTES);
            }
        }
        return metres;
    }

    static Header parse(byte[] bytes) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(bytes);
        if (bytes.length < 8) throw new ClassicTiff.HeaderTooShort();
        // Byte 0 'I' is the little-endian TIFF mark; any other value is read as big-endian.
        in.order(bytes[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        if (in.getShort(2) != 42) throw new IOException("Not a classic TIFF");
        long next = Integer.toUnsignedLong(in.getInt(4));
        List<Level> levels = new ArrayList<>();
        boolean deflate = true, predicted = false;
        // Reads at most MAX_OVERVIEW + 1 image directories and ignores any after them.
        while (next != 0 && levels.size() <= MAX_OVERVIEW) {
            // A directory beyond the fetched bytes throws HeaderTooShort, which makes readHeader
            // ask for a longer prefix.
            if (next + 2 > bytes.length) throw new ClassicTiff.HeaderTooShort();
            int entries = Short.toUnsignedInt(in.getShort((int) next));
            if (next + 2 + entries * 12L + 4 > bytes.length) throw new ClassicTiff.HeaderTooShort();
            int width = 0, height = 0, tileWidth = 0, tileHeight = 0, compression = 1;
            int bits = 32, samples = 1, predictor = 1, format = 1;
            long[] offsets = null, counts = null;
            for (int e = 0; e < entries; e++) {
                int at = (int) next + 2 + e * 12;
                int tag = Short.toUnsignedInt(in.getShort(at)), type = Short.toUnsignedInt(in.getShort(at + 2));
                long count = Integer.toUnsignedLong(in.getInt(at + 4));
                // Standard TIFF tags: image width and height, bits per sample, compression,
                // samples per pixel, predictor, tile width and height, tile offsets, tile byte
                // counts and sample format.
                switch (tag) {
                    case 256 -> width = (int) ClassicTiff.scalar(in, at, type);
                    case 257 -> height = (int) ClassicTiff.scalar(in, at, type);
                    case 258 -> bits = (int) ClassicTiff.scalar(in, at, type);
                    case 259 -> compression = (int) ClassicTiff.scalar(in, at, type);
                    case 277 -> samples = (int) ClassicTiff.scalar(in, at, type);
                    case 317 -> predictor = (int) ClassicTiff.scalar(in, at, type);
                    case 322 -> tileWidth = (int) ClassicTiff.scalar(in, at, type);
                    case 323 -> tileHeight = (int) ClassicTiff.scalar(in, at, type);
                    case 324 -> offsets = ClassicTiff.array(in, bytes.length, at, type, count);
                    case 325 -> counts = ClassicTiff.array(in, bytes.length, at, type, count);
                    case 339 -> format = (int) ClassicTiff.scalar(in, at, type);
                    default -> {}
                }
            }
            // Only single-channel 32-bit IEEE floats (sample format 3) pass, with no predictor or
            // the floating-point one, stored raw or with one of the two deflate codes.
            if (bits != 32 || samples != 1 || format != 3 || (predictor != 1 && predictor != 3)
                || (compression != 1 && compression != 8 && compression != 32946))
                throw new IOException("Unsupported Copernicus encoding");
            if (width <= 0 || height <= 0 || tileWidth <= 0 || tileHeight <= 0
                || tileWidth > 4096 || tileHeight > 4096 || offsets == null || counts == null
                || offsets.length != counts.length || offsets.length != Math.ceilDiv(width, tileWidth)
                * Math.ceilDiv(height, tileHeight)) throw new IOException("Unsupported Copernicus layout");
            // These flags are overwritten for each level, so the values from the last directory
            // read are the ones kept.
            deflate = compression != 1;
            predicted = predictor == 3;
            levels.add(new Level(width, height, tileWidth, tileHeight, offsets, counts));
            // The 4-byte offset of the next directory follows the 12-byte entries; 0 ends the
            // chain.
            next = Integer.toUnsignedLong(in.getInt((int) next + 2 + entries * 12));
        }
        if (levels.size() <= MAX_OVERVIEW)
            throw new IOException("Copernicus file lacks overviews");
        return new Header(levels.toArray(Level[]::new), deflate, predicted, in.order() == ByteOrder.BIG_ENDIAN);
    }

    // Wraps a longitude into [-180, 180). Values already in range take a short path, which the
    // lordalix.copernicus.fastWeight property can switch off.
    static double wrap(double longitude) {
        double shifted = longitude + 180;
        // The guard on up covers the addition rounding up to exactly 720.
        if (FAST_WRAP && shifted >= 0 && shifted < 360) { // already in range, the common case
            double up = shifted + 360;
            if (up < 720) {
                double wrapped = up - 360 - 180;
                // Maps an exact 180 to -180 so the result stays in the half-open range.
                return wrapped == 180 ? -180 : wrapped;
            }
        }
        // Java % keeps the sign of the dividend, so adding 360 and taking % again makes the result
        // non-negative. Example: -190 gives shifted -10, then 350, then 170.
        double wrapped = (shifted % 360 + 360) % 360 - 180; // general case
        return wrapped == 180 ? -180 : wrapped;
    }

    /**
     * Read once when the class loads; any value other than "false", or no value, turns the short
     * path on.
     */
    private static final boolean FAST_WRAP =
        !"false".equals(System.getProperty("lordalix.copernicus.fastWeight"));

    public Stats stats() {
        // The counters are read together with the map size under the map's lock.
        synchronized (memory) { return new Stats(files.downloads.get(), files.diskHits.get(),
            files.failures.get(), memory.size()); }
    }

    public record Stats(long downloads, long diskHits, long failures, int residentBlocks) {}
    @Override public void close() {
        // Only the RangeFiles transfer state is closed; the in-memory blocks and headers stay in
        // place.
        files.close();
    }
}
