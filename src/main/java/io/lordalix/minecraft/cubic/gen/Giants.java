package io.lordalix.minecraft.cubic.gen;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Random;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_2680;

/**
 * Giant trees built as fixed block shapes: a sequoia with a fluted, buttressed trunk and
 * clustered crown, and a fir or redwood spire with whorls of drooping boughs. Each kind
 * has a fixed set of variants grown from fixed seeds.
 */
final class Giants {
    /**
     * A kind indexes BARK, FURROW and shapes, so only 0, 1 and 2 are valid.
     */
    static final int SEQUOIA = 0, REDWOOD = 1, FIR = 2;
    private static final int VARIANTS = 12;

    private static final class_2680 LEAVES =
            class_2246.field_9988.method_9564().method_11657(class_2397.field_11200, true);
    private static final class_2680 PODZOL = class_2246.field_10520.method_9564();
    private static final class_2680 COARSE_DIRT = class_2246.field_10253.method_9564();

    /** The bark block of each kind. */
    private static final class_2680[] BARK = {
            class_2246.field_37549.method_9564(), class_2246.field_37549.method_9564(),
            class_2246.field_10155.method_9564()
    };
    /** The block of each kind for the deep grooves between the trunk's flutes. */
    private static final class_2680[] FURROW = {
            class_2246.field_10155.method_9564(), class_2246.field_10155.method_9564(),
            class_2246.field_10178.method_9564()
    };

    private static final TreeShape[][] shapes = new TreeShape[3][];
    private static final VarHandle SLOT = MethodHandles.arrayElementVarHandle(TreeShape[][].class);

    /** The variant shapes of a kind, built once and cached. */
    static TreeShape[] shapes(int kind) {
        // The lock is taken only when a kind is unbuilt, and the slot is read again inside it so
        // that only one thread builds a kind.
        TreeShape[] s = (TreeShape[]) SLOT.getAcquire(shapes, kind);
        if (s == null) synchronized (shapes) {
            s = shapes[kind];
            if (s == null) {
                s = new TreeShape[VARIANTS];
                // Seeds depend only on kind and index, so the twelve variants come out the same on
                // every run. Any change to the order or number of random draws in the builders
                // changes every variant.
                for (int i = 0; i < VARIANTS; i++)
                    s[i] = grow(399911L * (kind + 1) + i * -7046029254386353131L, kind);
                SLOT.setRelease(shapes, kind, s);
            }
        }
        return s;
    }

    /** One tree of the given kind with its ground litter, clipped to 16 blocks around the trunk and below y 98. */
    static TreeShape grow(long seed, int kind) {
        Giants g = new Giants(seed, kind);
        double foot = kind == SEQUOIA ? g.sequoia() : g.spire(kind == REDWOOD);
        // The ground disc is laid before clipping, so it is clipped to 16 blocks as well.
        g.duff(foot);
        // This clips by square distance: a block goes if its x or z is more than 16 from the
        // trunk, or if its y is 98 or higher.
        g.blocks.keySet().removeIf(k -> Math.max(Math.abs(class_2338.method_10061(k)),
                Math.abs(class_2338.method_10083(k))) > 16 || class_2338.method_10071(k) >= 98);
        return new TreeShape(g.blocks, 0f);
    }

    // ---

    private final Long2ObjectOpenHashMap<class_2680> blocks = new Long2ObjectOpenHashMap<>();
    private final Random random;
    private final int salt;
    private final class_2680 bark, furrow;

    private Giants(long seed, int kind) {
        random = new Random(seed);
        // This keeps seed bits 20 to 51 so that each tree's leaf noise differs.
        salt = (int) (seed >>> 20);
        bark = BARK[kind];
        furrow = FURROW[kind];
    }

    /** The trunk radius at height y. */
    private interface Radius { double at(double y); }

    /**
     * A sequoia: a fluted, buttressed trunk, limbs spread round the crown by the golden
     * angle with leaf clusters along them, a cap on top and a few bare stubs below the crown.
     * Returns the trunk's base radius.
     */
    private double sequoia() {
        // The height is 72 to 94, the base radius 3.5 to 4.6, and the crown starts at 40 to 49% of
        // the height.
        int height = 72 + random.nextInt(23);
        double girth = 3.5 + random.nextDouble() * 1.1;
        int crown = (int) (height * (0.40 + random.nextDouble() * 0.09));
        double spread = 10 + random.nextDouble() * 2;
        double shape = 0.32; // flute depth
        int flutes = 7 + random.nextInt(3);          // 7 to 9 flutes
        double phase = random.nextDouble() * Math.PI * 2;
        // This is the radius where the crown starts, so both branches of house meet there. For
        // example, girth 4 and a crown at 0.45 of the height give 4 × 0.68 = 2.72. Above that
        // point the trunk narrows to 1.1 at the top.
        double shoulder = girth * (1 - 0.32 * ((double) crown / height) / 0.45);
        Radius house = y -> {
            double y01 = y / height, crown01 = (double) crown / height;
            return y01 < crown01
                    ? girth * (1 - 0.32 * y01 / 0.45)
                    : shoulder + (1.1 - shoulder) * Math.pow((y01 - crown01) / (1 - crown01), 1.25);
        };
        // This passes 5 to 7 buttresses, roots up to y 7 to 9, and a flare of 1.8 to 2.6, with
        // straight flutes.
        trunk(height, house, flutes, phase, shape, 5 + random.nextInt(3), 7 + random.nextInt(3), 1.8 + random.nextDouble() * 0.8, 0);

        int limbs = 15 + random.nextInt(5);
        int top = height - 7;
        double compass = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < limbs; i++) {
            // step01 stays in [0, 1) and rises with i, so limbs climb the crown in order.
            double step01 = (i + random.nextDouble() * 0.6) / limbs;
            double y = crown + step01 * (top - crown);
            compass += 2.39996 + (random.nextDouble() - 0.5) * 0.5; // golden angle: even spread
            // Limbs start one block inside the trunk surface so they join the bark.
            double start = house.at(y) - 1;
            // Every limb reaches at least 4 blocks past its start, so steps is always at least 8.
            double length = Math.max(start + 4, spread * dome(step01) * (0.72 + random.nextDouble() * 0.28));
            double rise = length * (0.35 + random.nextDouble() * 0.40);
            double dx = Math.cos(compass), dz = Math.sin(compass);
            // Two path points per block of length leave no gaps in the line.
            int steps = (int) (length * 2);
            double[][] path = new double[steps + 1][];
            for (int s = 0; s <= steps; s++) {
                double u = (double) s / steps;
                double h = start + (length - start) * u;
                // The limb sags by up to 0.6 at its middle and curves up by rise toward the tip.
                path[s] = new double[] { h * dx, y + rise * u * u - 0.6 * Math.sin(u * Math.PI), h * dz };
            }
            // Long limbs are thicker at the base.
            limb(path, length > 7 ? 1.25 : 0.7);
            double[] tip = path[steps];
            double[] mid = path[(int) (steps * 0.55)];
            // The tip cluster stays within 15.4 blocks of the trunk.
            double r = Math.min(length > 6 ? 3.9 + random.nextDouble() * 1.3 : 3.0 + random.nextDouble() * 0.8,
                    15.4 - length);
            billow(tip[0], tip[1] + 1.5, tip[2], r, r * 0.85, 0.5, 0.22, 3.2);
            // These are drawn even when the middle cluster is skipped, which keeps the random
            // sequence independent of limb length.
            double rm = 3.0 + random.nextDouble();
            double mx = (random.nextDouble() - 0.5) * 2, mz = (random.nextDouble() - 0.5) * 2;
            if (length > 6.5) {
                billow(mid[0] + mx, mid[1] + 2, mid[2] + mz, rm, rm * 0.85, 0.5, 0.22, 3.2);
            }
            if (step01 > 0.45) { // a cluster beside the limb's base
                double rs = 2.8;
                double a = compass + 1.3;
                billow(Math.cos(a) * (start + 2.5), y + 2, Math.sin(a) * (start + 2.5), rs, 2.2, 0.6, 0.22, 3.2);
            }
            // Sometimes a side branch forking off the limb, with its own cluster.
            if (random.nextBoolean()) {
                double a2 = compass + (random.nextBoolean() ? 1 : -1) * (0.7 + random.nextDouble() * 0.5);
                double reach = length * 0.72;
                // The fork runs in 9 points from 45% along the limb. It ends 0.72 of the limb's
                // length out, one block above the tip.
                double[][] branch = new double[9][];
                double[] from = path[(int) (steps * 0.45)];
                for (int s = 0; s < 9; s++) {
                    double u2 = (double) s / 8;
                    branch[s] = new double[] {
                            from[0] + (reach * Math.cos(a2) - from[0]) * u2,
                            from[1] + (tip[1] - from[1] + 1.0) * u2,
                            from[2] + (reach * Math.sin(a2) - from[2]) * u2 };
                }
                limb(branch, 0.6);
                double rb = 2.8 + random.nextDouble() * 0.9;
                billow(branch[8][0], branch[8][1] + 1.0, branch[8][2], rb, rb * 0.85, 0.5, 0.22, 3.2);
            }
        }
        // A cap on top and a few clusters just below it.
        double cap = 4.6 + random.nextDouble();
        billow(0, height - 4, 0, cap, 4.4, 0.7, 0.20, 3.2);
        for (int i = 0; i < 3; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 2.5 + random.nextDouble() * 1.5;
            double size = 3.8 + random.nextDouble();
            billow(r * Math.cos(a), height - 9 - random.nextDouble() * 3, r * Math.sin(a),
                    size, 3.0, 0.5, 0.22, 3.2);
        }

        // Short bare stubs below the crown.
        for (int i = 2 + random.nextInt(3); i > 0; i--) {
            // This gives a stub height from crown/2 up to about crown − 4. The max keeps the
            // nextInt bound positive.
            int y = crown / 2 + random.nextInt(Math.max(1, crown / 2 - 4));
            double a = random.nextDouble() * Math.PI * 2;
            double start = house.at(y) - 1;
            double length = 2.5 + random.nextDouble() * 2.0;
            int steps = (int) (length * 2);
            double[][] path = new double[steps + 1][];
            for (int s = 0; s <= steps; s++)
                path[s] = new double[] { (start + s * 0.5) * Math.cos(a), y + s * 0.15, (start + s * 0.5) * Math.sin(a) };
            limb(path, 0.6);
        }
        return girth;
    }

    /** Relative limb reach along the crown: rising, level, then falling off toward the top. */
    private static double dome(double u) {
        // Reach rises from 0.62 to 1 over the first 22%, holds to 58%, then falls along a quarter
        // ellipse to 0.08. For example, u = 0.79 gives 0.88. The pieces meet at 0.22 and 0.58.
        if (u < 0.22) return 0.62 + 0.38 * (u / 0.22);
        if (u < 0.58) return 1;
        double v = (u - 0.58) / 0.42;
        return Math.sqrt(Math.max(0, 1 - v * v)) * 0.92 + 0.08;
    }

    // ---

    /**
     * A fir or redwood: a tapering fluted trunk with whorls of drooping boughs that carry
     * flat leaf pads, ending in a narrow leafy tip. Returns the trunk's base radius.
     */
    private double spire(boolean redwood) {
        // The height is 64 to 92, and the base radius is 2.7 to 3.5 for redwood or 2.3 to 3.1 for
        // fir.
        int height = 64 + random.nextInt(29);
        double base = (redwood ? 2.7 : 2.3) + random.nextDouble() * 0.8;
        int branchFrom = (int) (height * (0.30 + random.nextDouble() * 0.12));
        double crown = 8 + random.nextDouble() * 2.2;
        double taper = redwood ? 0.02 : 0.0; // flutes twist slightly on redwoods
        int flutes = 5 + random.nextInt(3);
        double phase = random.nextDouble() * Math.PI * 2;
        Radius lord = y -> base + (0.7 - base) * Math.pow(y / height, 1.15);
        trunk(height - 3, lord, flutes, phase, 0.28, 4 + random.nextInt(3), 5, 1.3 + random.nextDouble() * 0.5, taper);

        double compass = random.nextDouble() * Math.PI * 2;
        // Whorls sit further apart in the lowest part of the crown.
        double u;
        // u is declared outside the loop so the step can read the value set for the whorl just
        // placed. That step is 3 to 5 blocks.
        for (int y = branchFrom; y < height - 7; y += 3 + (random.nextBoolean() ? 1 : 0) + (u < 0.3 ? 1 : 0)) {
            // u stays in [0, 1) because y ends 7 below the top.
            u = (double) (y - branchFrom) / (height - branchFrom);
            int count = u > 0.5 ? 3 : 4;
            for (int i = 0; i < count; i++) {
                double a = compass + i * Math.PI * 2 / count + (random.nextDouble() - 0.5) * 0.6;
                // The skip comes after the angle draw, so a missing bough does not shift its
                // neighbours' angles.
                if (random.nextDouble() < 0.10) continue;
                double start = lord.at(y) - 1;
                double length = 2.6 + start + crown * Math.pow(1 - u, 0.85) * (0.6 + random.nextDouble() * 0.4);
                // In the lowest 12% of the crown, boughs keep only 60 to 100% of their outward
                // length.
                if (u < 0.12) length = start + (length - start) * (0.6 + random.nextDouble() * 0.4);
                double droop = 0.10 + random.nextDouble() * 0.18;
                int steps = (int) (length * 2);
                double[][] path = new double[steps + 1][];
                for (int s = 0; s <= steps; s++) {
                    double t = (double) s / steps;
                    double h = start + (length - start) * t;
                    // The sag is deepest at about t = 0.59, and the tip lifts by 0.8.
                    path[s] = new double[] { h * Math.cos(a), y - droop * (length - start) * Math.sin(t * Math.PI * 0.85) + 0.8 * t * t, h * Math.sin(a) };
                }
                limb(path, 0.7);
                // Leaf pads at the tip and two points along the bough, within 15.6 blocks of the trunk.
                for (int pad = 0; pad < 3; pad++) {
                    double[] q = path[(int) (steps * (pad == 0 ? 1.0 : pad == 1 ? 0.62 : 0.3))];
                    double reach = Math.hypot(q[0], q[2]);
                    double run = (2.0 + length * 0.22) * (pad == 0 ? 1.0 : pad == 1 ? 0.9 : 0.7) * (0.85 + random.nextDouble() * 0.3);
                    // Pads stay within 15.6 blocks horizontally, inside the 16-block clip.
                    double r = Math.min(run, 15.6 - reach);
                    if (r < 1.2 || (pad == 2 && reach < start + 2.8)) continue; // skip tiny pads and the inner pad near the trunk
                    billow(q[0], q[1] + 0.6, q[2], r, 1.6, 0.7, 0.38, 2.4);
                }
            }
            compass += 0.9 + random.nextDouble() * 0.5; // turn each whorl against the last
        }
        for (int y = height - 9; y <= height; y++) { // a narrow leafy tip
            // The radius shrinks from 3.2 at height − 9 to 0.6 at the top.
            double r = 0.6 + (2.6) * (height - y) / 9.0;
            billow(0, y, 0, r, 0.9, 1, 0.25, 2);
        }
        return base;
    }

    // ---

    /** A fluted trunk with root buttresses flaring at the base; deep grooves get the furrow block. */
    private void trunk(int height, Radius radius, int flutes, double phase, double shape, int buttress, int rootTo, double flare, double taper) {
        for (int y = 0; y < height; y++) {
            double r = radius.at(y);
            // The scan reaches past the widest possible wall, r + shape + flare, when shape is at
            // most 1.
            int reach = (int) Math.ceil(r + flare + 1);
            for (int dz = -reach; dz <= reach; dz++) {
                for (int dx = -reach; dx <= reach; dx++) {
                    double d = Math.hypot(dx, dz);
                    double theta = Math.atan2(dz, dx);
                    // This sets the flute count around the trunk, turned by phase and twisted by
                    // taper per block.
                    double wave = Math.sin(flutes * theta + phase + y * taper);
                    double wall = r + shape * wave;
                    if (y < rootTo) {
                        // Buttresses widen the trunk toward the ground.
                        double grip = Math.pow(Math.max(0, Math.cos(buttress * (theta - phase))), 3);
                        // s falls from 1 at ground to 0 at rootTo, so the flare fades
                        // quadratically. At y 0 it adds 0.25 to 1 times flare.
                        double s = 1 - y / (double) rootTo;
                        wall += flare * s * s * (0.25 + 0.75 * grip);
                    }
                    if (d > wall) continue;
                    // Outer blocks in the deepest grooves of a thick trunk are furrows.
                    blocks.put(class_2338.method_10064(dx, y, dz),
                            wave < -0.72 && d > wall - 1.05 && r > 2.2 ? furrow : bark);
                }
            }
        }
    }

    /** A branch along the path, tapering from the given thickness to a single block line. */
    private void limb(double[][] path, double thick0) {
        for (int s = 0; s < path.length; s++) {
            // The radius runs linearly from thick0 at the first point to 0.5 at the last. The max
            // guards a one-point path.
            double r = thick0 + (0.5 - thick0) * s / Math.max(1, path.length - 1);
            int cx = (int) Math.round(path[s][0]), cy = (int) Math.round(path[s][1]), cz = (int) Math.round(path[s][2]);
            if (r < 0.8) {
                wood(cx, cy, cz);
                continue;
            }
            int ri = (int) Math.ceil(r);
            for (int dy = -ri; dy <= ri; dy++)
                for (int dz = -ri; dz <= ri; dz++)
                    for (int dx = -ri; dx <= ri; dx++)
                        if (dx * dx + dy * dy + dz * dz <= r * r + 0.3) wood(cx + dx, cy + dy, cz + dz);
        }
    }

    /** Places bark above ground, leaving any furrow block already there. */
    private void wood(int x, int y, int z) {
        // Below y 0 only the ground disc at y −1 may be written.
        if (y < 0) return;
        long key = class_2338.method_10064(x, y, z);
        // Limbs overwrite leaves but never the trunk's furrows.
        if (blocks.get(key) != furrow) blocks.put(key, bark);
    }

    /** An irregular blob of leaves: radial falloff, a flatter underside, noise eating the rim. */
    private void billow(double cx, double cy, double cz, double rh, double rv, double flat, double bite, double scale) {
        // The underside radius is at least 0.8.
        double lo = Math.max(0.8, rv * flat);
        int ix = (int) Math.round(cx), iy = (int) Math.round(cy), iz = (int) Math.round(cz);
        // Noise can push the surface past the radius by up to bite, so the scan gets 2 extra
        // blocks.
        int reach = (int) rh + 2;
        for (int y = -(int) Math.ceil(lo) - 1; y <= (int) Math.ceil(rv) + 1; y++)
            for (int dz = -reach; dz <= reach; dz++)
                for (int dx = -reach; dx <= reach; dx++) {
                    int x = ix + dx, by = iy + y, z = iz + dz;
                    if (by < 1) continue; // no leaves at ground level or below
                    double qx = (x - cx) / rh, qz = (z - cz) / rh;
                    double qy = (by - cy) / (by >= cy ? rv : lo);
                    // putIfAbsent keeps wood already placed under the leaves.
                    if (qx * qx + qz * qz + qy * qy + bite * noise(x / scale, by / scale, z / scale) <= 1)
                        blocks.putIfAbsent(class_2338.method_10064(x, by, z), LEAVES);
                }
    }

    // ---

    /** A ragged disc of podzol and some coarse dirt in the ground under the trunk. */
    private void duff(double foot) {
        int reach = (int) Math.ceil(foot + 5);
        for (int dz = -reach; dz <= reach; dz++)
            for (int dx = -reach; dx <= reach; dx++) {
                // The edge radius varies per cell between foot + 3 and foot + 5.
                if (Math.hypot(dx, dz) > foot + 5 - random.nextDouble() * 2) continue;
                // About one cell in six gets coarse dirt.
                blocks.put(class_2338.method_10064(dx, -1, dz), random.nextInt(6) == 0 ? COARSE_DIRT : PODZOL);
            }
    }

    // ---

    /** Smooth 3D value noise on a hashed lattice. */
    private double noise(double x, double y, double z) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = x - x0, fy = y - y0, fz = z - z0;
        // Smoothstep 3f² − 2f³ makes the blend flat at lattice points.
        fx *= fx * (3 - 2 * fx); fy *= fy * (3 - 2 * fy); fz *= fz * (3 - 2 * fz);
        double v = 0;
        for (int i = 0; i < 8; i++) {
            int dx = i & 1, dy = (i >> 1) & 1, dz = i >> 2;
            v += (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz)
                    * corner(x0 + dx, y0 + dy, z0 + dz);
        }
        return v;
    }

    private double corner(int x, int y, int z) {
        // int overflow wraps here as part of the hash.
        int h = x * 374761393 + y * 668265263 + z * 2147483647 + salt * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The low 16 bits map to −1..1, so noise stays within that range.
        return ((h ^ (h >>> 16)) & 0xffff) / 32767.5 - 1;
    }
}
