/*
 * Turns each Mercator tile into one WMS GetMap request for a latitude-longitude float grid that
 * reaches one cell past the tile on every side, then decodes the little-endian reply and
 * bilinearly resamples it onto 256 by 256 pixels. Both pieces and decode call block, so the
 * request and the decoding agree on cell size and extent. The coverage list, zoom floor, cache,
 * network switch and transfer limits are passed to the MercatorTileLayer constructor.
 */
package io.lordalix.geography.globe;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * IGN's RGE ALTI elevation for France, fetched for each tile as one 32-bit float grid from IGN's WMS and resampled
 * onto the Mercator tile.
 */
public final class IgnElevation extends MercatorTileLayer {

    public static final String DATASET_ID = "ign-rgealti-v1";
    public static final String ATTRIBUTION = "France: IGN RGE ALTI (Licence Ouverte / Etalab Open Licence 2.0)";
    public static final URI IGN_WMS = URI.create("https://data.geopf.fr/wms-r/wms");

    static final String LAYER = "ELEVATION.ELEVATIONGRIDCOVERAGE.HIGHRES";

    public static final int MIN_ZOOM = 12;

    /**
     * In decode, samples at or below this height count as missing and add no weight.
     */
    private static final float NO_DATA_BELOW = -1000;
    /** The finest grid level asked for; a level's cell is 180 / 2^level degrees. */
    static final int FINEST = 22;
    private static final TileCoverage COVERAGE = TileCoverage.load("ign-rgealti-v1.txt");

    private final URI service;

    public IgnElevation(URI service, Path cacheRoot, boolean allowNetwork, int maxTilesInMemory,
                        int maxConcurrentTransfers, Duration timeout) throws IOException {
        super(DATASET_ID, "IGN elevation", "earth-ign-io", COVERAGE, MIN_ZOOM, cacheRoot, allowNetwork,
                maxTilesInMemory, maxConcurrentTransfers, timeout);
        this.service = service;
    }

    // the grid fetched for one tile, in cells of 180 / 2^level degrees, one cell wider than the tile on every side
    record Block(int level, long west, long south, int columns, int rows) {
        double degrees() {
            return 180.0 / (1L << level);
        }
    }

    /**
     * The level is zoom plus seven, capped at FINEST, so zoom 12 asks for level 19 with cells of
     * 180 / 2^19, about 0.000343 degrees, and every zoom from 15 up uses level 22. The edges are
     * snapped outward to whole cells and then widened by one more cell, so the pixels along the
     * tile's border still have neighbours on both sides.
     */
    static Block block(int zoom, int x, int y) {
        double world = 256.0 * (1L << zoom);
        double north = latitude(world, y * 256.0);
        double south = latitude(world, (y + 1) * 256.0);
        double west = x * 256.0 / world * 360 - 180;
        double east = (x + 1) * 256.0 / world * 360 - 180;
        int level = Math.min(FINEST, zoom + 7);
        double r = 180.0 / (1L << level);
        long w = (long) Math.floor(west / r) - 1;
        long s = (long) Math.floor(south / r) - 1;
        long e = (long) Math.ceil(east / r) + 1;
        long n = (long) Math.ceil(north / r) + 1;
        return new Block(level, w, s, (int) (e - w), (int) (n - s));
    }

    @Override
    List<Piece> pieces(int zoom, int x, int y) {
        var block = block(zoom, x, y);
        double r = block.degrees();
        // WMS 1.3.0 orders EPSG:4326 boxes latitude first
        String box = String.format(Locale.ROOT, "%.12f,%.12f,%.12f,%.12f",
                block.south() * r, block.west() * r, (block.south() + block.rows()) * r, (block.west() + block.columns()) * r);
        // WIDTH and HEIGHT equal the block's columns and rows, so each returned value is exactly
        // one cell of the block.
        var uri = URI.create(service + "?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap&LAYERS=" + LAYER
                + "&STYLES=&CRS=EPSG:4326&BBOX=" + box + "&WIDTH=" + block.columns() + "&HEIGHT=" + block.rows()
                + "&FORMAT=image/x-bil;bits=32");
        return List.of(new Piece("rgealti-grid", zoom, x, y, uri));
    }

    @Override
    boolean gzip() {
        return true;
    }

    @Override
    float[] decode(Piece piece, byte[] bytes) throws IOException {
        // The block is rebuilt from the piece's zoom, x and y and matches the one pieces used to
        // build the request.
        return decode(block(piece.zoom(), piece.x(), piece.y()), piece.zoom(), piece.x(), piece.y(), bytes);
    }

    /**
     * Bilinear resampling of one little-endian EPSG:4326 float grid onto the Mercator tile it was fetched for,
     * leaving out samples at or below {@link #NO_DATA_BELOW}.
     */
    static float[] decode(Block block, int zoom, int x, int y, byte[] bil) throws IOException {
        int columns = block.columns(), rows = block.rows();
        // A reply of the wrong size is rejected, and its first 200 bytes go into the message so
        // that a text error from the service can be read there.
        if (bil.length != columns * rows * 4) {
            throw new IOException("IGN elevation answered " + bil.length + " bytes, not "
                    + columns + " by " + rows + " floats: "
                    + new String(bil, 0, Math.min(200, bil.length), StandardCharsets.UTF_8));
        }

        float[] read = new float[columns * rows];
        ByteBuffer.wrap(bil).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(read);

        double world = 256.0 * (1L << zoom);
        double r = block.degrees();
        float[] metres = new float[256 * 256];

        for (int j = 0; j < 256; j++) {
            double lat = latitude(world, y * 256.0 + j + 0.5);
            // Rows run from north to south, and the 0.5 moves the position to cell centres, so a
            // latitude on the block's north edge, (south + rows) * r, gives fy = -0.5.
            double fy = block.south() + rows - lat / r - 0.5;
            int r0 = (int) Math.floor(fy);
            double ty = fy - r0;

            for (int i = 0; i < 256; i++) {
                double lon = (x * 256.0 + i + 0.5) / world * 360 - 180;
                // Columns run from west to east and use the same centre offset as the rows.
                double fx = lon / r - block.west() - 0.5;
                int c0 = (int) Math.floor(fx);
                double tx = fx - c0;

                double sum = 0, weights = 0;
                for (int dr = 0; dr < 2; dr++) {
                    for (int dc = 0; dc < 2; dc++) {
                        // Clamping keeps the four neighbours inside the grid and repeats the edge
                        // row or column wherever a position falls outside it.
                        int row = Math.clamp(r0 + dr, 0, rows - 1);
                        int column = Math.clamp(c0 + dc, 0, columns - 1);
                        float v = read[row * columns + column];
                        if (v > NO_DATA_BELOW) {
                            // Missing samples drop their weight, and the sum is divided by the
                            // weight that remains. If one corner with weight 0.25 is missing, 0.75
                            // is left, which passes the one-half test below.
                            double w = (dr == 0 ? 1 - ty : ty) * (dc == 0 ? 1 - tx : tx);
                            sum += w * v;
                            weights += w;
                        }
                    }
                }
                // only where more than half the weight comes from real samples
                metres[j * 256 + i] = weights > 0.5 ? (float) (sum / weights) : Float.NaN;
            }
        }
        return metres;
    }

}
