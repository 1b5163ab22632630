package io.lordalix.geography.globe;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.MissingTerrainException;

/**
 * The Web Mercator projection between geographic positions and the block plane, with
 * {@code metresPerBlock} metres per block at the equator. Block {@code x} grows east and
 * block {@code z} grows south.
 *
 * <p>The projection is only defined up to {@link #MAX_LATITUDE} either side of the
 * equator; positions beyond it are answered with a {@link MissingTerrainException}.</p>
 */
public record MercatorGrid(double metresPerBlock) {

    /** The sphere radius, in metres, every tiled web map projects onto. */
    public static final double RADIUS = 6_378_137.0;

    /** The latitude cut-off of Web Mercator, in degrees: it has no finite {@code z} beyond it. */
    public static final double MAX_LATITUDE = 85.05112877980659;

    /** The identifier of this projection. */
    public static final String PROJECTION_ID = "web-mercator-v1";

    public MercatorGrid {
        // Every conversion divides by metresPerBlock, so NaN, infinite, zero and negative scales
        // are rejected here rather than surfacing as NaN coordinates later.
        if (!Double.isFinite(metresPerBlock) || metresPerBlock <= 0)
            throw new IllegalArgumentException("Invalid meters per block");
    }

    /** The span of the equator in blocks; west to east is the whole world. */
    public double worldWidthBlocks() {
        // For example, 2 * pi * 6378137 is about 40075017 metres, so at 1 metre per block the
        // world is about 40075017 blocks wide.
        return 2 * Math.PI * RADIUS / metresPerBlock;
    }

    /** A position's block {@code x} - its equatorial arc length, which is linear in longitude. */
    public double blockX(GeoPoint point) {
        return Math.toRadians(point.longitude()) * RADIUS / metresPerBlock;
    }

    /** A position's block {@code z}: the Mercator projection. */
    public double blockZ(GeoPoint point) {
        double latitude = point.latitude();
        if (Math.abs(latitude) > MAX_LATITUDE)
            throw new MissingTerrainException("Latitude outside Web Mercator coverage: " + latitude);
        // Within the cut-off this stays strictly between 0 and pi/2, so the tangent is finite and
        // positive and its log is defined. The equator gives pi/4, tan 1, log 0, z 0.
        double folded = Math.toRadians(latitude) / 2 + Math.PI / 4; // tan(pi/4 + latitude/2)
        // The minus sign makes z grow south, since northern latitudes have a positive log.
        return -RADIUS * Math.log(Math.tan(folded)) / metresPerBlock;
    }

    /** The inverse of {@link #blockX} and {@link #blockZ}. */
    public GeoPoint geographic(double x, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(z))
            throw new IllegalArgumentException("Non-finite block position");
        double worldWidth = worldWidthBlocks();
        // At MAX_LATITUDE the log term is exactly pi, so the cut-off lies at z = plus or minus
        // half the world width.
        if (Math.abs(z) > worldWidth / 2) // past the latitude cut-off
            throw new MissingTerrainException("Block Z outside Web Mercator coverage: " + z);
        double longitude = Math.toDegrees(x * metresPerBlock / RADIUS);
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(-z * metresPerBlock / RADIUS)) - Math.PI / 2);
        return new GeoPoint(latitude, longitude);
    }

    /** The position at a block's centre. */
    public GeoPoint blockCentre(long x, long z) {
        // The 0.5 offset moves from the block's north-west corner to its centre.
        return geographic(x + 0.5, z + 0.5);
    }

    /**
     * {@code sec(latitude)}: how many times the ground a block spans there against one at
     * the equator - the cosh of the block's metric {@code z}.
     */
    public double scaleFactor(double blockZ) {
        return Math.cosh(blockZ * metresPerBlock / RADIUS);
    }

    /** Ground metres a block spans at a block {@code z}: {@code metresPerBlock} at the equator, fewer away from it. */
    public double groundMetresPerBlock(double blockZ) {
        return metresPerBlock / scaleFactor(blockZ);
    }

    /** A block {@code x} as a pixel column at a zoom level. */
    public double pixelX(double x, int zoom) {
        // Block x 0 maps to the middle column. At zoom 0, x = -width/2 gives 0 and x = +width/2
        // gives 256.
        return (x / worldWidthBlocks() + 0.5) * pixelsAt(zoom);
    }

    /** A block {@code z} as a pixel row at a zoom level. */
    public double pixelY(double z, int zoom) {
        return (z / worldWidthBlocks() + 0.5) * pixelsAt(zoom);
    }

    /** Blocks across one pixel at a zoom level. */
    public double blocksPerPixel(int zoom) {
        return worldWidthBlocks() / pixelsAt(zoom);
    }

    /** Pixels across the world at a zoom level; each level doubles the last, zoom 0 is a single 256-pixel tile. */
    static double pixelsAt(int zoom) {
        // 1L << zoom stays exact for every accepted zoom, from 1 at zoom 0 to 4194304 at zoom 22.
        if (zoom < 0 || zoom > 22) throw new IllegalArgumentException("Unsupported zoom " + zoom);
        return 256.0 * (1L << zoom);
    }
}
