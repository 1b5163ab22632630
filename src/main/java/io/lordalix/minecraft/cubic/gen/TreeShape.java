/*
 * Stores a tree as packed block offsets plus a deduplicated palette of states, and replays it into
 * a clipped box of the world at one of four quarter turns. The constructor does all the analysis
 * once. It packs each block and rotates each distinct state for every turn. It also works out
 * per-turn footprints, the upright class_2465 blocks just below the lowest class_2397 block that
 * can be stretched, the column tops that can hold snow, and candidate nest spots. place then only
 * transforms offsets and hands each block to a Sink, so one shape serves many origins and seeds.
 */
package io.lordalix.minecraft.cubic.gen;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2465;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_4481;
import net.minecraft.class_7116;

final class TreeShape {
    /**
     * Material codes passed to Sink.put: GROUND for blocks below offset y 0, while TRUNK or CROWN
     * is chosen per state through kinds.
     */
    static final byte GROUND = 0;
    static final byte TRUNK = 1;
    static final byte CROWN = 2;

    private static final class_2680 NEST = class_2246.field_20421.method_9564().method_11657(class_4481.field_20419, class_2350.field_11035);
    private static final class_2680 SNOW = class_2246.field_10477.method_9564();
    private static final class_2470[] TURNS = {class_2470.field_11467, class_2470.field_11463, class_2470.field_11464, class_2470.field_11465};

    /**
     * Packed dx/dy/dz offset of each block; look holds the matching palette index at the same
     * position.
     */
    private final int[] at;
    private final short[] look;
    /**
     * Each distinct state pre-rotated for every turn, indexed [turn][palette index], so place
     * never rotates a state itself.
     */
    private final class_2680[][] palette;
    private final byte[] kinds;
    /**
     * Lowest offset y, and one above the highest, over all blocks including those below zero.
     */
    final int minY;
    final int maxY;
    /**
     * Footprint bounds per turn, in turned coordinates, used by place to reject boxes the tree
     * cannot reach.
     */
    private final int[] minX = new int[4];
    private final int[] maxX = new int[4];
    private final int[] minZ = new int[4];
    private final int[] maxZ = new int[4];
    private final float bees;
    /**
     * Nest spots per turn, already in turned coordinates, so place adds them to the origin without
     * turning them again.
     */
    private final int[][] nests = new int[4][];
    /**
     * Unturned offsets one above each column top that passes the face test, where place may put
     * snow.
     */
    private final int[] tops;
    /**
     * Offset y from which blocks are raised by lift, with 0 meaning the shape cannot stretch; bole
     * holds the indices of the upright blocks at split - 1 that are repeated upward to fill the
     * gap.
     */
    private final int split;
    private final int[] bole;

    // 10 bits per axis, each offset by 512
    private static int pack(int dx, int dy, int dz) { return (dx + 512) | ((dz + 512) << 10) | ((dy + 512) << 20); }

    /**
     * Each axis holds -512 to 511; for example pack(-1, 0, 2) keeps 511 in the low ten bits, and
     * dx gives 511 - 512 = -1.
     */
    private static int dx(int packed) { return (packed & 1023) - 512; }

    private static int dz(int packed) { return ((packed >> 10) & 1023) - 512; }

    private static int dy(int packed) { return ((packed >> 20) & 1023) - 512; }

    /**
     * Turn 1 maps (dx, dz) to (-dz, dx), turn 2 to (-dx, -dz) and turn 3 to (dz, -dx), and any
     * other value leaves the offset unchanged.
     */
    private static int turnX(int turn, int dx, int dz) { return switch (turn) { case 1 -> -dz; case 2 -> -dx; case 3 -> dz; default -> dx; }; }

    private static int turnZ(int turn, int dx, int dz) { return switch (turn) { case 1 -> dx; case 2 -> -dz; case 3 -> -dx; default -> dz; }; }

    /**
     * blocks maps long-packed positions, decoded with class_2338, to states, and every offset must
     * lie within -512..511 for pack to hold it; bees is the chance per placement of adding a nest.
     */
    TreeShape(Long2ObjectMap<class_2680> blocks, float bees) {
        this.bees = bees;
        at = new int[blocks.size()];
        look = new short[blocks.size()];
        Object2IntOpenHashMap<class_2680> index = new Object2IntOpenHashMap<>();
        List<class_2680> states = new ArrayList<>();
        int lowY = Integer.MAX_VALUE;
        int highY = Integer.MIN_VALUE;
        int lowX = Integer.MAX_VALUE;
        int highX = Integer.MIN_VALUE;
        int lowZ = Integer.MAX_VALUE;
        int highZ = Integer.MIN_VALUE;
        int written = 0;
        int lowestLeaf = Integer.MAX_VALUE;
        int lowestLog = Integer.MAX_VALUE;

        IntOpenHashSet taken = new IntOpenHashSet();
        IntArrayList logs = new IntArrayList();
        Int2IntOpenHashMap top = new Int2IntOpenHashMap();
        Int2ObjectOpenHashMap<class_2680> topState = new Int2ObjectOpenHashMap<>();
        for (Long2ObjectMap.Entry<class_2680> entry : blocks.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            int x = class_2338.method_10061(key);
            int y = class_2338.method_10071(key);
            int z = class_2338.method_10083(key);
            class_2680 state = entry.getValue();
            // Palette indices are given in first-seen order and stored in look as shorts.
            int id = index.computeIfAbsent(state, known -> {
                states.add(state);
                return states.size() - 1;
            });
            at[written] = pack(x, y, z);
            look[written++] = (short) id;
            lowY = Math.min(lowY, y);
            highY = Math.max(highY, y);
            lowX = Math.min(lowX, x);
            highX = Math.max(highX, x);
            lowZ = Math.min(lowZ, z);
            highZ = Math.max(highZ, z);

            // Blocks below offset y 0 count toward the bounds only; they stay out of the occupancy
            // set, the column tops and the lowestLeaf and lowestLog scans.
            if (y < 0) continue;
            taken.add(pack(x, y, z));
            // Column key with y set to 0; top keeps the highest y per column, and topState keeps
            // the state found there.
            int column = pack(x, 0, z);
            if (!top.containsKey(column) || top.get(column) < y) {
                top.put(column, y);
                topState.put(column, state);
            }
            if (state.method_26204() instanceof class_2397) {
                lowestLeaf = Math.min(lowestLeaf, y);
            } else if (state.method_26204() instanceof class_2465) {
                lowestLog = Math.min(lowestLog, y);
                logs.add(pack(x, y, z));
            }
        }
        // maxY is exclusive, so a shape whose highest block is at 12 gets maxY 13.
        minY = lowY;
        maxY = highY + 1;

        IntArrayList upright = new IntArrayList();
        // A row below the lowest class_2397 block exists only when that block is at y >= 1; each
        // class_2465 block in that row with axis field_11052 becomes part of the bole.
        if (lowestLeaf != Integer.MAX_VALUE && lowestLeaf >= 1) for (int j = 0; j < at.length; j++) {
            if (dy(at[j]) == lowestLeaf - 1) {
                class_2680 state = states.get(look[j]);
                if (state.method_26204() instanceof class_2465 && state.method_11654(class_2465.field_11459) == class_2350.class_2351.field_11052) upright.add(j);
            }
        }
        // With no such block split stays 0, which place reads as not stretchable. For example, the
        // lowest class_2397 at 6 with qualifying blocks at 5 gives split 6.
        split = upright.isEmpty() ? 0 : lowestLeaf;
        bole = upright.toIntArray();

        IntArrayList settled = new IntArrayList();
        for (Int2IntMap.Entry entry : top.int2IntEntrySet()) {
            class_2680 state = topState.get(entry.getIntKey());
            // A column qualifies when its top state's shape, taken in an empty world at the
            // origin, passes method_9501 on side field_11036; the stored point is one above that
            // top.
            if (class_2248.method_9501(state.method_26220(class_2682.field_12294, class_2338.field_10980), class_2350.field_11036)) {
                settled.add(pack(dx(entry.getIntKey()), entry.getIntValue() + 1, dz(entry.getIntKey())));
            }
        }
        tops = settled.toIntArray();

        palette = new class_2680[4][states.size()];
        kinds = new byte[states.size()];
        for (int s = 0; s < states.size(); s++) {
            class_2680 state = states.get(s);
            for (int turn = 0; turn < 4; turn++) palette[turn][s] = state.method_26186(TURNS[turn]);
            class_2248 block = state.method_26204();
            // class_2465 blocks, field_10556 and class_7116 blocks count as TRUNK, and every other
            // state is CROWN.
            kinds[s] = block instanceof class_2465 || block == class_2246.field_10556 || block instanceof class_7116 ? TRUNK : CROWN;
        }

        // Turning the two box corners and taking min and max gives the exact turned box. For
        // example, turn 1 with x -2..3 and z 0..4 sends the corners to (0, -2) and (-4, 3), giving
        // x -4..0 and z -2..3.
        for (int turn = 0; turn < 4; turn++) {
            int ax = turnX(turn, lowX, lowZ);
            int bx = turnX(turn, highX, highZ);
            int az = turnZ(turn, lowX, lowZ);
            int bz = turnZ(turn, highX, highZ);
            minX[turn] = Math.min(ax, bx);
            maxX[turn] = Math.max(ax, bx);
            minZ[turn] = Math.min(az, bz);
            maxZ[turn] = Math.max(az, bz);
        }

        // Nests go one above the lowest class_2465 block, or just under the lowest class_2397
        // block when that is higher.
        int nestY = lowestLeaf == Integer.MAX_VALUE ? lowestLog + 1 : Math.max(lowestLeaf - 1, lowestLog + 1);
        for (int turn = 0; turn < 4; turn++) {
            // With no bee chance every turn gets an empty array, so place never draws a nest.
            if (bees <= 0F) {
                nests[turn] = new int[0];
                continue;
            }
            IntOpenHashSet turned = new IntOpenHashSet();
            // Occupancy is turned per turn while the three sides below stay fixed, so candidate
            // spots face the same world sides whatever the turn.
            for (int p : taken) turned.add(pack(turnX(turn, dx(p), dz(p)), dy(p), turnZ(turn, dx(p), dz(p))));
            IntArrayList spots = new IntArrayList();
            for (int p : logs) {
                if (dy(p) != nestY) continue;
                int x = turnX(turn, dx(p), dz(p));
                int z = turnZ(turn, dx(p), dz(p));
                for (class_2350 side : new class_2350[] {class_2350.field_11034, class_2350.field_11035, class_2350.field_11039}) {
                    int sx = x + side.method_10148();
                    int sz = z + side.method_10165();
                    // A spot is dropped when it, or the cell at z + 1, is part of the shape.
                    if (turned.contains(pack(sx, nestY, sz)) || turned.contains(pack(sx, nestY, sz + 1))) continue;
                    spots.add(pack(sx, nestY, sz));
                }
            }
            nests[turn] = spots.toIntArray();
        }
    }

    int blocks() { return at.length; }

    /**
     * Returns maxY, one above the highest offset, not the block span.
     */
    int height() { return maxY; }

    /**
     * True only when a bole row was found under the lowest class_2397 block.
     */
    boolean stretches() { return split > 0; }

    /**
     * Writes the tree with origin (ox, oy, oz) into the inclusive box x0..x1, y0..y1, z0..z1. lift
     * raises every block at or above split and is dropped when split is 0. ground gives a surface
     * y for each x, z and is used only for blocks below offset 0. seed decides whether a nest goes
     * in and where.
     */
    void place(int ox, int oy, int oz, int turn, long seed, boolean snow, int lift, int x0, int y0, int z0, int x1, int y1, int z1, IntBinaryOperator ground, Sink sink) {
        // Rejects boxes outside the turned footprint before any per-block work.
        if (ox + maxX[turn] < x0 || ox + minX[turn] > x1 || oz + maxZ[turn] < z0 || oz + minZ[turn] > z1) return;
        if (split == 0) lift = 0;
        // The lower reach is widened by 8 because below-zero blocks follow ground, which moves
        // them by at most 3 as checked below.
        if (oy + maxY + lift < y0 || oy + minY - 8 > y1) return;
        class_2680[] states = palette[turn];
        // Fills the gap that lift opens, since each bole column repeats its state from oy + split
        // to oy + split + lift - 1. For example, split 6 and lift 3 fill rows oy + 6 to oy + 8
        // while the crown moves up by 3.
        if (lift > 0) for (int i : bole) {
            int p = at[i];
            int dx = dx(p);
            int dz = dz(p);
            int x = ox + turnX(turn, dx, dz);
            int z = oz + turnZ(turn, dx, dz);
            if (x < x0 || x > x1 || z < z0 || z > z1) continue;
            for (int y = Math.max(y0, oy + split); y <= Math.min(y1, oy + split + lift - 1); y++) sink.put(x, y, z, states[look[i]], TRUNK);
        }
        for (int i = 0; i < at.length; i++) {
            int p = at[i];
            int dx = dx(p);
            int dy = dy(p);
            int dz = dz(p);
            int x = ox + turnX(turn, dx, dz);
            int z = oz + turnZ(turn, dx, dz);
            if (x < x0 || x > x1 || z < z0 || z > z1) continue;
            byte kind;
            int y;
            // Below-zero blocks hang from the ground surface at their own column, so dy -1 lands
            // at ground + 0. A block is skipped if that is more than 3 from where the origin alone
            // would put it.
            if (dy < 0) {
                kind = GROUND;
                y = ground.applyAsInt(x, z) + 1 + dy;
                if (Math.abs(y - (oy + dy)) > 3) continue;
            } else {
                kind = kinds[look[i]];
                // Blocks at or above split rise by lift; when split is 0, lift was already forced
                // to 0.
                y = oy + dy + (dy >= split ? lift : 0);
            }
            if (y < y0 || y > y1) continue;
            sink.put(x, y, z, states[look[i]], kind);
        }
        int[] spots = nests[turn];
        // The top 24 bits of seed are a uniform draw against bees scaled by 2^24, so bees 0.25
        // accepts draws below 4194304, and the bits from 8 upward pick the spot. Nest offsets are
        // already turned and are not lifted.
        if (bees > 0F && spots.length > 0 && ((seed >>> 40) & 0xFFFFFF) < bees * 16777216F) {
            int spot = spots[(int) Math.floorMod(seed >>> 8, (long) spots.length)];
            int x = ox + dx(spot);
            int y = oy + dy(spot);
            int z = oz + dz(spot);
            if (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1) sink.put(x, y, z, NEST, CROWN);
        }
        // Snow goes one above each qualifying column top, turned and lifted like the blocks under
        // it.
        if (snow) for (int p : tops) {
            int x = ox + turnX(turn, dx(p), dz(p));
            int y = oy + dy(p) + (dy(p) >= split ? lift : 0);
            int z = oz + turnZ(turn, dx(p), dz(p));
            if (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1) sink.put(x, y, z, SNOW, CROWN);
        }
    }

    /**
     * Receives each placed block with its world coordinates, its turned state and its GROUND,
     * TRUNK or CROWN code.
     */
    interface Sink {
        void put(int x, int y, int z, class_2680 state, byte material);
    }

}
