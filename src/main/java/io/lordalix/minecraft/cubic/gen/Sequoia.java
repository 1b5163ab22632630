package io.lordalix.minecraft.cubic.gen;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2465;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

/**
 * Generated sequoia redwoods, 70-94 blocks tall: a tapering trunk with a
 * rippled outline and a flared root base, bare branch stubs low on the trunk,
 * a crown of leafy limbs from roughly half height up, and a podzol litter bed.
 *
 * <p>A pool of a dozen variants is pre-grown from fixed seeds.
 */
final class Sequoia {
    /**
     * Upper bound on the height of any variant, foliage included.
     */
    static final int TALLEST = 98;

    private static final int VARIANTS = 12;

    private static final class_2680 LOG = class_2246.field_37545.method_9564();
    private static final class_2680 LEAVES = class_2246.field_9988.method_9564();
    private static final class_2680 PODZOL = class_2246.field_10520.method_9564();
    private static final class_2680 COARSE_DIRT = class_2246.field_10253.method_9564();

    private static volatile TreeShape[] shapes;

    private Sequoia() {
    }

    /**
     * The array is filled locally and only then written to the volatile field, so no thread sees a
     * partly filled pool. Two threads may both grow it, but fixed seeds make the results the same.
     */
    static TreeShape[] shapes() {
        TreeShape[] made = shapes;

        if (made == null) {
            made = new TreeShape[VARIANTS];

            for (int i = 0; i < VARIANTS; i++) {
                made[i] = grow(3075105574L + (long) i * -7046029254386353131L);
            }

            shapes = made;
        }

        return made;
    }

    /**
     * Trunk radius at a height: tapering up the bole, with a flared root base
     * near the ground.
     */
    private static double radius(double base, int height, double y) {
        // For base 3.5, height 80 and y = 40: 0.5^1.1 ≈ 0.467, so r ≈ 3.5 × 0.664 ≈ 2.32. At the
        // top r shrinks to 0.28 × base.
        double r = base * (1 - 0.72 * Math.pow(y / height, 1.1));

        // Flared root base: wide near the ground, gone by five blocks up.
        if (y < 5) {
            // This adds 1.7 at y = 0 and 0.425 at y = 2.5.
            r += 1.7 * Math.pow(1 - y / 5, 2);
        }

        return r;
    }

    /**
     * Relative reach of the crown limbs at normalised crown height {@code u}:
     * growing up to {@code u = 0.3}, then rounding off along an ellipse.
     */
    private static double crown(double u) {
        if (u < 0.3) {
            // This rises from 0.55 at u = 0 to 1.0 at u = 0.3, meeting the ellipse there (k = 0).
            // The ellipse only reaches 0 at u = 1.15, so limbs keep some reach up to the crown
            // top.
            return 0.55 + 0.45 * u / 0.3;
        }

        double k = (u - 0.3) / 0.85;

        return Math.sqrt(Math.max(0.0, 1 - k * k));
    }

    static TreeShape grow(long seed) {
        class_5819 random = class_5819.method_43049(seed);

        // Heights run from 70 to 94. The highest leaf sits at height + 3 (the tip clump above a
        // branch capped at height - 1), at most 97, under TALLEST.
        int height = 70 + random.method_43048(25);
        double base = 3.0 + random.method_43058() * 1.4;

        int crownBase = (int) (height * (0.42 + random.method_43058() * 0.12));
        double widest = 8.5 + random.method_43058() * 3.5;
        double phase = random.method_43058() * Math.PI * 2;

        Long2ObjectOpenHashMap<class_2680> blocks = new Long2ObjectOpenHashMap<>();
        class_2680 upright = LOG.method_11657(class_2465.field_11459, class_2350.class_2351.field_11052);

        // The trunk: a disc of upright logs per layer, its rim rippled by a sine.
        for (int y = 0; y < height; y++) {
            double r = radius(base, height, y);
            // The extra half block covers the rim's +0.35 ripple.
            int reach = (int) Math.ceil(r + 0.5);

            for (int dz = -reach; dz <= reach; dz++) {
                for (int dx = -reach; dx <= reach; dx++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    double angle = Math.atan2(dz, dx);
                    // Seven lobes, with the phase shifting by y / 9 so the ripples twist up the
                    // trunk.
                    double rim = r + 0.35 * Math.sin(7 * angle + phase + y / 9.0);

                    if (d <= rim) {
                        blocks.put(class_2338.method_10064(dx, y, dz), upright);
                    }
                }
            }
        }

        // Bare branch stubs on the lower trunk, below the crown.
        int stubs = 3 + random.method_43048(4);

        for (int i = 0; i < stubs; i++) {
            // max keeps the bound at least 1. Stubs land from y = 12 up to crownBase - 3.
            int y = 12 + random.method_43048(Math.max(1, crownBase - 14));

            branch(blocks, random, base, height, y, random.method_43058() * Math.PI * 2,
                    radius(base, height, y) + 2 + random.method_43048(2), 0.3, false);
        }

        // The crown: from crownBase up, whorls of 3-4 leafy limbs that rise as
        // they reach out.
        for (double y = crownBase; y < height - 4; y += 1.8 + random.method_43058() * 1.4) {
            int count = 3 + random.method_43048(2);
            double start = random.method_43058() * Math.PI * 2;

            for (int i = 0; i < count; i++) {
                double angle = start + Math.PI * 2 * i / count + (random.method_43058() - 0.5);
                double u = (y - crownBase) / (height - crownBase);
                // Reach stays at least 2 past the trunk surface, so every limb shows outside the
                // bark.
                double reach = Math.max(radius(base, height, y) + 2,
                        widest * crown(u) * (0.75 + 0.25 * random.method_43058()));

                branch(blocks, random, base, height, (int) y, angle, reach, 0.35 + random.method_43058() * 0.45, true);
            }

            // One extra leaf clump beside the trunk, at a random angle.
            double around = random.method_43058() * Math.PI * 2;
            double r = radius(base, height, y) + 1;

            clump(blocks, random, (int) Math.round(r * Math.cos(around)), (int) y + 2,
                    (int) Math.round(r * Math.sin(around)), 2.4);
        }

        // The top: a small cap at the tip, and a wider lobe just below it.
        clump(blocks, random, 0, height - 1, 0, 3.2);
        clump(blocks, random, 0, height - 5, 0, 3.6);

        // A ragged disc of litter under the trunk: podzol with some coarse dirt.
        int litter = (int) Math.ceil(base + 5);

        for (int dz = -litter; dz <= litter; dz++) {
            for (int dx = -litter; dx <= litter; dx++) {
                double d = Math.sqrt(dx * dx + dz * dz);

                if (d > base + 5 - random.method_43058() * 2) {
                    continue;
                }

                blocks.put(class_2338.method_10064(dx, -1, dz), random.method_43048(6) == 0 ? COARSE_DIRT : PODZOL);
            }
        }

        leafDistances(blocks);

        return new TreeShape(blocks, 0.0F);
    }

    /**
     * One branch: a line of horizontal logs out from the trunk rim, rising by
     * {@code rise} per block. Leafy branches get foliage clumps along the way
     * and at the tip, and long leafy ones a doubled base.
     */
    private static void branch(Long2ObjectOpenHashMap<class_2680> blocks, class_5819 random, double base, int height,
                               int y, double angle, double reach, double rise, boolean leafy) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Starting half a block inside the surface joins the first log to the trunk.
        double start = radius(base, height, y) - 0.5;

        class_2680 log = LOG.method_11657(class_2465.field_11459,
                Math.abs(cos) > Math.abs(sin) ? class_2350.class_2351.field_11048 : class_2350.class_2351.field_11051);

        boolean thick = leafy && reach > 7;
        double nextClump = start + 2.5;
        int x = 0, z = 0, top = y;

        // Half-block steps keep the rounded path from skipping cells on diagonals.
        for (double s = start; s <= reach; s += 0.5) {
            x = (int) Math.round(s * cos);
            z = (int) Math.round(s * sin);
            top = (int) Math.round(y + (s - start) * rise);

            // No branch log reaches the trunk's height.
            if (top >= height) {
                break;
            }

            blocks.put(class_2338.method_10064(x, top, z), log);

            // Thick limbs get a second log above the first three blocks (s < start + 3).
            if (thick && s < start + 3) {
                blocks.put(class_2338.method_10064(x, top + 1, z), log);
            }

            if (leafy && s >= nextClump) {
                clump(blocks, random, x, top + 1, z, 2.2 + random.method_43058() * 1.0);
                nextClump = s + 1.8 + random.method_43058() * 1.2;
            }
        }

        if (leafy) {
            clump(blocks, random, x, top + 1, z, 3.0 + random.method_43058() * 0.6);
        }
    }

    /**
     * A flattened ellipsoid of leaves with a randomly thinned outer shell;
     * never replaces blocks already placed.
     */
    private static void clump(Long2ObjectOpenHashMap<class_2680> blocks, class_5819 random, int cx, int cy, int cz,
                              double radius) {
        int r = (int) Math.ceil(radius);
        int ry = (int) Math.ceil(radius * 0.6);

        for (int dy = -ry; dy <= ry; dy++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    // 0.36 is 0.6 squared, matching the vertical half-axis ry.
                    double k = (dx * (double) dx + dz * (double) dz) / (radius * radius)
                            + (dy * (double) dy) / (radius * radius * 0.36);

                    // In the outer shell (k > 0.6) about one cell in four is left empty.
                    if (k > 1.0 || (k > 0.6 && random.method_43048(4) == 0)) {
                        continue;
                    }

                    // putIfAbsent means leaves never overwrite logs or earlier leaves. Branch logs
                    // use put and do overwrite leaves.
                    blocks.putIfAbsent(class_2338.method_10064(cx + dx, cy + dy, cz + dz), LEAVES);
                }
            }
        }
    }

    /**
     * Sets each leaf's distance to the nearest log at or above y = 0; leaves
     * farther than six are removed.
     */
    private static void leafDistances(Long2ObjectOpenHashMap<class_2680> blocks) {
        Long2IntOpenHashMap distance = new Long2IntOpenHashMap();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();

        for (var entry : blocks.long2ObjectEntrySet()) {
            // Only class_2465 blocks at y >= 0 seed the search. Distance 0 marks a source.
            if (entry.getValue().method_26204() instanceof class_2465 && class_2338.method_10071(entry.getLongKey()) >= 0) {
                distance.put(entry.getLongKey(), 0);
                queue.enqueue(entry.getLongKey());
            }
        }

        while (!queue.isEmpty()) {
            long at = queue.dequeueLong();
            int next = distance.get(at) + 1;

            // Nothing is labelled beyond 6, so the search stops spreading there.
            if (next > 6) {
                continue;
            }

            for (class_2350 side : class_2350.values()) {
                long n = class_2338.method_10060(at, side);
                class_2680 there = blocks.get(n);

                // In breadth-first order the first visit is the shortest path, so a position
                // already in the map is never relabelled.
                if (there != null && there.method_26204() instanceof class_2397 && !distance.containsKey(n)) {
                    distance.put(n, next);
                    queue.enqueue(n);
                }
            }
        }

        // The fast iterator allows removal while iterating.
        ObjectIterator<Long2ObjectMap.Entry<class_2680>> entries = blocks.long2ObjectEntrySet().fastIterator();

        while (entries.hasNext()) {
            Long2ObjectMap.Entry<class_2680> entry = entries.next();

            if (!(entry.getValue().method_26204() instanceof class_2397)) {
                continue;
            }

            // Leaves the search never reached count as 7 and are dropped with the ones beyond six.
            int d = distance.getOrDefault(entry.getLongKey(), 7);

            if (d > 6) {
                entries.remove();
            } else {
                entry.setValue(entry.getValue().method_11657(class_2397.field_11199, d));
            }
        }
    }
}
