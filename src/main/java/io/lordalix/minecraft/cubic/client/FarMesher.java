/*
 * Prepares the jobs that mesh one 16x16 far-terrain column and runs them through FarColumnMesh,
 * either from dense section arrays or from run-encoded FarSurfacePacket data. build decides
 * whether a dense job is first converted to a packet, counting attempts, uses and fallbacks.
 * buildPrepared turns a packet job back to dense sections when smoothing, drawn cubes or packet
 * edits need it. The static helpers read states, tops, ground rows, fill surfaces, normals and
 * ground cover through either form, and send coordinates outside the column to a neighbouring Side
 * with its rows rebased by the difference in bottoms. The small utilities merge vertical Pieces,
 * emit quads and scale packed RGB colours.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.far.Far;
import io.lordalix.minecraft.cubic.gen.FarSurfacePacket;
import io.lordalix.minecraft.diagnostics.PerfFailures;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2381;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_287;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_6880;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class FarMesher {
    /**
     * Returned by the lookups for rows at or above the stored height, for null sections, and for
     * cells outside the column on both axes.
     */
    static final class_2680 AIR = class_2246.field_10124.method_9564();
    /**
     * Returned by at and packetAt for any negative row, so everything below the column's stored
     * range reads as this state.
     */
    static final class_2680 GROUND = class_2246.field_10340.method_9564();
    /**
     * Cached once because values() returns a new array on each call.
     */
    static final class_2350[] DIRECTIONS = class_2350.values();
    static final int WALL_DEPTH = 8;
    static final int SEAM_DEPTH = 16;
    static final int GROUPS = 10;
    static final int FIRST_WALL = 6;

    static final int[] STORED = {0, 4, 2, 1, 3, 5, 6, 7, 8, 9};

    /**
     * Equals 256, the 1/256-voxel scale in which drops and side surfaces are expressed.
     */
    static final int UNIT = 1 << 8;
    static final int LOOK_MASK = 1048575;

    private FarMesher() {
    }

    /**
     * A neighbouring column, stored either as dense sections or as a packet. bottom is in section
     * units, so its rows shift by (bottom - job.bottom) * 16 against the job. drops is indexed
     * z*16+x. The helpers treat a Side whose sections and packet are both null as absent.
     */
    record Side(@Nullable class_2826[] sections, int bottom, char[] drops,
            @Nullable FarSurfacePacket packet) {
        Side(@Nullable class_2826[] sections, int bottom, char[] drops) {
            this(sections, bottom, drops, null);
        }
    }

    /**
     * Everything needed to mesh one column: its rows as sections or a packet, starting at section
     * bottom. It also holds per-cell drops indexed z*16+x, neighbour Sides indexed the way side()
     * numbers them, and block origins x0 and z0. drawn works with a voxel size of 1 << level.
     */
    record Job(long key, int version, int level, int slot, int x0, int z0,
            int bottom, class_2826[] sections, char[] drops,
            @Nullable Side[] sides, @Nullable Side[] diagonals, @Nullable LongOpenHashSet drawn,
            boolean textured, FarLooks looks, FarFaces faces,
            @Nullable Object2IntMap<class_2680> shaderIds,
            float[] shade, float[] white, @Nullable FarSurfacePacket packet, int smoothFrom,
            boolean cutsWater) {
        /**
         * The shorter constructors fill the trailing components in turn: cutsWater from
         * EarthView.cutsWater(false), smoothFrom from SMOOTH_FROM, and packet as null.
         */
        Job(long key, int version, int level, int slot, int x0, int z0,
                int bottom, class_2826[] sections, char[] drops,
                @Nullable Side[] sides, @Nullable Side[] diagonals, @Nullable LongOpenHashSet drawn,
                boolean textured, FarLooks looks, FarFaces faces,
                @Nullable Object2IntMap<class_2680> shaderIds,
                float[] shade, float[] white, @Nullable FarSurfacePacket packet,
                int smoothFrom) {
            this(key, version, level, slot, x0, z0, bottom, sections, drops,
                    sides, diagonals, drawn, textured, looks, faces, shaderIds, shade, white,
                    packet, smoothFrom, EarthView.cutsWater(false));
        }

        Job(long key, int version, int level, int slot, int x0, int z0,
                int bottom, class_2826[] sections, char[] drops,
                @Nullable Side[] sides, @Nullable Side[] diagonals, @Nullable LongOpenHashSet drawn,
                boolean textured, FarLooks looks, FarFaces faces,
                @Nullable Object2IntMap<class_2680> shaderIds,
                float[] shade, float[] white, @Nullable FarSurfacePacket packet) {
            this(key, version, level, slot, x0, z0, bottom, sections, drops,
                    sides, diagonals, drawn, textured, looks, faces, shaderIds, shade, white,
                    packet, FarMesher.SMOOTH_FROM);
        }

        Job(long key, int version, int level, int slot, int x0, int z0,
                int bottom, class_2826[] sections, char[] drops,
                @Nullable Side[] sides, @Nullable Side[] diagonals, @Nullable LongOpenHashSet drawn,
                boolean textured, FarLooks looks, FarFaces faces,
                @Nullable Object2IntMap<class_2680> shaderIds,
                float[] shade, float[] white) {
            this(key, version, level, slot, x0, z0, bottom, sections, drops,
                    sides, diagonals, drawn, textured, looks, faces, shaderIds, shade, white,
                    null);
        }

        /**
         * Counts rows, not blocks: four dense sections give 64.
         */
        int height() {
            return packet == null ? sections.length * 16 : packet.height();
        }

        /**
         * Returns this same instance when nothing is run-encoded, so callers can test identity.
         * Otherwise the packets are materialized into sections and the packet is dropped, while
         * every other component is kept.
         */
        Job dense() {
            Side[] plainSides = denseSides(sides);
            Side[] plainDiagonals = denseSides(diagonals);
            if (packet == null && plainSides == sides && plainDiagonals == diagonals) return this;
            return new Job(key, version, level, slot, x0, z0, bottom,
                    packet == null ? sections : packet.materializeForMeshing().toArray(class_2826[]::new),
                    drops, plainSides, plainDiagonals, drawn, textured, looks, faces, shaderIds,
                    shade, white, null, smoothFrom, cutsWater);
        }
    }

    /**
     * Copy-on-write: the array is cloned only on reaching the first packet-backed entry. The
     * caller's array is never changed, and it comes back unchanged by identity when no entry needs
     * converting.
     */
    @Nullable private static Side[] denseSides(@Nullable Side[] sides) {
        if (sides == null) return null;
        Side[] dense = sides;
        for (int i = 0; i < dense.length; i++) {
            if (dense[i] == null || dense[i].packet == null) continue;
            if (dense == sides) dense = sides.clone();
            Side side = dense[i];
            dense[i] = new Side(side.packet.materializeForMeshing().toArray(class_2826[]::new),
                    side.bottom, side.drops);
        }
        return dense;
    }

    /**
     * Dense sections are sampled at quarter resolution, with row >> 4 choosing the section. The
     * packet form takes only x and z, so row has no effect there.
     */
    static class_6880<class_1959> biome(Job job, int x, int row, int z) {
        return job.packet == null
                ? job.sections[row >> 4].method_38294().method_12321(x >> 2, (row & 15) >> 2, z >> 2)
                : job.packet.biome(x, z);
    }

    /**
     * Owns a mesh and the memory behind it; free closes both, and bytes reports what remains in
     * the mesh's method_60818 buffer.
     */
    record Part(class_9801 mesh, class_9799 memory) {
        void free() {
            mesh.close();
            memory.close();
        }

        long bytes() {
            return mesh.method_60818().remaining();
        }
    }

    record Built(long key, int version, int[] quads, int[] counts,
                 @Nullable int[] grid, @Nullable Part water,
                 @Nullable Part[] waterWalls) {
        void free() {
            if (water != null) water.free();
            for (var wall : waterWalls) if (wall != null) wall.free();
        }

        /**
         * Each int costs 4 bytes, so 1000 quad ints and a 256-cell grid add 5024. counts is not
         * included.
         */
        long bytes() {
            long bytes = quads.length * 4L + (grid == null ? 0L : grid.length * 4L)
                    + (water == null ? 0L : water.bytes());
            for (Part wall : waterWalls) if (wall != null) bytes += wall.bytes();
            return bytes;
        }
    }

    /** System property switch for the run-based mesher. */
    private static final boolean AUTO_RUNS =
            Boolean.parseBoolean(System.getProperty("lordalix.far.runMesher", "true"));

    /**
     * LongAdders take increments without locking. runStats sums each one separately, so a snapshot
     * taken during a build can be off by one between the three.
     */
    private static final LongAdder RUN_ATTEMPTS = new LongAdder();
    private static final LongAdder RUN_USED = new LongAdder();
    private static final LongAdder RUN_FALLBACK = new LongAdder();

    /** Counts of run conversions attempted, used, and fallen back to dense sections. */
    record RunStats(long attempts, long used, long fallback) {}
    static RunStats runStats() {
        return new RunStats(RUN_ATTEMPTS.sum(), RUN_USED.sum(), RUN_FALLBACK.sum());
    }
    static boolean automaticRuns() {
        return AUTO_RUNS;
    }

    /** Builds the job from dense sections. */
    static Built buildDenseOracle(Job job) {
        // Forces dense input and skips both the automatic run conversion and the smoothing and
        // edit checks in buildPrepared.
        return new FarColumnMesh(job.dense()).build();
    }

    /** Converts a dense job into a run packet where possible; otherwise the
     * dense sections are meshed. */
    static Built buildRunPrototype(Job job) {
        // Conversion is tried only for dense jobs at level 3 or above that are not smoothed and
        // have no drawn cubes.
        if (job.packet == null && job.level >= 3
                && !smooth(job)
                && (job.drawn == null || job.drawn.isEmpty())) {
            RUN_ATTEMPTS.increment();
            try {
                // fromDense may return null, and then the job stays dense.
                FarSurfacePacket packet =
                        FarSurfacePacket.fromDense(job.level, job.bottom, job.sections, job.drops);
                if (packet != null) {
                    // The rebuilt job keeps the original sections next to the new packet; only the
                    // packet component changes.
                    job = new Job(job.key, job.version, job.level, job.slot, job.x0, job.z0,
                            job.bottom, job.sections, job.drops, job.sides, job.diagonals,
                            job.drawn, job.textured, job.looks, job.faces, job.shaderIds,
                            job.shade, job.white, packet, job.smoothFrom, job.cutsWater);
                }
            } catch (RuntimeException failure) {
                // A failed conversion is recorded and swallowed, so meshing continues from the
                // dense sections.
                PerfFailures.record(PerfFailures.Stage.RUN_CONVERSION, failure);
            }
            // Each attempt adds to exactly one of used or fallback, so attempts equals their sum.
            if (job.packet == null) RUN_FALLBACK.increment();
            else RUN_USED.increment();
        }
        return buildPrepared(job);
    }

    /**
     * With runs switched off, every job is meshed dense; otherwise only jobs not yet in packet
     * form go through conversion.
     */
    static Built build(Job job) {
        if (!AUTO_RUNS) return buildPrepared(job.dense());
        return job.packet == null ? buildRunPrototype(job) : buildPrepared(job);
    }

    /**
     * A packet is turned back into sections when smoothing applies, when drawn cubes exist, or
     * when the packet reports edits.
     */
    private static Built buildPrepared(Job job) {
        if (smooth(job) || (job.packet != null
                && (job.drawn != null && !job.drawn.isEmpty() || job.packet.editCount() != 0))) {
            job = job.dense();
        }
        return new FarColumnMesh(job).build();
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so any other value set for the
     * property turns it off.
     */
    static final boolean CACHE_COVERAGE =
            Boolean.parseBoolean(System.getProperty("lordalix.far.cacheCoverage", "true"));

    /**
     * Without lordalix.far.smooth set to true, this is MAX_VALUE and smooth never passes its level
     * check. With it set, a smoothFrom of 3 becomes 5 and 12 becomes 8; a non-integer value falls
     * back to 5.
     */
    static final int SMOOTH_FROM = Boolean.getBoolean("lordalix.far.smooth")
            ? Math.clamp(Integer.getInteger("lordalix.far.smoothFrom", 5), 5, 8)
            : Integer.MAX_VALUE;
    static final int POINTS = 18;
    static final int TEXTURED_WATER_LEVELS = 2;
    static final int COARSE_WATER_ALPHA = 250;
    static final int SMOOTH_TOP = 6;
    static final int SMOOTH_WALL = 7;

    /**
     * Smoothing needs a level above 4 that also reaches smoothFrom. With no drawn cubes at all,
     * smoothing is on.
     */
    static boolean smooth(Job job) {
        if (job.level <= 4 || job.level < job.smoothFrom) return false;
        if (job.drawn == null || job.drawn.isEmpty()) return true;
        // Any drawn cube overlapping this column's height range turns smoothing off.
        int voxel = Far.voxel(job.level);
        int bottom = job.bottom * 16 * voxel;
        int top = bottom + job.height() * voxel;
        var drawn = job.drawn.iterator();
        while (drawn.hasNext()) {
            long key = drawn.next();
            int y = CubeKey.y(key) << 4;
            // Cubes span 16 blocks from y. For a range of 0 to 512, a cube key y of 31 gives y =
            // 496, and 512 > 0 and 496 < 512 count as overlap.
            if (y + 16 > bottom && y < top) return false;
        }
        return true;
    }

    /** A vertical span of one look and group. */
    static final class Piece { int from, to; final long look; final int group; boolean used;

        Piece(int from, int to, long look, int group) { this.from = from; this.to = to; this.look = look; this.group = group; }
    }

    /** Merges touching pieces of the same look and group into one span. */
    static void stack(List<Piece> list) {
        // Sorting by start lets the merge compare each piece only with the last kept one. Pieces
        // of another look in between, or spans that overlap instead of touching, stay separate.
        list.sort((a, b) -> Integer.compare(a.from, b.from));
        var out = new ArrayList<Piece>(list.size());
        for (var p : list) {
            var last = out.isEmpty() ? null : out.getLast();
            // [0,4) and [4,9) of the same look and group become [0,9), kept in the first Piece
            // object.
            if (last != null && last.to == p.from && last.look == p.look
                    && last.group == p.group) last.to = p.to;
            else out.add(p);
        }
        list.clear();
        list.addAll(out);
    }

    /** An unused other piece in the list with the same span, look and group, if any. */
    @Nullable static Piece match(@Nullable List<Piece> list, Piece piece) {
        if (list == null) return null;
        for (var old : list) if (!old.used && old != piece && old.from == piece.from
                && old.to == piece.to && old.look == piece.look
                && old.group == piece.group) return old;
        return null;
    }

    record WaterLook(class_2680 state, int argb, class_2350 direction) {}

    interface Rectangle {
        void accept(class_2350 direction, int x, int y, int z, int width, int height, Object texture);
    }

    static int[] tops(class_2826[] sections) {
        int[] tops = new int[256];
        // Cell i maps to x = i & 15 and z = i >> 4, so index z*16+x; cells with no
        // non-method_26215 state hold -1.
        for (int i = 0; i < 256; i++) tops[i] = top(sections, i & 15, i >> 4, false);
        return tops;
    }

    static int[] tops(Job job) {
        if (job.packet == null) return tops(job.sections);
        int[] tops = new int[256];
        for (int cell = 0; cell < 256; cell++)
            tops[cell] = job.packet.top(cell, state -> !state.method_26215());
        return tops;
    }

    /**
     * With solid set, seeThrough states are passed over as well, in both the dense and the packet
     * form.
     */
    private static int top(Side side, int x, int z, boolean solid) {
        return side.packet == null ? top(side.sections, x, z, solid)
                : side.packet.top(z * 16 + x, state -> !state.method_26215()
                        && (!solid || !seeThrough(state)));
    }

    /** The topmost row that is neither air, water nor foliage. */
    static int groundRow(Job job, int x, int z) {
        // The packet branch uses the same test as the dense scan, so both forms give the same row
        // for the same column.
        return job.packet == null ? groundRow(job.sections, x, z)
                : job.packet.top(z * 16 + x, state -> !state.method_26215() && !seeThrough(state) && !foliage(state));
    }

    private static int groundRow(Side side, int x, int z) {
        return side.packet == null ? groundRow(side.sections, x, z)
                : side.packet.top(z * 16 + x, state -> !state.method_26215() && !seeThrough(state) && !foliage(state));
    }

    /** Each neighbour's top non-water row along the shared edge, in this
    column's rows: {@code [side][along]}, with {@code MAX_VALUE} where there is
    no neighbour. */
    static int[][] sideTops(Job job) {
        int[][] tops = new int[4][16];
        for (int side = 0; side < 4; side++) {
            Side next = job.sides == null ? null : job.sides[side];
            for (int along = 0; along < 16; along++) {
                    if (next == null || (next.sections == null && next.packet == null)) { tops[side][along] = Integer.MAX_VALUE; continue; }
                    // Reads the neighbour's cells on the shared edge: side 0 (z < 0) uses its z =
                    // 15 row, side 1 uses z = 0, side 2 (x < 0) uses x = 15, and side 3 uses x =
                    // 0.
                    int x = side == 2 ? 15 : side == 3 ? 0 : along;
                    int z = side == 0 ? 15 : side == 1 ? 0 : along;
                    // A neighbour one section higher adds 16, so its row 5 becomes 21 here. A
                    // neighbour with no matching row gives -1 plus that offset rather than
                    // MAX_VALUE.
                    tops[side][along] = top(next, x, z, true) + (next.bottom - job.bottom) * 16;
            }
        }
        return tops;
    }

    /** Each neighbour's surface height along the shared edge, in 1/256 voxel
    units, with {@code MIN_VALUE} where there is no neighbour or no block. */
    static int[][] sideSurfaces(Job job) {
        int[][] surfaces = new int[4][16];
        // One row spans 256 << level units, so level 2 gives 1024.
        int voxel = 256 << job.level;
        for (int side = 0; side < 4; side++) {
            Side next = job.sides == null ? null : job.sides[side];
            for (int along = 0; along < 16; along++) {
                int x = side == 2 ? 15 : side == 3 ? 0 : along;
                int z = side == 0 ? 15 : side == 1 ? 0 : along;
                // solid is false here, so a seeThrough top counts as the surface.
                int row = next == null || (next.sections == null && next.packet == null) ? -1 : top(next, x, z, false);
                if (row < 0) { surfaces[side][along] = Integer.MIN_VALUE; continue; }
                class_2680 state = next.packet == null ? at(next.sections, row, x, z)
                        : packetAt(next.packet, row, x, z);
                // Rebased only after the state lookup, which needs the neighbour's own row.
                row += (next.bottom - job.bottom) * 16;
                // At level 0, row 10, a fill of 0.5 and a drop of 64 give 2560 + 128 - 64 = 2624.
                surfaces[side][along] = row * voxel + Math.round(voxel * Far.fill(state))
                        - next.drops[z * 16 + x];
            }
        }
        return surfaces;
    }

    /**
     * Scans from the highest section down and skips whole sections that are null or for which
     * method_38292 is true; -1 means nothing matched.
     */
    static int top(@Nullable class_2826[] sections, int x, int z, boolean solid) {
        for (int si = sections.length - 1; si >= 0; si--) {
            var section = sections[si];
            if (section == null || section.method_38292()) continue;
            for (int y = 15; y >= 0; y--) {
                var state = section.method_12254(x, y, z);
                if (state.method_26215() || solid && seeThrough(state)) continue;
                return si * 16 + y;
            }
        }
        return -1;
    }

    static float[] surface(Job job, int v) {
        float[] surface = new float[256];
        // -1 marks cells with no seeThrough state; Math.max keeps the highest one found in the
        // cell.
        Arrays.fill(surface, -1f);
        if (job.packet != null) {
            for (int cell = 0; cell < 256; cell++)
                for (int run = job.packet.firstRun(cell); run < job.packet.afterLastRun(cell); run++) {
                    class_2680 state = job.packet.runState(run);
                    if (seeThrough(state)) surface[cell] = Math.max(surface[cell],
                            (job.packet.runEnd(run) - 1 + Far.fill(state)) * v - job.drops[cell] / 256f);
                }
            return surface;
        }
        class_2826[] sections = job.sections;
        for (int si = 0; si < sections.length; si++) {
            var section = sections[si];
            if (section == null || section.method_38292()) continue;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        class_2680 state = section.method_12254(x, y, z);
                        if (!seeThrough(state)) continue;
                        int cell = z * 16 + x;
                        // The fill height of the water, minus the column's drop.
                        float top = (si * 16 + y + Far.fill(state)) * v - job.drops[cell] / 256f;
                        surface[cell] = Math.max(surface[cell], top);
                    }
        }
        return surface;
    }

    /** Ground normals per cell, from the ground heights of this column and a
    one-cell ring taken from the neighbours' edges where present. */
    static int[] normals(Job job, int v) {
        // An 18x18 grid that holds the column at offset (1,1) with a one-cell ring around it. The
        // four corner cells are never filled, because diagonals are not read.
        int[] ground = new int[18 * 18];
        var known = new boolean[18 * 18];
        for (int z = 0; z < 16; z++)
        for (int x = 0; x < 16; x++) {
            int cell = z * 16 + x;
            ground[(z + 1) * 18 + x + 1] = (groundRow(job, x, z) + 1) * v - job.drops[cell];
            known[(z + 1) * 18 + x + 1] = true;
        }
        for (int side = 0; side < 4 && job.sides != null; side++) {
            Side next = job.sides[side];
            if (next == null || (next.sections == null && next.packet == null)) continue;
            for (int along = 0; along < 16; along++) {
                int x = side == 2 ? 15 : side == 3 ? 0 : along;
                int z = side == 0 ? 15 : side == 1 ? 0 : along;
                // Side 0 fills grid row gz = 0, side 1 fills gz = 17, side 2 fills column gx = 0,
                // and side 3 fills gx = 17.
                int gx = side == 2 ? 0 : side == 3 ? 17 : along + 1;
                int gz = side == 0 ? 0 : side == 1 ? 17 : along + 1;
                int row = groundRow(next, x, z) + (next.bottom - job.bottom) * 16;
                ground[gz * 18 + gx] = (row + 1) * v - next.drops[z * 16 + x];
                known[gz * 18 + gx] = true;
            }
        }
        int[] normals = new int[256];
        for (int z = 0; z < 16; z++)
        for (int x = 0; x < 16; x++) {
            int at = (z + 1) * 18 + x + 1;
            normals[z * 16 + x] = normalCode(
                    slope(ground, known, at, 1, v), slope(ground, known, at, 18, v));
        }
        return normals;
    }

    /**
     * Uses a central difference when both neighbours are known, a one-sided difference when only
     * one is, and 0 when neither is. A step of 1 walks x and 18 walks z. Heights 100 and 140
     * around a cell with v = 10 give 40 / 20 = 2.
     */
    private static float slope(int[] ground, boolean[] known, int at, int step, int v) {
        boolean before = known[at - step], after = known[at + step];
        if (before && after) return (ground[at + step] - ground[at - step]) / (2f * v);
        if (after) return (float) (ground[at + step] - ground[at]) / v;
        if (before) return (float) (ground[at] - ground[at - step]) / v;
        return 0;
    }

    /** Packs the normal's x and z components into six bits each. */
    static int normalCode(float slopeX, float slopeZ) {
        // The normal is (-slopeX, 1, -slopeZ) divided by its length. Each component is scaled by
        // 31 and offset by 32 into 1..63. Flat ground gives 32 | 32 << 6 = 2080. A slopeX of 1
        // gives nx = round(-21.9) + 32 = 10.
        float length = (float) Math.sqrt(slopeX * slopeX + 1 + slopeZ * slopeZ);
        int nx = Math.round(-slopeX / length * 31f) + 32, nz = Math.round(-slopeZ / length * 31f) + 32;
        return nx | nz << 6;
    }

    static final int COVER_FROM = Integer.getInteger("lordalix.far.coverFrom", 1);

    /** The ground block of each cell, smoothed in two passes: a cell takes the
    most common other block among its eight neighbours when that block
    outnumbers its own by at least two. */
    @Nullable static class_2680[] evenCover(Job job, int[] groundRows) {
        var cover = new class_2680[256];
        boolean any = false;
        for (int cell = 0; cell < 256; cell++) {
            // Cells with foliage standing on the ground are skipped.
            if (groundRows[cell] < 0 || foliage(at(job, cell & 15, groundRows[cell] + 1, cell >> 4))) continue;
            var state = at(job, cell & 15, groundRows[cell], cell >> 4);
            // At level 1 only natural states are kept.
            if (job.level() == 1 && !natural(state)) continue;
            cover[cell] = state;
            any = true;
        }
        // Returns null when no cell qualifies, so callers must handle a missing cover.
        if (!any) return null;
        for (int pass = 0; pass < 2; pass++) {
            // Each pass reads the previous pass's snapshot, so a change made in a pass does not
            // affect the other cells in that same pass.
            var next = cover.clone();
            for (int cell = 0; cell < 256; cell++) {
                var own = cover[cell];
                if (own == null) continue;
                int x = cell & 15, z = cell >> 4, same = 0;
                class_2680 best = null;
                int bestCount = 0;
                var seen = new class_2680[8];
                var counts = new int[8];
                int kinds = 0;
                for (int dz = -1; dz <= 1; dz++)
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dz == 0) continue;
                        int nx = x + dx, nz = z + dz;
                        // Only cells inside this column are counted, so edge cells have fewer
                        // neighbours to outvote them.
                        if (nx < 0 || nx > 15 || nz < 0 || nz > 15) continue;
                        var other = cover[nz * 16 + nx];
                        if (other == null) continue;
                        // States are compared by identity.
                        if (other == own) { same++; continue; }
                        int k = 0;
                        while (k < kinds && seen[k] != other) k++;
                        if (k == kinds) seen[kinds++] = other;
                        // On a tie, the state that reached the count first in scan order wins.
                        if (++counts[k] > bestCount) { bestCount = counts[k]; best = other; }
                    }
                // A cell with 1 matching neighbour and 3 of another state switches, since 3 >= 1 +
                // 2; null cells are never filled.
                if (best != null && bestCount >= same + 2) next[cell] = best;
            }
            cover = next;
        }
        return cover;
    }

    private static final List<class_2248> EXTRA_GROUND = List.of(
            class_2246.field_10255, class_2246.field_10460, class_2246.field_9979, class_2246.field_10344,
            class_2246.field_27114, class_2246.field_29032, class_2246.field_23869, class_2246.field_37556);

    /**
     * A state counts if it carries any of six tags, its block is in EXTRA_GROUND, or its block is
     * a class_2381.
     */
    static boolean natural(class_2680 state) {
        return state.method_26164(class_3481.field_29822) || state.method_26164(class_3481.field_15466)
                || state.method_26164(class_3481.field_29823) || state.method_26164(class_3481.field_15467)
                || state.method_26164(class_3481.field_25806) || state.method_26164(class_3481.field_36265)
                || EXTRA_GROUND.contains(state.method_26204())
                || state.method_26204() instanceof class_2381;
    }

    /**
     * Like top, but also passes over foliage states and seeThrough states.
     */
    static int groundRow(class_2826[] sections, int x, int z) {
        for (int si = sections.length - 1; si >= 0; si--) {
            var section = sections[si];
            if (section == null || section.method_38292()) continue;
            for (int y = 15; y >= 0; y--) {
                var state = section.method_12254(x, y, z);
                if (!state.method_26215() && !seeThrough(state) && !foliage(state)) return si * 16 + y;
            }
        }
        return -1;
    }

    static boolean foliage(class_2680 state) {
        return state.method_26164(class_3481.field_15503) || state.method_26164(class_3481.field_15475);
    }

    static boolean seeThrough(class_2680 state) {
        // Looks only at the state's fluid, not at its block.
        class_3610 fluid = state.method_26227();
        return !fluid.method_15769() && fluid.method_15767(class_3486.field_15517);
    }

    static int side(int x, int z) {
        // z is tested first, so corner cells map to side 0 or 1; at guards against corners
        // separately.
        return z < 0 ? 0 : z > 15 ? 1 : x < 0 ? 2 : x > 15 ? 3 : -1;
    }

    /**
     * A face is hidden by any non-seeThrough neighbour. A non-seeThrough state beside a seeThrough
     * one stays visible. Between two seeThrough states, the face is hidden along the field_11052
     * axis, or when its fill does not exceed the neighbour's: 0.5 next to 0.875 is hidden, but
     * 0.875 next to 0.5 shows.
     */
    static boolean hides(class_2680 state, class_2680 neighbour, class_2350 direction) {
        if (neighbour.method_26215()) return false;
        if (!seeThrough(neighbour)) return true;
        if (!seeThrough(state)) return false;
        return direction.method_10166() == class_2350.class_2351.field_11052
                || Far.fill(state) <= Far.fill(neighbour);
    }

    static class_2680 at(Job job, int x, int vy, int z) {
        if (x < 0 || x >= 16 || z < 0 || z >= 16) {
            Side side = job.sides == null ? null : job.sides[side(x, z)];
            // Cells outside the column on both axes have no neighbour to ask.
            return side != null && (x >= 0 && x <= 15 || z >= 0 && z <= 15)
                    ? (side.packet == null ? at(side.sections, vy + (job.bottom - side.bottom) * 16, x & 15, z & 15)
                    : packetAt(side.packet, vy + (job.bottom - side.bottom) * 16, x & 15, z & 15))
                    : AIR;
        }
        return job.packet == null ? at(job.sections, vy, x, z) : packetAt(job.packet, vy, x, z);
    }

    private static class_2680 packetAt(FarSurfacePacket packet, int row, int x, int z) {
        // Mirrors the dense lookup: negative rows give GROUND and rows at or above height give
        // AIR.
        return row < 0 ? GROUND : row >= packet.height() ? AIR : packet.block(x, row, z);
    }

    static class_2680 at(class_2826[] sections, int vy, int x, int z) {
        if (vy < 0) return GROUND;
        int si = vy >> 4;
        // Unlike the scans, this lookup does not skip sections for which method_38292 is true.
        var section = si < sections.length ? sections[si] : null;
        return section == null ? AIR : section.method_12254(x, vy & 15, z);
    }

    /** Whether every real cube the voxel touches is drawn. */
    static boolean drawn(Job job, int x, int vy, int z) {
        var drawn = job.drawn;
        if (drawn == null) return false;
        // v is the voxel edge in blocks, and the drop is read from the clamped cell so that
        // positions just outside the column use the edge cell.
        int v = 1 << job.level;
        int drop = job.drops[class_3532.method_15340(z, 0, 15) * 16 + class_3532.method_15340(x, 0, 15)];
        int bx = job.x0 + x * v, by = job.bottom * (16 << job.level) + vy * v, bz = job.z0 + z * v;
        // The voxel's block span is lowered by the drop, with low and high rounding it by
        // different calls. For level 2, bottom 1, vy 3 and drop 0: by = 64 + 12 = 76, high = 79,
        // so only cube row 4 is checked.
        int low = by - class_3532.method_38788(drop, 256), high = by + v - 1 - drop / 256;
        // From level 4 up, a voxel covers v / 16 cubes per horizontal axis, so level 5 checks 2 by
        // 2. Below level 4 one cube is checked.
        int cubes = Math.max(1, v >> 4);
        for (int cy = low >> 4; cy <= high >> 4; cy++)
            for (int cz = bz >> 4; cz < (bz >> 4) + cubes; cz++)
                for (int cx = bx >> 4; cx < (bx >> 4) + cubes; cx++)
                    if (!drawn.contains(CubeKey.pack(cx, cy, cz))) return false;
        return true;
    }

    /**
     * Corners a, b, c, d are emitted in that order with uvs (u0,v0), (u0,v1), (u1,v1), (u1,v0).
     * They must be passed in the winding that matches those uvs, and all four share one colour,
     * light value and normal.
     */
    static void quad(class_287 builder, int argb, int light, float nx, float ny, float nz,
            float u0, float v0, float u1, float v1, float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz) {
        builder.method_22912(ax, ay, az).method_39415(argb).method_22913(u0, v0).method_60803(light).method_22914(nx, ny, nz);
        builder.method_22912(bx, by, bz).method_39415(argb).method_22913(u0, v1).method_60803(light).method_22914(nx, ny, nz);
        builder.method_22912(cx, cy, cz).method_39415(argb).method_22913(u1, v1).method_60803(light).method_22914(nx, ny, nz);
        builder.method_22912(dx, dy, dz).method_39415(argb).method_22913(u1, v0).method_60803(light).method_22914(nx, ny, nz);
    }

    static int multiply(int a, int b) {
        // Each channel is multiplied and divided by 255 with truncation, and the top byte is
        // dropped: 0xFF8000 times 0x808080 gives 0x804000.
        return ((a >> 16 & 255) * (b >> 16 & 255) / 255) << 16 | ((a >> 8 & 255) * (b >> 8 & 255) / 255) << 8
                | (a & 255) * (b & 255) / 255;
    }

    static int shade(int rgb, float shade) {
        // Channels are scaled, truncated and capped at 255, and the top byte is dropped: 0x204060
        // with a shade of 1.5 gives 0x306090.
        int r = Math.min(255, (int) ((rgb >> 16 & 255) * shade));
        int g = Math.min(255, (int) ((rgb >> 8 & 255) * shade));
        int b = Math.min(255, (int) ((rgb & 255) * shade));
        return r << 16 | g << 8 | b;
    }
}
