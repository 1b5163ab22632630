package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.ClimateSource;
import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.ImagerySource;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.gen.Strata;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import it.unimi.dsi.fastutil.HashCommon;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3541;
import net.minecraft.class_6880;

public final class EarthGenerator extends SurfaceGenerator {

    /** Broken soil mixed into steep grassland. */
    private static final class_2680 COARSE_DIRT = class_2246.field_10253.method_9564();
    /** Desert rock and desert subsoil. */
    private static final class_2680 SANDSTONE = class_2246.field_9979.method_9564();
    /** One of the deeper lake floors. */
    private static final class_2680 CLAY = class_2246.field_10460.method_9564();

    private final MercatorGrid grid;
    private final GlobalElevation.Tiles ground;
    /** The elevation model per zoom level. */
    private final GlobalElevation[] elevation = new GlobalElevation[16];
    private final Strata strata;
    /** Land cover, or null when none is available. */
    @Nullable private final WorldCoverSource cover;
    /** Climate data, or null when none is available: the {@link #temperature} heuristic stands in then. */
    @Nullable private final ClimateSource climate;
    /** Imagery-based ground matcher, or null when there is none. */
    @Nullable private final ImageryGround imageryGround;

    /** Noise fields: broad and local wetness, and a slow warmth variation on top of the latitude bands. */
    private final class_3541 wetBroad;
    private final class_3541 wetLocal;
    private final class_3541 warmth;

    private final class_3541 warpX;
    private final class_3541 warpZ;

    /** Noise for lake floor patches and sea ice floes. */
    private final class_3541 patches;

    private final class_6880<class_1959> ocean;
    private final class_6880<class_1959> deepOcean;
    private final class_6880<class_1959> coldOcean;
    private final class_6880<class_1959> deepColdOcean;
    private final class_6880<class_1959> frozenOcean;
    private final class_6880<class_1959> lukewarmOcean;
    private final class_6880<class_1959> deepLukewarmOcean;
    private final class_6880<class_1959> warmOcean;
    private final class_6880<class_1959> beach;
    private final class_6880<class_1959> snowyBeach;
    private final class_6880<class_1959> stonyShore;
    private final class_6880<class_1959> snowySlopes;
    private final class_6880<class_1959> frozenPeaks;
    private final class_6880<class_1959> stonyPeaks;
    private final class_6880<class_1959> meadow;
    private final class_6880<class_1959> taiga;
    private final class_6880<class_1959> oldTaiga;
    private final class_6880<class_1959> forest;
    private final class_6880<class_1959> plains;
    private final class_6880<class_1959> jungle;
    private final class_6880<class_1959> desert;
    private final class_6880<class_1959> savanna;
    private final class_6880<class_1959> river;
    private final class_6880<class_1959> frozenRiver;
    private final class_6880<class_1959> glacialLake;

    /** Per-thread preview level; 0 when the thread is not previewing. */
    private final ThreadLocal<int[]> previewing = ThreadLocal.withInitial(() -> new int[1]);

    /** Unit vectors toward the eight compass points, used for ring samples around a block. */
    private static final double[] RING_X = { 1.0, 0.7071, 0.0, -0.7071, -1.0, -0.7071, 0.0, 0.7071 };
    private static final double[] RING_Z = { 0.0, 0.7071, 1.0, 0.7071, 0.0, -0.7071, -1.0, -0.7071 };

    /** Fallback temperature: cooler with latitude and altitude, plus a slow noise wander. */
    private double temperature(int x, int z, int y) {
        double lat = latitude(z);
        // At latitude 60 and y 62 this gives 27 - 26.64 = 0.36, plus the noise term scaled by 1.5.
        // Above y 62 it drops 0.0065 per block.
        return 27.0 - 0.0074 * lat * lat - 0.0065 * Math.max(0, y - 62) + warmth.method_15433(x / 700.0, z / 700.0) * 1.5;
    }

    /** One place's climate, whichever source answered. */
    private record Local(ClimateZone zone, double temperature, double warmest, double rain, int koppen) {}

    private Local local(int x, int z, int y) {
        // Height above sea level, never negative: y 100 gives 38.
        int metres = Math.max(0, y - 62);
        if (climate != null && quick()) {
            /* Previews read the coarse climate at the block centre. */
            GeoPoint point = grid.geographic(x + 0.5, z + 0.5);
            // Points past the poles get no coarse climate and fall through to the temperature
            // heuristic.
            ClimateSource.Climate c = Math.abs(point.latitude()) <= 90.0
                    ? climate.coarse(point.latitude(), point.longitude(), metres) : null;
            if (c != null) {
                return new Local(ClimateZone.of(c.koppen(), c.meanTemperature(), c.warmestQuarter()),
                        c.meanTemperature(), c.warmestQuarter(), c.precipitation(), c.koppen());
            }
        } else if (climate != null) {
            /* Sample the climate at a warped position so zone borders do not follow the source grid. */
            double perBlock = 1.0 / grid.groundMetresPerBlock(z);
            // Three octaves at 900, 190 and 37 blocks with amplitudes 350, 80 and 16. The offsets
            // keep the octaves from lining up.
            double warpBlocks = warpX.method_15433(x / 900.0, z / 900.0) * 350.0
                    + warpX.method_15433(x / 190.0 + 9.4, z / 190.0 - 3.8) * 80.0
                    + warpX.method_15433(x / 37.0 - 5.2, z / 37.0 + 1.7) * 16.0;
            double warpBlocksZ = warpZ.method_15433(x / 900.0, z / 900.0) * 350.0
                    + warpZ.method_15433(x / 190.0 + 9.4, z / 190.0 - 3.8) * 80.0
                    + warpZ.method_15433(x / 37.0 - 5.2, z / 37.0 + 1.7) * 16.0;
            GeoPoint point = grid.geographic(x + 0.5 + warpBlocks * perBlock + grain(x, z, 4410456L) * 3,
                    z + 0.5 + warpBlocksZ * perBlock + grain(x, z, 4410458L) * 3);
            ClimateSource.Climate c = climate.at(point.latitude(), point.longitude(), metres);
            if (c != null) {
                return new Local(ClimateZone.of(c.koppen(), c.meanTemperature(), c.warmestQuarter()),
                        c.meanTemperature(), c.warmestQuarter(), c.precipitation(), c.koppen());
            }
        }
        double t = temperature(x, z, y);
        // Without climate data, the warmest quarter is taken as 10 degrees above the mean, with
        // 800 rain and Köppen code 0.
        return new Local(ClimateZone.of(0, t, t + 10.0), t, t + 10.0, 800.0, 0);
    }

    /** Wetness noise used by the fallback biomes when no land cover is available. */
    private double wetness(int x, int z) {
        return fbm(wetBroad, x / 9000.0, z / 9000.0, 2) * 0.7 + wetLocal.method_15433(x / 1400.0, z / 1400.0) * 0.3;
    }

    private boolean seaWithin(int x, int z, int r, int voxel) {
        // The rings sit at r / 2 and then r, so r must be at least 2: with r below 2 the step is 0
        // and the loop never ends.
        for (int d = r / 2; d <= r; d += r / 2) {
            for (int k = 0; k < 8; k++) {
                int px = x + (int) (RING_X[k] * d);
                int pz = z + (int) (RING_Z[k] * d);
                if (voxel >= 64 ? cover(px, pz, voxel) == 80 : waterY(px, pz) == 62) return true;
            }
        }
        return false;
    }

    /** Whether sea-level water lies a few blocks away in any of the four directions. */
    private boolean nearSea(int x, int z, int voxel) {
        /* At full resolution the distance varies between 3 and 6 blocks so the shore edge is ragged. */
        int d = voxel == 1 ? 3 + Math.floorMod(mix(x, 1111834947L, z), 4) : 4;
        // Water at y 62 is sea level throughout this class.
        return waterY(x + d, z) == 62 || waterY(x - d, z) == 62
                || waterY(x, z + d) == 62 || waterY(x, z - d) == 62;
    }

    @Override
    protected Surface surface(int x, int z, int y, int water, int slope) {
        return surface(x, z, y, water, slope, 1);
    }

    @Override
    protected Surface farSurface(int level, int x, int z, int ground, int water, int slope) {
        // Level 3 gives 8-block voxels.
        return surface(x, z, ground, water, slope, 1 << level);
    }

    private Surface surface(int x, int z, int y, int water, int slope, int voxel) {
        return surface(x, z, y, water, slope, voxel, imageryGround);
    }

    ImageryGround imageryGround(ImagerySource source) {
        return new ImageryGround(source, grid, seed);
    }

    /** Whether the ground counts as level: below the limit, or gently sloped where the broad grade is below it. */
    private boolean level(double steep, double limit, int x, int z, int voxel) {
        // The broad grade is only consulted for voxels under 12 blocks and local steepness under
        // 1.0.
        return steep < limit || (steep < 1.0 && voxel < 12 && broadSteep(x, z) < limit);
    }

    /** The broad grade over 12 blocks in each direction, read from a coarser elevation level. */
    private double broadSteep(int x, int z) {
        GlobalElevation dem = elevation[zoom(1)];
        double h = 12.0;
        double dx = dem.metres(x + 0.5 + h, z + 0.5) - dem.metres(x + 0.5 - h, z + 0.5);
        double dz = dem.metres(x + 0.5, z + 0.5 + h) - dem.metres(x + 0.5, z + 0.5 - h);
        // Twelve metres of rise across 24 blocks in x alone gives 12 / 12 / 2.4 ≈ 0.42. Dividing
        // by 2.4 puts this on the same scale as slope / 2.4 below.
        return (Math.abs(dx) + Math.abs(dz)) / h / 2.4;
    }

    Surface surface(int x, int z, int y, int water, int slope, int voxel, @Nullable ImageryGround imageryGround) {
        // Climate is looked up only when land cover exists. Without cover, even a present climate
        // source is ignored and the fallback biomes apply.
        Local local = cover == null ? null : local(x, z, y);
        double t = local == null ? temperature(x, z, y) : local.temperature();
        /* Water above sea level is a lake. */
        if (water != Integer.MIN_VALUE && water != 62 && cover != null) return lake(x, z, y, water, t, voxel);
        if (water != Integer.MIN_VALUE) {
            int depth = water - y;
            /* Wobble the depth so deep and shallow ocean biomes do not follow depth contours exactly. */
            double deep = depth + seaWobble(x, z);
            // Frozen ocean is kept north of latitude -50. Colder southern water stays cold ocean
            // and freezes through iced. Warm ocean needs more than 21 degrees and a wobbled depth
            // of at most 13.
            class_6880<class_1959> biome = t < -2.0 && latitude(z) > -50.0 ? frozenOcean
                    : t < 6.0 ? deep > 40.0 ? deepColdOcean : coldOcean
                    : t > 15.0
                    ? deep > (t > 21.0 ? 26 : 40) ? deepLukewarmOcean
                    : t > 21.0 && deep <= 13.0 ? warmOcean : lukewarmOcean
                    : deep > 40.0 ? deepOcean : ocean;
            // The floor uses the real depth, not the wobbled one.
            class_2680 floor = depth < 30 ? SAND : GRAVEL;
            return new Surface(biome, floor, floor, 0, 0, 0, 0, 0, false);
        }
        double steep = slope / 2.4;
        /* Local steepness on broadly gentle ground is capped. */
        if (steep > 0.6 && voxel < 12 && broadSteep(x, z) < 0.55) { steep = 0.6; slope = 1; }
        long r = mix(x, 7, z);
        // A fixed per-block roll in 0 to 99.
        int roll = Math.floorMod(r, 100);
        /* Shores: low ground next to the sea, unless the cover makes it marsh. */
        if (y <= 64 && voxel < 64 && nearSea(x, z, voxel)
                && (local == null || !marshy(cover(x, z, voxel)))) {
            if (steep > 1.0) return new Surface(stonyShore, STONE, STONE, 0, 0, 0, 0, 0, false);
            return new Surface(t < 0.0 ? snowyBeach : beach, SAND, SAND, 0, 0, 0, 0, 0, false);
        }
        if (local != null) {
            int code = groundCover(x, z, voxel);
            /* Built-up ground takes the surrounding wild cover instead. */
            boolean built = code == 50
                    || code == 60 && inTown(x, z, voxel);
            if (built) code = townWild(x, z, voxel);
            Surface covered = code == 0 ? null : covered(code, x, z, y, local, steep, roll, slope, voxel);
            /* Without a usable cover class, fall back to the climate zone's typical cover. */
            if (covered == null) { code = typical(local.zone()); covered = covered(code, x, z, y, local, steep, roll, slope, voxel); }
            Surface ground = imageryGround != null && !built
                    ? imageryGround.apply(covered, code, x, z, local.zone(), steep, voxel,
                        (mix(x, 4803911L, z) >>> 11) * 0x1.0p-53) : covered;
            // Previews skip strata layers.
            Strata.Layers rock = quick() ? null : strata.layers(x, z, 62.5);
            return rock == null ? ground : rock.dress(ground, y, steep, voxel);
        }
        /* No land cover: biomes from temperature and wetness alone. */
        if (t < -8.0) {
            class_2680 top = steep > 1.4 ? STONE : SNOW_BLOCK;
            return new Surface(steep > 0.9 ? frozenPeaks : snowySlopes, top, STONE, 0, 0, 0, 0, 0, false);
        }
        if (t < -3.0) {
            class_2680 top = steep > 0.9 ? STONE
                    : steep > 0.6 && roll < 50 ? GRAVEL
                    : t < -6.0 && roll < 30 ? SNOW_BLOCK : GRASS;
            return new Surface(steep > 0.9 ? stonyPeaks : meadow, top, top == GRASS ? DIRT : STONE,
                    0, 0, 0, 220, 300, false);
        }
        double wet = wetness(x, z);
        class_2680 top = steep > 1.15 ? STONE
                : steep > 0.8 ? roll < 50 ? STONE : roll < 70 ? COARSE_DIRT : GRASS
                : GRASS;

        /* Vegetation densities for the chosen biome. */
        class_6880<class_1959> biome;
        int trees;
        int spruce;
        int birch;
        int grass;
        int tallGrass;
        boolean fern = false;
        if (t < 3.0) {
            biome = wet > 0.35 ? oldTaiga : taiga;
            trees = 75;
            spruce = 10;
            birch = 0;
            grass = 120;
            tallGrass = 125;
            fern = true;
        } else if (t < 11.0) {
            if (wet < -0.45) {
                biome = plains;
                trees = 8;
                spruce = 3;
                birch = 1;
                grass = 220;
                tallGrass = 240;
            } else {
                biome = forest;
                trees = wet > 0.2 ? 80 : 65;
                spruce = wet > 0.2 ? 6 : 5;
                birch = 2;
                grass = 90;
                tallGrass = 130;
            }
        } else if (t < 19.0) {
            if (wet < -0.45) {
                biome = plains;
                trees = 10;
                spruce = 0;
                birch = 1;
                grass = 220;
                tallGrass = 240;
            } else if (wet < -0.1) {
                biome = plains;
                trees = 25;
                spruce = 0;
                birch = 2;
                grass = 200;
                tallGrass = 230;
            } else {
                biome = forest;
                trees = wet > 0.3 ? 85 : 75;
                spruce = 0;
                birch = wet > 0.3 ? 3 : 2;
                grass = 90;
                tallGrass = 130;
            }
        } else {
            if (wet < -0.5) {
                class_2680 sand = steep > 1.15 ? SANDSTONE : SAND;
                return new Surface(desert, sand, SANDSTONE, 0, 0, 0, 0, 0, false);
            }
            if (wet < -0.15) {
                biome = savanna;
                trees = 8;
                spruce = 0;
                birch = 0;
                grass = 260;
                tallGrass = 262;
            } else if (wet > 0.35) {
                biome = jungle;
                trees = 85;
                spruce = 0;
                birch = 0;
                grass = 150;
                tallGrass = 160;
            } else {
                biome = plains;
                trees = 25;
                spruce = 0;
                birch = 1;
                grass = 220;
                tallGrass = 240;
            }
        }

        /* Trees grow only on grass and on gentle slopes. */
        if (top != GRASS || slope > 6) trees = 0;
        return new Surface(biome, top, top == GRASS || top == COARSE_DIRT ? DIRT : STONE,
                trees, spruce, birch, grass, tallGrass, fern);
    }

    /** Cold southern oceans freeze too, and frozen oceans freeze in floes whose share grows with the cold. */
    @Override
    protected boolean iced(Surface surface, int x, int z) {
        // Cold and deep cold oceans south of latitude -50 freeze even when the parent check would
        // not.
        boolean southern = (surface.biome() == coldOcean || surface.biome() == deepColdOcean)
                && latitude(z) < -50.0;
        if (!southern && !super.iced(surface, x, z)) return false;
        // Any other biome the parent ices is iced fully; floes apply only to frozen and southern
        // water.
        if (surface.biome() != frozenOcean && !southern) return true;
        double t = cover == null ? temperature(x, z, 62) : local(x, z, 62).temperature();
        // The ice share is 0 at -1 degrees and 1 at -11 degrees; at -6 it is 0.5.
        double share = class_3532.method_15350((-t - 1.0) / 10.0, 0.0, 1.0);
        double floes = patches.method_15433(x / 53.0 + 91.3, z / 53.0 - 17.7) * 0.75
                + patches.method_15433(x / 13.0 - 40.1, z / 13.0 + 8.3) * 0.25;
        // The threshold runs from -1 at share 0 to 1 at share 1, so a share of 0.5 ices where the
        // floe noise is below 0, roughly half the water.
        return floes < share * 2.0 - 1.0;
    }

    /** A few blocks of noise added to sea depth. */
    private double seaWobble(int x, int z) {
        double w = (warpX.method_15433(x / 97.0, z / 97.0) + 0.4 * warpZ.method_15433(x / 41.0, z / 41.0)) * 4.0;
        return w;
    }

    /** Lake biome and floor: warm lagoons, frozen, glacial or ordinary water. */
    private Surface lake(int x, int z, int y, int water, double t, int voxel) {
        int depth = water - y;
        long r = mix(x, 11, z);
        class_2680 floor;
        if (depth <= 2) {
            /* Shallow floors follow the climate. */
            if (t < 4.0) floor = GRAVEL;
            else if (t > 20.0 && patches.method_15433(x / 90.0 + 3.3, z / 90.0 - 8.1) > -0.3) floor = MUD;
            else floor = SAND;
        } else {
            // Deeper floors are clay one time in five, sand one in five and gravel three in five.
            floor = switch (Math.floorMod(r, 5)) {
                case 0 -> CLAY;
                case 1 -> SAND;
                default -> GRAVEL;
            };
        }
        /* Patches of mud on deep floors. */
        if (depth > 8 && patches.method_15433(x / 19.0, z / 19.0) > 0.2) floor = MUD;
        // Lagoons need warm water no higher than 86.
        if (t > 20.0 && water <= 86 && lagoon(x, z, water, voxel))
            return new Surface(warmOcean, SAND, SAND, 0, 0, 0, 0, 0, false);
        // Frozen lakes take precedence over the glacial check.
        if (t < -2.0) return new Surface(frozenRiver, floor, floor, 0, 0, 0, 0, 0, false);
        return new Surface(glacial(x, z, water, t) ? glacialLake : river, floor, floor, 0, 0, 0, 0, 0, false);
    }

    /**
     * Shared by both cell sizes; the key keeps them apart.
     */
    private final ConcurrentHashMap<Long, Boolean> glacierFed = new ConcurrentHashMap<>();

    private boolean glacial(int x, int z, int water, double t) {
        if (t > 9.0) return false;
        if (water > 3562 && t < 3.0) return true;
        // x >> 10 picks the 1024-block cell.
        return glacierCell(x >> 10, z >> 10, 1024);
    }

    /** Whether the 128-block glacier cells around a block, blended with warped weights, mostly see ice. */
    private boolean glacierFed(int x, int z) {
        if (cover == null) return false;
        double s = 128.0;
        double fx = x / s - 0.5 + warpX.method_15433(x / 83.0 + 7.1, z / 83.0) * 0.45;
        double fz = z / s - 0.5 + warpZ.method_15433(x / 83.0 + 7.1, z / 83.0) * 0.45;
        int ix = class_3532.method_15357(fx);
        int iz = class_3532.method_15357(fz);
        double tx = fx - ix;
        double tz = fz - iz;
        double share = 0.0;
        for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
            if (glacierCell(ix + i, iz + j, 128)) share += (i == 0 ? 1.0 - tx : tx) * (j == 0 ? 1.0 - tz : tz);
        }
        return share > 0.5;
    }

    /** Whether snow and ice cover lies on rings 2000 to 8000 blocks around a cell's centre; cached per cell size. */
    private boolean glacierCell(int gx, int gz, int size) {
        // Packs both cell indices into one long, and sets bit 62 for any size other than 128 so
        // that 1024-block cells do not share entries with 128-block cells.
        long key = HashCommon.mix(((long) gx << 32) | (gz & 0xFFFFFFFFL)
                ^ (size == 128 ? 0L : 4611686018427387904L));
        Boolean known = glacierFed.get(key);
        if (known != null) return known;
        int cx = gx * size + size / 2;
        int cz = gz * size + size / 2;
        int quick = previewing.get()[0];
        // Full generation reads the cover at 64-block voxels, and a preview at level n reads it at
        // 2^n blocks.
        int voxel = quick == 0 ? 64 : 1 << quick;
        boolean fed = false;
        // Rings at 2000, 4000 and 8000 blocks, eight samples each, stopping at the first sample
        // with cover code 70.
        for (int radius = 2000; radius <= 8000 && !fed; radius *= 2) {
            for (int k = 0; k < 8 && !fed; k++)
                fed = cover(cx + RING_X[k] * radius, cz + RING_Z[k] * radius, voxel) == 70;
        }
        /* Preview answers are not cached. */
        if (quick != 0) return fed;
        // The cache is bounded by clearing it whole; dropped cells are simply recomputed.
        if (glacierFed.size() > 65536) glacierFed.clear();
        glacierFed.putIfAbsent(key, fed);
        return fed;
    }

    /** Warm water near the sea whose surroundings are mostly the same water is a lagoon. */
    private boolean lagoon(int x, int z, int water, int voxel) {
        // Previews never make lagoons. The trailing zero count turns the voxel size back into a
        // level, so voxel 8 gives level 3.
        if (quick() || !seaAround(x, z, Integer.numberOfTrailingZeros(voxel))) return false;
        // At full resolution the caller's water level is exact; coarser voxels read it again.
        int level = voxel == 1 ? water : waterY(x, z);
        int wide = 0;
        int[] at = new int[2];
        for (int k = 0; k < 8; k++) {
            ground(x + (int) (RING_X[k] * 150), z + (int) (RING_Z[k] * 150), at);
            if (at[1] == level && at[0] < level) wide++;
        }
        // At least 5 of the 8 samples 150 blocks out must hold the same water over lower ground.
        return wide >= 5;
    }

    private final ConcurrentHashMap<Long, Boolean> seaAround = new ConcurrentHashMap<>();
    private static final int SEA_AROUND_CELL = 6;        /* 64-block cells */
    private static final int SEA_COARSE_LEVEL = 7;
    private static final int PARKLAND = 1;
    private static final double ICE_MELT = 3.0;
    private static final double ICE_SNOW = -0.4;
    private static final int PEAT_CELL = 256;

    /** Whether at least two of the ring samples 1500 to 3000 blocks around a cell are sea; cached per cell. */
    private boolean seaAround(int x, int z, int level) {
        // Levels below SEA_COARSE_LEVEL read full-resolution ground and share their entries.
        // Coarser levels read at their own level and keep that level in the key.
        int read = level >= SEA_COARSE_LEVEL ? level : 0;
        // Cells are at least 64 blocks; at level 8 they are 256 blocks.
        int shift = Math.max(SEA_AROUND_CELL, read);
        int cx = x >> shift;
        int cz = z >> shift;
        // The level takes the top 8 bits and each cell index is masked to 28 bits, so negative
        // indices do not spill into the neighbouring field.
        long key = HashCommon.mix(((long) read << 56) | ((cx & 0xFFFFFFFL) << 28) | (cz & 0xFFFFFFFL));
        Boolean known = seaAround.get(key);
        if (known != null) return known;
        // The centre of the cell: with shift 6 and cx 3 this is 192 + 32 = 224.
        int mx = (cx << shift) + (1 << (shift - 1));
        int mz = (cz << shift) + (1 << (shift - 1));
        int sea = 0;
        boolean near = false;
        int[] at = new int[2];
        for (int radius = 1500; radius <= 3000 && !near; radius += 1500) {
            for (int k = 0; k < 8 && !near; k++) {
                farGround(read, mx + (int) (RING_X[k] * radius), mz + (int) (RING_Z[k] * radius), at);
                // Ring samples count as sea when their water stands at 62. The search stops at the
                // second sea sample.
                if (at[1] == 62 && ++sea >= 2) near = true;
            }
        }
        if (seaAround.size() > 65536) seaAround.clear();
        seaAround.put(key, near);
        return near;
    }

    /** Debug line with the cover, climate zone and ecoregion at a block; null without land cover. */
    @Nullable
    String diagnose(int x, int z) {
        if (cover == null) return null;
        Local local = local(x, z, surfaceY(x, z));
        int eco = ecoregion(x, z);
        // Ecoregion 0 is shown as 0 instead of being looked up.
        return String.format(Locale.ROOT, "cover %d %s eco %d", cover(x, z, 1), local.zone(),
                eco == 0 ? 0 : Ecoregions.get().biome(eco))
                + String.format(Locale.ROOT, "|t %.0f warmest %.0f rain %.0f", local.temperature(), local.warmest(),
                Math.floor(local.rain() / 100.0) * 100.0);
    }

    /** The land cover code typical of a climate zone. */
    private static int typical(ClimateZone zone) {
        // Zones not listed take code 10.
        return switch (zone) {
            case HOT_DESERT, COLD_DESERT -> 60;
            case TROPICAL_DRY, HOT_STEPPE, MEDITERRANEAN -> 20;
            case COLD_STEPPE, TUNDRA -> 30;
            case ICE -> 70;
            default -> 10;
        };
    }

}
