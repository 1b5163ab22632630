/*
 * Evaluates cave carving from a registry lookup's density functions and noises, bound to a given
 * seed, in two stages. The constructor binds four registry density functions and six noises to a
 * random derived from the seed. corner samples five values at one lattice node, and callers fill a
 * grid of NX by NY by NZ such nodes. carved then trilinearly interpolates that grid to decide, per
 * block, whether the main density or the noodle test opens a cave, while noodle runs the noodle
 * test directly at one point without a grid.
 */
package io.lordalix.minecraft.cubic.gen;

import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_5216;
import net.minecraft.class_5321;
import net.minecraft.class_6574;
import net.minecraft.class_6677;
import net.minecraft.class_6731;
import net.minecraft.class_6910;
import net.minecraft.class_7225;
import net.minecraft.class_7871;
import net.minecraft.class_7887;
import net.minecraft.class_7924;

final class VanillaCaves {
    /**
     * Doubles stored per node, in this order: density, noodle toggle, noodle thickness and two
     * ridge values.
     */
    static final int VALUES = 5;
    /**
     * Node counts per axis; with cells of 4 by 8 by 4 blocks the grid spans 16 blocks on each
     * axis.
     */
    static final int NX = 5;
    static final int NY = 3;
    static final int NZ = 5;
    static final int NODES = NY * NZ * NX;

    /**
     * Density added per unit of level; below SURFACE_DENSITY, density returns early and only
     * entrances can carve.
     */
    private static final double DENSITY_PER_BLOCK = 0.156;
    private static final double SURFACE_DENSITY = 1.5625;

    /**
     * Shared by all instances and built once on first use; volatile lets the double-checked read
     * in registries see a fully built lookup.
     */
    private static volatile class_7225.class_7874 lookup;

    private final class_6910 entrances;
    private final class_6910 spaghetti2d;
    private final class_6910 roughness;
    private final class_6910 pillars;
    private final class_5216 layer;
    private final class_5216 cheese;
    private final class_5216 noodle;
    private final class_5216 noodleThickness;
    private final class_5216 noodleRidgeA;
    private final class_5216 noodleRidgeB;

    VanillaCaves(long seed) {
        class_7225.class_7874 registries = registries();
        class_7871<class_5216.class_5487> noises = registries.method_46762(class_7924.field_41244);
        class_6574 random = new class_6677(seed).method_38421();
        // Keeps each density function as it is but replaces every noise reference with one made
        // from the seeded random under that noise's own registry key; a noise with no key makes
        // orElseThrow fail.
        class_6910.class_6915 wire = new class_6910.class_6915() {
            public class_6910 apply(class_6910 self) {
                return self;
            }

            public class_6910.class_7270 method_42358(class_6910.class_7270 noise) {
                return new class_6910.class_7270(noise.comp_662(), class_6731.method_41127(noises, random, noise.comp_662().method_40230().orElseThrow()));
            }
        };

        class_7871<class_6910> functions = registries.method_46762(class_7924.field_41240);
        entrances = function(functions, "overworld/caves/entrances").method_40469(wire);
        spaghetti2d = function(functions, "overworld/caves/spaghetti_2d").method_40469(wire);
        roughness = function(functions, "overworld/caves/spaghetti_roughness_function").method_40469(wire);
        pillars = function(functions, "overworld/caves/pillars").method_40469(wire);
        // These six noises are sampled directly by corner and density rather than through a
        // density function.
        layer = class_6731.method_41127(noises, random, class_6731.field_35413);
        cheese = class_6731.method_41127(noises, random, class_6731.field_35414);
        noodle = class_6731.method_41127(noises, random, class_6731.field_35367);
        noodleThickness = class_6731.method_41127(noises, random, class_6731.field_35368);
        noodleRidgeA = class_6731.method_41127(noises, random, class_6731.field_35369);
        noodleRidgeB = class_6731.method_41127(noises, random, class_6731.field_35370);
    }

    private static class_7225.class_7874 registries() {
        class_7225.class_7874 provider = lookup;
        if (provider == null) {
            synchronized (VanillaCaves.class) {
                // The second null check under the lock stops two threads from both building the
                // lookup.
                if (lookup == null) lookup = class_7887.method_46817();
                provider = lookup;
            }
        }
        return provider;
    }

    /**
     * Resolves a named entry in the density function registry and unwraps its value.
     */
    private static class_6910 function(class_7871<class_6910> functions, String name) {
        return functions.method_46747(class_5321.method_29179(class_7924.field_41240, class_2960.method_60656(name))).comp_349();
    }

    /**
     * Fills into[at] to into[at + 4] for one node. A negative level skips all sampling: density is
     * 0.156 per level, so -2 gives -0.312, which carved always reads as open, and the noodle
     * toggle is -1.
     */
    void corner(double[] into, int at, int x, int y, int z, int level) {
        if (level < 0) {
            into[at] = DENSITY_PER_BLOCK * level;
            into[at + 1] = -1.0;
            into[at + 2] = 0.0;
            into[at + 3] = 0.0;
            into[at + 4] = 0.0;
            return;
        }
        into[at] = density(x, y, z, level);
        // Outside y -60 to 320 the noodle toggle is -1, so carved never opens noodles there, and
        // the remaining values are zeroed.
        if (y < -60 || y >= 321) {
            into[at + 1] = -1.0;
            into[at + 2] = 0.0;
            into[at + 3] = 0.0;
            into[at + 4] = 0.0;
            return;
        }
        into[at + 1] = noodle.method_27406(x, y, z);
        into[at + 2] = -0.075 + -0.025 * noodleThickness.method_27406(x, y, z);
        into[at + 3] = noodleRidgeA.method_27406(x * 2.6666666666666665, y * 2.6666666666666665, z * 2.6666666666666665);
        into[at + 4] = noodleRidgeB.method_27406(x * 2.6666666666666665, y * 2.6666666666666665, z * 2.6666666666666665);
    }

    /**
     * Below SURFACE_DENSITY only entrances carve. For example, level 10 gives 1.56 and returns
     * min(1.56, 5 * entrance), while level 11 gives 1.716 and takes the full path.
     */
    private double density(int x, int y, int z, int level) {
        class_6910.class_6914 point = new class_6910.class_6914(x, y, z);
        double terrain = DENSITY_PER_BLOCK * level;
        double entrance = entrances.method_40464(point);
        if (terrain < SURFACE_DENSITY) return Math.min(terrain, 5.0 * entrance);
        double layered = layer.method_27406(x, 8.0 * y, z);
        // The last clamp shrinks as terrain grows: at 1.716 it adds 1.5 - 1.098 = 0.402, and it
        // reaches 0 at terrain 2.34375.
        double caverns = 4.0 * layered * layered + class_3532.method_15350(0.27 + cheese.method_27406(x, 0.6666666666666666 * y, z), -1.0, 1.0) + class_3532.method_15350(1.5 - 0.64 * terrain, 0.0, 0.5);
        // The cave value is the lowest of caverns, entrances and the 2D spaghetti plus roughness;
        // pillars under 0.03 are ignored, and otherwise they can only raise the value, which
        // removes carving where it was negative.
        double carved = Math.min(Math.min(caverns, entrance), spaghetti2d.method_40464(point) + roughness.method_40464(point));
        double pillar = pillars.method_40464(point);
        return pillar < 0.03 ? carved : Math.max(carved, pillar);
    }

    /**
     * Samples one node at level 0 and applies carved's noodle formula directly, returning 64 when
     * the toggle is negative; a result below 0 means a noodle opening.
     */
    double noodle(int x, int y, int z) {
        double[] densities = new double[VALUES];
        corner(densities, 0, x, y, z, 0);
        return densities[1] < 0.0 ? 64.0 : densities[2] + 1.5 * Math.max(Math.abs(densities[3]), Math.abs(densities[4]));
    }

    // Grid is laid out y-major, then z, then x, with VALUES doubles per node
    static boolean carved(double[] grid, int x, int y, int z) {
        // x, z and y must each be 0..15 so the upper corners stay inside the 5 by 3 by 5 grid. For
        // example, x 5, y 9, z 2 gives node (1, 1, 0), fractions 0.25, 0.125 and 0.5, and c000 =
        // ((1 * 5 + 0) * 5 + 1) * 5 = 130.
        int ix = x >> 2;
        int iy = y >> 3;
        int iz = z >> 2;
        double tx = (x & 3) / 4.0;
        double ty = (y & 7) / 8.0;
        double tz = (z & 3) / 4.0;
        int c000 = ((iy * NZ + iz) * NX + ix) * VALUES;
        int c100 = c000 + VALUES;
        // Steps to the next layer in y; the c001 group below steps to the next row in z.
        int c010 = c000 + NX * NZ * VALUES;
        int c110 = c010 + VALUES;
        int c001 = c000 + NX * VALUES;
        int c101 = c001 + VALUES;
        int c011 = c010 + NX * VALUES;
        int c111 = c011 + VALUES;
        // A negative interpolated density carves outright; otherwise a negative toggle rules out
        // noodles before the thickness and ridge terms are blended.
        if (lerp(grid, 0, tx, ty, tz, c000, c100, c010, c110, c001, c101, c011, c111) < 0.0) return true;
        if (lerp(grid, 1, tx, ty, tz, c000, c100, c010, c110, c001, c101, c011, c111) < 0.0) return false;
        double ridgeA = lerp(grid, 3, tx, ty, tz, c000, c100, c010, c110, c001, c101, c011, c111);
        double ridgeB = lerp(grid, 4, tx, ty, tz, c000, c100, c010, c110, c001, c101, c011, c111);
        return lerp(grid, 2, tx, ty, tz, c000, c100, c010, c110, c001, c101, c011, c111) + 1.5 * Math.max(Math.abs(ridgeA), Math.abs(ridgeB)) < 0.0;
    }

    /**
     * Blends one of the five fields at the eight corners, passed with x varying fastest, then y,
     * then z, to match tx, ty and tz.
     */
    private static double lerp(double[] grid, int field, double tx, double ty, double tz, int c000, int c100, int c010, int c110, int c001, int c101, int c011, int c111) {
        return class_3532.method_16438(tx, ty, tz, grid[c000 + field], grid[c100 + field], grid[c010 + field], grid[c110 + field], grid[c001 + field], grid[c101 + field], grid[c011 + field], grid[c111 + field]);
    }

}
