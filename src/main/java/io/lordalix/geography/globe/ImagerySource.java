package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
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

import javax.imageio.ImageIO;

/**
 * Photographic ground imagery as a web-map pixel field.
 *
 * <p>The default source is Sentinel-2 cloudless 2016, served as Web Mercator WMTS tiles at zoom
 * levels 0-14.
 *
 * <p>Fetching is lazy and tile-grained. Nothing is downloaded until asked, and with network access
 * disabled a tile missing from the disk cache fails with
 * {@link io.lordalix.geography.MissingTerrainException}.
 *
 * <p>A tile is a JPEG raster; {@link #decode(byte[])} converts it into one {@code int} per pixel
 * ({@code 0xRRGGBB}) and {@link #pixel(long, long, int)} gives random access into it. Decoded tiles
 * are kept in a bounded in-memory cache.
 */
public final class ImagerySource implements AutoCloseable {
    /** Fixed imagery product identity. */
    public static final String DATASET_ID = "s2cloudless-2016-v1";

    /** Sentinel-2 cloudless 2016 WMTS endpoint. */
    public static final URI EOX_S2_CLOUDLESS_2016 =
            URI.create("https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless_3857/default/g/");

    public static final String ATTRIBUTION = "EOxCloudless - https://cloudless.eox.at by EOX IT "
            + "Services GmbH (Contains modified Copernicus Sentinel data 2016)";

    /** Standard XYZ tile edge. WMTS tiles from the imagery endpoints are this size. */
    public static final int TILE_SIZE = 256;

    /** Highest supported imagery zoom. */
    public static final int MAX_ZOOM = 14;

    /** Returned by {@link #pixel(long, long, int)} where the tile has no image. */
    public static final int NO_DATA = -1;

    /**
     * The no-image result. pixel() reads a zero-length array as NO_DATA, and this one instance
     * serves every such tile.
     */
    private static final int[] EMPTY = new int[0];
    /**
     * 1 << 20 = 1,048,576 bytes, the bound handed to fetch for one tile.
     */
    private static final int MAX_TILE_BYTES = 1 << 20;

    private final URI base;
    private final Path cacheRoot;
    private final boolean allowNetwork;
    private final int maxTilesInMemory;

    private final RangeFiles files;

    // Decoded tiles by packed key, least recently used first; guarded by its own monitor.
    private final LruMap<Long, int[]> memory = new LruMap<>(64);

    /** Exactly one download/decode for a tile; the key packs {@code (zoom, x, y)} into a long. */
    private final Map<Long, CompletableFuture<int[]>> inFlight = new ConcurrentHashMap<>();

    /**
     * Per-thread memo of the last tile pixel() used. -1 never equals a real key because every
     * packed key is non-negative, so the first call always loads.
     */
    private final ThreadLocal<long[]> lastKey = ThreadLocal.withInitial(() -> new long[] {-1L});
    private final ThreadLocal<int[][]> lastTile = ThreadLocal.withInitial(() -> new int[1][]);

    /**
     * cacheRoot may be null, which turns the disk cache off. The budgets must be at least 1 and
     * the timeout strictly positive.
     */
    public ImagerySource(URI base, Path cacheRoot, boolean allowNetwork, int maxTilesInMemory,
            int maxConcurrentTransfers, Duration timeout) throws IOException {
        this.base = Objects.requireNonNull(base);
        // URI.resolve replaces the last path segment of a base without a trailing slash, so tile
        // paths would lose a level.
        if (!base.toString().endsWith("/"))
            throw new IllegalArgumentException("Imagery base URI must end with /");
        if (maxTilesInMemory < 1 || maxConcurrentTransfers < 1 || timeout.isNegative() || timeout.isZero())
            throw new IllegalArgumentException("Invalid imagery source budget");
        if (cacheRoot != null) Files.createDirectories(cacheRoot);
        this.cacheRoot = cacheRoot;
        this.allowNetwork = allowNetwork; this.maxTilesInMemory = maxTilesInMemory;
        files = new RangeFiles("Imagery", DATASET_ID, "earth-imagery-io", maxConcurrentTransfers, timeout);
    }

    /**
     * Returns the decoded tile as 256×256 row-major 0xRRGGBB ints (262,144 bytes per tile), or an
     * empty array when the tile has no image. The array is the cached instance itself and must not
     * be written to.
     */
    public int[] tile(int zoom, int x, int y) {
        if (zoom < 0 || zoom > MAX_ZOOM)
            throw new IllegalArgumentException("Unsupported imagery zoom " + zoom);
        int n = 1 << zoom;
        if (x < 0 || x >= n || y < 0 || y >= n)
            throw new IllegalArgumentException("Tile outside zoom " + zoom + ": " + x + "," + y);
        // zoom takes bits 58-63 and x and y take 29 bits each. Since zoom ≤ 14 and x, y < 2^14, no
        // fields overlap. Example: 2/3/1 packs to (2 << 58) | (3 << 29) | 1.
        long key = ((long) zoom << 58) | ((long) x << 29) | y;
        // The lock covers only the lookup. A miss downloads without it, and concurrent misses for
        // one key share the single in-flight load.
        synchronized (memory) {
            int[] hit = memory.get(key);
            if (hit != null) return hit;
        }
        int[] pixels = files.singleFlight(inFlight, key, () -> read(zoom, x, y),
                "imagery tile " + zoom + "/" + x + "/" + y);
        synchronized (memory) { memory.putAndTrim(key, pixels, maxTilesInMemory); }
        return pixels;
    }

    /** One pixel of the web-mercator pixel field, wrapping in X and clamping in Y so the polar edge
     smears rather than wraps. The last tile is cached per thread. Returns {@link #NO_DATA} for a tile
     without an image. */
    public int pixel(long px, long py, int zoom) {
        // Pixels across the whole world at this zoom: 256 << 14 = 4,194,304 at zoom 14.
        long across = (long) TILE_SIZE << zoom;
        px = Math.floorMod(px, across);
        py = Math.clamp(py, 0L, across - 1);
        // px and py are non-negative here, so >> 8 is division by TILE_SIZE.
        int tx = (int) (px >> 8);
        int ty = (int) (py >> 8);
        long key = ((long) zoom << 58) | ((long) tx << 29) | ty;
        long[] previous = lastKey.get();
        int[][] cached = lastTile.get();
        if (previous[0] != key) {
            cached[0] = tile(zoom, tx, ty);
            previous[0] = key;
        }
        int[] tile = cached[0];
        // Row-major offset within the tile. Example: px = 300, py = 10 gives tile column 1,
        // in-tile x 44, offset 10 × 256 + 44 = 2,604.
        return tile.length == 0 ? NO_DATA : tile[(int) (((py & 255) << 8) | (px & 255))];
    }

    /** Averages a square {@code size} footprint centred on {@code (px, py)} in the web-mercator pixel
     field in linear light and writes the colour to {@code out}. Returns {@code false} if any pixel of
     the footprint is {@link #NO_DATA}.
     */
    public boolean mean(double px, double py, int zoom, int size, double[] out) {
        // Corner of the footprint. Example: px = 10.0, size = 3 gives x0 = 9, so columns 9 to 11
        // are averaged.
        long x0 = (long) Math.floor(px - size / 2.0 + 0.5);
        long y0 = (long) Math.floor(py - size / 2.0 + 0.5);
        double r = 0, g = 0, b = 0;
        for (int j = 0; j < size; j++)
            for (int i = 0; i < size; i++) {
                int rgb = pixel(x0 + i, y0 + j, zoom);
                if (rgb == NO_DATA) return false;
                r += LINEAR[(rgb >> 16) & 0xFF];
                g += LINEAR[(rgb >> 8) & 0xFF];
                b += LINEAR[rgb & 0xFF];
            }
        double n = size * size;
        out[0] = r / n; out[1] = g / n; out[2] = b / n;
        return true;
    }

    /** Bilinearly samples a continuous position in the web-mercator pixel field, blending the four
     surrounding texels in linear light and writing the colour to {@code out}. Returns {@code false}
     if any of the four is {@link #NO_DATA}. */
    public boolean bilinear(double px, double py, int zoom, double[] out) {
        // Texel centres sit at integer + 0.5. So px = 10.5 puts all weight on texel 10, and px =
        // 11.0 splits it evenly between 10 and 11.
        double fx = px - 0.5;
        double fy = py - 0.5;
        long x0 = (long) Math.floor(fx);
        long y0 = (long) Math.floor(fy);
        double tx = fx - x0;
        double ty = fy - y0;
        double r = 0, g = 0, b = 0;
        for (int j = 0; j < 2; j++)
            for (int i = 0; i < 2; i++) {
                int rgb = pixel(x0 + i, y0 + j, zoom);
                if (rgb == NO_DATA) return false;
                // The four weights sum to 1, so out holds linear values in 0..1 and is not
                // sRGB-encoded.
                double w = (i == 0 ? 1 - tx : tx) * (j == 0 ? 1 - ty : ty);
                r += LINEAR[(rgb >> 16) & 0xFF] * w;
                g += LINEAR[(rgb >> 8) & 0xFF] * w;
                b += LINEAR[rgb & 0xFF] * w;
            }
        out[0] = r; out[1] = g; out[2] = b;
        return true;
    }

    /** sRGB → linear-light, the energy-correct scale to average in. */
    static final double[] LINEAR = new double[256];
    static {
        for (int i = 0; i < 256; i++) {
            double c = i / 255.0;
            // The sRGB decoding curve. LINEAR[0] = 0 and LINEAR[255] = 1. Codes up to 10 fall on
            // the straight segment (10 / 255 / 12.92 ≈ 0.0030).
            LINEAR[i] = c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
    }

    /** Loads, in parallel, every tile at {@code zoom} covering the given area of {@code grid},
     wrapping in X and clipping in Y. */
    public void prefetch(MercatorGrid grid, double minX, double minZ, double maxX, double maxZ, int zoom) {
        // Columns past either edge are folded back by floorMod below, so a range across the
        // antimeridian still loads. Rows outside 0..n-1 are dropped.
        int x0 = (int) Math.floor(grid.pixelX(minX, zoom) / TILE_SIZE);
        int x1 = (int) Math.floor(grid.pixelX(maxX, zoom) / TILE_SIZE);
        int y0 = (int) Math.floor(grid.pixelY(minZ, zoom) / TILE_SIZE);
        int y1 = (int) Math.floor(grid.pixelY(maxZ, zoom) / TILE_SIZE);
        int n = 1 << zoom;
        List<int[]> wanted = new ArrayList<>();
        for (int ty = Math.max(0, y0); ty <= Math.min(n - 1, y1); ty++)
            for (int tx = x0; tx <= x1; tx++) wanted.add(new int[] {Math.floorMod(tx, n), ty});
        // Runs on the common fork-join pool. A tile that fails rethrows from forEach, and tiles
        // already loaded stay cached.
        wanted.parallelStream().forEach(t -> tile(zoom, t[0], t[1]));
    }

    private int[] read(int zoom, int x, int y) throws IOException, InterruptedException {
        // WMTS orders the row before the column. The same relative path names both the cached file
        // and the URL.
        String name = zoom + "/" + y + "/" + x + ".jpg";
        Path cached = cacheRoot == null ? null : cacheRoot.resolve(name);
        // A symbolic link in the cache is not taken as a hit.
        if (cached != null && Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) try {
            int[] pixels = decode(DiskCache.read(cached));
            files.diskHits.incrementAndGet(); return pixels;
        } catch (IOException corrupt) { Files.deleteIfExists(cached); } // re-fetch
        if (!allowNetwork) throw new MissingTerrainException(
                "Imagery tile " + name + " not cached and network access is disabled");
        byte[] bytes = files.fetch(base.resolve(name), 0, MAX_TILE_BYTES);
        // A missing body becomes zero bytes. It decodes to no image and is cached as an empty
        // file, so the tile keeps reading as NO_DATA offline.
        if (bytes == null) bytes = new byte[0];
        // Decode before caching, so a corrupt tile is never written to disk.
        int[] pixels = decode(bytes);
        if (cached != null) DiskCache.write(cached, bytes);
        return pixels;
    }

    /** Decodes a JPEG tile into {@code 0xRRGGBB} pixels. Bytes that do not start with a JPEG marker
     give an empty array (no image); a JPEG that cannot be read or is not
     {@link #TILE_SIZE}×{@link #TILE_SIZE} fails with an {@link IOException}. */
    static int[] decode(byte[] bytes) throws IOException {
        // A JPEG starts with the marker bytes FF D8. Anything else, including an empty body, means
        // no image rather than an error.
        if (bytes.length < 2 || (bytes[0] & 0xFF) != 0xFF || (bytes[1] & 0xFF) != 0xD8) return EMPTY;
        BufferedImage image;
        try {
            // ImageIO can throw unchecked exceptions on bad data. They become IOException so
            // read() deletes a corrupt cached copy.
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (RuntimeException malformed) {
            throw new IOException("Malformed imagery tile", malformed);
        }
        if (image == null) throw new IOException("Not a readable imagery tile");
        if (image.getWidth() != TILE_SIZE || image.getHeight() != TILE_SIZE)
            throw new IOException("Unexpected tile size " + image.getWidth() + "x" + image.getHeight());
        // Scan width TILE_SIZE gives the row-major layout that pixel() indexes.
        final int[] argb = image.getRGB(0, 0, TILE_SIZE, TILE_SIZE, null, 0, TILE_SIZE);
        // Clearing the top byte keeps every pixel in 0..0xFFFFFF, so none can equal NO_DATA (all
        // bits set).
        for (int i = 0; i < argb.length; i++) argb[i] &= 0xFFFFFF; // strip alpha
        return argb;
    }

    /** Snapshot of this imagery source's instrumentation. */
    public record Stats(long downloads, long diskHits, long failures, int residentTiles) {}

    public Stats stats() {
        int resident;
        synchronized (memory) { resident = memory.size(); }
        return new Stats(files.downloads.get(), files.diskHits.get(),
                files.failures.get(), resident);
    }

    @Override
    public void close() { files.close(); }
}
