package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.ClimateSource;
import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.RiverMap;
import io.lordalix.geography.globe.TerrariumTileSource;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.far.Far;
import io.lordalix.minecraft.cubic.gen.Strata;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;
import io.lordalix.minecraft.cubic.gen.Towers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_3532;
import net.minecraft.class_3541;
import net.minecraft.class_6880;

public final class EarthGenerator extends SurfaceGenerator {

    /** Maps block coordinates to Web Mercator pixels and back. */
    private final MercatorGrid grid;

    /** The elevation tiles the global elevation planes are read from. */
    private final TerrariumTileSource tiles;

    /** One global elevation plane per zoom. */
    private final GlobalElevation[] plain = new GlobalElevation[16];

    private final Strata strata;

    private final Towers towers;

    /** Land cover, or null when there is none. */
    @Nullable
    private final WorldCoverSource cover;

    /** Climate, or null when there is none. */
    @Nullable
    private final ClimateSource climate;

    /** River geometry, or null. */
    @Nullable
    private final RiverMap rivers;

    // Noise fields for the ground detail, the crags and the cliff edge warp.
    private final class_3541 relief;
    private final class_3541 crags;
    private final class_3541 warpX;
    private final class_3541 warpZ;

    private final class_6880<class_1959> river;

    /** Far previews are on unless "-Dearthplatform.far.previews=false" is given. */
    private static final boolean PREVIEWS = !"false".equals(System.getProperty("lordalix.far.previews"));

    /** The preview level this thread is sampling for, or 0 when it samples real ground. */
    private final ThreadLocal<int[]> previewing = ThreadLocal.withInitial(() -> new int[1]);

    /** A direct-mapped per-thread table of land cover codes keyed by packed coordinates. */
    private static final class CoverMemo {
        final long[] keys = new long[4096];
        final int[] codes = new int[4096];

        CoverMemo() {
            // A key of -1 marks an empty slot.
            Arrays.fill(keys, -1L);
        }
    }

    private final ThreadLocal<CoverMemo> coverMemo = ThreadLocal.withInitial(CoverMemo::new);

    /** How many preview fetches run at once. */
    private static final int PREVIEW_FETCHES = 12;
    private static final int PREVIEW_DEPTH = 4;

    /** Sea cliffs are drawn only at voxels up to this size. */
    private static final int CLIFF_VOXEL = 8;
    private static final double CLIFF_SLOPE = 1.5;
    private static final double CLIFF_COVE = 7.0;
    private static final double CLIFF_REACH = 36.0;
    private static final int CLIFF_MARGIN = 48;
    private static final double CLIFF_FOOT = 3.0;
    /** Grid cells per side of one cached cliff tile. */
    private static final int CLIFF_TILE = 32;
    /** The finest spacing, in blocks, of the cliff grid. */
    private static final int CLIFF_SPACING = 4;
    private static final int CLIFF_LOOK = 96;
    private static final double SHARP_LOW = 20.0;
    private static final double SHARP_HIGH = 150.0;
    private static final double SHARP_FLAT = 0.5;

    // The planes of a cliff tile: distance to the foot, wetness of the foot, sharpening, top height.
    private static final int CLIFF_FOOT_D = 0;
    private static final int CLIFF_WET = 1;
    private static final int CLIFF_SHARP = 2;
    private static final int CLIFF_TOP = 3;
    private static final int CLIFF_PLANES = 4;

    private boolean quick() {
        // Level 0 is reserved for sampling real ground.
        return previewing.get()[0] != 0;
    }

    /** The elevation plane for a zoom, capped at the preview level's own zoom while previewing. */
    private GlobalElevation survey(int zoom) {
        int level = previewing.get()[0];
        // While previewing, no plane finer than the preview level's own zoom is read.
        return plain[level == 0 ? zoom : Math.min(zoom, zoom(level))];
    }

    @Override
    public boolean farPreviews(int level) {
        return PREVIEWS && cover != null && climate != null && level >= Far.PREVIEW_LEVEL && level <= 8;
    }

    @Override
    protected void previewing(int level) {
        previewing.get()[0] = level;
    }

    @Override
    protected void previewGround(int level, int x, int z, int[] out) {
        int voxel = 1 << level;
        double[] sample = new double[3];
        double metres = plain[zoom(level)].sample(x + 0.5, z + 0.5, sample);
        int code = cover(x, z, voxel);
        boolean water = code == 80;
        // Negated comparisons send a NaN sea fraction or NaN height to the land side. Land is any
        // column that is not mostly sea and is either covered by non-water land or at least 1.5 m
        // high.
        if (!(sample[2] > 0.5) && (code != 0 && !water || !(metres < 1.5))) {
            int y = class_3532.method_15357(62.5 + metres);
            if (water) {
                // Water cover gets a bed 4 blocks under its surface.
                out[0] = y - 4;
                out[1] = y;
                return;
            }
            out[0] = y;
            out[1] = Integer.MIN_VALUE;
            return;
        }
        // Sea ground stays at 58 or lower, at least 4 blocks under the water at 62. Positive
        // heights are dropped to 0 first.
        out[0] = Math.min(58, class_3532.method_15357(62.5 + Math.min(metres, 0.0)));
        out[1] = 62;
    }

    @Override
    protected SurfaceGenerator.Surface previewSurface(int level, int x, int z, int ground, int water, int slope) {
        return surface(x, z, ground, water, slope, 1 << level);
    }

    @Override
    public void preparePreview(int x, int z, int finest) {
        // This also guards the cover and climate prefetches below, because previews are off
        // whenever either source is null.
        if (!farPreviews(8)) {
            return;
        }
        record Tile(int zoom, int x, int y) {}

        List<Runnable> loads = new ArrayList<>();
        Set<Tile> asked = new HashSet<>();
        AtomicInteger failed = new AtomicInteger();
        AtomicReference<String> first = new AtomicReference<>();
        BiConsumer<String, RuntimeException> missed = (piece, failure) -> {
            failed.incrementAndGet();
            // Only the first failure's message is kept, even when several threads fail at once.
            first.compareAndSet(null, piece + ": " + failure.getMessage());
        };
        double outer = (double) (Far.outer() + 2) * Far.width(8);
        // The two coarsest levels load first, then the rest from fine to coarse.
        int[] levels = IntStream.rangeClosed(Math.max(finest, Far.PREVIEW_LEVEL), 8).boxed()
                .sorted(Comparator.comparingInt(l -> l >= 7 ? l - 100 : l))
                .mapToInt(Integer::intValue).toArray();
        for (int level : levels) {
            // Below level 8 the reach stops two widths past the next coarser level's hole, and
            // never beyond outer.
            double reach = level == 8 ? outer
                    : Math.min(outer, (double) (Far.hole(level + 1) + 2) * Far.width(level + 1));
            for (int zoom : new int[]{zoom(level), Math.min(12, zoom(level)), Math.min(11, zoom(level))}) {
                int tilesAcross = 1 << zoom;
                // The coarser zooms 12 and 11 reach 3072 blocks further than the level's own zoom.
                // Repeats are dropped by the asked set.
                double far = zoom == zoom(level) ? reach : reach + 3072.0;
                int x0 = (int) Math.floor(grid.pixelX(x - far, zoom) / 256.0);
                int x1 = (int) Math.floor(grid.pixelX(x + far, zoom) / 256.0);
                int y0 = (int) Math.floor(grid.pixelY(z - far, zoom) / 256.0);
                int y1 = (int) Math.floor(grid.pixelY(z + far, zoom) / 256.0);
                // Rows are clamped to the map because Mercator rows do not wrap.
                for (int ty = Math.max(0, y0); ty <= Math.min(tilesAcross - 1, y1); ty++) {
                    for (int tx = x0; tx <= x1; tx++) {
                        // Columns wrap across the map edge. At zoom 9, tile -1 becomes 511.
                        Tile tile = new Tile(zoom, Math.floorMod(tx, tilesAcross), ty);
                        if (asked.add(tile)) {
                            loads.add(() -> {
                                try {
                                    tiles.tile(tile.zoom(), tile.x(), tile.y());
                                } catch (RuntimeException failure) {
                                    missed.accept("elevation tile " + tile.zoom() + "/" + tile.x() + "/" + tile.y(), failure);
                                }
                            });
                        }
                    }
                }
            }
            double around = reach + 12288.0;
            GeoPoint a = grid.geographic(x - around, z + around);
            GeoPoint b = grid.geographic(x + around, z - around);
            int overview = coverOverview(z, 1 << level);
            loads.add(() -> {
                try {
                    cover.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude(), overview);
                } catch (RuntimeException failure) {
                    missed.accept("land cover", failure);
                }
            });
        }
        // A wide ring of coarse elevation around everything else.
        int zoom = 9;
        int tilesAcross = 1 << zoom;
        double far = outer + 16384.0;
        int x0 = (int) Math.floor(grid.pixelX(x - far, zoom) / 256.0);
        int x1 = (int) Math.floor(grid.pixelX(x + far, zoom) / 256.0);
        int y0 = (int) Math.floor(grid.pixelY(z - far, zoom) / 256.0);
        int y1 = (int) Math.floor(grid.pixelY(z + far, zoom) / 256.0);
        for (int ty = Math.max(0, y0); ty <= Math.min(tilesAcross - 1, y1); ty++) {
            for (int tx = x0; tx <= x1; tx++) {
                Tile tile = new Tile(zoom, Math.floorMod(tx, tilesAcross), ty);
                if (asked.add(tile)) {
                    loads.add(() -> {
                        try {
                            tiles.tile(tile.zoom(), tile.x(), tile.y());
                        } catch (RuntimeException failure) {
                            missed.accept("elevation tile " + tile.zoom() + "/" + tile.x() + "/" + tile.y(), failure);
                        }
                    });
                }
            }
        }
        GeoPoint a = grid.geographic(x - outer, z + outer);
        GeoPoint b = grid.geographic(x + outer, z - outer);
        // Index 0 makes the climate load the first one submitted.
        loads.add(0, () -> {
            try {
                climate.prefetchCoarse(a.latitude(), a.longitude(), b.latitude(), b.longitude());
            } catch (RuntimeException failure) {
                missed.accept("climate", failure);
            }
        });
        // Closing the pool waits for every load to finish.
        try (ExecutorService pool = Executors.newFixedThreadPool(PREVIEW_FETCHES, Thread.ofVirtual().factory())) {
            for (Runnable load : loads) {
                pool.execute(load);
            }
        }
        // Failures are only logged, and the preview still goes ahead.
        if (failed.get() > 0) {
            LordaLixMod.LOGGER.warn("Could not prefetch {} of {} pieces of Earth data for the far stand-ins; they ask for them again (first: {})",
                    failed.get(), loads.size(), first.get());
        }
    }

    private void place(GlobalElevation dem, int x, int z, double metres, double[] sample, int voxel, int[] out) {
        surveyed(dem, x, z, metres, sample, voxel, out);
    }

    /**
     * Writes the ground height to {@code out[0]} and the water surface to {@code out[1]}
     * ({@link Integer#MIN_VALUE} when dry).
     */
    private void surveyed(GlobalElevation dem, int x, int z, double metres, double[] sample, int voxel, int[] out) {
        // A sea fraction above 0.5, or ground judged offshore, goes to the seabed branch at the
        // end.
        if (!(sample[2] > 0.5) && !offshore(x, z, metres, voxel)) {
            double steep = Math.min(2.5, Math.sqrt(sample[0] * sample[0] + sample[1] * sample[1]));
            CoverMemo memo = cover == null ? null : coverMemo.get();
            // A height of Integer.MIN_VALUE means no bridged surface was found, and the column
            // falls through to the checks below.
            if (voxel >= BRIDGE_VOXEL && cover != null && cover(memo, x, z, voxel) == 50) {
                int surface = bridged(dem, memo, x, z, voxel);
                if (surface != Integer.MIN_VALUE) {
                    out[0] = surface - lakeDepth(x, z, voxel);
                    out[1] = surface;
                    return;
                }
            }
            if (cover != null && cover(memo, x, z, voxel) == 80) {
                if (seaWater(x, z, voxel) && seaGround(dem, x, z, metres, steep, voxel)) {
                    out[0] = lagoonBed(x, z, metres, voxel);
                    out[1] = 62;
                    return;
                }
                // A raw cover code of 1000 marks a river, and it is used only when river geometry
                // exists.
                boolean river = rivers != null && rawCover(memo, x, z, voxel) == 1000;
                int surface = river ? riverSurface(x, z) : lakeSurface(dem, x, z, voxel);
                // Water sitting well below steep, rugged ground is not drawn as water.
                boolean shadow = steep > 0.7 && 62.5 + metres - surface > 4.0 && relief(x, z) > 100.0;
                if (!shadow && river && relief(x, z) > 100.0 && crest(x, z)) {
                    shadow = true;
                }
                // Any one of these tests makes the water sea level at 62 over a lagoon bed.
                if (!shadow && (sample[2] > 0.02 && surface <= 62 || surface <= 64 && joinsOpenSea(x, z)
                        || Math.abs(surface - 62) <= 6 && besideSea(x, z) || surface <= 74 && seaWater(x, z, voxel)
                        || surface > 68 && besideSea(x, z) && seaBeside(x, z, voxel)
                        && seaGround(dem, x, z, metres, steep, voxel))) {
                    out[0] = lagoonBed(x, z, metres, voxel);
                    out[1] = 62;
                    return;
                }
                if (!shadow && surface > 63 && voxel <= CLIFF_VOXEL) {
                    seaCliff(dem, x, z, surface, voxel, out);
                    // The cliff result is kept only if it made water or cut below the lake
                    // surface. Otherwise the column is treated as an ordinary lake.
                    if (out[1] != Integer.MIN_VALUE || out[0] < surface) {
                        return;
                    }
                }
                if (!shadow) {
                    int depth = lakeDepth(x, z, voxel);
                    if (surface <= 65) {
                        depth = Math.min(depth, lowland(x, z));
                    }
                    int bed = surface - depth;
                    int surveyedBed = class_3532.method_15357(62.5 + metres);
                    // Where the surface is more than 4 above the surveyed ground, the bed never
                    // rises above that ground. With surface 70, surveyed 60 and bed 67, the bed is
                    // 60.
                    out[0] = surface > surveyedBed + 4 ? Math.min(bed, surveyedBed) : bed;
                    out[1] = surface;
                    return;
                }
            }
            // Shadowed water columns reach this point and are built as land.
            metres = towers.shape(x, z, metres, voxel);
            // Amplitude is 0 at or below 0.5 m and full at 4.5 m, scaled by 0.6 to 5.1 with
            // steepness. At 2.5 m with steepness 1 it is 0.5 × 2.4 = 1.2.
            double amplitude = class_3532.method_15350((metres - 0.5) / 4.0, 0.0, 1.0) * (0.6 + 1.8 * steep);
            double detail = 0.0;
            if (voxel <= 8) {
                detail += fbm(relief, x / 27.0, z / 27.0, 3) * amplitude;
            }
            if (voxel <= 2) {
                detail += (0.5 - Math.abs(crags.method_15433(x / 9.0, z / 9.0))) * amplitude * 0.6
                        * Math.min(1.0, steep);
            }
            Strata.Layers rock = strata.layers(x, z, 62.5);
            if (rock != null) {
                detail *= rock.calm(metres);
                metres = rock.terrace(metres);
            }
            int y = class_3532.method_15357(62.5 + metres + detail);
            // Ground with any sea fraction above 0.02 is not left below 62.
            if (sample[2] > 0.02 && y < 62) {
                y = 62;
            }
            if (cover != null) {
                double drowned = drownedLevel(x, z);
                if (!Double.isNaN(drowned)) {
                    // A positive level floods the column. A negative one only lifts ground lying
                    // up to 12 blocks below it.
                    int level = class_3532.method_15357(62.5 + Math.abs(drowned));
                    if (drowned > 0.0 && y < level) {
                        out[0] = y;
                        out[1] = level;
                        return;
                    }
                    if (y < level && y >= level - 12) {
                        y = level;
                    }
                }
            }
            if (cover != null) {
                int shore = shore(dem, memo, x, z, voxel);
                // Ground is lifted to the shore if it lies within 12 blocks below it on strata, or
                // within 4 elsewhere.
                if (shore != Integer.MIN_VALUE && y < shore && y >= shore - (rock != null ? 12 : 4)) {
                    y = shore;
                }
                if (y > 63 && speck(dem, x, z, metres, voxel) && !towers.covers(x, z)) {
                    y = 63;
                }
                if (y > 62) {
                    y = bank(dem, x, z, y, voxel);
                }
                if (y > 63 && voxel <= CLIFF_VOXEL) {
                    // seaCliff writes both outputs itself.
                    seaCliff(dem, x, z, y, voxel, out);
                    return;
                }
            }
            out[0] = y;
            out[1] = Integer.MIN_VALUE;
            return;
        }
        boolean lagoon = sample[2] <= 0.5 && cover(x, z, voxel) == 80;
        out[0] = lagoon ? lagoonBed(x, z, metres, voxel) : seabed(x, z, metres, voxel);
        out[1] = 62;
    }

    /** Cuts a stepped cliff face down towards the sea where a cliff foot lies near. */
    private void seaCliff(GlobalElevation dem, int x, int z, int y, int voxel, int[] out) {
        out[0] = y;
        out[1] = Integer.MIN_VALUE;
        double[] cliff = new double[CLIFF_PLANES];
        if (!cliffAt(dem, x, z, voxel, cliff)) {
            return;
        }
        // Sharpening applies only below the plateau top.
        if (cliff[CLIFF_SHARP] > 0.0 && y < 62.0 + cliff[CLIFF_TOP]) {
            out[0] = y = sharpen(dem, x, z, y, cliff[CLIFF_SHARP], cliff[CLIFF_TOP]);
        }
        if (y <= 63) {
            return;
        }
        boolean wet = cliff[CLIFF_WET] >= 0.5;
        double d = cliff[CLIFF_FOOT_D];
        // A dry cliff foot stands 3 blocks above sea level.
        double foot = wet ? 0.0 : CLIFF_FOOT;
        double rise = y - 62 - foot;
        // This is a cheap bound using the base slope. A dry column at y 80 has rise 15, so columns
        // 17 or more blocks from the foot keep their height.
        if (d >= rise / CLIFF_SLOPE + CLIFF_COVE) {
            return;
        }
        // The rise / CLIFF_REACH term makes a tall face steeper. A rise of 108 gives a slope of at
        // least 3.
        double slope = Math.max(CLIFF_SLOPE + 2.5 * (1.0 + relief.method_15433(x / 83.0 + 17.3, z / 83.0 - 4.1)), rise / CLIFF_REACH);
        if (d >= rise / slope + CLIFF_COVE) {
            return;
        }
        double cove = CLIFF_COVE * (0.75 * crags.method_15433(x / 31.0 - 8.7, z / 31.0 + 3.1)
                + 0.25 * crags.method_15433(x / 9.0 + 2.9, z / 9.0 - 6.3));
        // Steepness is 0 when the mean rise per block is 1.5 or less, and 1 at 3.5.
        double steepness = class_3532.method_15350((rise / (d + 1.0) - CLIFF_SLOPE) / 2.0, 0.0, 1.0);
        double face = slope * (d + steepness * cove);
        // A face reaching the full rise leaves the column above the cut unchanged.
        if (face >= rise) {
            return;
        }
        // Break the face into ledges.
        double ledge = 4.0 + 2.5 * (1.0 + relief.method_15433(x / 47.0 - 31.9, z / 47.0 + 12.7));
        double steps = face / ledge;
        double fraction = steps - Math.floor(steps);
        if (face > 0.0) {
            // Cubing the fraction keeps each ledge nearly flat and steepens it only near its back.
            // With ledge 5 and face 12, steps is 2.4 and face becomes 5 × (2 + 0.064) = 10.32.
            face = ledge * (Math.floor(steps) + fraction * fraction * fraction);
        }
        int top = class_3532.method_15357(62.0 + foot + face);
        if (!wet) {
            out[0] = Math.min(y, Math.max(top, class_3532.method_15357(62.0 + foot)));
        } else if (top < 62) {
            // A wet face that falls below sea level gets a bed no lower than 59 under water at 62.
            out[0] = Math.max(top, 59);
            out[1] = 62;
        } else {
            out[0] = Math.min(y, top);
        }
    }

    /** Pulls the height towards either the plateau top or the low ground, by {@code sharp}. */
    private int sharpen(GlobalElevation dem, int x, int z, int y, double sharp, double top) {
        double wx = x + 0.5 + 9.0 * warpX.method_15433(x / 43.0 + 11.7, z / 43.0 - 5.3)
                + 2.5 * crags.method_15433(x / 7.0 + 5.1, z / 7.0 - 2.3);
        double wz = z + 0.5 + 9.0 * warpZ.method_15433(x / 43.0 + 11.7, z / 43.0 - 5.3)
                + 2.5 * crags.method_15433(x / 7.0 - 9.4, z / 7.0 + 1.7);
        double here = dem.metres(wx, wz);
        double t = here / top;
        double edge = 0.45 + 0.1 * relief.method_15433(x / 24.0 - 3.3, z / 24.0 + 7.9);
        // The ramp goes from 0 to 1 as t crosses a band 0.04 wide centred on the edge.
        double up = class_3532.method_15350((t - edge) / 0.04 + 0.5, 0.0, 1.0);
        double target;
        if (up > 0.0) {
            double gx = dem.metres(wx + 4.0, wz) - dem.metres(wx - 4.0, wz);
            double gz = dem.metres(wx, wz + 4.0) - dem.metres(wx, wz - 4.0);
            double g = Math.sqrt(gx * gx + gz * gz);
            double brink = here;
            // Look uphill for the highest ground near the brink.
            if (g > 1e-06) {
                for (int k = 1; k <= 4; k++) {
                    brink = Math.max(brink, dem.metres(wx + gx / g * 10.0 * k, wz + gz / g * 10.0 * k));
                }
            }
            double back = 1.0 - class_3532.method_15350((t - edge) / 0.2, 0.0, 1.0);
            double high = 62.5 + Math.min(brink, top) - 3.0 * back * back;
            target = up * Math.max(y, high) + (1.0 - up) * Math.min(y, 64);
        } else {
            target = Math.min(y, 64);
        }
        // Adding 0.5 rounds the blended height to the nearest block.
        return class_3532.method_15357(y + (target - y) * sharp + 0.5);
    }

    private record CliffTile(int x, int z, int voxel) {}

    /**
     * The cache is keyed by tile and voxel and is shared across threads.
     */
    private final ConcurrentHashMap<CliffTile, float[]> cliffTiles = new ConcurrentHashMap<>();

    /** Interpolates the cliff planes at a column into {@code out}; false where the tile has no cliff. */
    private boolean cliffAt(GlobalElevation dem, int x, int z, int voxel, double[] out) {
        int spacing = Math.max(CLIFF_SPACING, voxel);
        // Grid nodes sit at cell centres, so both coordinates are shifted by half a cell.
        double gx = (x + 0.5) / spacing - 0.5;
        double gz = (z + 0.5) / spacing - 0.5;
        int ix = class_3532.method_15357(gx);
        int iz = class_3532.method_15357(gz);
        double tx = gx - ix;
        double tz = gz - iz;
        float[] tile = cliffTile(dem, Math.floorDiv(ix, CLIFF_TILE), Math.floorDiv(iz, CLIFF_TILE), voxel);
        // An identity check against the shared empty array marks tiles without a cliff.
        if (tile == NO_CLIFF) {
            return false;
        }
        // Each side holds 33 nodes so a tile carries both of its edges. With a cell index of 31 at
        // most, k + w + 1 stays inside the plane.
        int w = CLIFF_TILE + 1;
        for (int p = 0; p < CLIFF_PLANES; p++) {
            int k = p * w * w + Math.floorMod(iz, CLIFF_TILE) * w + Math.floorMod(ix, CLIFF_TILE);
            out[p] = class_3532.method_16436(tz, class_3532.method_16436(tx, tile[k], tile[k + 1]),
                    class_3532.method_16436(tx, tile[k + w], tile[k + w + 1]));
        }
        return true;
    }

    private static final float[] NO_CLIFF = new float[0];

    /** Bridged water is looked for only at voxels at least this large. */
    private static final int BRIDGE_VOXEL = 8;
    private static final int BRIDGE_REACH = 32;
}
