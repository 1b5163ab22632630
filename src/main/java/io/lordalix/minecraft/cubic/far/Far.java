package io.lordalix.minecraft.cubic.far;

import java.util.function.LongConsumer;

import net.minecraft.class_2246;
import net.minecraft.class_2404;
import net.minecraft.class_2680;

/**
 * The far horizon: a ladder of column levels drawn around the player. The coarsest
 * level covers the whole {@link #outer} square; each finer level fills a hole in
 * the centre of the level above it.
 */
public final class Far {

    /** The finest level of far columns. */
    public static final int MIN_LEVEL = 1;
    /** The coarsest level, which covers the whole outer square. */
    public static final int MAX_LEVEL = 8;
    /** Blocks per side of a column before each level's doubling. */
    public static final int SIZE = 16;
    /** The detail used when {@code lordalix.far.detail} is not set. */
    public static final int DEFAULT_DETAIL = 11;
    /** The cap on detail and hole up to {@link #EXTREME_SCALE}. */
    public static final int NORMAL_DETAIL = 24;
    /** The largest detail allowed. */
    public static final int MAX_DETAIL = 48;
    /** The largest hole, reached past {@link #EXTREME_SCALE}. */
    public static final int MAX_HOLE = MAX_DETAIL;
    /** Rings of top-level columns around the player. */
    private static volatile int detail = Math.clamp(Integer.getInteger("lordalix.far.detail", DEFAULT_DETAIL).intValue(), 4, MAX_HOLE);
    /** The sharpness last set, kept so a changed detail can re-derive the hole. */
    private static volatile double scale = 1.0;
    /** Half-width, in columns, of the hole each level leaves for the finer one. */
    private static volatile int hole = Math.min(Far.detail, 24);

    /** The largest {@link #outer}, {@code 2 * MAX_DETAIL + 1}. */
    public static final int MAX_OUTER = 97;
    /** The sharpness above which the hole is sized from {@link #DEFAULT_DETAIL} instead of the detail. */
    public static final double EXTREME_SCALE = 2.0;

    public static int detail() {
        return detail;
    }

    /** Columns per side of the top level's square. */
    public static int outer() {
        return outer(detail);
    }

    private static int outer(int detail) {
        return 2 * detail + 1;
    }

    public static int hole() {
        return hole;
    }

    /** Sets the detail, clamped to 4..{@link #MAX_DETAIL}, and re-derives the hole. */
    public static synchronized void detail(int value) {
        // Detail and hole are separate volatiles. A reader outside this lock can see the new
        // detail with the previous hole.
        detail = Math.clamp(value, 4, MAX_DETAIL);
        sharpness(scale);
    }

    public static synchronized void sharpness(double scale) {
        Far.scale = scale;
        // The hole depends on both sharpness and detail, so changing either must re-derive it.
        hole = hole(scale, detail);
    }

    /** The hole for a sharpness and detail. */
    public static int hole(double sharpness, int detail) {
        // For sharpness 1 and detail 11: round(11) = 11, clamped to 4..min(22, 24), giving 11. For
        // sharpness 3: round(33) = 33, clamped to 25..48, giving 33, and detail is ignored.
        // Because detail is at least 4, the upper bound is at least 8, so the lower bound never
        // exceeds it.
        return sharpness > EXTREME_SCALE
                ? Math.clamp(Math.round(DEFAULT_DETAIL * sharpness), NORMAL_DETAIL + 1, MAX_HOLE)
                : Math.clamp(Math.round(Math.min(detail, NORMAL_DETAIL) * sharpness), 4, Math.min(outer(detail) - 1, NORMAL_DETAIL));
    }

    /** How far, in columns of its own level, a key may be from the player and still count as {@link #near}. */
    public static final int SLACK = 2 * Math.max(MAX_HOLE, MAX_OUTER) + 3;
    public static final int DROP_UNIT = 256;
    public static final int EDIT_LEVELS = 4;
    /** The most sections one far column can hold. */
    public static final int MAX_SECTIONS = 64;
    public static final int BACKDROP_LEVEL = 7;
    /** The preview level from {@code lordalix.far.previewLevel}, clamped to the levels carried. */
    public static final int PREVIEW_LEVEL = Math.clamp(Integer.getInteger("lordalix.far.previewLevel", MIN_LEVEL)
            .intValue(), MIN_LEVEL, MAX_LEVEL);
    public static final float WATER_SURFACE = 0.8888889F;

    private Far() {
    }

    /** The far horizon in blocks: the outer square's columns at the coarsest width. */
    public static float reach() {
        // At the default detail this is 23 × 4096 = 94,208 blocks.
        return (float) outer() * width(MAX_LEVEL);
    }

    /** Blocks per voxel at {@code level}. */
    public static int voxel(int level) {
        return 1 << level;
    }

    /** Blocks wide a whole column at {@code level} is, doubling at each level up. */
    public static int width(int level) {
        return SIZE << level;
    }

    /** The column at {@code level} holding the block coordinate {@code block}: the floor division by {@link #width}. */
    public static int column(int block, int level) {
        // Shift binds looser than +, so this is block >> (level + 4), with SIZE = 2^4. The
        // arithmetic shift floors negatives: block -1 at level 1 gives column -1.
        return block >> level + 4;
    }

    /** The key of the column at {@code (x, z)} of that {@code level}: the level in the top four bits, x and z in 30 bits each. */
    public static long key(int level, int x, int z) {
        // Columns beyond ±2^29 wrap in their 30 bits. Levels up to 15 fit in the top four bits.
        return (long) level << 60 | ((x & 0x3FFF_FFFFL) << 30) | (z & 0x3FFF_FFFFL);
    }

    /** The level of a {@link #key}: top four bits. */
    public static int level(long key) {
        return (int) (key >>> 60);
    }

    /** The column x of a {@link #key}, sign-extended. */
    public static int x(long key) {
        // << 4 drops the level bits, and the arithmetic >> 34 sign-extends bits 30..59, so x = -1
        // round-trips.
        return (int) (key << 4 >> 34);
    }

    /** The column z of a {@link #key}, sign-extended. */
    public static int z(long key) {
        return (int) (key << 34 >> 34);
    }

    /** Whether the level of {@code key} is one of the levels carried. */
    public static boolean valid(long key) {
        int level = level(key);
        return level >= MIN_LEVEL && level <= MAX_LEVEL;
    }

    /**
     * The water block filling {@code blocks} of a {@code voxel}-block voxel, rounded
     * to sixteenths, or null when that rounds to none.
     */
    public static class_2680 water(float blocks, int voxel) {
        // Half of a 2-block voxel gives 1 × 16 / 2 = 8 sixteenths. Overfull input is capped at 16;
        // zero or negative input gives null.
        int sixteenths = Math.min(16, Math.round(blocks * 16 / voxel));
        return sixteenths <= 0 ? null : Water.FILLED[sixteenths];
    }

    /**
     * The proportion of a block full of liquid, by its level; any other block
     * counts as whole.
     */
    public static float fill(class_2680 state) {
        if (!(state.method_26204() instanceof class_2404)) {
            return 1.0F;
        }
        int level = state.method_11654(class_2404.field_11278);
        // Level 0 counts as full. Level n from 1 to 15 gives (16 − n) / 16, so level 8 is half.
        return level == 0 || level > 15 ? 1.0F : (16 - level) / 16.0F;
    }

    /** The sixteen water states a column can take. */
    private static final class Water {
        /** FILLED[n] is the water whose {@link #fill} is {@code n / 16}. Index 0 is never used. */
        static final class_2680[] FILLED = new class_2680[17];

        static {
            for (int n = 1; n <= 16; n++) {
                // The level is set to 16 − n so that fill() returns n / 16. FILLED[16] is level 0,
                // which is full.
                FILLED[n] = class_2246.field_10382.method_9564().method_11657(class_2404.field_11278, 16 - n);
            }
        }
    }

    /** The keys of every column for the horizon around block {@code (bx, bz)}, from {@link #MIN_LEVEL}. */
    public static void around(int bx, int bz, LongConsumer out) {
        around(bx, bz, MIN_LEVEL, out);
    }

    /**
     * The keys of every column for the horizon around block {@code (bx, bz)} down to
     * {@code finest}: the coarsest level is the whole {@link #outer} square, and each
     * level below it covers the hole of the one above.
     */
    public static void around(int bx, int bz, int finest, LongConsumer out) {
        around(bx, bz, finest, hole, out);
    }

    /** {@link #around(int, int, int, LongConsumer)} at an explicit {@code hole}. */
    public static void around(int bx, int bz, int finest, int hole,
                              LongConsumer out) {
        around(bx, bz, finest, hole, outer(), out);
    }

    /** {@link #around(int, int, int, LongConsumer)} at an explicit {@code hole} and {@code outer}. */
    public static void around(int bx, int bz, int finest, int hole, int outer,
                              LongConsumer out) {
        int x0 = 0;
        int x1 = 0;
        int z0 = 0;
        int z1 = 0;
        for (int l = MAX_LEVEL; l >= finest; l--) {
            if (l == MAX_LEVEL) {
                int cx = column(bx, l);
                int cz = column(bz, l);
                // The top square spans cx − outer..cx + outer, that is 2 × outer + 1 columns per
                // side.
                x0 = cx - outer;
                x1 = cx + outer;
                z0 = cz - outer;
                z1 = cz + outer;
            } else {
                // Each level emits its whole rectangle, including the part its finer level also
                // covers. Use refined() to tell which columns are overlapped.
                int h = hole(l + 1, hole, outer);
                int cx = column(bx, l + 1);
                int cz = column(bz, l + 1);
                // The hole around the player is intersected with the coarser bounds, then mapped
                // to finer columns. Coarse column c covers 2c and 2c + 1, hence the +1 on the
                // upper bound. For example, coarse -1..21 becomes fine -2..43.
                x0 = 2 * Math.max(x0, cx - h);
                x1 = 2 * Math.min(x1, cx + h) + 1;
                z0 = 2 * Math.max(z0, cz - h);
                z1 = 2 * Math.min(z1, cz + h) + 1;
            }
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    out.accept(key(l, x, z));
                }
            }
        }
    }

    /** Whether {@code key} is one of the keys {@link #around} yields for these arguments. */
    public static boolean kept(long key, int bx, int bz, int finest, int hole) {
        return kept(key, bx, bz, finest, hole, outer());
    }

    /** The inverse of {@link #around(int, int, int, int, int, LongConsumer)}, walking the same bounds. */
    public static boolean kept(long key, int bx, int bz, int finest, int hole, int outer) {
        int l = level(key);
        if (l < finest || l > MAX_LEVEL) {
            return false;
        }
        int x0 = 0;
        int x1 = 0;
        int z0 = 0;
        int z1 = 0;
        // This must repeat around()'s bound arithmetic exactly, stopping at the key's level.
        // Change both together.
        for (int s = MAX_LEVEL; s >= l; s--) {
            if (s == MAX_LEVEL) {
                int cx = column(bx, s);
                int cz = column(bz, s);
                x0 = cx - outer;
                x1 = cx + outer;
                z0 = cz - outer;
                z1 = cz + outer;
            } else {
                int h = hole(s + 1, hole, outer);
                int cx = column(bx, s + 1);
                int cz = column(bz, s + 1);
                x0 = 2 * Math.max(x0, cx - h);
                x1 = 2 * Math.min(x1, cx + h) + 1;
                z0 = 2 * Math.max(z0, cz - h);
                z1 = 2 * Math.min(z1, cz + h) + 1;
            }
        }
        int x = x(key);
        int z = z(key);
        return x >= x0 && x <= x1 && z >= z0 && z <= z1;
    }

    /** The hole at level {@code l}; the top level's is limited to {@code outer - 1}. */
    public static int hole(int l) {
        return hole(l, hole, outer());
    }

    /** {@link #hole(int)} at an explicit {@code hole} and {@code outer}. */
    private static int hole(int l, int hole, int outer) {
        // Capping the top hole at outer − 1 keeps it inside the top square. Lower levels are
        // already clipped by the max/min in around().
        return l == MAX_LEVEL ? Math.min(hole, outer - 1) : hole;
    }

    /** Whether the column at {@code (x, z)} of {@code level} lies in its level's hole, so finer columns cover it. */
    public static boolean refined(int level, int x, int z, int bx, int bz) {
        return refined(level, x, z, bx, bz, MIN_LEVEL);
    }

    /** {@link #refined(int, int, int, int, int)} down to an explicit {@code finest}. */
    public static boolean refined(int level, int x, int z, int bx, int bz, int finest) {
        int h = hole(level);
        // The finest level is never refined, since nothing finer is drawn.
        return level > finest && Math.abs(x - column(bx, level)) <= h
                && Math.abs(z - column(bz, level)) <= h;
    }

    /** Whether {@code key} lies within the largest outer square, plus one column, around {@code (bx, bz)}. */
    public static boolean inReach(long key, int bx, int bz) {
        // The shift converts the key's column to top-level columns, flooring negatives. The test
        // uses MAX_OUTER rather than the current outer, so it holds for any detail.
        int shift = MAX_LEVEL - level(key);
        return Math.abs((x(key) >> shift) - column(bx, MAX_LEVEL)) <= MAX_OUTER + 1
                && Math.abs((z(key) >> shift) - column(bz, MAX_LEVEL)) <= MAX_OUTER + 1;
    }

    /** Whether {@code key} is within {@link #SLACK} columns of its level from {@code (bx, bz)}. */
    public static boolean near(long key, int bx, int bz) {
        int l = level(key);
        // SLACK is 2 × 97 + 3 = 197 columns at the key's own level, not at the top level.
        return Math.abs(x(key) - column(bx, l)) <= SLACK
                && Math.abs(z(key) - column(bz, l)) <= SLACK;
    }
}
