package io.lordalix.geography.globe;

/** Bicubic global elevation on a Mercator grid, with zero-valued pixels filled from bathymetry. */
public final class GlobalElevation {

    /** The zoom the bathymetry fill is read at. */
    public static final int BATHYMETRY_ZOOM = 10;

    /** Supplies elevation tiles by zoom and tile coordinates. */
    @FunctionalInterface
    public interface Tiles {
        float[] tile(int zoom, int tx, int ty);
    }

    /** Per-thread cache of the last tile read and the interpolation kernel. */
    private static final class Last {
        long key = -1;
        float[] tile;
        final float[] kernel = new float[16];
    }

    private final MercatorGrid grid;
    private final Tiles tiles;
    private final int zoom;

    private final int tilesAcross;

    private final GlobalElevation bathymetry;
    private final ThreadLocal<Last> last = ThreadLocal.withInitial(Last::new);

    public GlobalElevation(MercatorGrid grid, TerrariumTileSource tiles, int zoom) {
        this(grid, tiles::tile, zoom);
    }

    public GlobalElevation(MercatorGrid grid, Tiles tiles, int zoom) {
        // Only grids finer than the bathymetry zoom get a fill. At or below it, zero pixels stay
        // zero.
        this(grid, tiles, zoom, zoom > BATHYMETRY_ZOOM);
    }

    private GlobalElevation(MercatorGrid grid, Tiles tiles, int zoom,
                            boolean fillBathymetry) {
        if (zoom < 0 || zoom > 15) {
            throw new IllegalArgumentException("Unsupported zoom " + zoom);
        }
        this.grid = grid;
        this.tiles = tiles;
        this.zoom = zoom;
        this.tilesAcross = 1 << zoom;
        // The nested instance reads the same tiles at the bathymetry zoom and is built with no
        // fill of its own, so the chain is always one level deep.
        this.bathymetry = fillBathymetry ? new GlobalElevation(grid, tiles, BATHYMETRY_ZOOM, false) : null;
    }

    public MercatorGrid grid() {
        return grid;
    }

    public int zoom() {
        return zoom;
    }

    /** Elevation at a block position, in metres above sea level. */
    public double metres(double blockX, double blockZ) {
        // Shifting by half a pixel puts pixel centres on whole numbers, so pixel k is weighted
        // fully when px equals k.
        double px = grid.pixelX(blockX, zoom) - 0.5;
        double py = grid.pixelY(blockZ, zoom) - 0.5;
        // floor rather than a cast, so negative positions round down and fx stays in [0, 1).
        long ix = (long) Math.floor(px), iy = (long) Math.floor(py);
        double fx = px - ix, fy = py - iy;
        float[] raw = kernel(ix, iy);
        double sum = 0d;
        for (int j = -1; j <= 2; j++) {
            double row = 0d;
            for (int i = -1; i <= 2; i++) {
                float v = raw[(j + 1) * 4 + (i + 1)];
                row += pixel(v, ix + i, iy + j) * weight(i - fx);
            }
            sum += row * weight(j - fy);
        }
        return sum;
    }

    /** Elevation at a block position, in metres above sea level. */
    public double metres(long blockX, long blockZ) {
        return metres(blockX + 0.5d, blockZ + 0.5d);
    }

    /**
     * Elevation at a block, in one pass over the same kernel {@link #metres} reads. Writes the
     * east and south gradients per block and the weight of filled sea pixels into {@code out}.
     */
    public double sample(double blockX, double blockZ, double[] out) {
        double px = grid.pixelX(blockX, zoom) - 0.5;
        double py = grid.pixelY(blockZ, zoom) - 0.5;
        long ix = (long) Math.floor(px), iy = (long) Math.floor(py);
        double fx = px - ix, fy = py - iy;
        double z = 0d, dz = 0d, dx = 0d, sea = 0d;
        float[] raw = kernel(ix, iy);
        for (int j = -1; j <= 2; j++) {
            // weight(j - fy) falls as fy grows, so its derivative with respect to fy is minus
            // slope.
            double wy = weight(j - fy), sy = -slope(j - fy);
            for (int i = -1; i <= 2; i++) {
                double wx = weight(i - fx), sx = -slope(i - fx);
                float v = raw[(j + 1) * 4 + (i + 1)];
                double p = v;
                if (v == 0f && bathymetry != null) {
                    p = fill(ix + i, iy + j);
                    sea += wx * wy;
                }
                z += p * wx * wy;
                dz += p * sx * wy;
                dx += p * wx * sy;
            }
        }
        // Derivatives come out per pixel. Dividing by blocks per pixel turns them into per-block
        // gradients.
        double inverseScale = 1d / grid.blocksPerPixel(zoom);
        // out must hold at least three values. out[0] is the gradient along x (east) and out[1]
        // along y (south).
        out[0] = dz * inverseScale;
        out[1] = dx * inverseScale;
        // Catmull-Rom weights can be negative, so this summed sea weight can fall slightly outside
        // [0, 1].
        out[2] = sea;
        return z;
    }

    /** A decoded elevation pixel, with zero-valued pixels filled from bathymetry. */
    double pixel(long px, long py) {
        return pixel(rawPixel(px, py), px, py);
    }

    private double pixel(float value, long px, long py) {
        return value == 0f && bathymetry != null ? fill(px, py) : value;
    }

    /** Fills a zero pixel from the coarser bathymetry grid; the result is never above sea level. */
    private double fill(long px, long py) {
        long size = (long) tilesAcross * 256;
        // There are 2^10 / 2^zoom bathymetry pixels per pixel here. At zoom 12 the scale is 0.25,
        // and pixel 100 maps to (100.5) * 0.25 - 0.5 = 24.625.
        double scale = 1024d / tilesAcross;
        double bx = (Math.floorMod(px, size) + 0.5d) * scale - 0.5d;
        double by = (Math.max(0L, Math.min(size - 1, py)) + 0.5d) * scale - 0.5d;
        // Cubic overshoot near a coast can give a positive value, so the fill is capped at sea
        // level.
        return Math.min(0d, bathymetry.atPixel(bx, by));
    }

    /** The bicubic surface at a continuous pixel position, without filling zero pixels. */
    private double atPixel(double px, double py) {
        long ix = (long) Math.floor(px), iy = (long) Math.floor(py);
        double fx = px - ix, fy = py - iy;
        double sum = 0d;
        float[] raw = kernel(ix, iy);
        for (int j = -1; j <= 2; j++) {
            double row = 0d;
            for (int i = -1; i <= 2; i++) {
                row += raw[(j + 1) * 4 + (i + 1)] * weight(i - fx);
            }
            sum += row * weight(j - fy);
        }
        return sum;
    }

    /** A decoded pixel; x wraps around the globe and y is clamped to the grid. */
    public float rawPixel(long px, long py) {
        long size = (long) tilesAcross * 256;
        px = Math.floorMod(px, size);
        py = Math.max(0L, Math.min(size - 1, py));
        float[] tile = tile(last.get(), (int) (px >> 8), (int) (py >> 8));
        return tile[(int) ((py & 0xff) * 256 + (px & 0xff))];
    }

    private float[] tile(Last cached, int tx, int ty) {
        // ty is never negative after clamping, so OR-ing it into the low half leaves tx intact.
        // The initial key of -1 never matches a real tile.
        long key = (long) tx << 32 | ty;
        if (cached.key != key) {
            cached.tile = tiles.tile(zoom, tx, ty);
            cached.key = key;
        }
        return cached.tile;
    }

    /**
     * Row-major 4x4 raw pixels around an interpolation footprint. Footprints inside one tile are
     * copied from it directly; the others are read pixel by pixel.
     */
    private float[] kernel(long ix, long iy) {
        Last cached = last.get();
        float[] out = cached.kernel;
        long size = (long) tilesAcross * 256;
        // The fast path needs all four rows and columns inside one tile, with no wrap or clamp.
        // Anything else goes through rawPixel.
        if (ix >= 1 && iy >= 1 && ix + 2 < size && iy + 2 < size
                && (ix - 1) >> 8 == (ix + 2) >> 8 && (iy - 1) >> 8 == (iy + 2) >> 8) {
            float[] tile = tile(cached, (int) (ix >> 8), (int) (iy >> 8));
            // Index of the top-left pixel (ix - 1, iy - 1). Each kernel row is 256 entries further
            // on.
            int at = (int) (((iy - 1) & 0xff) * 256 + ((ix - 1) & 0xff));
            for (int j = 0; j < 4; j++, at += 256) {
                out[j * 4] = tile[at];
                out[j * 4 + 1] = tile[at + 1];
                out[j * 4 + 2] = tile[at + 2];
                out[j * 4 + 3] = tile[at + 3];
            }
            return out;
        }
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                out[j * 4 + i] = rawPixel(ix + i - 1, iy + j - 1);
            }
        }
        return out;
    }

    /** The Catmull-Rom cubic spline's value at offset {@code t} from the sample's centre. */
    static double weight(double t) {
        t = Math.abs(t);
        // At t = 0 the weight is 1 and at t = 1 and 2 it is 0, so samples are reproduced exactly.
        // For fx = 0.5 the four weights are -0.0625, 0.5625, 0.5625 and -0.0625, which sum to 1.
        return t < 1d ? 1.5 * t * t * t - 2.5 * t * t + 1
                : t < 2d ? -0.5 * t * t * t + 2.5 * t * t - 4 * t + 2 : 0d;
    }

    /** {@link #weight}'s derivative with respect to {@code t}. */
    static double slope(double t) {
        double a = Math.abs(t);
        double sign = Math.signum(t);
        // The signum makes the derivative odd in t, and it is 0 at t = 0.
        return a < 1d ? sign * (4.5 * a * a - 5 * a)
                : a < 2d ? sign * (-1.5 * a * a + 5 * a - 4) : 0d;
    }
}
