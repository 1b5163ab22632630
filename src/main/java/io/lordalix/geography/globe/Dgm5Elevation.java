/*
 * Loads the bundled survey grid once, in the constructor, into a flat array of heights, then lets
 * refine overwrite tile heights with it. For each requested tile, refine first checks whether the
 * tile overlaps the grid's bounds at all. It then walks the tile's pixels, maps each pixel centre
 * to a fractional grid position and samples it bilinearly. The pixels the survey fills are handed
 * to MercatorTileLayer.blend, which merges them into the coarse heights.
 */
package io.lordalix.geography.globe;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * The ATKIS DGM5 survey of Helgoland, resampled onto a small bundled grid. It replaces the heights
 * of the coarse tiles where the survey has ground and eases into them at its edges.
 * <p>
 * The bundled file {@code dgm5-helgoland-v1.bin.gz} holds, big-endian: rows and columns (ints),
 * south, west, north and east (doubles, degrees), then the heights in metres row by row from the
 * north (floats, NaN where the survey has none).
 */
public final class Dgm5Elevation implements ElevationLayer {

    static final String ID = "dgm5-helgoland-v1";

    private final int rows;
    private final int columns;
    private final double south;
    private final double west;
    private final double north;
    private final double east;
    private final float[] metres;

    public Dgm5Elevation() {
        try (InputStream resource = Dgm5Elevation.class.getResourceAsStream(ID + ".bin.gz")) {
            if (resource == null) throw new IOException("Missing DGM5 Helgoland data");
            try (var input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(resource)))) {
                rows = input.readInt();
                columns = input.readInt();
                south = input.readDouble();
                west = input.readDouble();
                north = input.readDouble();
                east = input.readDouble();
                // Heights are indexed row * columns + column, with row 0 the northernmost row, as
                // the file stores them.
                metres = new float[rows * columns];
                for (int i = 0; i < metres.length; i++) metres[i] = input.readFloat();
            }
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not read the bundled DGM5 Helgoland data", failure);
        }
    }

    @Override
    public String id() {
        return ID;
    }

    /** Whether tile {@code zoom/x/y} overlaps the survey. */
    public boolean covers(int zoom, int x, int y) {
        // size is the number of tiles across the world at this zoom, so x / size * 360 - 180 is
        // the tile's west longitude; for example zoom 1, x = 1 gives 0°.
        double size = 1 << zoom;
        double tileWest = x / size * 360 - 180;
        double tileEast = (x + 1) / size * 360 - 180;
        // Row y's edge is taken as the tile's north and row y + 1 as its south.
        double tileNorth = Mercator.latitude(y, size);
        double tileSouth = Mercator.latitude(y + 1, size);
        // The inequalities are strict, so a tile that only touches the survey's edge does not
        // count as covering it.
        return tileWest < east && tileEast > west && tileSouth < north && tileNorth > south;
    }

    @Override
    public void refine(int zoom, int x, int y, float[] heights) {
        if (!covers(zoom, x, y)) return;
        int size = MercatorTileLayer.SIZE;
        // world is the whole map's width in pixels at this zoom, so pixel coordinates and tile
        // coordinates share one scale.
        double world = (double) size * (1 << zoom);
        float[] survey = new float[size * size];
        Arrays.fill(survey, Float.NaN);
        boolean any = false;
        for (int j = 0; j < size; j++) {
            // The + 0.5 samples each pixel at its centre rather than its corner.
            double latitude = Mercator.latitude((double) y * size + j + 0.5, world);
            // A pixel row outside the survey's latitudes keeps NaN, which leaves the coarse height
            // there.
            if (latitude < south || latitude > north) continue;
            // Latitude is mapped to a row position whose row centres lie on whole numbers. Half a
            // row south of north gives fy = 0, the centre of row 0; north itself gives -0.5.
            double fy = (north - latitude) / (north - south) * rows - 0.5;
            for (int i = 0; i < size; i++) {
                double longitude = ((double) x * size + i + 0.5) / world * 360 - 180;
                if (longitude < west || longitude > east) continue;
                // fx is worked out the same way as fy, counting columns east from west.
                double fx = (longitude - west) / (east - west) * columns - 0.5;
                double value = sample(fx, fy);
                if (!Double.isNaN(value)) {
                    survey[j * size + i] = (float) value;
                    any = true;
                }
            }
        }
        // When no pixel got a survey height, the tile's heights are left exactly as they were.
        if (any) MercatorTileLayer.blend(heights, survey);
    }

    /** Bilinear within the grid, leaving out corners without ground. */
    private double sample(double fx, double fy) {
        // (i, j) is the cell whose centre lies at or before the sample point, and tx, ty are the
        // fractions toward the next one. For example, fx = 2.25 gives i = 2 and tx = 0.25.
        int i = (int) Math.floor(fx);
        int j = (int) Math.floor(fy);
        double tx = fx - i;
        double ty = fy - j;
        double sum = 0;
        double weights = 0;
        for (int dj = 0; dj <= 1; dj++)
            for (int di = 0; di <= 1; di++) {
                double w = (di == 0 ? 1 - tx : tx) * (dj == 0 ? 1 - ty : ty);
                // Indices are clamped, so points within half a cell of the border repeat the
                // border cells instead of reading outside the array.
                float v = metres[Math.clamp(j + dj, 0, rows - 1) * columns + Math.clamp(i + di, 0, columns - 1)];
                // Corners with no ground are left out and the remaining weights are renormalised
                // below. For example, with tx = ty = 0.5 and one NaN corner, the other three each
                // get 0.25 / 0.75 of the sum.
                if (w > 0 && !Float.isNaN(v)) {
                    sum += w * v;
                    weights += w;
                }
            }
        // When every corner is NaN, or the remaining weight is negligible, the result is NaN, and
        // refine leaves that pixel alone.
        return weights > 1.0e-9 ? sum / weights : Double.NaN;
    }
}
