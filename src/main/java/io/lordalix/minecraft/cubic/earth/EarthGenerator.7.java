package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import net.minecraft.class_3532;
import net.minecraft.class_3541;

/**
 * Terrain for Earth, as a {@link SurfaceGenerator}: surveys of elevation and land cover, and the
 * water levels drawn from them.
 */
public final class EarthGenerator extends SurfaceGenerator {
    private final EarthSettings settings;
    private final MercatorGrid grid;
    private final GlobalElevation.Tiles ground;

    /**
     * Unit directions every 45 degrees, starting at +x; even indices are the axes and odd ones the
     * diagonals.
     */
    private static final double[] RING_X = { 1.0, 0.7071, 0.0, -0.7071, -1.0, -0.7071, 0.0, 0.7071 };
    private static final double[] RING_Z = { 0.0, 0.7071, 1.0, 0.7071, 0.0, -0.7071, -1.0, -0.7071 };

    /** Elevation models by slot; slot 12 feeds the surveys. */
    private final GlobalElevation[] plain = new GlobalElevation[16];

    /** Cover samples: kind 0 land, 1 raised water, 2 water at sea level or on a flat, 3 no data. */
    private record Survey(float[] metres, byte[] kind, double relief) {
    }

    /**
     * On unless the property is exactly "false".
     */
    private static final boolean FAST_REACH = !"false".equals(System.getProperty("lordalix.far.fastReach"));

    /** A flood-fill queue over a fixed array, reset whenever it runs empty. */
    private static final class Flood extends IntArrayFIFOQueue {
        private final int[] items;
        private int head;
        private int tail;

        Flood(int capacity) {
            // Only enqueue, dequeueInt, size, isEmpty and clear use the fixed array; the parent's
            // own storage stays empty.
            super(0);
            this.items = new int[capacity];
        }

        @Override
        public void enqueue(int x) {
            // There is no bounds check, so the array must hold every item enqueued between two
            // moments of emptiness. reachLevels sizes it span * span and marks each cell before
            // queueing it, so one fill enqueues each cell at most once.
            items[tail++] = x;
        }

        @Override
        public int dequeueInt() {
            if (head == tail) {
                throw new NoSuchElementException();
            }

            int x = items[head++];
            if (head == tail) {
                tail = head = 0;
            }
            return x;
        }

        @Override
        public int size() {
            return tail - head;
        }

        @Override
        public boolean isEmpty() {
            return head == tail;
        }

        @Override
        public void clear() {
            head = tail = 0;
        }
    }

    private record Reaches(double[] levels, boolean[] drownedLevels, float[] samples, long[] drowned, long[] falling,
                           @Nullable float[] drownedLand) {
    }

    private boolean besideSea(int x, int z) {
        double step = 64.0;

        // Probes the point itself, then eight directions at 128 and at 256 blocks.
        for (int radius = 0; radius <= 256; radius += 128) {
            for (int k = 0; k < 8; k++) {
                // Sample index on the 64-block grid; 16 samples make one cell.
                int dx = class_3532.method_15357((x + RING_X[k] * radius) / step);
                int dz = class_3532.method_15357((z + RING_Z[k] * radius) / step);
                int chunkX = Math.floorDiv(dx, 16);
                int chunkZ = Math.floorDiv(dz, 16);
                int slot = Math.floorMod(dz, 16) * 16 + Math.floorMod(dx, 16);
                // Tests bit slot & 63 of word slot >> 6 in the four-word sea mask.
                if (open(chunkX, chunkZ, slot) || (seaOf(chunkX, chunkZ)[slot >> 6] >>> (slot & 63) & 1L) != 0) {
                    return true;
                }

                // At radius 0 every direction lands on the same sample.
                if (radius == 0) {
                    break;
                }
            }
        }

        return false;
    }

    private final ConcurrentHashMap<Long, Reaches> reaches = new ConcurrentHashMap<>();

    /** Empty sea mask, returned by identity where no sample is sea. */
    private static final long[] NO_SEA = new long[4];

    /** Cached cover water masks per cell. */
    private final ConcurrentHashMap<Long, long[]> coverWater = new ConcurrentHashMap<>();

    /**
     * Water levels near cell (cx, cz), drawn from the 7 x 7 cells around it. That is span 112
     * samples, with the centre cell at indices 48 to 63 on each axis.
     */
    private Reaches reachLevels(int cx, int cz) {
        long key = HashCommon.mix((long) cx << 32 | cz & 0xffff_ffffL);
        Reaches known = reaches.get(key);
        if (known != null) {
            return known;
        }
        int r = 3;
        int span = (2 * r + 1) * 16;
        int first = r * 16;
        int last = first + 16;

        float[] water = new float[span * span];
        float[] ground = new float[span * span];
        boolean[] seaAt = new boolean[span * span];

        boolean[] dryCells = new boolean[(2 * r + 1) * (2 * r + 1)];
        for (int row = 0; row <= 2 * r; row++) {
            for (int col = 0; col <= 2 * r; col++) {
                if (dry(cx - r + col, cz - r + row)) {
                    dryCells[row * (2 * r + 1) + col] = true;
                    long[] mask = FAST_REACH ? coverWater(cx - r + col, cz - r + row) : null;
                    for (int k = 0; k < 256; k++) {
                        // Index into the span grid: row 3, column 3, sample 0 lands at 48 * 112 +
                        // 48.
                        int cell = (row * 16 + k / 16) * span + col * 16 + k % 16;
                        water[cell] = ground[cell] = Float.NaN;
                        // Reads the words after the first NO_SEA.length of the cached mask, so
                        // each coverWater entry must hold at least eight words.
                        seaAt[cell] = mask != null
                                ? (mask[NO_SEA.length + (k >> 6)] >>> (k & 63) & 1L) != 0
                                : open(cx - r + col, cz - r + row, k);
                    }
                    continue;
                }

                Survey survey = survey(cx - r + col, cz - r + row);
                long[] sea = waterCell(cx - r + col, cz - r + row).sea;
                for (int k = 0; k < survey.metres.length; k++) {
                    // Sea-mask samples above SEA_METRES are kept out of the water heights.
                    boolean raisedSea = (sea[k >> 6] >>> (k & 63) & 1L) != 0 && survey.metres[k] > SEA_METRES;
                    int cell = (row * 16 + k / 16) * span + col * 16 + k % 16;
                    water[cell] = (survey.kind[k] == 1 || survey.kind[k] == 2) && !raisedSea
                            ? survey.metres[k] : Float.NaN;
                    ground[cell] = survey.kind[k] == 0 ? survey.metres[k] : Float.NaN;
                    seaAt[cell] = survey.kind[k] == 3 || (sea[k >> 6] >>> (k & 63) & 1L) != 0;
                }
            }
        }
        IntArrayFIFOQueue queue = FAST_REACH ? new Flood(span * span) : new IntArrayFIFOQueue();

        // Fills in the ground of the dry cells, which the pass above left unread.
        Runnable dryGround = () -> {
            for (int row = 0; row <= 2 * r; row++) {
                for (int col = 0; col <= 2 * r; col++) {
                    if (!dryCells[row * (2 * r + 1) + col]) {
                        continue;
                    }

                    Survey survey = survey(cx - r + col, cz - r + row);
                    for (int k = 0; k < survey.metres.length; k++) {
                        int cell = (row * 16 + k / 16) * span + col * 16 + k % 16;
                        ground[cell] = survey.kind[k] == 0 ? survey.metres[k] : Float.NaN;
                    }
                }
            }
        };

        float[] sunk = drownedGround(cx, cz, span, water, ground, dryGround, seaAt, queue);
        float[] falls = fallingWater(span, water, sunk, seaAt, queue);
        boolean[] reached = new boolean[span * span];
        double[] heights = new double[span * span];
        DoubleArrayList levels = new DoubleArrayList();
        BooleanArrayList drownedLevels = new BooleanArrayList();
        float[] samples = new float[256];
        long[] drowned = new long[NO_SEA.length];
        long[] falling = new long[NO_SEA.length];
        Arrays.fill(samples, Float.NaN);
        IntArrayList members = new IntArrayList();

        boolean[] marks = FAST_REACH
                ? new boolean[span * span]
                : null;
        IntArrayList marked = FAST_REACH ? new IntArrayList() : null;
        for (int zi = first; zi < last; zi++) {
            for (int xi = first; xi < last; xi++) {
                int start = zi * span + xi;
                int k = (zi - first) * 16 + xi - first;

                if (sunk != null && !Float.isNaN(sunk[start])) {
                    samples[k] = sunk[start];
                    drowned[k >> 6] |= 1L << (k & 63);
                    // Drowned and falling levels are added once per distinct value, while levels
                    // from the fills below are not deduplicated. drownedLevels stays index-aligned
                    // with levels.
                    if (!levels.contains(sunk[start])) {
                        levels.add(sunk[start]);
                        drownedLevels.add(true);
                    }
                    continue;
                }

                if (falls != null && !Float.isNaN(falls[start])) {
                    samples[k] = falls[start];
                    falling[k >> 6] |= 1L << (k & 63);
                    if (!levels.contains(falls[start])) {
                        levels.add(falls[start]);
                        drownedLevels.add(false);
                    }
                    continue;
                }

                if (reached[start] || Float.isNaN(water[start])) {
                    continue;
                }

                // With FAST_REACH one array is reused, and only the cells marked by the previous
                // fill are reset. The cost then follows the size of the last body rather than span
                // * span.
                boolean[] joined = marks != null ? marks : new boolean[span * span];
                if (marked != null) {
                    for (int m = 0; m < marked.size(); m++) {
                        joined[marked.getInt(m)] = false;
                    }
                    marked.clear();
                    marked.add(start);
                }

                joined[start] = true;
                queue.enqueue(start);
                int count = 0;
                int own = 0;

                members.clear();
                while (!queue.isEmpty()) {
                    int cell = queue.dequeueInt();
                    int x = cell % span;
                    int z = cell / span;
                    // heights gets one entry per dequeued cell. Each cell is queued once per fill,
                    // so count never exceeds span * span.
                    heights[count++] = water[cell];
                    boolean inside = x >= first && x < last && z >= first && z < last;
                    if (inside && !reached[cell]) {
                        reached[cell] = true;
                        own++;
                        members.add((z - first) * 16 + x - first);
                    }

                    /* Outside the centre cell the fill spreads only from cells wholly surrounded by water. */
                    if (!inside && !wideWater(water, span, x, z)) {
                        continue;
                    }

                    // Only even directions are walked: their RING values are exactly 1, 0 or -1,
                    // while a diagonal 0.7071 would cast to 0 and land back on the cell itself.
                    for (int d = 0; d < 8; d += 2) {
                        int nx = x + (int) RING_X[d];
                        int nz = z + (int) RING_Z[d];
                        int next = nz * span + nx;
                        if (nx < 0 || nz < 0 || nx >= span || nz >= span || joined[next] || Float.isNaN(water[next])) {
                            continue;
                        }

                        // Neighbours more than 8 metres apart in water height do not join.
                        if (Math.abs(water[next] - water[cell]) > 8.0) {
                            continue;
                        }

                        /* Drowned and falling water stay separate bodies. */
                        if (sunk != null && !Float.isNaN(sunk[next]) || falls != null && !Float.isNaN(falls[next])) {
                            continue;
                        }

                        joined[next] = true;
                        if (marked != null) {
                            marked.add(next);
                        }
                        queue.enqueue(next);
                    }
                }

                /* A body needs three cells of its own and four in all; its level is the lower quartile of its heights. */
                if (own < 3 || count < 4) {
                    continue;
                }
                // Example: a body with count 10 takes heights[2] after sorting.
                Arrays.sort(heights, 0, count);
                levels.add(heights[count / 4]);
                drownedLevels.add(false);
                for (int m = 0; m < members.size(); m++) {
                    samples[members.getInt(m)] = (float) heights[count / 4];
                }
            }
        }

        // Sorts indices rather than levels so that drownedLevels can be reordered in step.
        Integer[] order = new Integer[levels.size()];
        for (int k = 0; k < order.length; k++) {
            order[k] = k;
        }

        Arrays.sort(order, (a, b) -> Double.compare(levels.getDouble(a), levels.getDouble(b)));
        // Has at least one entry, so sorted is never empty; with no bodies, sunkSorted[0] stays
        // false.
        double[] sorted = new double[Math.max(1, order.length)];
        boolean[] sunkSorted = new boolean[sorted.length];

        /* With no water body found, the cell's own level stands in. */
        if (order.length == 0) {
            sorted[0] = dry(cx, cz) ? 0.0 : waterCell(cx, cz).level;
        }

        for (int k = 0; k < order.length; k++) {
            sorted[k] = levels.getDouble(order[k]);
            sunkSorted[k] = drownedLevels.getBoolean(order[k]);
        }

        Reaches found = new Reaches(sorted, sunkSorted, samples, drowned, falling,
                sunk == null ? null : drownedLand(span, first, ground, sunk));
        /* Capped memory cache: clearing it costs only recomputation. */
        if (reaches.size() > 1 << 20) {
            reaches.clear();
        }
        // If another thread stored this key first, its entry stays and this call returns its own
        // result.
        reaches.putIfAbsent(key, found);
        return found;
    }

    private static boolean wideWater(float[] water, int span, int x, int z) {
        if (x == 0 || z == 0 || x == span - 1 || z == span - 1) {
            return false;
        }

        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (Float.isNaN(water[(z + dz) * span + x + dx])) {
                    return false;
                }
            }
        }
        return true;
    }

    private static final class CoverMemo {
        final long[] keys = new long[1 << 12];
        final int[] codes = new int[1 << 12];

        CoverMemo() {
            // -1 marks an empty slot.
            Arrays.fill(keys, -1);
        }
    }

    @Nullable
    private final WorldCoverSource cover;

    private final RecentCache<Survey> surveys = new RecentCache<>(1 << 14);
    private final class_3541 patches;

    private static final double SEA_METRES = 0.5;
    private static final int TIDAL = 6;
    private static final int TIDAL_REACH = 256;

    private Survey survey(int cx, int cz) {
        long key = HashCommon.mix((long) cx << 32 | cz & 0xffff_ffffL);
        Survey known = surveys.get(key);
        if (known != null) {
            return known;
        }

        GlobalElevation dem = plain[12];
        float[] metres = new float[256];
        double[] ground = new double[metres.length];
        byte[] kind = new byte[metres.length];
        double spacing = 64.0;
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 16; col++) {
                // Samples sit at the centres of a 16 x 16 grid with 64-block spacing, so one cell
                // covers 1024 blocks.
                double x = cx * 1024.0 + (col + 0.5) * spacing;
                double z = cz * 1024.0 + (row + 0.5) * spacing;
                double m = dem.metres(x, z);
                metres[row * 16 + col] = (float) m;
                ground[row * 16 + col] = m;
                var pixel = grid.geographic(x, z);
                int code = cover.code(pixel.latitude(), pixel.longitude(), 2);
                // Code 0 becomes kind 3, and any code other than 80 becomes land; only 80 is
                // treated as water.
                kind[row * 16 + col] = code == 0 ? (byte) 3
                    : code != 80 ? (byte) 0
                    /* Water at sea level or on a coarse flat is kind 2, other water kind 1. */
                    : m <= SEA_METRES || coarse(dem, x, z, m, 48.0) ? (byte) 2 : (byte) 1;
            }
        }
        Arrays.sort(ground);
        // Spread between the 90th and 10th percentile: indices 230 and 25 of the 256 sorted
        // samples.
        double relief = ground[ground.length * 9 / 10] - ground[ground.length / 10];

        Survey survey = new Survey(metres, kind, relief);
        surveys.put(key, survey);
        return survey;
    }

    /** Sea samples of the cell, flooded from open sea through the water of its neighbours. */
    private long[] seaSamples(int cx, int cz, Survey centre) {
        boolean raised = false;
        // By precedence, any kind 1, or a kind 2 above SEA_METRES, counts as raised.
        for (int k = 0; k < centre.kind.length && !raised; k++) {
            raised = centre.kind[k] == 1 || centre.kind[k] == 2 && centre.metres[k] > SEA_METRES;
        }
        if (!raised) {
            return NO_SEA;
        }

        // Three by three cells of 16 samples each; the centre cell starts at index 16 on both
        // axes.
        int span = 48;
        Survey[] around = new Survey[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                around[row * 3 + col] = col == 1 && row == 1 ? centre
                        : dry(cx + col - 1, cz + row - 1) ? coverKinds(cx + col - 1, cz + row - 1)
                        : survey(cx + col - 1, cz + row - 1);
            }
        }

        double spacing = 64.0;
        double ox = (cx - 1) * 1024.0;
        double oz = (cz - 1) * 1024.0;
        byte[] kinds = new byte[span * span];
        /* 0 land, 1 water not yet reached, 2 water reached from the sea. */
        byte[] state = new byte[span * span];
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        for (int z = 0; z < span; z++) {
            for (int x = 0; x < span; x++) {
                Survey survey = around[z / 16 * 3 + x / 16];
                int k = z % 16 * 16 + x % 16;
                byte kind = survey.kind[k];
                kinds[z * span + x] = kind;
                if (kind == 0) {
                    continue;
                }

                state[z * span + x] = 1;
                // Seeds are no-data samples and sea-level water joined to open sea. coverKinds
                // cells yield only kinds 0 and 3, so their null metres is never read here.
                if (kind == 3 || kind == 2 && survey.metres[k] <= SEA_METRES
                        && joinsOpenSea(class_3532.method_15357(ox + (x + 0.5) * spacing),
                                class_3532.method_15357(oz + (z + 0.5) * spacing))) {
                    state[z * span + x] = 2;
                    queue.enqueue(z * span + x);
                }
            }
        }
        if (queue.isEmpty()) {
            return NO_SEA;
        }

        while (!queue.isEmpty()) {
            int cell = queue.dequeueInt();
            int x = cell % span;
            int z = cell / span;
            for (int d = 0; d < 8; d += 2) {
                int nx = x + (int) RING_X[d];
                int nz = z + (int) RING_Z[d];
                int next = nz * span + nx;
                if (nx < 0 || nz < 0 || nx >= span || nz >= span || state[next] != 1) {
                    continue;
                }

                if (!waterBetween(ox + (x + 0.5) * spacing, oz + (z + 0.5) * spacing,
                        ox + (nx + 0.5) * spacing, oz + (nz + 0.5) * spacing)) {
                    continue;
                }

                // A reached cell is marked as sea even when it is not queued to spread further.
                state[next] = 2;
                /* Raised water is reached but spreads further only where it is wholly surrounded by water. */
                if (kinds[next] != 1 || wide(kinds, span, nx, nz)) {
                    queue.enqueue(next);
                }
            }
        }

        // Only the centre cell's 16 x 16 samples are written out; the neighbouring cells serve
        // only as paths.
        long[] sea = new long[NO_SEA.length];
        boolean any = false;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                if (state[(z + 16) * span + x + 16] == 2) {
                    int k = z * 16 + x;
                    sea[k >> 6] |= 1L << (k & 63);
                    any = true;
                }
            }
        }
        // A result with no sea returns the shared NO_SEA, so callers can test for emptiness by
        // identity.
        return any ? sea : NO_SEA;
    }

    /** Kinds of a dry cell from its open samples alone, without elevation. */
    private Survey coverKinds(int cx, int cz) {
        byte[] kind = new byte[256];
        for (int k = 0; k < kind.length; k++) {
            kind[k] = open(cx, cz, k) ? (byte) 3 : (byte) 0;
        }
        return new Survey(null, kind, Double.NaN);
    }

    private static boolean wide(byte[] kinds, int span, int x, int z) {
        if (x == 0 || z == 0 || x == span - 1 || z == span - 1) {
            return false;
        }

        for (int k = 0; k < 8; k++) {
            // Math.round turns 0.7071 into 1, so unlike the fills this tests all eight neighbours,
            // diagonals included.
            if (kinds[(z + Math.round((float) RING_Z[k])) * span + x + Math.round((float) RING_X[k])] == 0) {
                return false;
            }
        }
        return true;
    }

    /** Path check at overview 2. */
    private boolean waterBetween(double x0, double z0, double x1, double z1) {
        return waterBetween(x0, z0, x1, z1, 2);
    }

    /** Whether the three inner quarter points of the path are water or without data. */
    private boolean waterBetween(double x0, double z0, double x1, double z1, int zoom) {
        // Steps 1 to 3 test the points at one, two and three quarters of the way; the endpoints
        // themselves are not tested. Code 0 counts as passable.
        for (int step = 1; step < 4; step++) {
            var point = grid.geographic(x0 + (x1 - x0) * step / 4.0, z0 + (z1 - z0) * step / 4.0);
            int code = cover.code(point.latitude(), point.longitude(), zoom);
            if (code != 80 && code != 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether the point joins a sea sample among the four around it by a path of water. */
    private boolean seaWater(double x, double z, int voxel) {
        double step = 64.0;
        // Picks the four sample centres around the point, with centres at (i + 0.5) * 64. Example:
        // x = 100 gives 1.06, which floors to 1, so the samples are centred at 96 and 160.
        int ix = class_3532.method_15357(x / step - 0.5);
        int iz = class_3532.method_15357(z / step - 0.5);
        /* Finer overview, fetched only when the coarse path fails. */
        int fine = -1;
        for (int k = 0; k < 4; k++) {
            int bx = ix + k % 2;
            int bz = iz + k / 2;
            long[] fills = seaOf(Math.floorDiv(bx, 16), Math.floorDiv(bz, 16));
            // NO_SEA is compared by identity, so an empty result must be that instance and never a
            // fresh array, and nothing may write into it.
            if (fills == NO_SEA) {
                continue;
            }

            int slot = Math.floorMod(bz, 16) * 16 + Math.floorMod(bx, 16);
            if ((fills[slot >> 6] >>> (slot & 63) & 1L) == 0) {
                continue;
            }

            double x1 = (bx + 0.5) * step;
            double z1 = (bz + 0.5) * step;
            if (waterBetween(x + 0.5, z + 0.5, x1, z1)) {
                return true;
            }
            if (fine < 0) {
                fine = coverOverview(z, voxel);
            }
            // Overview 2 was already tried above, so only an overview below 2 is tried again.
            if (fine < 2 && waterBetween(x + 0.5, z + 0.5, x1, z1, fine)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the elevation is flat at the point, or at a ring sample not far below it. */
    private static boolean coarse(GlobalElevation dem, double x, double z, double metres, double reach) {
        if (level(dem, x, z, metres)) {
            return true;
        }

        double[] ring = new double[8];
        double low = metres;
        for (int k = 0; k < 8; k++) {
            low = Math.min(low, ring[k] = dem.metres(x + RING_X[k] * reach, z + RING_Z[k] * reach));
        }
        /* Tolerance grows with the depth of the lowest ring sample below the point. */
        double overshoot = Math.max(1.0, (metres - low) / 4.0);

        for (int k = 0; k < 8; k++) {
            double neighbour = ring[k];
            if (neighbour >= metres - overshoot && level(dem, x + RING_X[k] * reach, z + RING_Z[k] * reach, neighbour)) {
                return true;
            }
        }
        return false;
    }

    private static boolean level(GlobalElevation dem, double x, double z, double metres) {
        // Flat means within 0.01 m at 3 blocks further along x and along z, tested on one side
        // only.
        return Math.abs(dem.metres(x + 3.0, z) - metres) < 0.01 && Math.abs(dem.metres(x, z + 3.0) - metres) < 0.01;
    }

    private static final int[] RINGS = { 5, 14, 36, 90 };
    private static final int SHORE_VOXEL = 16 * 4;
    private static final int BEACH_RISE = 8;
    private static final int BEACH_REACH = 64;
    private static final int BROAD = 12;
    private static final int SHALLOWS = 13;

    /** Lake depth from the distance to the nearest ring holding land, with some noise. */
    private int lakeDepth(int x, int z, int voxel) {
        // Ring radii grow with voxel above 6; at voxel 12 they are 10, 28, 72 and 180.
        double scale = Math.max(1.0, voxel / 6.0);
        double inner = 0.0;
        double distance = -1.0;

        for (int radius : RINGS) {
            double r = radius * scale;
            int land = 0;

            for (int k = 0; k < 8; k++) {
                int code = cover(x + RING_X[k] * r, z + RING_Z[k] * r, voxel);
                if (code != 80 && code != 0) {
                    land++;
                }
            }
            if (land > 0) {
                // Interpolates within the band by the share of land. Example: with radius 5,
                // nothing inside and 4 of 8 points on land, the distance is 2.5.
                distance = inner + (r - inner) * (1.0 - land / 8.0);
                break;
            }
            inner = r;
        }

        if (distance < 0.0) {
            // With no land out to the last ring, the distance is taken beyond it: 90 * 1.4 = 126
            // at scale 1.
            distance = inner * 1.4;
        }

        // The noise weight grows with distance up to 3. At distance 2.5 it is about 0.31, on a
        // base depth of about 1.6.
        double depth = 1.2 + distance / 6.0 + patches.method_15433(x / 23.0, z / 23.0) * Math.min(3.0, distance / 8.0);
        return class_3532.method_15340((int) Math.round(depth), 1, 40);
    }

    /** Highest surface of inland water near the column, or Integer.MIN_VALUE where there is none. */
    private int shore(GlobalElevation dem, CoverMemo memo, int x, int z, int voxel) {
        // Stays Integer.MIN_VALUE when no probe finds inland water, so callers must check for it.
        int best = Integer.MIN_VALUE;
        // Two probes per axis direction; at voxel 4 they lie 4 and 10 blocks out.
        double near = Math.max(3, voxel);
        double far = Math.max(8.0, 2.5 * voxel);
        for (int k = 0; k < 8; k += 2) {
            for (int step = 0; step < 2; step++) {
                double r = step == 0 ? near : far;
                double px = x + RING_X[k] * r;
                double pz = z + RING_Z[k] * r;
                if (cover(memo, (int) px, (int) pz, voxel) == 80 && !seaWater(px, pz, voxel)) {
                    best = Math.max(best, waterSurface(dem, px, pz, voxel));
                }
            }
        }
        return best;
    }

    /** Latitude in degrees of a Mercator block row. */
    private double latitude(int z) {
        // Inverse Mercator using the WGS 84 equatorial radius in metres. Rows with z >= 0 lie
        // south of the equator, and z = -1 lies just north of it.
        return Math.toDegrees(2 * Math.atan(Math.exp(-(z + 0.5) * settings.metresPerBlock() / 6.378137E06)) - Math.PI / 2);
    }
}
