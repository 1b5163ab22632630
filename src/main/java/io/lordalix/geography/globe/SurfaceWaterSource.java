/*
 * Reads per-pixel water occurrence from a grid of remote tiled GeoTIFF files, one per 10-degree
 * square, fetching only the byte ranges it needs. A lookup maps a global column and row to a
 * square and a 256-by-256 tile inside it. It then tries, in order, a per-thread last-tile slot, an
 * in-memory LRU of decoded tiles, an optional disk cache and finally range reads through
 * RangeFiles. Each square's tile offset table is parsed from the TIFF directory once, shared
 * through one future per square and saved compressed on disk. Concurrent loads of the same tile
 * are merged through the in-flight map.
 */
package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * JRC Global Surface Water v1.4 (2021) occurrence, read from tiled GeoTIFF
 * squares through range requests. Values are 0-100; anything above 100 is
 * reported as 0.
 */
public final class SurfaceWaterSource implements AutoCloseable {
  public static final String DATASET_ID = "jrc-gsw-occurrence-v1.4-2021";
  public static final URI JRC_GSW = URI.create("https://storage.googleapis.com/global-surface-water/downloads2021/occurrence/");
  public static final String ATTRIBUTION = "JRC Global Surface Water v1.4 (Source: EC JRC/Google; Pekel et al. 2016, Nature 540, 418-422), Copernicus Programme";
  public static final int PIXELS_PER_DEGREE = 4000;
  public static final int SQUARE = 10;
  public static final int NORTH = 80;
  public static final int SOUTH = -60;
  private static final int TILE = 256;
  /**
   * Used both as the cap on a fetched tile's byte count and as the cap on tiles per file.
   */
  private static final int MAX_BLOCK_BYTES = 1 << 20;
  /**
   * Only this many bytes are read at the directory offset; parse rejects a directory whose entries
   * would not fit.
   */
  private static final int DIRECTORY_BYTES = 4096;

  private final URI base;
  private final Path cacheRoot;
  private final boolean allowNetwork;
  private final int maxBlocksInMemory;
  private final RangeFiles files;
  /**
   * One future per square number, so only one thread parses a given file's directory while the
   * others wait on the same result.
   */
  private final Map<Integer, CompletableFuture<Index>> indexes = new ConcurrentHashMap<>();
  private final LruMap<Long, byte[]> memory = new LruMap<>(64);
  /**
   * Shared with RangeFiles.singleFlight, keyed like memory, so simultaneous misses on one tile
   * cause a single read.
   */
  private final Map<Long, CompletableFuture<byte[]>> inFlight = new ConcurrentHashMap<>();
  /**
   * Each thread keeps the last tile it used, so runs of lookups in the same tile skip the
   * synchronized LRU entirely.
   */
  private final ThreadLocal<Last> recent = ThreadLocal.withInitial(Last::new);

  public SurfaceWaterSource(URI base, Path cacheRoot, boolean allowNetwork, int maxBlocksInMemory,
      int maxConcurrentTransfers, Duration timeout) throws IOException {
    this.base = Objects.requireNonNull(base);
    // URI.resolve replaces the last path segment unless the base ends with a slash, so without it
    // file names would resolve beside the folder.
    if (!base.toString().endsWith("/"))
      throw new IllegalArgumentException("Surface water base URI must end with /");
    if (maxBlocksInMemory < 1 || maxConcurrentTransfers < 1 || timeout.isNegative() || timeout.isZero())
      throw new IllegalArgumentException("Invalid surface water source budget");
    // A null cacheRoot turns off all disk caching, including the no-file markers.
    if (cacheRoot != null) Files.createDirectories(cacheRoot);
    this.cacheRoot = cacheRoot;
    this.allowNetwork = allowNetwork;
    this.maxBlocksInMemory = maxBlocksInMemory;
    this.files = new RangeFiles("Surface water", DATASET_ID,
        "earth-surface-water-io", maxConcurrentTransfers, timeout);
  }

  public int occurrence(int column, int row) {
    // Rows outside the covered band from 80N to 60S read as 0 without any fetch; columns instead
    // wrap around the globe.
    if (row < 0 || row >= DOWN) return 0;
    column = Math.floorMod(column, ACROSS);
    // Example: 51.5N, 0.1W gives column 719600 and row 114000; with 40000-pixel squares that is
    // squareColumn 17, squareRow 2, px 39600 and py 34000.
    int squareColumn = column / (SQUARE * PIXELS_PER_DEGREE);
    int squareRow = row / (SQUARE * PIXELS_PER_DEGREE);
    int px = column - squareColumn * SQUARE * PIXELS_PER_DEGREE;
    int py = row - squareRow * SQUARE * PIXELS_PER_DEGREE;
    // The square number packs the row times 64 plus the column; only 36 columns exist, so
    // name(square / 64, square % 64) recovers both. In the example square is 145.
    int square = squareRow * 64 + squareColumn;
    // A 40000-pixel side needs 157 tiles of 256, the last one partly filled.
    int across = Math.ceilDiv(SQUARE * PIXELS_PER_DEGREE, TILE);
    // In the example the tile is 132 * 157 + 154 = 20878, and the pixel inside it is at 208 * 256
    // + 176 = 53424.
    int index = py / TILE * across + px / TILE;
    // Square in the high 32 bits and tile in the low 32; both are non-negative, so the initial -1
    // in Last never matches a real key.
    long key = (long) square << 32 | index;
    Last cached = recent.get();
    // Empty blocks are cached here too, so repeated lookups in a tile with no data stay cheap.
    if (cached.key != key) { cached.block = block(square, index); cached.key = key; }
    byte[] block = cached.block;
    if (block.length == 0) return 0;
    int value = block[py % TILE * TILE + px % TILE] & 0xff;
    return value > 100 ? 0 : value;
  }

  public int occurrence(double latitude, double longitude) {
    // Longitude 180 gives column 1440000, which the floorMod in the pixel overload wraps back to
    // column 0.
    return occurrence((int) Math.floor((longitude + 180.0) * PIXELS_PER_DEGREE),
        (int) Math.floor((NORTH - latitude) * PIXELS_PER_DEGREE));
  }

  static String name(int squareRow, int squareColumn) {
    // Example: squareRow 2, squareColumn 17 gives north 60 and west -10, so the name is
    // occurrence_10W_60Nv1_4_2021.tif.
    int north = NORTH - squareRow * SQUARE, west = squareColumn * SQUARE - 180;
    return String.format(Locale.ROOT, "occurrence_%d%s_%d%sv1_4_2021.tif", Math.abs(west),
        west < 0 ? "W" : "E", Math.abs(north), north < 0 ? "S" : "N");
  }

  private byte[] block(int square, int index) {
    Index header = index(square);
    // A square with no file uses Index.MISSING, whose empty table makes every tile here an empty
    // block.
    if (index >= header.offsets.length) return new byte[0];
    long key = ((long) square << 32) | index;
    // The LRU is guarded by its own monitor, because this method runs on many threads.
    synchronized (memory) {
      byte[] hit = memory.get(key);
      if (hit != null) return hit;
    }
    byte[] decoded = files.singleFlight(inFlight, key,
        () -> readBlock(square, index, header), "surface water block");
    // Putting and trimming happen under the same lock, so the map never stays above
    // maxBlocksInMemory after a store.
    synchronized (memory) { memory.putAndTrim(key, decoded, maxBlocksInMemory); }
    return decoded;
  }

  private Index index(int square) {
    // The future is published before readIndex runs, so only the thread whose putIfAbsent wins
    // does the work, on its own thread.
    CompletableFuture<Index> mine = new CompletableFuture<>(),
        shared = indexes.putIfAbsent(square, mine);
    if (shared == null) {
      try { mine.complete(readIndex(square)); }
      catch (Throwable failure) {
        files.failures.incrementAndGet();
        mine.completeExceptionally(failure);
        // Removing the failed future lets a later call retry the square instead of replaying the
        // old failure for good.
        indexes.remove(square, mine);
      }
      shared = mine;
    }
    return files.await(shared, "surface water index " + name(square / 64, square % 64));
  }

  private Index readIndex(int square) throws IOException, InterruptedException {
    String name = name(square / 64, square % 64);
    Path cached = cacheRoot == null ? null : cacheRoot.resolve(name + ".index");
    Path missing = cacheRoot == null ? null : cacheRoot.resolve(name + ".none");
    // A .none file records that the server had no file for this square, so later runs return
    // MISSING without any request.
    if (missing != null && Files.exists(missing)) return Index.MISSING;
    if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS))
      try { Index index = load(DiskCache.read(cached)); files.diskHits.incrementAndGet(); return index; }
      catch (IOException | RuntimeException corrupt) { Files.deleteIfExists(cached); }
    if (!allowNetwork) throw new MissingTerrainException("Surface water " + name + " not cached and network access is disabled");
    URI uri = base.resolve(name);
    byte[] head = files.fetch(uri, 0, 8);
    // A null fetch is treated as no file for the square; the empty marker is written only when a
    // disk cache exists.
    if (head == null) { if (missing != null) DiskCache.write(missing, new byte[0]); return Index.MISSING; }
    if (head.length < 8) throw new IOException("Short surface water header " + name);
    // TIFF files begin with II for little-endian or MM for big-endian, and the 16-bit value 42
    // follows in that order.
    ByteOrder order = head[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    ByteBuffer in = ByteBuffer.wrap(head).order(order);
    if (in.getShort(2) != 42) throw new IOException("Not a classic TIFF: " + name);
    // Bytes 4 to 7 hold the unsigned offset of the first image directory.
    long at = Integer.toUnsignedLong(in.getInt(4));
    byte[] directory = files.fetch(uri, at, DIRECTORY_BYTES);
    if (directory == null) throw new IOException("Surface water directory missing in " + name);
    Index index = parse(directory, order, (offset, length) -> {
      byte[] bytes = files.fetch(uri, offset, length);
      // The callback rejects partial reads, so table never decodes from a short buffer.
      if (bytes == null || bytes.length != length) throw new IOException("Short surface water block table in " + name); return bytes; });
    if (cached != null) DiskCache.write(cached, save(index));
    return index;
  }

  interface Ranges { byte[] read(long offset, int length) throws IOException, InterruptedException; }

  private record Index(int width, int height, int compression, long[] offsets, long[] counts) {
    static final Index MISSING = new Index(0, 0, 1, new long[0], new long[0]);
  }

  static Index parse(byte[] directory, ByteOrder order, Ranges ranges) throws IOException, InterruptedException {
    ByteBuffer in = ByteBuffer.wrap(directory).order(order);
    int entries = Short.toUnsignedInt(in.getShort(0));
    // Each directory entry is 12 bytes after a 2-byte entry count: tag, type, count and a 4-byte
    // value or offset.
    if (2 + entries * 12 > directory.length) throw new IOException("Oversized surface water directory");
    int width = 0, height = 0, tileWidth = 0, tileHeight = 0, compression = 1,
        bits = 8, samples = 1, predictor = 1;
    long offsetsAt = -1, countsAt = -1, offsetsCount = 0, countsCount = 0;
    int offsetsType = 4, countsType = 4;
    for (int e = 0; e < entries; e++) {
      int at = 2 + e * 12;
      int tag = Short.toUnsignedInt(in.getShort(at)), type = Short.toUnsignedInt(in.getShort(at + 2));
      // Type 3 (SHORT) values sit in the first two bytes of the value field; other types are read
      // as 32-bit unsigned.
      long count = Integer.toUnsignedLong(in.getInt(at + 4)), value = type == 3
          ? Short.toUnsignedInt(in.getShort(at + 8)) : Integer.toUnsignedLong(in.getInt(at + 8));
      switch (tag) {
        case 256 -> width = (int) value;
        case 257 -> height = (int) value;
        case 258 -> bits = (int) value;
        case 259 -> compression = (int) value;
        case 277 -> samples = (int) value;
        case 317 -> predictor = (int) value;
        case 322 -> tileWidth = (int) value;
        case 323 -> tileHeight = (int) value;
        // For tile offsets and byte counts the field is taken as the file position of the array;
        // its length and element type are kept for table.
        case 324 -> { offsetsAt = Integer.toUnsignedLong(in.getInt(at + 8)); offsetsCount = count; offsetsType = type; }
        case 325 -> { countsAt = Integer.toUnsignedLong(in.getInt(at + 8)); countsCount = count; countsType = type; }
        default -> {}
      }
    }
    // Only single-sample 8-bit data with no predictor is accepted; compression 1 is stored raw, 5
    // is LZW, and the others are handed to inflate by decode.
    if (bits != 8 || samples != 1 || predictor != 1
        || compression != 1 && compression != 5 && compression != 8 && compression != 32946)
      throw new IOException("Unsupported surface water encoding");
    // Math.max(1, ...) avoids dividing by zero when tile tags are absent; the layout check right
    // after then rejects such files. A 40000-pixel square gives 157 * 157 = 24649 tiles.
    long blocks = (long) Math.ceilDiv(width, Math.max(1, tileWidth))
        * Math.ceilDiv(height, Math.max(1, tileHeight));
    if (tileWidth != TILE || tileHeight != TILE || width <= 0 || height <= 0
        || offsetsCount != blocks || countsCount != blocks || blocks > MAX_BLOCK_BYTES)
      throw new IOException("Unsupported surface water layout");
    long[] offsets = table(ranges, offsetsAt, offsetsType, (int) blocks, order),
        counts = table(ranges, countsAt, countsType, (int) blocks, order);
    return new Index(width, height, compression, offsets, counts);
  }

  private static long[] table(Ranges ranges, long at, int type, int count, ByteOrder order)
      throws IOException, InterruptedException {
    if (type != 3 && type != 4) throw new IOException("Unsupported TIFF array type " + type);
    int size = type == 3 ? 2 : 4;
    // The whole array is read with one range request of count times 2 or 4 bytes.
    ByteBuffer in = ByteBuffer.wrap(ranges.read(at, count * size)).order(order);
    long[] values = new long[count];
    for (int i = 0; i < values.length; i++)
      values[i] = size == 2 ? Short.toUnsignedInt(in.getShort(i * 2))
          : Integer.toUnsignedLong(in.getInt(i * 4));
    return values;
  }

  private static byte[] save(Index index) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Saved layout, deflate-compressed: width, height, compression, tile count, then per tile an
    // 8-byte offset and a 4-byte byte count.
    try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
      out.writeInt(index.width); out.writeInt(index.height);
      out.writeInt(index.compression); out.writeInt(index.offsets.length);
      for (int i = 0; i < index.offsets.length; i++) {
        out.writeLong(index.offsets[i]); out.writeInt((int) index.counts[i]); } }
    return bytes.toByteArray();
  }

  private static Index load(byte[] saved) throws IOException {
    try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(saved)))) {
      int width = in.readInt(), height = in.readInt(), compression = in.readInt(), n = in.readInt();
      if (n < 0 || n > MAX_BLOCK_BYTES) throw new IOException("Corrupt surface water index");
      long[] offsets = new long[n], counts = new long[n];
      // Byte counts were written as ints and are read back unsigned, matching how parse stored
      // them.
      for (int i = 0; i < n; i++) { offsets[i] = in.readLong(); counts[i] = Integer.toUnsignedLong(in.readInt()); }
      return new Index(width, height, compression, offsets, counts); }
  }

  private byte[] readBlock(int square, int index, Index header) throws IOException, InterruptedException {
    String name = name(square / 64, square % 64);
    // The cache file holds the tile's bytes exactly as fetched, under a folder named after the
    // source file, and is decoded on each load.
    Path cached = cacheRoot == null ? null : cacheRoot.resolve(name.replace(".tif", "") + "/" + index + ".lzw");
    if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
      byte[] raw = DiskCache.read(cached);
      // A cached tile that fails to decode is deleted, and the tile is fetched again below.
      try { byte[] decoded = decode(raw, header.compression); files.diskHits.incrementAndGet(); return decoded; }
      catch (IOException corrupt) { Files.deleteIfExists(cached); }
    }
    long offset = header.offsets[index], count = header.counts[index];
    // A zero offset or byte count marks a tile with no stored data, which occurrence reports as 0.
    if (offset == 0 || count == 0) return new byte[0];
    if (count > MAX_BLOCK_BYTES) throw new MissingTerrainException("Oversized surface water block in " + name);
    if (!allowNetwork) throw new MissingTerrainException("Surface water block of " + name + " not cached and network access is disabled");
    byte[] raw = files.fetch(base.resolve(name), offset, (int) count);
    if (raw == null || raw.length != count) throw new MissingTerrainException("Surface water block of " + name + " is missing");
    // Decoding before writing the cache means only bytes that decode to a full tile reach disk.
    byte[] decoded = decode(raw, header.compression);
    if (cached != null) DiskCache.write(cached, raw);
    return decoded;
  }

  static byte[] decode(byte[] raw, int compression) throws IOException {
    int size = TILE * TILE;
    byte[] out = switch (compression) {
      // Uncompressed tiles must already be exactly 65536 bytes, or the length check below rejects
      // them.
      case 1 -> raw.clone();
      case 5 -> lzw(raw, size);
      default -> inflate(raw, size);
    };
    if (out.length != size) throw new IOException("Short surface water block");
    return out;
  }

  /**
   * TIFF-style LZW: codes are read most significant bit first, 256 clears the table, 257 ends the
   * data, new entries start at 258, and code width grows from 9 to 12 bits.
   */
  static byte[] lzw(byte[] in, int size) throws IOException {
    byte[] out = new byte[size];
    int[] prefix = new int[4096];
    // Each table entry is stored as its prefix code plus its last byte, first byte and length, so
    // strings are rebuilt by walking prefixes instead of being copied.
    byte[] last = new byte[4096], first = new byte[4096];
    int[] length = new int[4096];
    for (int i = 0; i < 256; i++) { last[i] = first[i] = (byte) i; length[i] = 1; prefix[i] = -1; }
    int next = 258, width = 9, done = 0, previous = -1;
    long bits = 0; int held = 0, at = 0;
    while (done < size) {
      // Running out of input ends decoding, and finish then fails unless the tile is already full.
      while (held < width) { if (at >= in.length) return finish(out, done, size); bits = bits << 8 | in[at++] & 0xff; held += 8; }
      int code = (int) (bits >>> (held - width)) & ((1 << width) - 1); held -= width;
      if (code == 257) break;
      if (code == 256) { next = 258; width = 9; previous = -1; continue; }
      if (previous == -1) { if (code > 255) throw new IOException("Malformed surface water block"); out[done++] = (byte) code; previous = code; continue; }
      int entry;
      if (code < next) {
        entry = code;
        // Once the table reaches 4096 entries it stops growing until a clear code resets it.
        if (next < 4096) { prefix[next] = previous; last[next] = first[code]; first[next] = first[previous]; length[next] = length[previous] + 1; next++; }
      } else if (code == next && next < 4096) {
        // A code equal to next names the entry being defined: the previous string plus its own
        // first byte.
        prefix[next] = previous; last[next] = first[previous]; first[next] = first[previous]; length[next] = length[previous] + 1; entry = next++;
      } else throw new IOException("Malformed surface water block");
      // If the string would pass the tile's end, its trailing bytes are dropped. Example: length 5
      // with 3 bytes left gives n 3, and skip 2 walks back past the last two bytes.
      int n = Math.min(length[entry], size - done), skip = length[entry] - n, c = entry;
      for (int s = 0; s < skip; s++) c = prefix[c];
      // Bytes are written from the string's end backwards, following the prefix chain.
      for (int i = done + n - 1; i >= done; i--) { out[i] = last[c]; c = prefix[c]; }
      done += n; previous = entry;
      // Width becomes 10 when next reaches 511, 11 at 1023 and 12 at 2047, one code earlier than
      // the table fills.
      if (next + 1 >= 1 << width && width < 12) width++;
    }
    return finish(out, done, size);
  }

  private static byte[] finish(byte[] out, int done, int size) throws IOException {
    if (done != size) throw new IOException("Short surface water block"); return out;
  }

  private static byte[] inflate(byte[] raw, int size) throws IOException {
    // The value returned by Deflate.inflate is checked as the number of bytes filled, so short
    // output fails like the LZW path.
    try { byte[] out = new byte[size]; return finish(out, Deflate.inflate(raw, out), size); }
    catch (DataFormatException malformed) { throw new IOException("Malformed surface water block", malformed); }
  }

  public WorldCoverSource.Stats stats() {
    // Read under the LRU lock, because other threads may be storing or evicting tiles.
    int resident; synchronized (memory) { resident = memory.size(); }
    return new WorldCoverSource.Stats(files.downloads.get(), files.diskHits.get(), files.failures.get(), resident);
  }

  @Override public void close() { files.close(); }

  /**
   * The key starts at -1 so that a thread's first lookup always loads a block.
   */
  private static final class Last { long key = -1; byte[] block; }
  /**
   * ACROSS is 1440000 pixels around the globe, and DOWN is 140 degrees times 4000, which is 560000
   * rows.
   */
  public static final int ACROSS = 360 * PIXELS_PER_DEGREE, DOWN = (NORTH - SOUTH) * PIXELS_PER_DEGREE;
}
