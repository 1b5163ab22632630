package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.globe.GroundPalette;
import io.lordalix.geography.globe.ImagerySource;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3541;
import net.minecraft.class_5820;
import net.minecraft.class_7923;

/**
 * Corrects the generated surface with satellite imagery.
 *
 * <p>Only bare ground (stone, andesite, gravel, coarse dirt, sand, red sand), open grass and
 * wooded grass are touched. Bare ground is replaced by the palette ground closest to the reading,
 * rock only by rock and loose ground only by loose ground, with arid sets in dry climates. Wooded
 * grass gets its tree count scaled by the measured vegetation, and open grass that reads as bare
 * becomes the nearest soil without plants. Shadowed or missing readings leave the surface as it is.
 */
final class ImageryGround {

    private static final class_2680 STONE = class_2246.field_10340.method_9564();
    private static final class_2680 ANDESITE = class_2246.field_10115.method_9564();
    private static final class_2680 GRAVEL = class_2246.field_10255.method_9564();
    private static final class_2680 COARSE_DIRT = class_2246.field_10253.method_9564();
    private static final class_2680 SAND = class_2246.field_10102.method_9564();
    private static final class_2680 RED_SAND = class_2246.field_10534.method_9564();
    private static final class_2680 GRASS = class_2246.field_10219.method_9564();
    private static final class_2680 DIRT = class_2246.field_10566.method_9564();

    private static final class_2680 SANDSTONE = class_2246.field_9979.method_9564();
    private static final class_2680 RED_SANDSTONE = class_2246.field_10344.method_9564();
    private static final class_2680 TERRACOTTA = class_2246.field_10415.method_9564();

    /**
     * Indexed by Ground ordinal, so a match() result maps straight to its block.
     */
    private static final class_2680[] BLOCKS = new class_2680[GroundPalette.Ground.values().length];
    static {
        for (GroundPalette.Ground ground : GroundPalette.Ground.values())
            BLOCKS[ground.ordinal()] = class_7923.field_41175.method_10223(
                    class_2960.method_60656(ground.id())).method_9564();
    }

    /** The imagery the readings come from. */
    private final ImagerySource imagery;
    private final MercatorGrid grid;
    private final double blocksPerPixel;

    // warp the sample point below the finest pixel size
    private final class_3541 warpX;
    private final class_3541 warpZ;
    // noise behind the roll that picks among close matches
    private final class_3541 blend;

    ImageryGround(ImagerySource imagery, MercatorGrid grid, long seed) {
        this.imagery = imagery;
        this.grid = grid;
        // The finest zoom used is 14, so this is the smallest imagery pixel in blocks.
        this.blocksPerPixel = grid.blocksPerPixel(14);
        // The seed is mixed with a fixed constant so these noises are not drawn from the bare
        // seed.
        class_5820 random = new class_5820(seed ^ 0x494D41474552L);
        // The three noises are drawn in this order from one random; reordering changes every
        // generated surface.
        this.warpX = new class_3541(random);
        this.warpZ = new class_3541(random);
        this.blend = new class_3541(random);
    }

    /** The coarsest zoom, 14 at most, whose pixels are no wider than one block of the given size. */
    int zoom(int voxel) {
        // E.g. a voxel 4 times a zoom-14 pixel gives log2 = 2, so zoom 12; voxels no wider than a
        // zoom-14 pixel stay at 14.
        int coarser = (int) Math.floor(Math.log(voxel / blocksPerPixel) / Math.log(2));
        return Math.clamp(14 - Math.max(0, coarser), 0, 14);
    }

    /**
     * Replaces the generated ground on this column with what the reading says is there, or
     * returns it untouched where the reading does not apply.
     *
     * @param voxel the block size actually in use here
     * @param jitter the column's seeded coin, shared with the rest of the detail
     */
    SurfaceGenerator.Surface apply(SurfaceGenerator.Surface surface, int code, int x, int z, ClimateZone zone,
                                   double steep, int voxel, double jitter) {
        // Broad noise at 160 blocks plus fine noise at 7 blocks and a little jitter, clamped below
        // 1 for use as a roll.
        double roll = Math.clamp(0.5 + 0.9 * blend.method_15433(x / 160.0, z / 160.0)
                + 0.25 * blend.method_15433(x / 7.0 + 31.7, z / 7.0) + 0.1 * (jitter - 0.5), 0, 0.999);
        class_2680 top = surface.top();

        boolean bare = top == STONE || top == ANDESITE || top == GRAVEL || top == COARSE_DIRT
                || top == SAND || top == RED_SAND;
        // grass under an open land-cover code, or under tree cover (10) with trees
        boolean open = top == GRASS && (code == 30 || code == 40 || code == 20);
        boolean wooded = top == GRASS && code == 10 && surface.trees() > 0;

        if (!bare && !open && !wooded)
            return surface;
        GroundPalette.Reading reading = reading(x, z, voxel);
        // Missing or shadowed readings keep the generated surface.
        if (reading == null || reading.shadow())
            return surface;

        if (bare) {
            if (reading.green())
                return surface;        // the imagery sees plants, not ground; keep the generated one
            boolean arid = zone == ClimateZone.HOT_DESERT || zone == ClimateZone.HOT_STEPPE
                    || zone == ClimateZone.TROPICAL_DRY || zone == ClimateZone.COLD_DESERT
                    || zone == ClimateZone.COLD_STEPPE;
            boolean rock = top == STONE || top == ANDESITE;
            // grey readings over sand are left alone
            if (reading.grey() && (top == SAND || top == RED_SAND))
                return surface;
            // Rock is replaced only by rock and loose ground only by loose ground.
            GroundPalette.Ground[] set = rock
                    ? (arid ? GroundPalette.DESERT_ROCK : GroundPalette.ROCK)
                    : (arid ? GroundPalette.DESERT_LOOSE : GroundPalette.LOOSE);
            class_2680 matched = BLOCKS[GroundPalette.match(reading, set, roll).ordinal()];
            // The same object is returned when the match equals the current top.
            return matched == top ? surface : with(surface, matched, surface.trees(), surface.grass(), surface.flowers());
        }

        double vegetation = reading.vegetation();
        if (wooded) {
            // No vegetation halves the trees, full vegetation gives 1.2 times; e.g. 40 trees at
            // 0.5 gives 34, never above 100.
            int trees = (int) Math.round(Math.min(100, surface.trees() * (0.5 + 0.7 * vegetation)));
            return trees == surface.trees() ? surface
                    : with(surface, top, trees, surface.grass(), surface.flowers());
        }
        // open grass the imagery shows as bare: the nearest soil, without plants
        if (vegetation < 0.25 && reading.lightness() > 42 && !reading.grey() && roll > vegetation * 3) {
            class_2680 soil = BLOCKS[GroundPalette.match(reading, GroundPalette.SOIL, roll).ordinal()];
            return with(surface, soil, 0, 0, 0);
        }
        return surface;
    }

    /** Bilinear imagery reading at a column, or null where the source has no data. */
    GroundPalette.Reading reading(int x, int z, int voxel) {
        int zoom = zoom(voxel);
        double px = grid.pixelX(x + 0.5, zoom);
        double py = grid.pixelY(z + 0.5, zoom);
        // blocks finer than the finest pixel: warp the sample point so pixel edges do not show
        if (zoom == 14 && voxel < blocksPerPixel) {
            double nx = x / (2.2 * blocksPerPixel);
            double nz = z / (2.2 * blocksPerPixel);
            px += 0.6 * (warpX.method_15433(nx, nz) + 0.5 * warpX.method_15433(3 * nx, 3 * nz));
            py += 0.6 * (warpZ.method_15433(nx, nz) + 0.5 * warpZ.method_15433(3 * nx, 3 * nz));
        }
        double[] colour = new double[3];
        if (!imagery.bilinear(px, py, zoom, colour))
            return null;
        return GroundPalette.read(colour);
    }

    private static SurfaceGenerator.Surface with(SurfaceGenerator.Surface s, class_2680 top, int trees,
                                                 int grass, int flowers) {
        // The layer under the top is recomputed to suit the new top.
        return new SurfaceGenerator.Surface(s.biome(), top, under(top, s.under()),
                trees, s.spruce(), s.birch(), grass, flowers, s.ferns(), s.broadleaf());
    }

    private static class_2680 under(class_2680 top, class_2680 usual) {
        if (top == SAND)
            return SANDSTONE;
        if (top == RED_SAND)
            return RED_SANDSTONE;
        if (top == DIRT || top == COARSE_DIRT || top == class_2246.field_37556.method_9564())
            return DIRT;
        if (top.method_26204().method_9539().endsWith("terracotta"))
            return TERRACOTTA;
        // A layer that belonged to sand or soil tops falls back to stone under any other top.
        return usual == SANDSTONE || usual == RED_SANDSTONE || usual == DIRT ? STONE : usual;
    }
}
