/*
 * Looks up land-cover class codes for latitude/longitude points by reading 1024×1024 tiles out of
 * tiled, byte-range-fetched GeoTIFF files, one file per 3°×3° square. A point maps to a square id,
 * then to a tile row and column and a pixel inside that tile. Each square's header (seven TIFF
 * directories: full resolution plus six overviews) is parsed once and shared as a future. Tiles
 * are looked up in a per-thread four-slot cache, then a shared LRU of decoded tiles, then an
 * optional disk cache of raw tile bytes, and only then fetched by range through RangeFiles.
 * Squares without a file resolve to an empty header, so lookups there return NO_DATA.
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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;

/** A compact ESA WorldCover classification backed by cloud-optimized 10 m GeoTIFFs. */
public final class WorldCoverSource implements AutoCloseable {
	public static final String DATASET_ID = "esa-worldcover-v200";
	public static final URI AWS_WORLDCOVER = URI.create("https://esa-worldcover.s3.eu-central-1.amazonaws.com/v200/2021/map/");
	public static final String ATTRIBUTION = "ESA WorldCover project 2021 / Contains modified Copernicus Sentinel data (2021) processed by ESA WorldCover consortium (CC BY 4.0)";
	public static final int TREE_COVER = 10, SHRUBLAND = 20, GRASSLAND = 30, CROPLAND = 40, BUILT_UP = 50, BARE = 60,
			SNOW_AND_ICE = 70, WATER = 80, WETLAND = 90, MANGROVES = 95, MOSS_AND_LICHEN = 100, NO_DATA = 0;
	/**
	 * A file spans SQUARE degrees, so 36,000 pixels per side at overview 0; overview n has 36000
	 * >> n, for example 562 at overview 6.
	 */
	public static final int PIXELS_PER_DEGREE = 12_000, SQUARE = 3, MAX_OVERVIEW = 6;

	/**
	 * Header reads start at 64 KiB and grow fourfold up to 1 MiB; a compressed tile larger than 4
	 * MiB is rejected.
	 */
	private static final int HEADER_BYTES = 65_536, MAX_HEADER_BYTES = 1_048_576, MAX_BLOCK_BYTES = 4 << 20;

	private final URI base;
	private final Path cacheRoot;
	private final boolean allowNetwork;
	private final int maxBlocksInMemory;
	private final RangeFiles files;
	/**
	 * Keyed by square id, so concurrent lookups in one square share a single header read.
	 */
	private final Map<Integer, CompletableFuture<Header>> headers = new ConcurrentHashMap<>();
	/**
	 * Holds decoded tiles keyed by blockKey; every access happens inside synchronized (memory).
	 */
	private final LruMap<Long, byte[]> memory = new LruMap<>(64);
	private final Map<Long, CompletableFuture<byte[]>> inFlight = new ConcurrentHashMap<>();
	/**
	 * Thread-local, so the slot arrays need no locking.
	 */
	private final ThreadLocal<Last> recent = ThreadLocal.withInitial(Last::new);

	/** Per-thread cache of the most recently used blocks, indexed by a hash of the block key. */
	private static final class Last {
		final long[] keys = new long[4];
		final byte[][] blocks = new byte[4][];
		/**
		 * Square ids are never negative, so no block key is -1 and -1 marks an empty slot.
		 */
		Last() { Arrays.fill(keys, -1); }
	}

	public WorldCoverSource(URI base, Path cacheRoot, boolean allowNetwork, int maxBlocksInMemory, int maxConcurrentTransfers, Duration timeout) throws IOException {
		this.base = Objects.requireNonNull(base);
		// URI.resolve replaces the last path segment, so without the trailing slash file names
		// would replace the final directory.
		if (!base.toString().endsWith("/")) throw new IllegalArgumentException("WorldCover base URI must end with /");
		if (maxBlocksInMemory < 1 || maxConcurrentTransfers < 1 || timeout.isNegative() || timeout.isZero()) throw new IllegalArgumentException("Invalid land cover source budget");
		if (cacheRoot != null) Files.createDirectories(cacheRoot);
		this.cacheRoot = cacheRoot;
		this.allowNetwork = allowNetwork;
		this.maxBlocksInMemory = maxBlocksInMemory;
		this.files = new RangeFiles("Land cover", DATASET_ID, "earth-worldcover-io", maxConcurrentTransfers, timeout);
	}

	public int code(double latitude, double longitude, int overview) {
		if (overview < 0 || overview > MAX_OVERVIEW) throw new IllegalArgumentException("Unsupported WorldCover overview " + overview);
		// The negated comparison also rejects a NaN latitude.
		if (!(Math.abs(latitude) <= 90) || !Double.isFinite(longitude)) throw new IllegalArgumentException("Invalid position " + latitude + ", " + longitude);
		longitude = wrap(longitude);
		// Example: 45.7, 7.25 gives south 45 and west 6; -0.5 floors to -1 and floorDiv gives -3.
		int south = Math.floorDiv((int) Math.floor(latitude), SQUARE) * SQUARE, west = Math.floorDiv((int) Math.floor(longitude), SQUARE) * SQUARE;
		if (south >= 90) south = 87; // Latitude 90 falls into the northmost square.
		int square = square(south, west);
		// Rows count down from the square's north edge; at 45.7, 7.25, fx is 15000 and fy is
		// 27600.
		double fx = (longitude - west) * PIXELS_PER_DEGREE, fy = (south + SQUARE - latitude) * PIXELS_PER_DEGREE;
		long full = (long) SQUARE * PIXELS_PER_DEGREE, last = (full >> overview) - 1;
		// Clamps keep indices inside the square and the level: latitude -90 gives fy 36000,
		// clamped to 35999.
		long px = Math.min(last, Math.min(full - 1, (long) fx) >> overview), py = Math.min(last, Math.min(full - 1, Math.max(0, (long) fy)) >> overview);
		// Tiles are 1024 pixels wide: px 15000, py 27600 is tile column 14, row 26, pixel 664,
		// 976.
		long key = blockKey(square, overview, (int) (py >> 10), (int) (px >> 10));
		Last cached = recent.get();
		// Multiplying by an odd 64-bit constant and keeping the top two bits picks slot 0 to 3.
		int slot = (int) (key * -7046029254386353131L >>> 62);
		if (cached.keys[slot] != key) {
			cached.blocks[slot] = block(square, overview, (int) (py >> 10), (int) (px >> 10));
			cached.keys[slot] = key;
		}
		byte[] block = cached.blocks[slot];
		// An empty array stands for a square without a file or a tile index outside the level.
		if (block.length == 0) return NO_DATA;
		// Masking with 0xff reads the class byte as unsigned.
		return block[(int) ((py & 1023) << 10 | px & 1023)] & 0xff;
	}

	/** Bulk point sampler over a latitude/longitude grid at full resolution, with the same nearest-neighbor semantics as {@link #code}. */
	public void codes(double[] latitudes, double[] longitudes, byte[] out) {
		long full = (long) SQUARE * PIXELS_PER_DEGREE;
		// Columns depend only on longitude, so they are computed once and reused for every
		// latitude row.
		int[] wests = new int[longitudes.length], columns = new int[longitudes.length];
		for (int i = 0; i < longitudes.length; i++) {
			if (!Double.isFinite(longitudes[i])) throw new IllegalArgumentException("Invalid longitude " + longitudes[i]);
			double longitude = wrap(longitudes[i]);
			int west = Math.floorDiv((int) Math.floor(longitude), SQUARE) * SQUARE;
			wests[i] = west;
			columns[i] = (int) Math.min(full - 1, (long) ((longitude - west) * PIXELS_PER_DEGREE));
		}
		for (int j = 0; j < latitudes.length; j++) {
			double latitude = latitudes[j];
			if (!(Math.abs(latitude) <= 90)) throw new IllegalArgumentException("Invalid latitude " + latitude);
			int south = Math.floorDiv((int) Math.floor(latitude), SQUARE) * SQUARE;
			if (south >= 90) south = 87;
			// out is row-major: the value for latitude j and longitude i goes to j *
			// longitudes.length + i, so out must hold at least both lengths multiplied.
			int row = (int) Math.min(full - 1, Math.max(0, (long) ((south + SQUARE - latitude) * PIXELS_PER_DEGREE))), base = (row & 1023) << 10, at = j * longitudes.length;
			byte[] block = null;
			int blockWest = Integer.MIN_VALUE, blockColumn = -1;
			for (int i = 0; i < longitudes.length; i++) {
				int column = columns[i];
				// A new tile is fetched only when the square or tile column changes along the row,
				// so a run of longitudes within one tile costs one lookup.
				if (wests[i] != blockWest || (column >> 10) != blockColumn) {
					blockWest = wests[i];
					blockColumn = column >> 10;
					block = block(square(south, blockWest), 0, row >> 10, blockColumn);
				}
				out[at + i] = block.length == 0 ? NO_DATA : block[base | (column & 1023)];
			}
		}
	}

	public void prefetch(double south, double west, double north, double east, int overview) {
		// Degrees covered by one tile at this overview: about 0.085 at overview 0 and about 5.46
		// at overview 6.
		double step = 1024.0 * (1 << overview) / PIXELS_PER_DEGREE;
		List<double[]> points = new ArrayList<>();
		// The loops run one step past north and east and then clamp, so the last row and column of
		// points sit on the box edges; latitudes stay within ±89.99.
		for (double lat = Math.max(-89.99, south); lat <= Math.min(89.99, north) + step; lat += step)
			for (double lon = west; lon <= east + step; lon += step) points.add(new double[] {Math.min(lat, Math.min(89.99, north)), Math.min(lon, east)});
		List<Runnable> loads = new ArrayList<>(points.size());
		// Each load is a plain code call whose result is discarded; it only fills the header, tile
		// and disk caches.
		for (double[] p : points) loads.add(() -> code(p[0], p[1], overview));
		RangeFiles.all(loads);
	}

	private byte[] block(int square, int overview, int row, int column) {
		Header header = header(square);
		// A square with no file has no levels, and every tile in it reads as NO_DATA.
		if (header.levels.length == 0) return new byte[0];
		Level level = header.levels[overview];
		int across = Math.ceilDiv(level.width, level.tileWidth), index = row * across + column;
		// Indices beyond the level's tile table, such as edge tiles of a smaller overview, also
		// read as NO_DATA.
		if (index < 0 || index >= level.offsets.length) return new byte[0];
		long key = blockKey(square, overview, row, column);
		synchronized (memory) { byte[] hit = memory.get(key); if (hit != null) return hit; }
		// The lock is released while loading, so a slow fetch does not block other threads' LRU
		// hits.
		byte[] decoded = files.singleFlight(inFlight, key, () -> readBlock(square, overview, index, header, level), "land cover block");
		// Trimming keeps the shared LRU at maxBlocksInMemory decoded tiles at most.
		synchronized (memory) { memory.putAndTrim(key, decoded, maxBlocksInMemory); }
		return decoded;
	}

	private Header header(int square) {
		CompletableFuture<Header> have = headers.get(square);
		// Fast path: a successfully completed header is returned without touching putIfAbsent.
		if (have != null && have.isDone() && !have.isCompletedExceptionally()) return have.join();
		CompletableFuture<Header> mine = new CompletableFuture<>();
		// Only the thread whose future wins putIfAbsent reads the header; the others wait on the
		// shared future.
		CompletableFuture<Header> shared = headers.putIfAbsent(square, mine);
		if (shared == null) {
			try { mine.complete(readHeader(square)); }
			catch (Throwable e) { files.failures.incrementAndGet(); mine.completeExceptionally(e); headers.remove(square, mine); }
			shared = mine;
		}
		return files.await(shared, "land cover header " + name(south(square), west(square)));
	}

	private Header readHeader(int square) throws IOException, InterruptedException {
		String name = name(south(square), west(square));
		Path cached = cacheRoot == null ? null : cacheRoot.resolve(name + ".header"), missing = cacheRoot == null ? null : cacheRoot.resolve(name + ".none");
		// A .none marker records that the server had no file for this square.
		if (missing != null && Files.exists(missing)) return Header.MISSING;
		if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) try {
			Header header = parse(DiskCache.read(cached)); files.diskHits.incrementAndGet(); return header;
		} catch (IOException | RuntimeException corrupt) {
			// An unreadable cached header is deleted and fetched again.
			Files.deleteIfExists(cached);
		}
		if (!allowNetwork) throw new MissingTerrainException("Land cover " + name + " not cached and network access is disabled");
		int size = HEADER_BYTES;
		for (;;) {
			byte[] bytes = files.fetch(base.resolve(name), 0, size);
			// A null fetch result is taken as no file for this square and is remembered as a .none
			// marker.
			if (bytes == null) { if (missing != null) DiskCache.write(missing, new byte[0]); return Header.MISSING; }
			try {
				Header header = parse(bytes);
				if (cached != null) DiskCache.write(cached, bytes);
				return header;
			} catch (ClassicTiff.HeaderTooShort tooShort) {
				// Gives up when the file ended before the requested size or 1 MiB was already
				// tried; otherwise tries 64 KiB, 256 KiB, then 1 MiB.
				if (bytes.length < size || size >= MAX_HEADER_BYTES) throw new IOException("Unreadable land cover header " + name);
				size <<= 2;
			}
		}
	}

	private byte[] readBlock(int square, int overview, int index, Header header, Level level) throws IOException, InterruptedException {
		String name = name(south(square), west(square));
		// Raw, still-compressed tile bytes are cached per file, overview and tile index.
		Path cached = cacheRoot == null ? null : cacheRoot.resolve(name.replace(".tif", "") + "/" + overview + "/" + index + ".z");
		byte[] raw = null;
		if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
			raw = DiskCache.read(cached);
			try {
				byte[] decoded = decode(raw, header, level); files.diskHits.incrementAndGet(); return decoded;
			} catch (IOException corrupt) { Files.deleteIfExists(cached); }
		}
		long offset = level.offsets[index], count = level.counts[index];
		// A tile with zero offset or count is not stored in the file and reads as all zeros, which
		// is NO_DATA.
		if (offset == 0 || count == 0) return new byte[level.tileWidth * level.tileHeight];
		if (count > MAX_BLOCK_BYTES) throw new MissingTerrainException("Oversized land cover block in " + name);
		if (!allowNetwork) throw new MissingTerrainException("Land cover block of " + name + " not cached and network access is disabled");
		raw = files.fetch(base.resolve(name), offset, (int) count);
		if (raw == null || raw.length != count) throw new MissingTerrainException("Land cover block of " + name + " is missing");
		// Decoding before the disk write keeps undecodable bytes out of the cache.
		byte[] decoded = decode(raw, header, level);
		if (cached != null) DiskCache.write(cached, raw);
		return decoded;
	}

	private static byte[] decode(byte[] raw, Header header, Level level) throws IOException {
		int size = level.tileWidth * level.tileHeight;
		if (!header.deflate) {
			// Uncompressed tiles must be exactly 1024 × 1024 bytes.
			if (raw.length != size) throw new IOException("Unexpected land cover block size");
			return raw;
		}
		try {
			byte[] out = new byte[size];
			// Inflated output must fill the tile buffer exactly.
			if (Deflate.inflate(raw, out) != size) throw new IOException("Short land cover block");
			return out;
		} catch (DataFormatException malformed) { throw new IOException("Malformed land cover block", malformed); }
	}

	static Header parse(byte[] bytes) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(bytes);
		// Too few bytes throws HeaderTooShort, which makes readHeader retry with a larger read.
		if (bytes.length < 8) throw new ClassicTiff.HeaderTooShort();
		// Classic TIFF byte order: "II" means little-endian, anything else is read as big-endian.
		in.order(bytes[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		if (in.getShort(2) != 42) throw new IOException("Not a classic TIFF");
		long next = Integer.toUnsignedLong(in.getInt(4));
		List<Level> levels = new ArrayList<>(); boolean deflate = true;
		// Reads at most MAX_OVERVIEW + 1 directories: full resolution plus six overviews.
		while (next != 0 && levels.size() <= MAX_OVERVIEW) {
			if (next + 2 > bytes.length) throw new ClassicTiff.HeaderTooShort();
			int entries = Short.toUnsignedInt(in.getShort((int) next));
			// Each directory is a two-byte entry count, twelve bytes per entry and a four-byte
			// offset to the next directory.
			if (next + 2 + entries * 12L + 4 > bytes.length) throw new ClassicTiff.HeaderTooShort();
			int width = 0, height = 0, tileWidth = 0, tileHeight = 0, compression = 1, bits = 8, samples = 1, predictor = 1;
			long[] offsets = null, counts = null;
			for (int e = 0; e < entries; e++) {
				int at = (int) next + 2 + e * 12, tag = Short.toUnsignedInt(in.getShort(at)), type = Short.toUnsignedInt(in.getShort(at + 2));
				long count = Integer.toUnsignedLong(in.getInt(at + 4));
				switch (tag) {
					// Standard TIFF tags: image width and length, bits per sample, compression,
					// samples per pixel, predictor, tile width and length, tile offsets and tile
					// byte counts.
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
					default -> {}
				}
			}
			// Accepts only 8-bit, single-sample data without predictor, either uncompressed (1) or
			// deflate (8 or 32946).
			if (bits != 8 || samples != 1 || predictor != 1 || (compression != 1 && compression != 8 && compression != 32946))
				throw new IOException("Unsupported land cover encoding");
			// Tiles must be 1024 square with one offset and count for each tile across and down.
			if (width <= 0 || height <= 0 || tileWidth != 1024 || tileHeight != 1024 || offsets == null || counts == null
					|| offsets.length != counts.length || offsets.length != Math.ceilDiv(width, tileWidth) * Math.ceilDiv(height, tileHeight))
				throw new IOException("Unsupported land cover layout");
			deflate = compression != 1;
			levels.add(new Level(width, height, tileWidth, tileHeight, offsets, counts));
			next = Integer.toUnsignedLong(in.getInt((int) next + 2 + entries * 12));
		}
		// Fewer than seven levels means a requested overview could be absent, so the file is
		// rejected.
		if (levels.size() <= MAX_OVERVIEW) throw new IOException("Land cover file lacks overviews");
		return new Header(levels.toArray(Level[]::new), deflate);
	}

	private record Level(int width, int height, int tileWidth, int tileHeight, long[] offsets, long[] counts) {}
	private record Header(Level[] levels, boolean deflate) { static final Header MISSING = new Header(new Level[0], false); }

	/**
	 * South + 90 stays below 90 and west + 180 below 360, so both parts decode back: south 45,
	 * west 6 gives 135186.
	 */
	private static int square(int south, int west) { return (south + 90) * 1000 + west + 180; }
	private static int south(int square) { return square / 1000 - 90; }
	private static int west(int square) { return square % 1000 - 180; }
	/**
	 * The square takes the high 32 bits, overview bits 28 to 31, row bits 14 to 27 and column the
	 * low 14 bits.
	 */
	private static long blockKey(int square, int overview, int row, int column) { return (long) square << 32 | (long) overview << 28 | (long) row << 14 | column; }
	static String name(int south, int west) {
		// South 45, west 6 gives ESA_WorldCover_10m_2021_v200_N45E006_Map.tif; south -3, west -60
		// gives S03W060.
		return String.format(Locale.ROOT, "ESA_WorldCover_10m_2021_v200_%s%02d%s%03d_Map.tif",
				south < 0 ? "S" : "N", Math.abs(south), west < 0 ? "W" : "E", Math.abs(west));
	}
	/**
	 * Maps any finite longitude into [-180, 180): 190 becomes -170, and a result of 180 is turned
	 * into -180.
	 */
	private static double wrap(double longitude) { double wrapped = ((longitude + 180) % 360 + 360) % 360 - 180; return wrapped == 180 ? -180 : wrapped; }

	/**
	 * Counters come from RangeFiles; the resident count is read under the same lock as the LRU.
	 */
	public Stats stats() {
		int resident;
		synchronized (memory) { resident = memory.size(); }
		return new Stats(files.downloads.get(), files.diskHits.get(), files.failures.get(), resident);
	}
	public record Stats(long downloads, long diskHits, long failures, int residentBlocks) {}
	@Override public void close() { files.close(); }
}
