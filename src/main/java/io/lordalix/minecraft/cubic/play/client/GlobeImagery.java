/*
 * Builds 256x256 ARGB globe tiles on six daemon worker threads and caches at most 192 of them.
 * Callers pass the keys they need to want(), then poll tile() and failed() per key, and
 * takeChanged() to learn that something finished. ready, loading, failed and queue are guarded by
 * ready's monitor. The base texture is read once and shared through a static SoftReference, while
 * each instance holds it strongly in world.
 */
package io.lordalix.minecraft.cubic.play.client;

import io.lordalix.geography.globe.NamedThreads;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.CubicSettings;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The globe's surface tiles: the base texture, tinted by land cover and
 * hillshaded, built on worker threads and kept in a bounded cache.
 */
final class GlobeImagery {

    static final int MIN_DETAIL = 3;
    static final int MAX_DETAIL = 13;
    /**
     * Land cover blends in from zoom 7 and reaches full weight at zoom 10; the weight is (zoom -
     * 6) / 4, so zoom 7 gives 0.25.
     */
    private static final int COVER_FROM = 7;
    private static final int COVER_FULL = 10;
    /**
     * Cap on cached tiles; past it, the least recently accessed tiles are dropped.
     */
    private static final int MAX_TILES = 192;
    private static final int WORKERS = 6;

    private record Base(int[] argb, int width, int height) { }

    private static final class_2960 BASE =
            class_2960.method_60655("lordalix", "textures/globe/blue_marble.jpg");

    /**
     * Shared by all instances and reloaded after the collector clears it.
     */
    private static SoftReference<Base> base = new SoftReference<>(null);

    private final Base world = loadBase();

    /**
     * Synchronized so that concurrent constructions read the image only once. Any read failure
     * falls back to a single flat pixel, so sampling always has data.
     */
    private static synchronized Base loadBase() {
        Base loaded = base.get();
        if (loaded != null) {
            return loaded;
        }
        try (InputStream in = class_310.method_1551().method_1478().open(BASE)) {
            BufferedImage image = ImageIO.read(in);
            loaded = new Base(image.getRGB(0, 0,
                    image.getWidth(), image.getHeight(), null, 0, image.getWidth()),
                    image.getWidth(), image.getHeight());
        } catch (IOException | RuntimeException failure) {
            loaded = new Base(new int[] { 0xFF1C3F78 }, 1, 1);  // flat ocean blue
        }
        base = new SoftReference<>(loaded);
        return loaded;
    }

    /** Bilinear sample of the base texture at a latitude and longitude. */
    int base(double lat, double lon) {
        Base w = world;
        // Pixel centres sit half a texel in.
        double u = (lon + 180) / 360 * w.width - 0.5;
        double v = (90 - lat) / 180 * w.height - 0.5;
        int x0 = (int) Math.floor(u);
        int y0 = (int) Math.floor(v);
        double fx = u - x0;
        double fy = v - y0;
        // Rows clamp at the poles, while columns wrap with floorMod across the ±180 meridian.
        int y1 = Math.min(w.height - 1, Math.max(0, y0 + 1));
        y0 = Math.min(w.height - 1, Math.max(0, y0));
        int x1 = Math.floorMod(x0 + 1, w.width);
        x0 = Math.floorMod(x0, w.width);
        int top = mix(w.argb[y0 * w.width + x0], w.argb[y0 * w.width + x1], fx);
        int bottom = mix(w.argb[y1 * w.width + x0], w.argb[y1 * w.width + x1], fx);
        return mix(top, bottom, fy);
    }

    /**
     * Access-ordered map (the third argument is true), so tile() lookups count as use and
     * iteration starts at the least recently used tile. Its monitor also guards the three
     * collections below.
     */
    private final LinkedHashMap<Long, int[]> ready = new LinkedHashMap<>(256, 0.75f, true);
    private final Set<Long> loading = new HashSet<>();
    /**
     * Keys in here are skipped by want() for the life of this instance.
     */
    private final Set<Long> failed = new HashSet<>();
    private final Deque<Long> queue = new ArrayDeque<>();
    private final ExecutorService workers;
    /**
     * Set by a worker after each job ends, including failures; takeChanged() reads and clears it.
     */
    private volatile boolean changed;
    private volatile boolean closed;
    /**
     * Count of failed builds since the last job that ended without an exception.
     */
    private volatile int unreachable;

    GlobeImagery() {
        // Six threads with an unbounded queue; the core threads also stop after 10 s idle.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(WORKERS, WORKERS, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), NamedThreads.daemon("earth-globe-tiles"));
        pool.allowCoreThreadTimeOut(true);
        this.workers = pool;
    }

    int[] tile(int zoom, int x, int y) {
        synchronized (ready) {
            return ready.get(key(zoom, x, y));
        }
    }

    boolean failed(int zoom, int x, int y) {
        synchronized (ready) {
            return failed.contains(key(zoom, x, y));
        }
    }

    /**
     * Replaces the whole pending queue with the given keys in their given order, skipping tiles
     * already cached, loading or failed, then fills free worker slots. Keys dropped from a later
     * call are never built unless asked for again.
     */
    void want(Iterable<Long> keys) {
        synchronized (ready) {
            queue.clear();
            for (long key : keys) {
                if (!ready.containsKey(key) && !loading.contains(key) && !failed.contains(key)) {
                    queue.add(key);
                }
            }
            while (loading.size() < WORKERS && !queue.isEmpty()) {
                start(queue.poll());
            }
        }
    }

    int pending() {
        synchronized (ready) {
            return loading.size() + queue.size();
        }
    }

    boolean unreachable() {
        return unreachable > 0;
    }

    boolean takeChanged() {
        boolean was = changed;
        changed = false;
        return was;
    }

    /**
     * The flag is set first so running jobs discard their results. shutdownNow() then interrupts
     * the workers.
     */
    void close() {
        closed = true;
        synchronized (ready) {
            queue.clear();
            ready.clear();
        }
        workers.shutdownNow();
    }

    /**
     * Must be called while holding ready's lock, since it changes loading. The key is unpacked as
     * 6 bits of zoom and 29 bits each of x and y.
     */
    private void start(long key) {
        loading.add(key);
        workers.execute(() -> {
            int[] pixels = null;
            try {
                if (!closed) {
                    pixels = build((int) (key >>> 58), (int) (key >>> 29 & 0x1FFFFFFF), (int) (key & 0x1FFFFFFF));
                }
                // A job skipped after close also ends here with no exception, so it resets the
                // count too.
                unreachable = 0;
            } catch (RuntimeException failure) {
                unreachable++;
            }
            synchronized (ready) {
                loading.remove(key);
                if (closed) {
                    return;
                }
                // A failed build is recorded so want() never queues it again.
                if (pixels == null) {
                    failed.add(key);
                } else {
                    ready.put(key, pixels);
                    // Removes from the front (least recently used) until the cache is back at 192.
                    Iterator<Map.Entry<Long, int[]>> oldest = ready.entrySet().iterator();
                    while (ready.size() > MAX_TILES && oldest.hasNext()) {
                        oldest.next();
                        oldest.remove();
                    }
                }
                // The finished job freed a slot, so the next queued key starts from this worker
                // thread.
                while (loading.size() < WORKERS && !queue.isEmpty()) {
                    start(queue.poll());
                }
            }
            changed = true;
        });
    }

    /**
     * One 256x256 Web Mercator tile: the base texture, tinted by land cover
     * from zoom 7 on, and hillshaded away from water.
     *
     * @param zoom the tile's zoom level
     * @param x the tile's x index
     * @param y the tile's y index
     * @return the tile's 256x256 ARGB pixels
     */
    private int[] build(int zoom, int x, int y) {
        float[] metres = CubicSettings.tiles().tile(zoom, x, y);
        double n = 1 << zoom;
        // At zoom 8 the weight is (8 - 6) / 4 = 0.5. At zoom 6 and below it is 0, and land stays
        // null, so no cover lookups happen.
        double cover = Math.min(1.0, Math.max(0.0,
                (zoom - COVER_FROM + 1) / (double) (COVER_FULL - COVER_FROM + 1)));
        double degreesPerPixel = 360.0 / (256.0 * n);
        // Rounded log2 of degreesPerPixel × 12,000, clamped to 0..6, is passed to the cover
        // lookup. At zoom 10, degreesPerPixel ≈ 0.001373 and the product ≈ 16.5, so log2 ≈ 4.04
        // and the level is 4.
        int overview = Math.max(0, Math.min(6,
                (int) Math.round(Math.log(degreesPerPixel * 12_000.0) / Math.log(2.0))));
        WorldCoverSource land = cover > 0 ? CubicSettings.cover() : null;
        // Relief is exaggerated more at low zoom, where slopes per pixel are gentle.
        double exaggeration = zoom < 6 ? 3.0 : zoom < 9 ? 2.0 : 1.4;

        int[] out = new int[256 * 256];
        for (int row = 0; row < 256; row++) {
            // Inverse Web Mercator at the pixel row's centre. For zoom 0, row 127 gives a y
            // fraction of 0.498, just north of the equator.
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI
                    * (1 - 2 * (y + (row + 0.5) / 256.0) / n))));
            // Ground metres per pixel at this latitude: the equatorial circumference scaled by
            // cos(lat), spread over 256·n pixels. Dividing height differences by it gives slopes
            // as rise over run.
            double metresPerPixel = 40_075_016.686 * Math.cos(Math.toRadians(lat)) / (256.0 * n);
            for (int col = 0; col < 256; col++) {
                double lon = (x + (col + 0.5) / 256.0) / n * 360.0 - 180.0;
                int i = row * 256 + col;
                float h = metres[i];
                int colour = base(lat, lon);
                int code = 0;
                // Cover is looked up only where the height is above -50 m.
                if (land != null && h > -50) {
                    try {
                        code = land.code(lat, lon, overview);
                    } catch (RuntimeException missing) {
                        land = null;  // lookup failed: the rest of this tile goes without cover
                    }
                }
                // && binds before ||: a pixel is water when cover says 80, or when no cover code
                // is known and the height is at or below 0.
                boolean water = code == 80 || code == 0 && h <= 0;
                if (code != 0) {
                    colour = mix(colour, coverColour(code), 0.85 * cover);
                }
                if (!water) {
                    // Hillshade: water is left flat.
                    double east = (metres[row * 256 + Math.min(255, col + 1)]
                            - metres[row * 256 + Math.max(0, col - 1)]) / (2 * metresPerPixel);
                    double north = (metres[Math.max(0, row - 1) * 256 + col]
                            - metres[Math.min(255, row + 1) * 256 + col]) / (2 * metresPerPixel);
                    colour = shade(colour, east * exaggeration, north * exaggeration);
                }
                out[i] = colour;
            }
        }
        return out;
    }

    /**
     * Hillshade, oblique enough that ridges read in the broad strokes.
     *
     * @param east the east-west slope, times exaggeration
     * @param north the north-south slope, times exaggeration
     * @return the shaded colour
     */
    private static int shade(int colour, double east, double north) {
        double nx = -east;
        double ny = -north;
        double nz = 1.0;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Light from the north-west, scaled so a flat tile sits about neutral.
        double lx = -0.6;
        double ly = 0.6;
        double lz = 0.53;
        // Dividing by lz makes a flat surface, with normal (0, 0, 1), come out at exactly 1.0,
        // leaving its colour unchanged. Steep slopes are clamped to 0.35..1.45.
        double light = (nx * lx + ny * ly + nz * lz) / length / lz;
        return scale(colour, Math.max(0.35, Math.min(1.45, light)));
    }

    private static int coverColour(int code) {
        return switch (code) {
            case 10 -> 0xFF2F4A23;  // treecover
            case 20 -> 0xFF6E6A3E;  // shrubland
            case 30 -> 0xFF7F8F4C;  // grassland
            case 40 -> 0xFF8E9A5A;  // cropland
            case 50 -> 0xFF7F8F4C;  // built
            case 60 -> 0xFFC2AE88;  // bare
            case 70 -> 0xFFF0F3F7;  // snow
            case 80 -> 0xFF1E3D66;  // water
            case 90 -> 0xFF4C6A48;  // wetland
            case 95 -> 0xFF2A5236;  // mangroves
            case 100 -> 0xFF8C8A68; // moss
            default -> 0xFF808080;
        };
    }

    /**
     * A tile key: zoom above x above y, x and y 29 bits each.
     *
     * @param zoom the tile's zoom level
     * @param x the tile's x index
     * @param y the tile's y index
     * @return the packed key
     */
    static long key(int zoom, int x, int y) {
        // Precondition: zoom < 64 and 0 ≤ x, y < 2^29. A negative y sign-extends over the other
        // fields. For example, key(1, 1, 0) = 2^58 + 2^29.
        return (long) zoom << 58 | (long) x << 29 | y;
    }

    /**
     * Linear blend per channel with an opaque result: t = 0 gives first, t = 1 gives second.
     */
    static int mix(int first, int second, double t) {
        int red = (int) Math.round(((first >> 16) & 0xFF) * (1 - t) + ((second >> 16) & 0xFF) * t);
        int green = (int) Math.round(((first >> 8) & 0xFF) * (1 - t) + ((second >> 8) & 0xFF) * t);
        int blue = (int) Math.round((first & 0xFF) * (1 - t) + (second & 0xFF) * t);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    static int scale(int colour, double factor) {
        // Truncates toward zero and caps at 255; alpha is forced opaque.
        int red = Math.min(255, (int) (((colour >> 16) & 0xFF) * factor));
        int green = Math.min(255, (int) (((colour >> 8) & 0xFF) * factor));
        int blue = Math.min(255, (int) ((colour & 0xFF) * factor));
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

}
