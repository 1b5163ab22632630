package io.lordalix.minecraft.cubic.earth;

import java.io.IOException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The forest type map: for each forest cell, how needleleaf and how evergreen the forest is.
 *
 * <p>It samples like the ground rasters, bilinearly, but over forest cells only.
 */
public final class ForestTypes {

    public static final String ID = "cgls-lc100-forest-type-2019-v1";

    public static final String ATTRIBUTION =
            "Forest types: Copernicus Global Land Service, Land Cover 100 m collection 3,"
                    + " epoch 2019, Buchhorn et al. 2020 (CC BY 4.0)";

    private static final Logger LOG = LoggerFactory.getLogger(ForestTypes.class);

    private static volatile ForestTypes instance;
    private static volatile boolean failed;

    private final EarthMaps.Grid grid;

    private ForestTypes(final EarthMaps.Grid grid) {
        this.grid = grid;
    }

    /**
     * Loaded once like EarthMaps; null when the load failed.
     */
    @Nullable
    public static ForestTypes get() {
        ForestTypes map = instance;
        if (map != null || failed) return map;
        synchronized (ForestTypes.class) {
            if (instance == null && !failed) {
                try {
                    instance = new ForestTypes(EarthMaps.Grid.load("/lordalix/forests.png"));
                } catch (final IOException | RuntimeException e) {
                    failed = true;
                    LOG.warn("Forest type map unavailable; forests follow climate alone", e);
                }
            }
            return instance;
        }
    }

    /**
     * Writes {needle, evergreen}, each a fraction in [0, 1], into {@code out}, interpolated over
     * the surrounding forest cells only: a cell with no forest contributes nothing. Returns false
     * where none of the four surrounding cells is forest, leaving {@code out} untouched.
     */
    public boolean at(final double latitude, final double longitude, final double[] out) {
        final int width = grid.width();
        final int height = grid.height();
        final double perDegree = width / 360.0;
        final double fx = (longitude + 180.0) * perDegree - 0.5;
        final double fy = (90.0 - latitude) * perDegree - 0.5;
        final int x0 = (int) Math.floor(fx);
        final int y0 = (int) Math.floor(fy);
        final double tx = fx - x0;
        final double ty = fy - y0;

        double weights = 0.0;
        double needle = 0.0;
        double evergreen = 0.0;
        // k walks the four corners: 0 is (x0, y0), 1 is (x0+1, y0), 2 is (x0, y0+1) and 3 is
        // (x0+1, y0+1).
        for (int k = 0; k < 4; k++) {
            final int dx = k & 1;
            final int dy = k >> 1;
            final int code = grid.cell(
                    Math.floorMod(x0 + dx, width),
                    Math.min(height - 1, Math.max(0, y0 + dy)));
            if (code < 16) continue; // no forest here: nothing to be a type of
            // Skipped corners leave the weights summing below 1, and dividing by their sum
            // renormalises. For example, two forest corners of weight 0.25 each give their plain
            // average.
            final double w = (dx == 0 ? 1.0 - tx : tx) * (dy == 0 ? 1.0 - ty : ty);
            needle += w * needle(code);
            evergreen += w * evergreen(code);
            weights += w;
        }
        if (weights <= 1e-9) return false; // no forest at any corner
        out[0] = needle / weights;
        out[1] = evergreen / weights;
        return true;
    }

    static double needle(final int code) {
        // needle takes values 0 to 14 and evergreen 0 to 15, so the largest code is 255. For
        // example, code 143 gives needle 7 / 14 = 0.5 and evergreen 15 / 15 = 1.0.
        return ((code - 16) >> 4) / 14.0; // code = 16 + (needle << 4) + evergreen
    }

    static double evergreen(final int code) {
        return ((code - 16) & 15) / 15.0;
    }
}
