/*
 * Samples a global 30-arc-second climate grid at a latitude, longitude and altitude, returning a
 * Köppen class, two temperatures and precipitation. Each climate layer is a GeoTIFF with one strip
 * per row. Its header is parsed once into per-row strip offsets and byte counts. Rows are then
 * fetched as byte ranges through RangeFiles, decoded into unsigned 16-bit samples and kept on disk
 * and in a shared LRU, either whole or cut into 2048-column pieces. Elevation chunks from a
 * separate float file lift sampled temperatures to sea level before they are lapsed to the
 * requested altitude. Every load goes through cached, so the prefetch methods warm the same
 * entries that the samplers later read.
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
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;

/**
 * Climate normals from the CHELSA V2.1 1981-2010 climatologies: the Köppen–Geiger class,
 * annual mean and warmest-quarter temperatures and annual precipitation, read as byte
 * ranges of the GeoTIFF row strips. Temperatures are lifted to sea level with the CHELSA
 * DEM and lapsed to the requested altitude.
 */
public final class ClimateSource implements AutoCloseable {
	public static final String DATASET_ID = "chelsa-v2.1-1981-2010";
	public static final URI CHELSA = URI.create("https://os.zhdk.cloud.switch.ch/chelsav2/GLOBAL/");
	public static final String ATTRIBUTION =
			"CHELSA V2.1 climatologies 1981-2010, Karger et al. 2017, Scientific Data 4:170122 (CC0 1.0)";

	// Köppen–Geiger classes as coded in the kg2 layer.
	public static final int AF = 1, AM = 2, AS = 3, AW = 4;
	public static final int BWK = 5, BWH = 6, BSK = 7, BSH = 8;
	public static final int CFA = 9, CFB = 10, CFC = 11, CSA = 12, CSB = 13, CSC = 14, CWA = 15, CWB = 16, CWC = 17;
	public static final int DFA = 18, DFB = 19, DFC = 20, DFD = 21;
	public static final int DSA = 22, DSB = 23, DSC = 24, DSD = 25, DWA = 26, DWB = 27, DWC = 28, DWD = 29;
	public static final int ET = 30, EF = 31;
	/**
	 * Any class code above EF that is read from the Köppen layer is replaced by this value.
	 */
	public static final int NO_DATA = 0;

	/** K per metre. */
	public static final double LAPSE_RATE = 0.0065;

	/** The CHELSA grid: 30 arc-seconds, north-west corner at 84N 180W. */
	static final int PIXELS_PER_DEGREE = 120, WIDTH = 43200, HEIGHT = 20880;
	/**
	 * WIDTH is 360 × 120 = 43200 and HEIGHT is 174 × 120 = 20880, so row 0 starts at 84N and the
	 * last row ends at 90S; latitudes north of 84 clamp to row 0.
	 */
	static final double NORTH = 84, WEST = -180;
	/**
	 * Width of an elevation chunk and of a climate piece. 43200 columns make 22 chunks, and the
	 * last one, chunk 21, is only 43200 − 21 × 2048 = 192 columns wide.
	 */
	static final int DEM_CHUNK = 2048;

	/**
	 * Unless {@code lordalix.climate.rowChunks} is set to {@code "false"}, climate
	 * rows are kept in memory as pieces of {@link #DEM_CHUNK} columns instead of whole rows.
	 */
	private static final boolean ROW_CHUNKS = !"false".equals(System.getProperty("lordalix.climate.rowChunks"));
	/**
	 * Multiplies the memory budget when pieces rather than whole rows are stored, so the budget
	 * still covers about the same number of rows.
	 */
	private static final int CHUNKS_PER_ROW_KEPT = 10;
	private static final double GRAVITY = 9.80665;
	/**
	 * The header fetch starts at 256 KiB and doubles until the directory fits or 2 MiB is reached.
	 */
	private static final int HEADER_BYTES = 256 * 1024, MAX_HEADER_BYTES = 2048 * 1024;
	/**
	 * A strip byte count above 1 MiB is refused before any fetch.
	 */
	private static final int MAX_ROW_BYTES = 1 << 20;
	/**
	 * The CHELSA DEM on the same grid: little-endian float geopotential stored from the
	 * southern row upwards; values at or below -99998 are no data.
	 */
	static final String DEM_FILE = "input/dem_geo.sdat";

	/** Climate layers and their archive paths. */
	enum Layer {
		/**
		 * Ordinals 0–3 go into the in-memory cache keys, while disk cache paths use stem().
		 */
		KOPPEN("kg2"), MEAN("bio1"), WARM("bio10"), RAIN("bio12");
		final String file;

		Layer(String variable) {
			file = "climatologies/1981-2010/bio/CHELSA_" + variable + "_1981-2010_V.2.1.tif";
		}

		String stem() {
			// Drops the directory and the four-character .tif suffix; the result names the layer's
			// header file and row directory in the disk cache.
			return file.substring(file.lastIndexOf('/') + 1, file.length() - 4);
		}
	}

	/**
	 * One past the last layer ordinal, so elevation keys never share a layer field with climate
	 * keys.
	 */
	private static final int DEM = Layer.values().length;

	private final URI base;
	private final Path cacheRoot;
	private final boolean allowNetwork;
	private final int maxRowsInMemory, maxPiecesInMemory;
	private final RangeFiles files;

	public ClimateSource(URI base, Path cacheRoot, boolean allowNetwork,
			int maxRowsInMemory, int maxConcurrentTransfers, Duration timeout) throws IOException {
		// The base must end with / so that URI.resolve appends the layer paths instead of
		// replacing its last segment.
		this.base = Objects.requireNonNull(base);
		if (!base.toString().endsWith("/"))
			throw new IllegalArgumentException("CHELSA base URI must end with /");
		// The budget needs at least 8 rows, one transfer and a positive timeout. A null cacheRoot
		// disables the disk cache, but network reads still work.
		if (maxRowsInMemory < 8 || maxConcurrentTransfers < 1 || timeout.isNegative() || timeout.isZero())
			throw new IllegalArgumentException("Invalid climate source budget");
		if (cacheRoot != null) Files.createDirectories(cacheRoot);
		this.cacheRoot = cacheRoot;
		this.allowNetwork = allowNetwork;
		this.maxRowsInMemory = maxRowsInMemory;
		// With row chunks, each row's budget covers several pieces.
		maxPiecesInMemory = ROW_CHUNKS ? maxRowsInMemory * CHUNKS_PER_ROW_KEPT : maxRowsInMemory;
		files = new RangeFiles("Climate", DATASET_ID, "earth-climate-io",
				maxConcurrentTransfers, timeout);
	}

	/** Köppen class, temperatures in degrees Celsius at the requested altitude, and precipitation. */
	public record Climate(int koppen, double meanTemperature, double warmestQuarter, double precipitation) {}

	/**
	 * One header future per layer lets concurrent callers share a single header read. The LRU
	 * holds short[] rows or pieces and float[] elevation chunks, and it is only touched under its
	 * own lock. inFlight lets concurrent misses on one key share a single load.
	 */
	private final Map<Layer, CompletableFuture<Header>> headers = new ConcurrentHashMap<>();
	private final LruMap<Long, Object> memory = new LruMap<>(64);
	private final Map<Long, CompletableFuture<Object>> inFlight = new ConcurrentHashMap<>();

	/**
	 * Bilinear interpolation over the four nearest pixel centres, weighting only corners that have
	 * data. It returns null when no corner has usable temperatures.
	 */
	public Climate at(double latitude, double longitude, double altitudeMetres) {
		if (Math.abs(latitude) > 90 || !Double.isFinite(longitude) || !Double.isFinite(altitudeMetres))
			throw new IllegalArgumentException("Invalid position " + latitude + ", " + longitude);
		longitude = wrap(longitude);
		// Subtracting 0.5 puts pixel centres on integer coordinates. For 0N 0E, fx = 180 × 120 −
		// 0.5 = 21599.5 and fy = 84 × 120 − 0.5 = 10079.5, so x0 = 21599, y0 = 10079 and each
		// corner weighs 0.5 × 0.5 = 0.25.
		double fx = (longitude - WEST) * PIXELS_PER_DEGREE - 0.5;
		double fy = (NORTH - latitude) * PIXELS_PER_DEGREE - 0.5;
		int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
		double tx = fx - x0, ty = fy - y0;
		double weight = 0, mean = 0, warmest = 0, rain = 0;
		for (int dy = 0; dy < 2; dy++) {
			// Rows clamp at the grid edges, so near 84N or 90S both dy steps can read the same
			// row.
			int row = Math.clamp(y0 + dy, 0, HEIGHT - 1);
			short[] temperatureRow, warmRow, rainRow;
			short[] temperatureNext = null, warmNext = null, rainNext = null;
			// The right-hand neighbour may fall in the next chunk.
			int first = Math.floorMod(x0, WIDTH), chunk = first / DEM_CHUNK;
			int second = Math.floorMod(x0 + 1, WIDTH) / DEM_CHUNK;
			if (ROW_CHUNKS) {
				temperatureRow = chunk(Layer.MEAN, row, chunk);
				warmRow = chunk(Layer.WARM, row, chunk);
				rainRow = chunk(Layer.RAIN, row, chunk);
				if (second != chunk) {
					temperatureNext = chunk(Layer.MEAN, row, second);
					warmNext = chunk(Layer.WARM, row, second);
					rainNext = chunk(Layer.RAIN, row, second);
				}
			} else {
				temperatureRow = row(Layer.MEAN, row);
				warmRow = row(Layer.WARM, row);
				rainRow = row(Layer.RAIN, row);
			}
			for (int dx = 0; dx < 2; dx++) {
				int column = Math.floorMod(x0 + dx, WIDTH);
				// Only in chunk mode can the right-hand sample live in a different array from the
				// left one.
				boolean right = ROW_CHUNKS && dx == 1 && second != chunk;
				// The column within its 2048-wide piece, or the column itself when whole rows are
				// kept.
				int offset = ROW_CHUNKS ? column - column / DEM_CHUNK * DEM_CHUNK : column;
				short[] temperatureArray = right ? temperatureNext : temperatureRow;
				short[] warmArray = right ? warmNext : warmRow;
				short[] rainArray = right ? rainNext : rainRow;
				int meanSample = Short.toUnsignedInt(temperatureArray[offset]);
				int warmSample = Short.toUnsignedInt(warmArray[offset]);
				int rainSample = Short.toUnsignedInt(rainArray[offset]);
				// A temperature of 0 or 0xffff marks no data. Precipitation only treats 0xffff
				// that way, because zero rainfall is a valid value.
				if (meanSample == 0 || meanSample == 0xffff || warmSample == 0 || warmSample == 0xffff
						|| rainSample == 0xffff)
					continue;
				double w = (dx == 0 ? 1 - tx : tx) * (dy == 0 ? 1 - ty : ty);
				// A corner with zero weight, such as dx = 1 when tx is exactly 0, is skipped
				// before its elevation is loaded.
				if (w <= 0) continue;
				// Adds the cooling over the cell's elevation back, giving a sea-level value. A
				// cell at 1000 m gains 0.0065 × 1000 = 6.5 K.
				double sea = LAPSE_RATE * height(row, column);
				weight += w;
				mean += w * (kelvin(meanSample) + sea);
				warmest += w * (kelvin(warmSample) + sea);
				rain += w * rainSample * 0.1;
			}
		}
		// Reached when every corner was skipped.
		if (weight <= 0) return null;
		// The class comes from the nearest cell rather than being interpolated, because class
		// codes cannot be averaged.
		int row = Math.clamp((int) Math.floor(fy + 0.5), 0, HEIGHT - 1);
		int column = Math.floorMod((int) Math.floor(fx + 0.5), WIDTH);
		int koppen = Short.toUnsignedInt(ROW_CHUNKS
				? sample(Layer.KOPPEN, row, column) : row(Layer.KOPPEN, row)[column]);
		if (koppen > EF) koppen = NO_DATA;
		// Dividing by weight renormalises when corners drop out. With three corners of 0.25, the
		// sums are divided by 0.75. The requested altitude is then lapsed from the sea-level
		// value.
		return new Climate(koppen, mean / weight - LAPSE_RATE * altitudeMetres,
				warmest / weight - LAPSE_RATE * altitudeMetres, rain / weight);
	}

	/** Rows per band sampled by {@link #coarse}. */
	public static final int COARSE_ROWS = 32;

	/** The centre row of the band of {@link #COARSE_ROWS} rows containing the latitude. */
	private static int coarseRow(double latitude) {
		// At latitude 0, row = 10080, its band starts at 315 × 32 = 10080 and the centre row is
		// 10096.
		int row = (int) Math.floor((NORTH - latitude) * PIXELS_PER_DEGREE);
		return Math.clamp(Math.floorDiv(row, COARSE_ROWS) * COARSE_ROWS
				+ COARSE_ROWS / 2, 0, HEIGHT - 1);
	}

	/** One uninterpolated sample on the centre row of the band; null where there is no data. */
	public Climate coarse(double latitude, double longitude, double altitudeMetres) {
		if (Math.abs(latitude) > 90 || !Double.isFinite(longitude) || !Double.isFinite(altitudeMetres))
			throw new IllegalArgumentException("Invalid position " + latitude + ", " + longitude);
		int row = coarseRow(latitude);
		// There is no half-pixel shift here, so this picks the cell that contains the longitude.
		int column = Math.floorMod((int) Math.floor((wrap(longitude) - WEST) * PIXELS_PER_DEGREE), WIDTH);
		int mean = Short.toUnsignedInt(value(Layer.MEAN, row, column));
		int warm = Short.toUnsignedInt(value(Layer.WARM, row, column));
		int rain = Short.toUnsignedInt(value(Layer.RAIN, row, column));
		if (mean == 0 || mean == 0xffff || warm == 0 || warm == 0xffff || rain == 0xffff) return null;
		int koppen = Short.toUnsignedInt(value(Layer.KOPPEN, row, column));
		if (koppen > EF) koppen = NO_DATA;
		// Lift the sampled-height values to sea level, then lapse to the requested altitude.
		double sea = LAPSE_RATE * (height(row, column) - altitudeMetres);
		return new Climate(koppen, kelvin(mean) + sea, kelvin(warm) + sea, rain * 0.1);
	}

	private short value(Layer layer, int row, int column) {
		// Either one piece or the whole row is loaded, depending on the storage mode.
		return ROW_CHUNKS ? sample(layer, row, column) : row(layer, row)[column];
	}

	/** Loads the band rows and elevation chunks that {@link #coarse} reads within the bounds. */
	public void prefetchCoarse(double south, double west, double north, double east) {
		int top = coarseRow(Math.min(90, north)), bottom = coarseRow(Math.max(-90, south));
		double span = Math.min(360, east - west);
		// Starts one column west of the bound and spans three extra columns, so neighbours on
		// either side are covered.
		int first = (int) Math.floor((wrap(west) - WEST) * PIXELS_PER_DEGREE) - 1;
		int columns = (int) Math.ceil(span * PIXELS_PER_DEGREE) + 3;
		Set<Integer> chunks = new TreeSet<>();
		// Stepping by 1024, half a chunk, skips no chunk. The final column is added explicitly
		// because the last step may stop short of it.
		for (int c = 0; c < columns; c += DEM_CHUNK / 2)
			chunks.add(Math.floorMod(first + c, WIDTH) / DEM_CHUNK);
		chunks.add(Math.floorMod(first + columns - 1, WIDTH) / DEM_CHUNK);
		List<Runnable> work = new ArrayList<>();
		// One row per band, the one coarseRow gives: its centre, clamped at the edges of the grid.
		for (int band = top / COARSE_ROWS; band <= bottom / COARSE_ROWS; band++) {
			int r = Math.min(band * COARSE_ROWS + COARSE_ROWS / 2, HEIGHT - 1);
			for (Layer layer : Layer.values())
				work.add(() -> { for (int chunk : chunks) value(layer, r, chunk * DEM_CHUNK); });
			for (int chunk : chunks)
				work.add(() -> demChunk(r, chunk));
		}
		RangeFiles.all(work);
	}

	/** Bilinear precipitation alone; NaN where no corner has data. */
	public double precipitation(double latitude, double longitude) {
		if (Math.abs(latitude) > 90 || !Double.isFinite(longitude))
			throw new IllegalArgumentException("Invalid position " + latitude + ", " + longitude);
		longitude = wrap(longitude);
		double fx = (longitude - WEST) * PIXELS_PER_DEGREE - 0.5;
		double fy = (NORTH - latitude) * PIXELS_PER_DEGREE - 0.5;
		int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
		double tx = fx - x0, ty = fy - y0;
		double weight = 0, rain = 0;
		for (int dy = 0; dy < 2; dy++) {
			int row = Math.clamp(y0 + dy, 0, HEIGHT - 1);
			// In whole-row mode, the row is fetched once per dy. In chunk mode, each sample finds
			// its own piece.
			short[] rainRow = ROW_CHUNKS ? null : row(Layer.RAIN, row);
			for (int dx = 0; dx < 2; dx++) {
				int column = Math.floorMod(x0 + dx, WIDTH);
				int rainSample = Short.toUnsignedInt(ROW_CHUNKS
						? sample(Layer.RAIN, row, column) : rainRow[column]);
				double w = (dx == 0 ? 1 - tx : tx) * (dy == 0 ? 1 - ty : ty);
				// Zero precipitation counts as data; only 0xffff and zero weight are skipped.
				if (rainSample == 0xffff || w <= 0) continue;
				weight += w;
				rain += w * rainSample * 0.1;
			}
		}
		// With three valid corners of 0.25, the sum is divided by 0.75.
		return weight <= 0 ? Double.NaN : rain / weight;
	}

	public void prefetch(double south, double west, double north, double east) {
		// Extends one row beyond each bound, clamped to the grid, for bilinear neighbours.
		int top = Math.clamp((int) Math.floor((NORTH - Math.min(90, north)) * PIXELS_PER_DEGREE) - 1,
				0, HEIGHT - 1);
		int bottom = Math.clamp((int) Math.floor((NORTH - Math.max(-90, south)) * PIXELS_PER_DEGREE) + 1,
				0, HEIGHT - 1);
		double span = Math.min(360, east - west);
		int first = (int) Math.floor((wrap(west) - WEST) * PIXELS_PER_DEGREE) - 1;
		int columns = (int) Math.ceil(span * PIXELS_PER_DEGREE) + 3;
		List<Runnable> work = new ArrayList<>();
		// Climate rows of each layer load as one task, merging missing rows into few requests.
		Set<Integer> across = new TreeSet<>();
		for (int c = 0; c < columns; c += DEM_CHUNK / 2)
			across.add(Math.floorMod(first + c, WIDTH) / DEM_CHUNK);
		across.add(Math.floorMod(first + columns - 1, WIDTH) / DEM_CHUNK);
		// One task per layer, so rows can merge missing strips into few range requests.
		for (Layer layer : Layer.values())
			work.add(() -> rows(layer, top, bottom, across));
		// Elevation loads per row and chunk.
		for (int row = top; row <= bottom; row++) {
			int r = row;
			Set<Integer> chunks = new TreeSet<>();
			for (int c = 0; c < columns; c += DEM_CHUNK / 2)
				chunks.add(Math.floorMod(first + c, WIDTH) / DEM_CHUNK);
			chunks.add(Math.floorMod(first + columns - 1, WIDTH) / DEM_CHUNK);
			for (int chunk : chunks)
				work.add(() -> demChunk(r, chunk));
		}
		RangeFiles.all(work);
	}

	/**
	 * Loads rows top to bottom of one layer. Rows that cannot be batched go through the normal
	 * path. Rows that are missing from a usable disk cache are fetched in merged runs, then
	 * decoded, written to disk and kept in memory.
	 */
	private void rows(Layer layer, int top, int bottom, Set<Integer> span) {
		Header header = header(layer);
		List<Integer> missing = new ArrayList<>();
		for (int row = top; row <= bottom; row++) {
			long count = header.counts[row];
			// Rows are loaded individually when there is no network or disk cache, when the strip
			// count is invalid, or when the row is already present.
			if (!allowNetwork || cacheRoot == null || count <= 0 || count > MAX_ROW_BYTES
					|| present(layer, row))
				if (ROW_CHUNKS) rowChunks(layer, row, span);
				else row(layer, row);
			else missing.add(row);
		}
		// Rows not yet cached are fetched in runs of nearby offsets, split at large gaps
		// or when a run grows too long.
		missing.sort((a, b) -> Long.compare(header.offsets[a], header.offsets[b]));
		// Strips are sorted by file offset so that neighbouring strips fall into one run.
		int i = 0;
		while (i < missing.size()) {
			int first = i;
			long start = header.offsets[missing.get(i)];
			long end = start + header.counts[missing.get(i)];
			while (++i < missing.size()) {
				long offset = header.offsets[missing.get(i)];
				long next = Math.max(end, offset + header.counts[missing.get(i)]);
				// A run breaks when the gap exceeds 256 KiB or the run would pass 8 MiB. For
				// example, a strip at 1000 with count 500 followed by one at 1600 with count 400
				// leaves a gap of 100 bytes, so they merge and the run ends at 2000.
				if (offset - end > 256 * 1024 || next - start > 8 << 20) break;
				end = next;
			}
			// A run with one row gains nothing from batching, so it uses the normal row read.
			if (i - first == 1) {
				row(layer, missing.get(first));
				continue;
			}
			byte[] run;
			try {
				// The run length fits in an int because runs are capped at 8 MiB.
				run = files.fetch(base.resolve(layer.file), start, (int) (end - start));
			} catch (IOException failure) {
				throw new MissingTerrainException("Climate rows of " + layer.stem() + " failed: " + failure);
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
				throw new MissingTerrainException("Interrupted reading climate rows of " + layer.stem());
			}
			// A short response would slice rows wrongly, so the whole run must arrive.
			if (run == null || run.length != end - start)
				throw new MissingTerrainException("Climate rows of " + layer.stem() + " are missing");
			for (int k = first; k < i; k++) {
				int row = missing.get(k);
				// The row's position inside the fetched run.
				int from = (int) (header.offsets[row] - start);
				byte[] raw = Arrays.copyOfRange(run, from, from + (int) header.counts[row]);
				if (ROW_CHUNKS) {
					short[] decoded;
					try {
						// Decoding comes before the disk write, so undecodable bytes never reach
						// the cache.
						decoded = decode(raw, header);
						DiskCache.write(cacheRoot.resolve(layer.stem() + "/" + row + ".z"), raw);
					} catch (IOException failure) {
						throw new MissingTerrainException("Climate row " + row
								+ " of " + layer.stem() + " failed: " + failure);
					}
					keep(layer, row, decoded, span);
				} else cached(key(layer.ordinal(), row, 0), () -> {
						short[] decoded = decode(raw, header);
						DiskCache.write(cacheRoot.resolve(layer.stem() + "/" + row + ".z"), raw);
						return decoded;
					}, "climate row");
			}
		}
	}

	private boolean present(Layer layer, int row) {
		// In chunk mode, whole-row keys are never stored in memory, so only the disk file is
		// checked. Callers ensure cacheRoot is not null.
		long key = key(layer.ordinal(), row, 0);
		if (!ROW_CHUNKS) synchronized (memory) {
			if (memory.containsKey(key)) return true;
		}
		return Files.isRegularFile(cacheRoot.resolve(layer.stem() + "/" + row + ".z"),
				LinkOption.NOFOLLOW_LINKS);
	}

	/** Tenths of a kelvin to degrees Celsius. */
	private static double kelvin(int value) { return value * 0.1 - 273.15; }

	/**
	 * offsets and counts are indexed by row. deflate is true for any compression other than none,
	 * and predictor marks horizontal differencing.
	 */
	record Header(long[] offsets, long[] counts, boolean deflate, boolean predictor, boolean littleEndian) {}

	private static long key(int layer, int row, int chunk) {
		// The layer goes in bits 40 and up, the row in bits 8–39 and the chunk in the low 8 bits.
		// Rows below 20880 and chunk values up to 22 fit without overlap.
		return (long) layer << 40 | (long) row << 8 | chunk;
	}

	private short[] row(Layer layer, int row) {
		// Whole rows use chunk field 0.
		return (short[]) cached(key(layer.ordinal(), row, 0), () -> readRow(layer, row), "climate row");
	}

	private short sample(Layer layer, int row, int column) {
		int chunk = column / DEM_CHUNK;
		// Maps a column to its piece and to the offset inside that piece.
		return chunk(layer, row, chunk)[column - chunk * DEM_CHUNK];
	}

	private short[] chunk(Layer layer, int row, int chunk) {
		// Pieces use chunk + 1, so piece 0 never collides with the whole-row key. A miss reads and
		// decodes the whole row but keeps only this piece.
		return (short[]) cached(key(layer.ordinal(), row, chunk + 1),
				() -> rowChunk(readRow(layer, row), chunk), "climate row");
	}

	private static short[] rowChunk(short[] row, int chunk) {
		int from = chunk * DEM_CHUNK;
		// Clipped at WIDTH, so chunk 21 holds 192 values.
		return Arrays.copyOfRange(row, from, Math.min(WIDTH, from + DEM_CHUNK));
	}

	/** Reads the row once and keeps the given chunks, unless all of them are already resident. */
	private void rowChunks(Layer layer, int row, Set<Integer> chunks) {
		boolean all = true;
		synchronized (memory) {
			for (int chunk : chunks)
				if (!memory.containsKey(key(layer.ordinal(), row, chunk + 1))) {
					all = false;
					break;
				}
		}
		// The row is only skipped when every requested piece is resident. A partial hit reads the
		// whole row, and keep adds only the absent pieces.
		if (all) return;
		short[] decoded;
		try {
			decoded = readRow(layer, row);
		} catch (IOException failure) {
			throw new MissingTerrainException("Climate row " + row
					+ " of " + layer.stem() + " failed: " + failure);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new MissingTerrainException("Interrupted reading climate row " + row
					+ " of " + layer.stem());
		}
		keep(layer, row, decoded, chunks);
	}

	private void keep(Layer layer, int row, short[] decoded, Set<Integer> chunks) {
		synchronized (memory) {
			for (int chunk : chunks) {
				long key = key(layer.ordinal(), row, chunk + 1);
				// Existing entries are left in place, so a piece already handed out stays the one
				// stored.
				if (!memory.containsKey(key))
					memory.putAndTrim(key, rowChunk(decoded, chunk), maxPiecesInMemory);
			}
		}
	}

	private double height(int row, int column) {
		int chunk = column / DEM_CHUNK;
		// Uses the same key as demChunk, so chunks loaded by prefetch are hits here.
		float[] chunkEntry = (float[]) cached(key(DEM, row, chunk),
				() -> readDem(row, chunk), "climate elevation");
		return chunkEntry[column % DEM_CHUNK];
	}

	private float[] demChunk(int row, int chunk) {
		return (float[]) cached(key(DEM, row, chunk), () -> readDem(row, chunk), "climate elevation");
	}

	/**
	 * A small per-thread window over the shared cache, consulted before the synchronised
	 * LRU; misses load through single-flight and are stored in the LRU.
	 */
	private Object cached(long key, RangeFiles.Load<Object> load, String piece) {
		// Looks up the thread-local window first, then the LRU under its lock, and on a miss loads
		// through singleFlight so concurrent misses of one key share a single load. The result is
		// stored in the LRU, trimmed to the piece budget.
		Recent mine = recent.get();
		Object hit = mine.get(key);
		if (hit != null) return hit;
		synchronized (memory) {
			hit = memory.get(key);
		}
		if (hit == null) {
			hit = files.singleFlight(inFlight, key, load, piece);
			synchronized (memory) {
				memory.putAndTrim(key, hit, maxPiecesInMemory);
			}
		}
		// The window is refreshed on LRU hits too, so repeated lookups of the same row avoid the
		// lock.
		mine.put(key, hit);
		return hit;
	}

	/**
	 * Entries stay in a thread's window even after the LRU evicts them.
	 */
	private final ThreadLocal<Recent> recent = ThreadLocal.withInitial(Recent::new);

	/**
	 * Holds a ring of the 16 most recent keys and values, overwriting the oldest slot first.
	 */
	private static final class Recent {
		private static final int SLOTS = 16;
		final long[] keys = new long[SLOTS];
		final Object[] values = new Object[SLOTS];
		int next;

		Recent() {
			// Filled with -1 because key 0, the first row of the Köppen layer, is a real key.
			Arrays.fill(keys, -1);
		}

		Object get(long key) {
			for (int i = 0; i < SLOTS; i++) if (keys[i] == key) return values[i];
			return null;
		}

		void put(long key, Object value) {
			keys[next] = key;
			values[next] = value;
			// Masking with 15 wraps the index because SLOTS is a power of two, so after slot 15
			// comes slot 0.
			next = next + 1 & SLOTS - 1;
		}
	}

	/**
	 * Tries the disk copy first. A corrupt copy is deleted and the row is fetched again. The strip
	 * count is checked before any network use, and new bytes are cached only after they decode.
	 */
	private short[] readRow(Layer layer, int row) throws IOException, InterruptedException {
		Header header = header(layer);
		Path cached = cacheRoot == null ? null
				: cacheRoot.resolve(layer.stem() + "/" + row + ".z");
		if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS))
			try {
				short[] decoded = decode(DiskCache.read(cached), header);
				files.diskHits.incrementAndGet();
				return decoded;
			} catch (IOException corrupt) {
				Files.deleteIfExists(cached);
			}
		long offset = header.offsets[row];
		long count = header.counts[row];
		if (count <= 0 || count > MAX_ROW_BYTES)
			throw new MissingTerrainException("Unreadable climate row " + row + " of " + layer.stem());
		if (!allowNetwork)
			throw new MissingTerrainException("Climate row " + row + " of " + layer.stem()
					+ " not cached and network access is disabled");
		byte[] raw = files.fetch(base.resolve(layer.file), offset, (int) count);
		if (raw == null || raw.length != count)
			throw new MissingTerrainException("Climate row " + row + " of " + layer.stem() + " is missing");
		short[] decoded = decode(raw, header);
		if (cached != null) DiskCache.write(cached, raw);
		return decoded;
	}

	/**
	 * Reads one elevation chunk from disk, or fetches it by byte range, and converts geopotential
	 * to metres.
	 */
	private float[] readDem(int row, int chunk) throws IOException, InterruptedException {
		int from = chunk * DEM_CHUNK;
		int size = Math.min(WIDTH, from + DEM_CHUNK) - from;
		Path cached = cacheRoot == null ? null : cacheRoot.resolve("dem/" + row + "/" + chunk + ".f");
		byte[] raw = null;
		if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
			raw = DiskCache.read(cached);
			// A cached file of the wrong length is discarded and fetched again.
			if (raw.length == size * Float.BYTES) files.diskHits.incrementAndGet();
			else {
				Files.deleteIfExists(cached);
				raw = null;
			}
		}
		if (raw == null) {
			if (!allowNetwork)
				throw new MissingTerrainException("Climate elevation row " + row
						+ " not cached and network access is disabled");
			// The file stores rows from the south upwards, so grid row 0 is file row 20879. Each
			// float takes 4 bytes.
			long offset = ((long) (HEIGHT - 1 - row) * WIDTH + from) * Float.BYTES;
			raw = files.fetch(base.resolve(DEM_FILE), offset, size * Float.BYTES);
			if (raw == null || raw.length != size * Float.BYTES)
				throw new MissingTerrainException("Climate elevation row " + row + " is missing");
			if (cached != null) DiskCache.write(cached, raw);
		}
		ByteBuffer in = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		float[] metres = new float[size];
		for (int i = 0; i < size; i++) {
			float geopotential = in.getFloat(i * Float.BYTES);
			// No-data or non-finite values become 0 m, so such cells get no sea-level lift.
			metres[i] = geopotential <= -99998 || !Float.isFinite(geopotential)
					? 0 : (float) (geopotential / GRAVITY);
		}
		return metres;
	}

	/**
	 * Inflates if needed, expecting exactly 43200 × 2 = 86400 bytes, then reads shorts in the
	 * header's byte order.
	 */
	static short[] decode(byte[] raw, Header header) throws IOException {
		int size = WIDTH * Short.BYTES;
		byte[] bytes;
		if (!header.deflate) {
			if (raw.length != size) throw new IOException("Unexpected climate row size");
			bytes = raw;
		} else try {
			bytes = new byte[size];
			if (Deflate.inflate(raw, bytes) != size) throw new IOException("Short climate row");
		} catch (DataFormatException malformed) {
			throw new IOException("Malformed climate row", malformed);
		}
		ByteBuffer in = ByteBuffer.wrap(bytes).order(header.littleEndian
				? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		short[] values = new short[WIDTH];
		short previous = 0;
		for (int i = 0; i < WIDTH; i++) {
			// Predictor 2 restarts at each horizontal strip, which is every CHELSA row.
			short value = in.getShort(i * Short.BYTES);
			// Under predictor 2 each stored value is the difference from its left neighbour. Short
			// addition wraps modulo 2^16, as the differences were taken.
			if (header.predictor) value += previous;
			values[i] = value;
			previous = value;
		}
		return values;
	}

	private Header header(Layer layer) {
		// putIfAbsent lets only the first caller read the header. The others wait on its future.
		CompletableFuture<Header> mine = new CompletableFuture<>();
		CompletableFuture<Header> shared = headers.putIfAbsent(layer, mine);
		if (shared == null) {
			try {
				mine.complete(readHeader(layer));
			} catch (Throwable failure) {
				files.failures.incrementAndGet();
				mine.completeExceptionally(failure);
				// Removing the failed future lets a later call retry instead of failing forever.
				headers.remove(layer, mine);
			}
			shared = mine;
		}
		return files.await(shared, "climate header " + layer.stem());
	}

	private Header readHeader(Layer layer) throws IOException, InterruptedException {
		Path cached = cacheRoot == null ? null : cacheRoot.resolve(layer.stem() + ".header");
		if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS))
			try {
				Header header = parse(DiskCache.read(cached));
				files.diskHits.incrementAndGet();
				return header;
			} catch (IOException | RuntimeException corrupt) {
				Files.deleteIfExists(cached);
			}
		if (!allowNetwork)
			throw new MissingTerrainException("Climate " + layer.stem()
					+ " not cached and network access is disabled");
		// The fetch doubles from 256 KiB. Another round happens only when the directory ran past a
		// full-length read and the 2 MiB limit is not yet reached.
		for (int size = HEADER_BYTES; ; size *= 2) {
			byte[] bytes = files.fetch(base.resolve(layer.file), 0, size);
			if (bytes == null) throw new MissingTerrainException("Climate file " + layer.file + " is missing");
			try {
				Header header = parse(bytes);
				if (cached != null) DiskCache.write(cached, bytes);
				return header;
			} catch (ClassicTiff.HeaderTooShort tooShort) {
				// A read shorter than requested means the file ended, so a larger request would
				// not help.
				if (bytes.length < size || size >= MAX_HEADER_BYTES)
					throw new IOException("Unreadable climate header " + layer.stem());
			}
		}
	}

	/**
	 * Parses a classic TIFF header and requires it to match the fixed grid, with one row per
	 * strip.
	 */
	static Header parse(byte[] bytes) throws IOException {
		if (bytes.length < 8) throw new ClassicTiff.HeaderTooShort();
		ByteBuffer in = ByteBuffer.wrap(bytes);
		boolean little = bytes[0] == 'I';
		in.order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		if (in.getShort(2) != 42) throw new IOException("Not a classic TIFF");
		// Offset of the first image directory. It and its 12-byte entries must lie within the
		// bytes read, otherwise more bytes are requested.
		long at = Integer.toUnsignedLong(in.getInt(4));
		if (at + 2 > bytes.length) throw new ClassicTiff.HeaderTooShort();
		int entries = Short.toUnsignedInt(in.getShort((int) at));
		if (at + 2 + entries * 12L > bytes.length) throw new ClassicTiff.HeaderTooShort();
		int width = 0, height = 0, bits = 0, compression = 1, samples = 1, rowsPerStrip = 0;
		int predictor = 1;
		long[] offsets = null, counts = null;
		double[] scale = null, tie = null;
		for (int e = 0; e < entries; e++) {
			int entry = (int) at + 2 + e * 12;
			int tag = Short.toUnsignedInt(in.getShort(entry));
			int type = Short.toUnsignedInt(in.getShort(entry + 2));
			long count = Integer.toUnsignedLong(in.getInt(entry + 4));
			// Standard TIFF tags for width, height, bits per sample, compression, strip offsets,
			// samples per pixel, rows per strip, strip byte counts and predictor, plus the GeoTIFF
			// pixel-scale and tie-point tags.
			switch (tag) {
				case 256 -> width = (int) ClassicTiff.scalar(in, entry, type);
				case 257 -> height = (int) ClassicTiff.scalar(in, entry, type);
				case 258 -> bits = (int) ClassicTiff.scalar(in, entry, type);
				case 259 -> compression = (int) ClassicTiff.scalar(in, entry, type);
				case 273 -> offsets = ClassicTiff.array(in, bytes.length, entry, type, count);
				case 277 -> samples = (int) ClassicTiff.scalar(in, entry, type);
				case 278 -> rowsPerStrip = (int) ClassicTiff.scalar(in, entry, type);
				case 279 -> counts = ClassicTiff.array(in, bytes.length, entry, type, count);
				case 317 -> predictor = (int) ClassicTiff.scalar(in, entry, type);
				case 33550 -> scale = ClassicTiff.doubles(in, bytes.length, entry, type, count);
				case 33922 -> tie = ClassicTiff.doubles(in, bytes.length, entry, type, count);
				default -> { }
			}
		}
		if (bits != 16 || samples != 1 || predictor != 1 && predictor != 2
				|| compression != 1 && compression != 8 && compression != 32946)
			throw new IOException("Unsupported climate encoding");
		if (width != WIDTH || height != HEIGHT || rowsPerStrip != 1
				|| offsets == null || counts == null || offsets.length != HEIGHT || counts.length != HEIGHT)
			throw new IOException("Unsupported climate layout");
		// The pixel size must be 1/120 degree and the tie point must sit at 180W 84N, otherwise
		// grid indexing would be wrong.
		if (scale == null || tie == null || scale.length < 2 || tie.length < 6
				|| Math.abs(scale[0] * PIXELS_PER_DEGREE - 1) > 1.0e-6
				|| Math.abs(scale[1] * PIXELS_PER_DEGREE - 1) > 1.0e-6
				|| Math.abs(tie[3] - WEST) > 1.0e-3 || Math.abs(tie[4] - NORTH) > 1.0e-3)
			throw new IOException("Unexpected climate grid");
		return new Header(offsets, counts, compression != 1, predictor == 2, little);
	}

	private static double wrap(double longitude) {
		// Maps longitudes into [−180, 180). For example, 190 becomes 370 % 360 = 10, then −170.
		// The final check never returns 180.
		double wrapped = ((longitude + 180) % 360 + 360) % 360 - 180;
		return wrapped == 180 ? -180 : wrapped;
	}

	public Stats stats() {
		int resident;
		synchronized (memory) {
			// Counts every LRU entry, whether a row, a piece or an elevation chunk.
			resident = memory.size();
		}
		return new Stats(files.downloads.get(), files.diskHits.get(), files.failures.get(), resident);
	}

	public record Stats(long downloads, long diskHits, long failures, int residentRows) {}

	@Override
	public void close() {
		// Releases the RangeFiles transfers. The in-memory caches are left as they are.
		files.close();
	}
}
