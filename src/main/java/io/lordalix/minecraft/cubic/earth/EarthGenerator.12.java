package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.CanopySource;
import io.lordalix.geography.globe.ClimateSource;
import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.ImagerySource;
import io.lordalix.geography.globe.MemoryPressure;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.RiverMap;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.far.Far;
import io.lordalix.minecraft.cubic.gen.Strata;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3541;
import net.minecraft.class_6880;

public final class EarthGenerator extends SurfaceGenerator {

    private static final class_2680 COARSE_DIRT = class_2246.field_10253.method_9564();
    private static final class_2680 PODZOL = class_2246.field_10520.method_9564();

    private final MercatorGrid grid;
    private final GlobalElevation.Tiles ground;
    private final @Nullable WorldCoverSource cover;
    private final @Nullable ClimateSource climate;
    private final @Nullable ImagerySource imagery;
    private final @Nullable RiverMap rivers;
    // Tree canopy height and the forest-type composition; either may be absent.
    private @Nullable CanopySource canopy;
    private @Nullable ForestTypes forestTypes;
    private final class_3541 patches;
    private final class_6880<class_1959> taiga;
    private final class_6880<class_1959> oldTaiga;
    private final class_6880<class_1959> forest;
    private final class_6880<class_1959> jungle;
    private final class_6880<class_1959> birchForest;
    private final class_6880<class_1959> sparseJungle;
    private final class_6880<class_1959> snowyTaiga;

    private final ConcurrentHashMap<Long, Reaches> reaches = new ConcurrentHashMap<>();

    private record Local(ClimateZone zone, double temperature, double warmest, double rain, int koppen) {}

    /** Per-thread buffer for the needleleaf share and the evergreen share of the forest-type map. */
    private final ThreadLocal<double[]> forestMix = ThreadLocal.withInitial(() -> new double[2]);

    private @Nullable Surface typed(Local local, double patch, int x, int z) {
        // Picks a forest surface from the forest-type map's needleleaf and evergreen shares, or null
        // where the map has no answer or the climate zone takes none.
        if (forestTypes == null) return null;
        GeoPoint p = frayed(x, z);
        double[] mix = forestMix.get();
        // mix holds the shares only until the next call on this thread.
        if (!forestTypes.at(p.latitude(), p.longitude(), mix)) return null;
        double needle = mix[0], evergreen = mix[1];
        double t = local.temperature();
        // woods stays strictly between 0 and 1, so a share of 0 makes no column conifer and a
        // share of 1 makes every column conifer.
        boolean conifer = woods(x, z, 4411214L) < needle;
        boolean evergreenBroadleaf = woods(x, z, 4544071L) < evergreen;
        // The spruce count comes from the needleleaf share. Below 0.15 there is none; otherwise it
        // is the share times 8, rounded and capped at 4. So 0.3 gives 2, and 0.5 or more gives 4.
        int spruce = needle < 0.15 ? 0 : (int) Math.min(4, Math.round(needle * 8));
        // Podzol on part of the ground under needle-bearing stands.
        class_2680 duff = patch > 0.3 ? PODZOL : GRASS;
        return switch (local.zone()) {
            // !(t >= 6) also holds for NaN, so an unknown temperature counts as cold here.
            case COLD_DESERT, COLD_STEPPE -> !conifer && !(t >= 6)
                    ? new Surface(birchForest, GRASS, DIRT, 45, spruce, 8, 200, 210, false)
                    : null;
            case HOT_DESERT, TROPICAL_DRY, HOT_STEPPE, RAINFOREST -> conifer
                    ? new Surface(forest, GRASS, DIRT, 55, 10, 0, 220, 240, false)
                    : (local.zone() == ClimateZone.RAINFOREST && !evergreenBroadleaf && tropicalForest(x, z))
                            ? new Surface(sparseJungle, GRASS, DIRT, 60, 0, 0,
                                    180, 200, true, Tree.JUNGLE)
                            : (local.zone() == ClimateZone.TROPICAL_DRY && evergreenBroadleaf && evergreen > 0.6
                                    && local.rain() > 1000 && tropicalForest(x, z))
                                    ? new Surface(jungle, GRASS, DIRT, 80, 0, 0,
                                            160, 170, true, Tree.JUNGLE)
                                    : null;
            case MEDITERRANEAN -> conifer
                    // Conifers only where it is warm; parched ground shows coarse dirt in patches.
                    ? (t < 12) ? null
                        : new Surface(forest,
                                parched(local) && patch > 0.3 ? COARSE_DIRT : GRASS, DIRT,
                                55, 10, 0, 140, 170, false)
                    // Broadleaf forest only where it is cooler.
                    : (t < 12) ? new Surface(forest, GRASS, DIRT, 75, spruce, 0, 120, 150, false)
                        : null;
            case SUBTROPICAL -> conifer
                    ? new Surface(forest, GRASS, DIRT, 65, 10, 0, 200, 220, false)
                    : (!evergreenBroadleaf && evergreen < 0.4 && t > 20 && tropicalForest(x, z))
                            ? new Surface(sparseJungle, GRASS, DIRT, 55, 0, 0,
                                    200, 220, false, Tree.JUNGLE)
                            : null;
            case CONTINENTAL -> conifer
                    ? new Surface(t < -2 ? snowyTaiga : taiga, duff, DIRT, 82, 9, 1, 110, 120, true)
                    : (t > 7) ? groves(patch, x, z, local, new Surface(forest, GRASS, DIRT, 85, spruce, 2, 90, 130, false))
                    : (!(patch > 0) && !(t < 3))
                            ? new Surface(forest, GRASS, DIRT, 82, spruce, 4, 90, 130, false)
                            : new Surface(birchForest, GRASS, DIRT, 82, spruce, 8, 90, 130, false);
            case OCEANIC -> conifer
                    // Very wet and not too cold: old-growth taiga.
                    ? (local.rain() > 1400 && t >= 4)
                            ? new Surface(oldTaiga, duff, DIRT, 80, 9, 0, 110, 120, true)
                            : new Surface(taiga, duff, DIRT, 80, 9, 1, 110, 120, true)
                    : groves(patch, x, z, local,
                            new Surface(forest, GRASS, DIRT, 82, spruce, 2, 90, 130, true));
            case SUBPOLAR_OCEANIC ->
                    conifer ? null : new Surface(birchForest, GRASS, DIRT, 70, spruce, 8, 110, 130, true);
            case SUBARCTIC ->
                    (conifer || t < -10)
                            ? null
                            : new Surface(birchForest, GRASS, DIRT, 75, spruce, 9, 110, 130, true);
            case TUNDRA, ICE -> null;
        };
    }

    /**
     * A smooth value in 0..1 at a column, from domain-warped noise of two sizes plus a little
     * per-column jitter. Compared against a share, it decides whether the column is of that kind;
     * the salt keeps different kinds apart.
     */
    private double woods(int x, int z, long salt) {
        // The low eight bits of the salt set the offset. 4411214 gives 78 * 0.37 = 28.86 and
        // 4544071 gives 71 * 0.37 = 26.27, so the conifer and evergreen tests read different parts
        // of the noise.
        double o = (salt & 0xFF) * 0.37;
        // Large-scale warp of the coordinates, so stand edges bend.
        double wx = x / 170.0 + 0.7 * patches.method_15433(x / 520.0 + o, z / 520.0 - 9.3);
        double wz = z / 170.0 + 0.7 * patches.method_15433(x / 520.0 - 4.1, z / 520.0 + o);
        double v = 0.8 * patches.method_15433(wx + o, wz - o)
                + 0.25 * patches.method_15433(x / 19.0 - o, z / 19.0 + o)
                + ((mix(x, salt, z) & 0x3FF) / 511.5 - 1) * 0.12;
        // A logistic squash into 0..1. A v of 0 gives 0.5, and a v of 0.5 gives about 0.89.
        return 1 / (1 + Math.exp(-v * 4.2));
    }

    @Override
    public void prepare(int x, int z) {
        // Double.MAX_VALUE leaves each reach at its own limit; prepareNear caps them at 3500.
        prepare(x, z, Double.MAX_VALUE, false);
    }

    @Override
    public void prepareFar(int x, int z) {
        prepare(x, z, Double.MAX_VALUE, true);
    }

    @Override
    public void prepareNear(int x, int z) {
        prepare(x, z, 3500, false);
    }

    /**
     * Read once, when the class loads.
     */
    private static final boolean PREPARE_LOG = Boolean.getBoolean("lordalix.earth.prepareLog");

    private void prepare(int x, int z, double most, boolean far) {
        // Collects one load per piece of Earth data around the position, runs them all in parallel
        // and waits; failures are counted and logged, generation fetches those pieces again later.
        List<Runnable> loads = new ArrayList<>();
        long began = System.nanoTime();
        // Synchronized because loads append from many threads at once. A null list leaves tasks
        // unwrapped and untimed.
        List<String> finished = PREPARE_LOG ? Collections.synchronizedList(new ArrayList<>()) : null;
        // With logging on, each task is wrapped to record its finish time since began and its own
        // duration.
        BiConsumer<String, Runnable> add = (name, task) -> loads.add(finished == null ? task : () -> {
            long start = System.nanoTime();
            task.run();
            finished.add(String.format(Locale.ROOT, "%5.2f s %s (%.2f s)",
                    (System.nanoTime() - began) / 1e9, name, (System.nanoTime() - start) / 1e9));
        });
        AtomicInteger failed = new AtomicInteger();
        AtomicReference<String> first = new AtomicReference<>();
        BiConsumer<String, RuntimeException> missed = (piece, failure) -> {
            failed.incrementAndGet();
            // Only the first failure to arrive keeps its message; later ones only raise the count.
            first.compareAndSet(null, piece + ": " + failure.getMessage());
        };
        // Elevation zoom levels and how far out each one is fetched, keeping the widest reach per zoom.
        Map<Integer, Double> zooms = new TreeMap<>();
        for (int level = 1; level <= 6; level++) {
            // The reach doubles per level, from 550 blocks at level 1 to 17600 at level 6, each
            // capped by most. Levels that share a zoom keep the wider reach.
            zooms.merge(zoom(level), Math.min(most, 275.0 * (1 << level)), Math::max);
        }
        // These three entries ignore most, so even a near prepare fetches zooms 12 and 10 out to
        // 8800 blocks, and zoom(1) out to at least 2300.
        zooms.merge(zoom(1), 2300.0, Math::max);
        zooms.merge(12, 8800.0, Math::max);
        zooms.merge(10, 8800.0, Math::max);
        record Tile(int zoom, int x, int y) {}
        for (Map.Entry<Integer, Double> entry : zooms.entrySet()) {
            int zoom = entry.getKey();
            double reach = entry.getValue();
            int tilesAcross = 1 << zoom;
            // Dividing pixel coordinates by 256 gives tile indices. Floor keeps negative pixel
            // positions in negative tiles, which floorMod then wraps.
            int x0 = (int) Math.floor(grid.pixelX(x - reach, zoom) / 256),
                x1 = (int) Math.floor(grid.pixelX(x + reach, zoom) / 256),
                y0 = (int) Math.floor(grid.pixelY(z - reach, zoom) / 256),
                y1 = (int) Math.floor(grid.pixelY(z + reach, zoom) / 256);
            // Rows are clamped to the grid, not wrapped, so a square running past the top or
            // bottom edge asks for no tiles there.
            for (int ty = Math.max(0, y0); ty <= Math.min(tilesAcross - 1, y1); ty++) {
                for (int tx = x0; tx <= x1; tx++) {
                    // Tiles wrap around the antimeridian.
                    Tile tile = new Tile(zoom, Math.floorMod(tx, tilesAcross), ty);
                    add.accept("elevation " + tile.zoom() + "/" + tile.x() + "/" + tile.y(), () -> {
                        try {
                            // Called only to have the tile fetched; the returned value is not
                            // used.
                            ground.tile(tile.zoom(), tile.x(), tile.y());
                        } catch (RuntimeException failure) {
                            missed.accept("elevation tile " + tile.zoom() + "/" + tile.x() + "/" + tile.y(), failure);
                        }
                    });
                }
            }
        }
        if (climate != null) {
            // Climate reaches past the view by the dry reach; the far view asks a second, wider square.
            double dry = Strata.dryReach(grid.groundMetresPerBlock(z));
            // Near: one square of 3500 plus the dry reach, at most 24000. Far: a 24000 square and
            // a second of at least 24000, sized from Far.outer() and Far.width(8) plus the dry
            // reach. The squares are fetched one after the other within the same task.
            var reaches = !far ? new double[]{Math.min(24000, 3500 + dry)}
                    : new double[]{24000, Math.max(24000, (Far.outer() + 1) * (double) Far.width(8) + dry)};
            add.accept("climate", () -> {
                try {
                    for (double reach : reaches) {
                        GeoPoint a = grid.geographic(x - reach, z + reach);
                        GeoPoint b = grid.geographic(x + reach, z - reach);
                        climate.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude());
                    }
                } catch (RuntimeException failure) {
                    missed.accept("climate", failure);
                }
            });
        }
        if (canopy != null) {
            double reach = Math.min(most, 3500);
            GeoPoint a = grid.geographic(x - reach, z + reach);
            GeoPoint b = grid.geographic(x + reach, z - reach);
            // Added straight to the list rather than through add, so canopy never appears in the
            // timing log.
            loads.add(() -> {
                try {
                    canopy.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude(), 1);
                } catch (RuntimeException failure) {
                    missed.accept("canopy height", failure);
                }
            });
        }
        if (rivers != null) {
            double reach = Math.min(most, 3500);
            GeoPoint a = grid.geographic(x - reach, z + reach);
            GeoPoint b = grid.geographic(x + reach, z - reach);
            add.accept("rivers", () -> {
                try {
                    rivers.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude());
                } catch (RuntimeException failure) {
                    missed.accept("rivers", failure);
                }
            });
        }
        if (imagery != null) {
            // Finer imagery near, coarser farther out: zoom 14 down to 11.
            double[] imageryReaches = {3500, 7000, 14000, 24000};
            for (int k = 0; k < imageryReaches.length; k++) {
                double reach = Math.min(most, imageryReaches[k]);
                // Zoom 14 at 3500 blocks down to zoom 11 at 24000. Each reach is capped by most,
                // so a near prepare fetches all four zooms at 3500.
                int zoom = 14 - k;
                add.accept("imagery " + zoom, () -> {
                    try {
                        imagery.prefetch(grid, x - reach, z - reach, x + reach, z + reach, zoom);
                    } catch (RuntimeException failure) {
                        missed.accept("imagery", failure);
                    }
                });
            }
        }
        // Land cover at three overview levels, the coarsest always at its full reach, plus the
        // overview the sea lookup uses at this position's scale.
        if (cover != null) {
            double[] reaches = {3500, 7000, 48000};
            for (int level = 0; level < reaches.length; level++) {
                // The coarsest overview always reaches 48000 blocks, whatever most is.
                double reach = level == 2 ? reaches[level] : Math.min(most, reaches[level]);
                int overview = level;
                GeoPoint a = grid.geographic(x - reach, z + reach);
                GeoPoint b = grid.geographic(x + reach, z - reach);
                add.accept("land cover " + overview, () -> {
                    try {
                        cover.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude(), overview);
                    } catch (RuntimeException failure) {
                        missed.accept("land cover", failure);
                    }
                });
            }
            // The overview rises by one for each doubling of the ground metres per block at this
            // z. The sea square is fixed at 24000 blocks regardless of most.
            int seaOverview = class_3532.method_15340(class_3532.method_15357(
                    Math.log(256 * grid.groundMetresPerBlock(z) / 9.266256686127743) / Math.log(2)), 0, 6);
            GeoPoint a = grid.geographic(x - 24000, z + 24000);
            GeoPoint b = grid.geographic(x + 24000, z - 24000);
            add.accept("land cover sea", () -> {
                try {
                    cover.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude(), seaOverview);
                } catch (RuntimeException failure) {
                    missed.accept("land cover", failure);
                }
            });
        }
        // Closing the executor waits for every task, so prepare returns only after all loads have
        // ended. Each load gets its own virtual thread.
        try (var pool = Executors.newVirtualThreadPerTaskExecutor()) {
            for (Runnable load : loads) pool.execute(() -> MemoryPressure.runHeavy(load));
        }
        if (finished != null) {
            List<String> last = new ArrayList<>(finished);
            // Each entry starts with the elapsed time padded to five characters, so reverse string
            // order lists the latest finishers first. " 3.10 s" sorts below "12.40 s" because a
            // space comes before a digit. The padding covers times up to 99.99 s.
            last.sort(Comparator.reverseOrder());
            LordaLixMod.LOGGER.info("Earth data fetched to {} blocks: {} pieces in {} s; last in: {}",
                    (int) Math.min(most, 1e7), last.size(),
                    String.format(Locale.ROOT, "%.2f", (System.nanoTime() - began) / 1e9),
                    String.join("; ", last.subList(0, Math.min(14, last.size()))));
        }
        if (failed.get() > 0) {
            LordaLixMod.LOGGER.warn("Could not prefetch {} of {} pieces of Earth data; generation asks for them again (first: {})",
                    failed.get(), loads.size(), first.get());
        }
    }

}
