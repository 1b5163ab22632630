/*
 * Places surface flora into one 16x16x16 section, column by column, using heights, water levels
 * and surface records from the shared generator. decorate reads each column from an 18x18 window
 * that has a one-column border, so neighbour tests also work at section edges. It sends frozen
 * water columns to an ice write at the water line, other water columns to underwater and dry
 * columns to ground. It then streams tree blocks from Trees through put. Random choices come from
 * gen.mix of block or cell coordinates rather than from a stateful generator. All writes go
 * through plant, replaceWater or put, each of which clips to the section and filters on the block
 * already there.
 */
package io.lordalix.minecraft.cubic.gen;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2211;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2320;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2472;
import net.minecraft.class_2487;
import net.minecraft.class_2493;
import net.minecraft.class_2509;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2737;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_2826;
import net.minecraft.class_3830;
import net.minecraft.class_4482;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_8169;

/**
 * Surface flora for the terrain generator: grass, flowers, cacti, sugar cane,
 * lily pads, seagrass, kelp, coral, foliage and trees.
 */
final class Vegetation {
    /** How far above the surface the generator may add plants. */
    static final int TALLEST_PLANT = 15;

    /**
     * Returns the block's default state. It builds the constants below and the per-call plant
     * states.
     */
    private static class_2680 state(class_2248 block) {
        return block.method_9564();
    }

    private static final class_2680 CACTUS = state(class_2246.field_10029);
    private static final class_2680 SUGAR_CANE = state(class_2246.field_10424);
    private static final class_2680 ICE = state(class_2246.field_10295);
    private static final class_2680 RED_SAND = state(class_2246.field_10534);
    private static final class_2680 PODZOL = state(class_2246.field_10520);
    private static final class_2680 MYCELIUM = state(class_2246.field_10402);
    private static final class_2680 COARSE_DIRT = state(class_2246.field_10253);
    private static final class_2680 MOSS = state(class_2246.field_28681);
    private static final class_2680 SEAGRASS = state(class_2246.field_10376);
    private static final class_2680 KELP = state(class_2246.field_9993);
    private static final class_2680 KELP_PLANT = state(class_2246.field_10463);

    /**
     * flower() picks from these tables by patch hash, so their order decides which kind a patch
     * gets. underwater indexes CORAL_BLOCKS, CORALS and CORAL_FANS with one shared colour value,
     * so those three must keep the same length (five) and the same order.
     */
    private static final class_2680[] DEFAULT_FLOWERS = flowers(class_2246.field_10449, class_2246.field_10182,
            class_2246.field_9995, class_2246.field_10573);
    private static final class_2680[] PLAINS_FLOWERS = flowers(class_2246.field_10182, class_2246.field_10449,
            class_2246.field_10573, class_2246.field_10554, class_2246.field_9995, class_2246.field_10270,
            class_2246.field_10048, class_2246.field_10156, class_2246.field_10315);
    private static final class_2680[] MEADOW_FLOWERS = flowers(class_2246.field_10226, class_2246.field_10573,
            class_2246.field_9995, class_2246.field_10554, class_2246.field_10182, class_2246.field_10449);
    private static final class_2680[] FOREST_FLOWERS = flowers(class_2246.field_10182, class_2246.field_10449,
            class_2246.field_10548, class_2246.field_10378, class_2246.field_10430, class_2246.field_10003);
    private static final class_2680[] ALL_FLOWERS = flowers(class_2246.field_10182, class_2246.field_10449,
            class_2246.field_10226, class_2246.field_10573, class_2246.field_10270, class_2246.field_10048,
            class_2246.field_10156, class_2246.field_10315, class_2246.field_10554, class_2246.field_9995,
            class_2246.field_10548, class_2246.field_10378, class_2246.field_10430, class_2246.field_10003);
    private static final class_2680[] CORAL_BLOCKS = flowers(class_2246.field_10309, class_2246.field_10629,
            class_2246.field_10000, class_2246.field_10516, class_2246.field_10464);
    private static final class_2680[] CORALS = flowers(class_2246.field_10125, class_2246.field_10339,
            class_2246.field_10134, class_2246.field_10618, class_2246.field_10169);
    private static final class_2680[] CORAL_FANS = flowers(class_2246.field_10053, class_2246.field_10079,
            class_2246.field_10427, class_2246.field_10551, class_2246.field_10005);

    /**
     * Builds default states in argument order. The coral tables use it too.
     */
    private static class_2680[] flowers(class_2248... blocks) {
        class_2680[] states = new class_2680[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            states[i] = blocks[i].method_9564();
        }
        return states;
    }

    /** Horizontal facings for flowerbed blocks. */
    private static final class_2350[] SIDES = {class_2350.field_11043, class_2350.field_11034,
            class_2350.field_11035, class_2350.field_11039};

    /**
     * Shared generator that supplies mix hashing, iced, cacti, waterY and surfaceY. It is also
     * handed to Trees.
     */
    private final SurfaceGenerator gen;
    /** Tree placement. */
    private final Trees trees;

    Vegetation(SurfaceGenerator gen) {
        this.gen = gen;
        this.trees = new Trees(gen);
    }

    /** Decorates one 16^3 section of one column; the 18x18 window around it
     *  carries the input heights and water levels across chunk borders. */
    void decorate(class_2826 section, int x0, int y0, int z0, int[] height, int[] water,
            SurfaceGenerator.Surface[] surface) {
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // The window is 18 wide with a border, so local (0,0) maps to gi 19. gi-1, gi+1,
                // gi-18 and gi+18 then stay inside the window. surface has no border and is
                // indexed 16 wide.
                int gi = (lz + 1) * 18 + (lx + 1);
                int h = height[gi];
                SurfaceGenerator.Surface s = surface[lz * 16 + lx];
                // Integer.MIN_VALUE in water marks a dry column.
                if (water[gi] != Integer.MIN_VALUE) {
                    // Ice is written only when water stands above ground and gen.iced agrees. It
                    // replaces the block at the water level itself, and only if that level lies in
                    // y0..y0+15.
                    if (water[gi] > h && gen.iced(s, x0 + lx, z0 + lz)) {
                        if (water[gi] >= y0 && water[gi] <= y0 + 15) {
                            replaceWater(section, lx, water[gi] - y0, lz, ICE);
                        }
                    } else if (h + 1 <= y0 + 15 && water[gi] + 1 >= y0) {
                        underwater(section, x0 + lx, y0, z0 + lz, h, water[gi], s);
                    }
                } else if (h + 1 + TALLEST_PLANT >= y0 && h <= y0 + 15) {
                    ground(section, x0 + lx, y0, z0 + lz, gi, height, water, s);
                }
            }
        }
        // Tree blocks arrive in world coordinates and are shifted into section-local ones before
        // put filters them by kind.
        trees.place(x0, y0, z0, x0 + 15, y0 + 15, z0 + 15, false, true,
                (x, y, z, state, kind) -> put(section, x - x0, y - y0, z - z0, state, kind));
    }

    /** Delegates to {@link Trees#tallest}. */
    int tallest(int cx, int cz) {
        return trees.tallest(cx, cz);
    }

    /** Feeds the trees overlapping the box to the sink. */
    void trees(int x0, int y0, int z0, int x1, int y1, int z1, boolean giantsOnly, TreeShape.Sink sink) {
        trees.place(x0, y0, z0, x1, y1, z1, giantsOnly, sink);
    }

    /** Adds a block entity tag with bees for every bee nest in this section. */
    static void bees(class_2826 section, int x0, int y0, int z0, List<class_2487> blockEntities) {
        // The predicate scan over the whole section returns early when no nest block is present,
        // which avoids the 4096-cell loop.
        if (!section.method_19523(state -> state.method_27852(class_2246.field_20421))) {
            return;
        }
        // The block entity id string is computed once and shared by every tag.
        String id = class_2591.method_11033(class_2591.field_20431).toString();
        // The index unpacks as lx from bits 0-3, lz from bits 4-7 and ly from bits 8-11. For
        // example, i=0x123 gives lx=3, lz=2, ly=1.
        for (int i = 0; i < 16 * 16 * 16; i++) {
            int lx = i & 15;
            int lz = i >> 4 & 15;
            int ly = i >> 8;
            if (!section.method_12254(lx, ly, lz).method_27852(class_2246.field_20421)) {
                continue;
            }
            int x = x0 + lx;
            int y = y0 + ly;
            int z = z0 + lz;
            // The random source is seeded from a long derived from the position times a constant.
            // The bee list then depends only on the nest coordinates.
            class_5819 random = class_5819.method_43049(class_2338.method_10064(x, y, z) * -7046029254386353131L);
            List<class_4482.class_9309> bees = new ArrayList<>();
            // 2 + nextInt(2) yields two or three entries. Each takes a value from 0 to 598.
            for (int b = 2 + random.method_43048(2); b > 0; b--) {
                bees.add(class_4482.class_9309.method_57584(random.method_43048(599)));
            }
            class_2487 tag = new class_2487();
            tag.method_10582("id", id);
            tag.method_10569("x", x);
            tag.method_10569("y", y);
            tag.method_10569("z", z);
            // The bee list is encoded through its codec. getOrThrow throws if encoding fails,
            // which aborts the whole pass.
            tag.method_10566("bees", class_4482.class_9309.field_49412.encodeStart(class_2509.field_11560, bees)
                    .getOrThrow());
            blockEntities.add(tag);
        }
    }

    private void ground(class_2826 section, int x, int y0, int z, int gi, int[] height, int[] water,
            SurfaceGenerator.Surface s) {
        int h = height[gi];
        int lx = x & 15;
        int lz = z & 15;
        class_2680 top = s.top();
        class_6880<class_1959> biome = s.biome();
        // r is the column hash. roll uses r mod 1000, while other choices take shifted bits
        // (>>>20, >>>24, >>>32, >>>40, >>>44) so they vary apart from roll.
        long r = gen.mix(x, h, z);
        int roll = Math.floorMod(r, 1000);
        // The column counts as snowy when the biome's method_8712 value is below 0.15.
        boolean snowy = biome.comp_349().method_8712() < 0.15F;
        boolean soil = top == SurfaceGenerator.GRASS || top == PODZOL || top == MYCELIUM || top == MOSS;
        class_2680 plant = null;
        class_2680 stalk = null;
        int stalkHeight = 0;
        // Shore detection is skipped in snowy biomes, so cold banks never get sugar cane.
        boolean byWater = !snowy && nextToWater(gi, height, water, h);

        // The branches below are in priority order, and only the first matching top decides the
        // plant.
        if (top == SurfaceGenerator.SNOW_BLOCK) {
            plant = SurfaceGenerator.SNOW;
        } else if (byWater && roll < 150
                && (soil || top == SurfaceGenerator.SAND || top == RED_SAND
                        || top == SurfaceGenerator.DIRT || top == COARSE_DIRT || top == SurfaceGenerator.MUD)) {
            stalk = SUGAR_CANE;
            // Sugar cane is 2 to 4 tall. For example, (r>>>20) mod 3 = 1 gives 3 blocks.
            stalkHeight = 2 + Math.floorMod(r >>> 20, 3);
        } else if (top == SurfaceGenerator.SAND || top == RED_SAND) {
            // A cactus needs empty neighbours and solid ground under it, so
            // all four beds around it must top out no higher than the column.
            if (roll < s.grass()) {
                plant = state(class_2246.field_10428); // dead bush
            } else if (roll < s.flowers() && ((x | z) & 1) == 0
                    && height[gi - 1] <= h && height[gi + 1] <= h
                    && height[gi - 18] <= h && height[gi + 18] <= h
                    && gen.cacti(x, z)) {
                // A cactus needs a roll between the grass and flower thresholds and even x and z,
                // so candidates sit on every other block each way. It stands 1 to 3 tall.
                stalk = CACTUS;
                stalkHeight = 1 + Math.floorMod(r >>> 20, 3);
            }
        } else if ((top == COARSE_DIRT || top.method_27852(class_2246.field_10590))
                && (biome.method_40225(class_1972.field_9449) || biome.method_40225(class_1972.field_35114)
                        || biome.method_40225(class_1972.field_9424) || biome.method_40225(class_1972.field_9415))) {
            // Takes coarse dirt or field_10590 tops in the four listed biomes. With grass=300,
            // rolls 0-59 give a dead bush and rolls 60-99 give field_10479 on coarse dirt only.
            if (roll < s.grass() / 5) {
                plant = state(class_2246.field_10428); // dead bush
            } else if (roll < s.grass() / 3 && top == COARSE_DIRT) {
                plant = state(class_2246.field_10479);
            }
        } else if (top.method_27852(class_2246.field_10382)) {
            // This top is the same block replaceWater overwrites. 90 of 1000 rolls (9%) get a lily
            // pad on it.
            if (roll < 90) {
                plant = state(class_2246.field_10588); // lily pad
            }
        } else if (top == SurfaceGenerator.MUD) {
            if (biome.method_40225(class_1972.field_38748) && roll < 120) {
                // Mud gets field_28680 only in one biome, on 12% of rolls.
                plant = state(class_2246.field_28680);
            }
        } else if (soil) {
            // shade, from tree density of at least 50 or a podzol or mycelium top, enables the
            // extra band after the flower rolls.
            boolean shade = s.trees() >= 50 || top == PODZOL || top == MYCELIUM;
            // region hashes the 16x16 cell with a fixed salt and picks which cells host clusters.
            // patch (0-99, from bits 32 up) thins the columns inside such a cell. In a taiga cell
            // with region mod 8 == 2, about 8% of columns get the plant.
            long region = gen.mix(x >> 4, 0x50415443L, z >> 4);
            int patch = Math.floorMod(r >>> 32, 100);
            boolean jungle = biome.method_40225(class_1972.field_9417) || biome.method_40225(class_1972.field_35118)
                    || biome.method_40225(class_1972.field_9440);
            boolean taiga = biome.method_40225(class_1972.field_9420) || biome.method_40225(class_1972.field_9454)
                    || biome.method_40225(class_1972.field_35113) || biome.method_40225(class_1972.field_35119);

            if (biome.method_40225(class_1972.field_9440) && roll < 300 && top != MYCELIUM) {
                // In the field_9440 biome, 30% of rolls on non-mycelium soil give bamboo. This
                // takes precedence over every cluster and grass choice below.
                stalk = state(class_2246.field_10211); // bamboo
                stalkHeight = 5 + Math.floorMod(r >>> 20, 10);
            } else if (top == SurfaceGenerator.GRASS && jungle && Math.floorMod(region, 10) == 1 && patch < 8) {
                plant = state(class_2246.field_46283);
            } else if (taiga && Math.floorMod(region, 8) == 2 && patch < 8) {
                plant = state(class_2246.field_16999)
                        .method_11657(class_3830.field_17000, 1 + Math.floorMod(r >>> 40, 3));
            } else if (top == SurfaceGenerator.GRASS && !snowy && !jungle && Math.floorMod(region, 90) == 3
                    && patch < 6) {
                plant = state(class_2246.field_46282);
            } else {
                if (roll < s.grass()) {
                    // A fern needs s.ferns() and a roll divisible by 3. Bits 24 up choose the tall
                    // variant one time in six.
                    boolean fern = s.ferns() && roll % 3 == 0;
                    boolean tall = Math.floorMod(r >>> 24, 6) == 0;
                    plant = fern
                            ? state(tall ? class_2246.field_10313 : class_2246.field_10112)
                            : state(tall ? class_2246.field_10214 : class_2246.field_10479);
                } else if (roll < s.flowers()) {
                    plant = flower(biome, x, z, r);
                } else if (shade && roll < s.flowers() + (top == MYCELIUM ? 60 : 8)) {
                    // The band runs from the flower threshold upward, 60 wide on mycelium and 8
                    // elsewhere. With flowers=20 on mycelium that is rolls 20-79. r>>>44 is
                    // non-negative, so % 3 picks the first block a third of the time.
                    plant = state((r >>> 44) % 3L == 0L ? class_2246.field_10559 : class_2246.field_10251);
                }
            }
            // Cold soil is covered in snow, except under sweet berry bushes
            // and on the lowest rolls.
            if (snowy && stalk == null && (plant == null || !plant.method_27852(class_2246.field_16999))
                    && roll >= s.grass() / 3) {
                // This overrides any grass, flower or cluster plant chosen above.
                plant = SurfaceGenerator.SNOW;
            }
        }
        // Other bare ground in cold biomes gets a snow layer too.
        if (snowy && plant == null && stalk == null && !top.method_27852(class_2246.field_27879)
                && !top.method_27852(class_2246.field_10295) && !top.method_27852(class_2246.field_10225)) {
            // Ice and two other tops are left bare.
            plant = SurfaceGenerator.SNOW;
        }

        // Tops with a snowy variant switch to it under a snow layer.
        if (plant == SurfaceGenerator.SNOW && top.method_28498(class_2493.field_11522) && h >= y0 && h <= y0 + 15
                && section.method_12254(lx, h - y0, lz) == top) {
            // The top is rewritten only while it lies in this section and still holds exactly the
            // unmodified top state. Any other block at that spot is left untouched.
            section.method_12256(lx, h - y0, lz, top.method_11657(class_2493.field_11522, true), false);
        }

        // Plants start on the first block above ground. plant() clips it to this section, so a
        // stalk that crosses sections is written piece by piece as each section is decorated.
        int y = h + 1;
        if (stalk != null) {
            for (int k = 0; k < stalkHeight; k++) {
                class_2680 piece = stalk;
                if (stalk.method_27852(class_2246.field_10211)) { // bamboo
                    // Bamboo pieces are typed by their distance from the tip. For height 6, k=0-2
                    // get field_12469, k=3 gets field_12466 and k=4-5 get field_12468.
                    class_2737 type = k >= stalkHeight - 2 ? class_2737.field_12468
                            : k == stalkHeight - 3 ? class_2737.field_12466 : class_2737.field_12469;
                    piece = stalk.method_11657(class_2211.field_9914, 1).method_11657(class_2211.field_9917, type);
                }
                plant(section, lx, y + k - y0, lz, piece);
            }
        } else if (plant != null) {
            // Two-block plants are written when the upper cell is empty or lies outside this
            // section. The lower half at y0+15 is written here, and its upper half lands in the
            // next section's call, which tests y-y0<0.
            if (plant.method_26204() instanceof class_2320) {
                if (y + 1 - y0 >= 16 || y - y0 < 0 || section.method_12254(lx, y + 1 - y0, lz).method_26215()) {
                    plant(section, lx, y - y0, lz, plant);
                    // The upper cell gets the same state with field_10929 set to field_12609.
                    plant(section, lx, y + 1 - y0, lz,
                            plant.method_11657(class_2320.field_10929, class_2756.field_12609));
                }
            } else {
                plant(section, lx, y - y0, lz, plant);
            }
        }
    }

    private static boolean nextToWater(int gi, int[] height, int[] water, int h) {
        // Checks the four horizontal neighbours in the bordered window.
        return wet(gi - 1, height, water, h) || wet(gi + 1, height, water, h)
                || wet(gi - 18, height, water, h) || wet(gi + 18, height, water, h);
    }

    private static boolean wet(int n, int[] height, int[] water, int h) {
        // The neighbour must hold water over lower ground, with its level at least this column's
        // top. For h=64, a neighbour at height 62 with water 64 counts, but one with water 63 does
        // not.
        return water[n] != Integer.MIN_VALUE && height[n] < h && water[n] >= h;
    }

    private class_2680 flower(class_6880<class_1959> biome, int x, int z, long r) {
        // Swamp and the field_42720 biome return before any patch logic.
        if (biome.method_40225(class_1972.field_9471)) {
            return state(class_2246.field_10086); // blue orchid
        }
        if (biome.method_40225(class_1972.field_42720)) {
            // A flowerbed with a random facing and one to four flowers.
            return state(class_2246.field_42750)
                    .method_11657(class_8169.field_42764, SIDES[(int) (r >>> 40 & 3)])
                    .method_11657(class_8169.field_42765, 1 + (int) (r >>> 42 & 3));
        }
        // Flower kinds are picked per 8x8 patch, not per block.
        long patch = gen.mix(x >> 3, 1179406167L, z >> 3);
        // In field_9455, 60% of 8x8 patches become sunflowers. The rest fall through to the plains
        // table.
        if (biome.method_40225(class_1972.field_9455) && Math.floorMod(patch, 10) < 6) {
            return state(class_2246.field_10583); // sunflower
        }
        class_2680[] kinds;
        if (biome.method_40225(class_1972.field_9414)) {
            kinds = ALL_FLOWERS;
            // Flower forests mix their kinds in smaller 4x4 patches.
            patch = gen.mix(x >> 2, 1179406167L, z >> 2);
        } else if (biome.method_40225(class_1972.field_34470)) {
            kinds = MEADOW_FLOWERS;
        } else if (biome.method_40225(class_1972.field_9451) || biome.method_40225(class_1972.field_9455)) {
            kinds = PLAINS_FLOWERS;
        } else if (biome.method_40225(class_1972.field_9409) || biome.method_40225(class_1972.field_9412)
                || biome.method_40225(class_1972.field_35112) || biome.method_40225(class_1972.field_9475)) {
            kinds = FOREST_FLOWERS;
        } else {
            kinds = DEFAULT_FLOWERS;
        }
        // patch>>>8 is non-negative, so this picks 0 to length-1. With the default table that is
        // 0-3.
        return kinds[Math.floorMod(patch >>> 8, kinds.length)];
    }

    private void underwater(class_2826 section, int x, int y0, int z, int h, int water, SurfaceGenerator.Surface s) {
        // depth is zero or negative when the water does not stand above ground, and the method
        // then does nothing.
        int depth = water - h;
        int lx = x & 15;
        int lz = z & 15;
        if (depth <= 0) {
            return;
        }
        class_6880<class_1959> biome = s.biome();
        // Hashing on the water level rather than h keeps underwater rolls separate from dry-ground
        // rolls at the same spot.
        long r = gen.mix(x, water, z);
        int roll = Math.floorMod(r, 1000);
        boolean swampy = biome.method_40225(class_1972.field_9471) || biome.method_40225(class_1972.field_38748);
        boolean river = biome.method_40225(class_1972.field_9438);
        // Lily pads go one block above the water line: on 7% of shallow swampy columns (depth up
        // to 3) and 1.2% of shallow river columns (depth up to 2).
        if ((swampy && depth <= 3 && roll < 70) || (river && depth <= 2 && roll < 12)) {
            plant(section, lx, water + 1 - y0, lz, state(class_2246.field_10588));
        }
        boolean warm = biome.method_40225(class_1972.field_9408);
        boolean lukewarm = biome.method_40225(class_1972.field_9441) || biome.method_40225(class_1972.field_9439);
        boolean sea = warm || lukewarm
                || biome.method_40225(class_1972.field_9423) || biome.method_40225(class_1972.field_9446)
                || biome.method_40225(class_1972.field_9467) || biome.method_40225(class_1972.field_9470);
        // This section-local y may be negative or 16 and above, and replaceWater then skips the
        // write.
        int y = h + 1 - y0;
        // Coral reefs grow in patches rather than everywhere on the seabed;
        // only open water is covered, never columns in sheltered bays.
        if (warm && depth >= 3 && depth <= 24
                && Math.floorMod(gen.mix(x >> 2, 0x52454546L, z >> 2), 100) < 40
                && openWater(x, z, water)) {
            // One colour per 8x8 cell indexes all three coral tables, so a block and its top coral
            // match. Coral blocks stack 1 to 3 high, capped at depth-2. For example, depth 3 gives
            // one block, a coral above it and water over that.
            int color = Math.floorMod(gen.mix(x >> 3, 4411218L, z >> 3), 5);
            int blocks = Math.min(depth - 2, 1 + Math.floorMod(r >>> 12, 3));
            for (int k = 0; k < blocks; k++) {
                replaceWater(section, lx, y + k, lz, CORAL_BLOCKS[color]);
            }
            // 70% of reef columns get a coral or fan on top, chosen by bit 16.
            if (roll < 700) {
                replaceWater(section, lx, y + blocks, lz, (r >>> 16 & 1) == 0 ? CORALS[color] : CORAL_FANS[color]);
            }
        } else if (sea && !warm && depth >= 5 && depth <= 40 && roll < 60) {
            // Oceans other than warm ones carry kelp.
            int length = Math.min(depth - 1, 2 + Math.floorMod(r >>> 20, depth - 2));
            for (int k = 0; k < length; k++) {
                replaceWater(section, lx, y + k, lz, k == length - 1 ? KELP : KELP_PLANT);
            }
        } else if (depth <= 60) {
            if ((sea || river || swampy) && depth >= 2 && roll < 360) {
                // Seagrass, with some tall seagrass in deeper water.
                if (depth >= 3 && roll % 5 == 0) {
                    class_2680 tall = state(class_2246.field_10238);
                    replaceWater(section, lx, y, lz, tall);
                    replaceWater(section, lx, y + 1, lz,
                            tall.method_11657(class_2320.field_10929, class_2756.field_12609));
                } else {
                    replaceWater(section, lx, y, lz, SEAGRASS);
                }
            } else if (warm && depth >= 2 && roll < 440
                    && Math.floorMod(gen.mix(x >> 4, 1346978635L, z >> 4), 16) == 0) {
                // Sea pickles in rare warm-ocean patches.
                replaceWater(section, lx, y, lz, state(class_2246.field_10476)
                        .method_11657(class_2472.field_11472, 1 + (int) (r >>> 20 & 3)));
            }
        }
    }

    /** Whether this spot lies in open water: on rings of 100 and 700 blocks,
     *  at least six of eight samples must share its water level over lower
     *  ground. Results are cached per 4x4 cell. */
    private final ConcurrentHashMap<Long, Boolean> openWater = new ConcurrentHashMap<>();

    private boolean openWater(int x, int z, int water) {
        // The 4x4 cell x goes in the high 32 bits and z in the low 32, mixed into one key. The
        // water argument is not part of the key.
        long key = HashCommon.mix((long) (x >> 2) << 32 | (z >> 2) & 0xFFFFFFFFL);
        Boolean known = openWater.get(key);
        if (known != null) {
            return known;
        }
        // Sampling from the cell centre gives every block of the cell the same points. For
        // example, x=13 maps to 14.
        int cx = (x & ~3) + 2;
        int cz = (z & ~3) + 2;
        boolean open = true;
        // The 100-block ring is tested first, and the 700-block ring only if it passes.
        for (int radius = 100; radius <= 700 && open; radius += 600) {
            int same = 0;
            for (int k = 0; k < 8; k++) {
                // Eight directions lie 45 degrees apart, rounded to the nearest block.
                double angle = k * Math.PI / 4;
                int px = cx + (int) Math.round(Math.cos(angle) * radius);
                int pz = cz + (int) Math.round(Math.sin(angle) * radius);
                if (gen.waterY(px, pz) == water && gen.surfaceY(px, pz) < water) {
                    same++;
                }
            }
            open = same >= 6;
        }
        // Once the map passes 65536 entries it is emptied whole rather than trimmed. putIfAbsent
        // keeps the first result stored when threads race.
        if (openWater.size() > 65536) {
            openWater.clear();
        }
        openWater.putIfAbsent(key, open);
        return open;
    }

    static class_2680 leaves(SurfaceGenerator.Tree kind) {
        // A switch expression over an enum must cover every Tree constant, so a new kind needs a
        // case here. SPRUCE and SEQUOIA share leaves.
        return switch (kind) {
            case SPRUCE, SEQUOIA -> state(class_2246.field_9988);
            case BIRCH -> state(class_2246.field_10539);
            case OAK -> state(class_2246.field_10503);
            case JUNGLE -> state(class_2246.field_10335);
            case ACACIA -> state(class_2246.field_10098);
            case MANGROVE -> state(class_2246.field_37551);
            case DARK_OAK -> state(class_2246.field_10035);
            case CHERRY -> state(class_2246.field_42731);
            case AZALEA -> state(class_2246.field_28673);
        };
    }

    // Writes one tree block: kind 0 only replaces solid blocks without fluid,
    // kind 2 only air or replaceable blocks, other kinds always write.
    private static void put(class_2826 section, int lx, int ly, int lz, class_2680 state, byte kind) {
        class_2680 here = section.method_12254(lx, ly, lz);
        // The water flag is read before the write, because it later sets the new state's property.
        boolean water = here.method_27852(class_2246.field_10382);
        switch (kind) {
            case 0:
                // Kind 0 writes only onto a non-air cell whose fluid state is empty.
                if (!here.method_26215() && here.method_26227().method_15769()) {
                    break;
                }
                return;
            case 2:
                if (!here.method_26215() && !here.method_45474()) {
                    return;
                }
                // Kind 2 accepts a water cell only for states that carry property field_12508.
                if (water && !state.method_28498(class_2741.field_12508)) {
                    return;
                }
                break;
            default:
                break;
        }
        if (state.method_28498(class_2741.field_12508)) {
            // A state with this property placed where water stood gets true, and false elsewhere.
            state = state.method_11657(class_2741.field_12508, water);
        }
        section.method_12256(lx, ly, lz, state, false);
    }

    private static void plant(class_2826 section, int lx, int ly, int lz, class_2680 state) {
        // Writes only inside ly 0-15 and only into empty cells, so it never overwrites. lx and lz
        // are not checked, and callers pass values already masked with 15.
        if (ly >= 0 && ly < 16 && section.method_12254(lx, ly, lz).method_26215()) {
            section.method_12256(lx, ly, lz, state, false);
        }
    }

    private static void replaceWater(class_2826 section, int lx, int ly, int lz, class_2680 state) {
        // Same vertical clip as plant(), but it replaces only field_10382 cells. Underwater plants
        // and the ice layer therefore never overwrite ground or each other.
        if (ly >= 0 && ly < 16 && section.method_12254(lx, ly, lz).method_27852(class_2246.field_10382)) {
            section.method_12256(lx, ly, lz, state, false);
        }
    }
}
