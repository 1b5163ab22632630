package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.CubeKey;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;

import net.minecraft.class_2350;
import net.minecraft.class_854;

/**
 * Cave culling for cubes. Instead of trusting column heightmaps, the cubes visible from the camera are found
 * by traversal: starting at the camera's cube, every cube reachable through connected faces is lit, each one
 * entered through the face it was reached by. Cubes without visibility data connect all their faces.
 *
 * <p>This class runs on the render thread.
 */
final class CubeCaves {

    /**
     * On by default; {@code -Dlordalix.cubes.caveCull=false} switches it off.
     */
    static final boolean ON = !"false".equals(System.getProperty("lordalix.cubes.caveCull"));

    /** Visibility of an unknown cube: every face open. */
    static final long OPEN = 0xFFFFFFFFFL;

    /**
     * Distance in blocks from the camera beyond which a newly reached cube must also have a line back to the
     * camera, see {@link #LINE}.
     */
    static final int CHECK_FROM = 60;

    /**
     * Whether cubes farther than {@link #CHECK_FROM} blocks must see back to the camera through reached cubes;
     * {@code -Dlordalix.cubes.caveLine=false} switches it off.
     */
    static final boolean LINE = !"false".equals(System.getProperty("lordalix.cubes.caveLine"));

    /**
     * Largest search area in cubes; larger areas are not searched and {@link #reach} returns null.
     */
    private static final int MAX_SEARCH_CUBES = 262_144;

    /**
     * values() returns a new array on every call, so it is cached once. The ordinals index every
     * per-direction array and bit.
     */
    private static final class_2350[] DIRS = class_2350.values();

    private CubeCaves() {}

    /** Packs an atlas face set into bits {@code from * 6 + to}. */
    static long of(final class_854 set) {
        long bits = 0;
        for (final class_2350 from : DIRS) {
            for (final class_2350 to : DIRS) {
                if (set.method_3695(from, to)) {
                    // Ordinals run 0..5, so bits 0..35 are used, matching the 36 bits of OPEN.
                    // From 2 to 5 sets bit 17.
                    bits |= 1L << (from.ordinal() * 6 + to.ordinal());
                }
            }
        }
        return bits;
    }

    static boolean joins(final long visibility, final int from, final int to) {
        return ((visibility >>> (from * 6 + to)) & 1) != 0;
    }

    // the six face neighbours, as flat arrays
    private static final int[] DX = new int[6];
    private static final int[] DY = new int[6];
    private static final int[] DZ = new int[6];
    private static final int[] OPPOSITE = new int[6];

    static {
        for (final class_2350 d : DIRS) {
            DX[d.ordinal()] = d.method_10148();
            DY[d.ordinal()] = d.method_10164();
            DZ[d.ordinal()] = d.method_10165();
            OPPOSITE[d.ordinal()] = d.method_10153().ordinal();
        }
    }

    /**
     * Everything reachable from the camera within the given cube box, or null if the camera's cube lies outside
     * the box or the box is empty or larger than {@link #MAX_SEARCH_CUBES}.
     * A cube missing from {@code visibility} has no data: all its faces connect.
     */
    static LongOpenHashSet reach(
            final double camX,
            final double camY,
            final double camZ,
            final Long2LongOpenHashMap visibility,
            final int minX,
            final int minY,
            final int minZ,
            final int maxX,
            final int maxY,
            final int maxZ) {

        // Math.floor before the cast keeps negative coordinates rounding down: -0.5 gives -1, and
        // -1 >> 4 stays -1 rather than becoming 0.
        final int sx = (int) Math.floor(camX) >> 4;
        final int sy = (int) Math.floor(camY) >> 4;
        final int sz = (int) Math.floor(camZ) >> 4;
        // camera cube outside the area
        if (sx < minX || sx > maxX || sy < minY || sy > maxY || sz < minZ || sz > maxZ) {
            return null;
        }

        final int w = maxX - minX + 1;
        final int h = maxY - minY + 1;
        final int d = maxZ - minZ + 1;
        // A long product, so a large box cannot overflow int before the size check.
        final long rawArea = (long) w * h * d;
        if (rawArea < 1 || rawArea > MAX_SEARCH_CUBES) {
            return null; // empty or too large area
        }
        final int capacity = (int) rawArea; // <= MAX_SEARCH_CUBES, fits an int

        // Capped at 65536 so a search that reaches little of a large box does not allocate the
        // whole box up front.
        final LongOpenHashSet reached = new LongOpenHashSet(Math.min(capacity, 1 << 16));
        // columns instead of an entry object: a frontier cube, the face it was entered through,
        // and the directions travelled on the way to it
        long[] keys = new long[Math.min(capacity, 1 << 16)];
        byte[] entered = new byte[keys.length];
        byte[] travelled = new byte[keys.length];
        int head = 0;
        int tail = 0;

        final long start = CubeKey.pack(sx, sy, sz);
        reached.add(start);
        keys[tail] = start;
        // -1 marks the camera's cube, which has no entry face.
        entered[tail] = -1;
        travelled[tail] = 0;
        tail++;

        // The threshold is squared, 3600, so the distance test needs no square root.
        final long checkFrom = (long) CHECK_FROM * CHECK_FROM;
        while (head < tail) {
            final long key = keys[head];
            final int from = entered[head];
            final int mask = travelled[head];
            head++;

            final int x = CubeKey.x(key);
            final int y = CubeKey.y(key);
            final int z = CubeKey.z(key);
            // the camera's cube: every face open
            final long faces = from < 0 ? OPEN : visibility.getOrDefault(key, OPEN);

            for (int e = 0; e < 6; e++) {
                // never step against a direction already travelled, and only leave through a face joined to the entry face
                if ((mask & (1 << OPPOSITE[e])) != 0 || (from >= 0 && !joins(faces, OPPOSITE[from], e))) {
                    continue;
                }
                final int nx = x + DX[e];
                final int ny = y + DY[e];
                final int nz = z + DZ[e];
                if (nx < minX || nx > maxX || ny < minY || ny > maxY || nz < minZ || nz > maxZ) {
                    continue;
                }
                final long next = CubeKey.pack(nx, ny, nz);
                // A cube is queued only once, so only the first entry face that reaches it is
                // followed.
                if (reached.contains(next)) {
                    continue;
                }
                // far cubes need a line back to the camera through reached cubes
                if (LINE) {
                    // Centre of the neighbour cube in blocks: nx 3 gives x 56.
                    final double lx = (nx << 4) + 8 - camX;
                    final double ly = (ny << 4) + 8 - camY;
                    final double lz = (nz << 4) + 8 - camZ;
                    if (lx * lx + ly * ly + lz * lz > checkFrom && !seesBack(nx, ny, nz, sx, sy, sz, camX, camY, camZ, reached)) {
                        continue;
                    }
                }
                reached.add(next);
                // Each cube is queued at most once and lies inside the box, so tail never exceeds
                // capacity and growth capped at capacity always suffices.
                if (tail == keys.length) {
                    final int grown = Math.min(capacity, keys.length * 2);
                    keys = Arrays.copyOf(keys, grown);
                    entered = Arrays.copyOf(entered, grown);
                    travelled = Arrays.copyOf(travelled, grown);
                }
                keys[tail] = next;
                entered[tail] = (byte) e;
                // Six direction bits fit the byte, at most 63.
                travelled[tail] = (byte) (mask | (1 << e));
                tail++;
            }
        }

        return reached;
    }

    /**
     * Whether every cube on the line from the cube's centre to the camera that lies closer to the camera's cube
     * (in steps) than the tested cube has already been reached.
     */
    private static boolean seesBack(
            final int x,
            final int y,
            final int z,
            final int sx0,
            final int sy0,
            final int sz0,
            final double camX,
            final double camY,
            final double camZ,
            final LongOpenHashSet reached) {
        // Manhattan distance in cubes from the camera's cube. Samples at an equal or greater
        // distance, including the tested cube itself, never block.
        final int steps0 = Math.abs(x - sx0) + Math.abs(y - sy0) + Math.abs(z - sz0);
        // the loop starts one step out so the tested cube does not count as blocking itself
        double px = (x << 4) + 8;
        double py = (y << 4) + 8;
        double pz = (z << 4) + 8;
        final double dx = camX - px;
        final double dy = camY - py;
        final double dz = camZ - pz;
        final double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // One sample every 8 blocks, half a cube. A 100-block line gives 12 steps, sampled from 8
        // to 88 blocks from the cube centre.
        final int steps = (int) (length / 8);
        // Only called for cubes more than CHECK_FROM blocks away, so length is never zero here.
        final double sx = dx / length * 8;
        final double sy = dy / length * 8;
        final double sz = dz / length * 8;

        for (int i = 1; i < steps; i++) {
            px += sx;
            py += sy;
            pz += sz;
            final int qx = (int) Math.floor(px) >> 4;
            final int qy = (int) Math.floor(py) >> 4;
            final int qz = (int) Math.floor(pz) >> 4;
            // a cube closer to the camera's cube that was not reached blocks the line
            if (Math.abs(qx - sx0) + Math.abs(qy - sy0) + Math.abs(qz - sz0) < steps0 && !reached.contains(CubeKey.pack(qx, qy, qz))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the box from ({@code x0}, {@code y0}, {@code z0}) to ({@code x1}, {@code y1}, {@code z1}), slid along
     * ({@code sx}, {@code sy}, {@code sz}) for any non-negative distance, overlaps the box {@code into}:
     * its min at {@code [0..2]} and its max at {@code [3..5]}.
     */
    static boolean shadowReaches(
            final double x0,
            final double y0,
            final double z0,
            final double x1,
            final double y1,
            final double z1,
            final double sx,
            final double sy,
            final double sz,
            final double[] into) {
        // The interval starts at 0 because only forward sliding counts.
        double from = 0;
        double to = Double.POSITIVE_INFINITY;
        final double[] low = { x0, y0, z0 };
        final double[] high = { x1, y1, z1 };
        final double[] slide = { sx, sy, sz };
        for (int axis = 0; axis < 3; axis++) {
            final double a = into[axis + 3] - low[axis]; // target max relative to the box's low side
            final double b = into[axis] - high[axis]; // target min relative to the box's high side
            final double d = slide[axis];
            // no movement on this axis: the box must already overlap there
            if (Math.abs(d) < 1.0E-9) {
                if (a < 0 || b > 0) {
                    return false;
                }
                continue;
            }
            // t0 is when the high side reaches the target min and t1 is when the low side reaches
            // the target max; a negative slide swaps them. For a box on x 0..1, a target on 5..6
            // and a slide of 2, overlap holds for t from 2 to 3.
            final double t0 = b / d;
            final double t1 = a / d;
            from = Math.max(from, Math.min(t0, t1));
            to = Math.min(to, Math.max(t0, t1));
            // Touching at a single distance, where from equals to, still counts as overlap.
            if (from > to) {
                return false;
            }
        }
        return true;
    }
}
