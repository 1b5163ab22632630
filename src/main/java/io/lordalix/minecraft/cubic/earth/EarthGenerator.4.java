package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.EstonianRivers;
import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.RiverMap;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import net.minecraft.class_3532;
import net.minecraft.class_3541;

public final class EarthGenerator extends SurfaceGenerator {

    private final MercatorGrid grid;
    private final GlobalElevation.Tiles ground;
    private final GlobalElevation[] elevation = new GlobalElevation[16];
    @Nullable
    private final WorldCoverSource cover;
    @Nullable
    private final RiverMap rivers;
    private boolean surveyedRivers;

    /** Smooth domain-warp sources, for block-scale shaping of the cover. */
    private final class_3541 warpX;
    private final class_3541 warpZ;
    /** Noise for the small wobble of the river surface. */
    private final class_3541 patches;

    /** Cached water levels of the river grid nodes, 32 blocks apart. */
    private final java.util.concurrent.ConcurrentHashMap<Long, Float> riverNodes
            = new java.util.concurrent.ConcurrentHashMap<>();
    private int riverSurface(double bx, double bz) {
        // Bilinear blend of the four river nodes around the block.
        double fx = bx / 32, fz = bz / 32;
        int ix = class_3532.method_15357(fx), iz = class_3532.method_15357(fz);
        double tx = fx - ix, tz = fz - iz;
        float a00 = riverNode(ix, iz), a10 = riverNode(ix + 1, iz);
        float a01 = riverNode(ix, iz + 1), a11 = riverNode(ix + 1, iz + 1);
        double level = class_3532.method_16436(tz, class_3532.method_16436(tx, a00, a10),
                class_3532.method_16436(tx, a01, a11));
        // Where the nodes disagree by more than six metres, the level is held
        // down to the lowest ground at and six blocks around the block.
        float hi = Math.max(Math.max(a00, a10), Math.max(a01, a11));
        float lo = Math.min(Math.min(a00, a10), Math.min(a01, a11));
        if (hi - lo > 6) {
            GlobalElevation dem = elevation[15];
            double base = dem.metres(bx, bz);
            for (int i = 0; i < RING_X.length; i++) {
                base = Math.min(base, dem.metres(bx + RING_X[i] * 6, bz + RING_Z[i] * 6));
            }
            level = Math.min(level, base);
        }
        // About half a block of play keeps the edge from lying square to the
        // grid when whole runs of blocks read the same node.
        double jitter = 0.25 * (1 + patches.method_15433(bx / 23 + 311.7, bz / 23 - 97.3));
        // The 0.5 rounds to the nearest block before the jitter: level 0 with no jitter gives
        // floor(62.5) = 62.
        return class_3532.method_15357(62.5 + level - jitter);
    }

    /** The water level carried by river node (i, j): the lowest ground within
     * 128 blocks, raised to no more than three metres under the channel floor
     * at the node, and lowered to any nearby reach level. Cached. */
    private float riverNode(int i, int j) {
        // The mask stops a negative j from sign-extending over i.
        long key = HashCommon.mix(((long) i << 32) | (j & 0xffffffffL));
        Float hit = riverNodes.get(key);
        if (hit != null) return hit;
        GlobalElevation dem = elevation[15];
        double bx = i * 32.0, bz = j * 32.0;
        double lowest = Double.MAX_VALUE;
        // The samples within 40 blocks also go into a window for the channel fit.
        int r = 5;
        int side = 2 * r + 1;
        // An 11 by 11 window of 8-block cells; its corners lie beyond 40 blocks and stay NaN.
        double[] nodeW = new double[side * side];
        java.util.Arrays.fill(nodeW, Double.NaN);
        // A 33 by 33 lattice of 8-block steps, kept to the disc of radius 128.
        for (int ox = -128; ox <= 128; ox += 8) {
            for (int oz = -128; oz <= 128; oz += 8) {
                int d2 = ox * ox + oz * oz;
                if (d2 > 128 * 128) continue;
                double m = dem.metres(bx + ox, bz + oz);
                lowest = Math.min(lowest, m);
                if (d2 <= 40 * 40) {
                    nodeW[(oz / 8 + r) * side + (ox / 8 + r)] = m;
                }
            }
        }
        lowest = Math.max(lowest, channel(nodeW, r) - 3);
        // The four reach samples, 64 blocks apart, around the node.
        double spacing = 64.0;
        // The half-sample shift puts the node between reach samples: bx = 96 gives fx = 1.0, so
        // samples 1 and 2 are read.
        double fx = bx / spacing - 0.5, fz = bz / spacing - 0.5;
        int gx = class_3532.method_15357(fx), gz = class_3532.method_15357(fz);
        for (int dj = 0; dj <= 1; dj++) {
            for (int di = 0; di <= 1; di++) {
                int ax = gx + di, az = gz + dj;
                // Reach levels come in tiles of 16 by 16 samples; floorDiv and floorMod put ax =
                // -1 in tile -1 at index 15.
                Reaches reach = reachLevels(Math.floorDiv(ax, 16), Math.floorDiv(az, 16));
                float s = reach.samples[Math.floorMod(az, 16) * 16 + Math.floorMod(ax, 16)];
                if (!Float.isNaN(s)) lowest = Math.min(lowest, s);
            }
        }
        float level = (float) lowest;
        // Past about a million entries the whole cache is dropped and nodes are recomputed on
        // demand.
        if (riverNodes.size() > 1 << 20) riverNodes.clear();
        // If another thread stored this node first, its value stays in the map.
        riverNodes.putIfAbsent(key, level);
        return level;
    }

    /** The channel floor in a square window of levels round a node (NaN where
     * nothing was sampled): where the fitted slope is clear, the lowest level
     * left after taking out that plane, never below the lowest sample; on
     * flatter ground, the lowest sample. */
    private static double channel(double[] nodeW, int r) {
        // The circular mask is symmetric about the centre, so offsets sum to zero and each slope
        // is a plain least-squares fit in metres per 8-block cell.
        int side = 2 * r + 1;
        double gx = 0, gz = 0, sxx = 0, szz = 0;
        for (int k = 0; k < nodeW.length; k++) {
            if (Double.isNaN(nodeW[k])) continue;
            int ox = k % side - r, oz = k / side - r;
            gx += ox * nodeW[k];
            gz += oz * nodeW[k];
            sxx += ox * ox;
            szz += oz * oz;
        }
        gx = sxx > 0 ? gx / sxx : 0;
        gz = szz > 0 ? gz / szz : 0;
        double lowest = Double.MAX_VALUE, planar = Double.MAX_VALUE;
        for (int k = 0; k < nodeW.length; k++) {
            if (Double.isNaN(nodeW[k])) continue;
            lowest = Math.min(lowest, nodeW[k]);
            planar = Math.min(planar, nodeW[k] - gx * (k % side - r) - gz * (k / side - r));
        }
        // The centre cell is always filled by riverNode, so lowest is finite.
        if (Math.sqrt(gx * gx + gz * gz) < 0.8) return lowest;
        // Removing the plane can push planar below every real sample, so the result is held at or
        // above the lowest sample.
        return Math.max(lowest, planar);
    }

    /** Four blocks under the river surface where a mapped river is near the
     * block, else MIN_VALUE. */
    private int riverBank(int x, int z, int voxel) {
        if (rivers != null && voxel <= 8) {
            GeoPoint point = grid.geographic(x + 0.5, z + 0.5);
            if (rivers.near(point.latitude(), point.longitude()) < 0.3) return Integer.MIN_VALUE;
            return riverSurface(x, z) - 4;
        }
        return Integer.MIN_VALUE;
    }

    /** Unit steps towards the eight compass points. */
    private static final double[] RING_X = { 1, .7071, 0, -.7071, -1, -.7071, 0, .7071 };
    private static final double[] RING_Z = { 0, .7071, 1, .7071, 0, -.7071, -1, -.7071 };

    private static final double TOWN_RIVER = 2.0;
    /** Stray water: the biggest loose-pixel patch still treated as one. */
    private static final int STRAY_PIXELS = 5000;
    /** Source pixels to either side of a cell still read for its strays. */
    private static final int STRAY_MARGIN = 40;

    private int cover(double bx, double bz, int zoom) {
        return water(rawCover(bx, bz, zoom));
    }

    /** The cover code with rivers kept apart; whole block positions go through the memo. */
    private int rawCover(double bx, double bz, int zoom) {
        int ix = (int) bx, iz = (int) bz;
        // The cast truncates, so only whole positions within int range use the per-thread memo.
        return ix == bx && iz == bz ? rawCover(coverMemo.get(), ix, iz, zoom) : coverAt(bx, bz, zoom);
    }

    private int cover(CoverMemo memo, int ix, int iz, int zoom) {
        return water(rawCover(memo, ix, iz, zoom));
    }

    /** The river code reads as open water. */
    private static int water(int c) {
        return c == 1000 ? 80 : c;
    }

    private int rawCover(CoverMemo memo, int ix, int iz, int zoom) {
        // The key packs ix into bits 31 to 57, iz into bits 4 to 30 and log2 of zoom into the low
        // four bits, so distinct powers of two get distinct keys. Coordinates are taken modulo
        // 2^27.
        long key = ((long) (ix & 0x7ffffff) << 31) | ((long) (iz & 0x7ffffff) << 4)
                | (Integer.numberOfTrailingZeros(zoom) & 0xf);
        // Multiplicative hash keeping the top 12 bits, which gives a slot from 0 to 4095 to match
        // the 1 << 12 arrays.
        int slot = (int) ((key * 0x9E3779B97F4A7C15L) >>> 52);
        if (memo.keys[slot] == key) return memo.codes[slot];
        int code = coverAt(ix, iz, zoom);
        // Direct-mapped, so a colliding position simply overwrites the slot; no lock is needed
        // because each thread has its own memo.
        memo.keys[slot] = key;
        memo.codes[slot] = code;
        return code;
    }

    /** A small direct-mapped cache of cover codes, one per thread. */
    private static final class CoverMemo {
        final long[] keys = new long[1 << 12];
        final int[] codes = new int[1 << 12];

        CoverMemo() {
            // No packed key ever has bits above 57 set, so -1 marks an empty slot that can never
            // match.
            java.util.Arrays.fill(keys, -1);
        }
    }

    private final ThreadLocal<CoverMemo> coverMemo = ThreadLocal.withInitial(CoverMemo::new);

    private static final double STRAY_RISE = 6;
    private static final double STRAY_GRADE = 0.1;
    private static final double STRAY_FALL = 15.0;

    private int coverOverview(double z, int voxel) {
        return overview(grid.groundMetresPerBlock(z), voxel);
    }

    /** Cover zoom level for a voxel: 0 at about 9.27 metres, one step per doubling, at most 6. */
    private static int overview(double metresPerBlock, int voxel) {
        // Example: voxel 8 at 4.633 metres per block gives 37.06 / 9.27 = 4, so zoom 2.
        return class_3532.method_15340(class_3532.method_15357(Math.log(voxel * metresPerBlock / 9.266256686127743)
                / Math.log(2.0)), 0, 6);
    }

    /** The land-cover code at a block; 1000 marks a river. */
    private int coverAt(double x, double z, int voxel) {
        // Kept before the warp, so the surveyed-river test reads the unwarped block.
        double riverX = x + 0.5;
        double riverZ = z + 0.5;
        double metresPerBlock = grid.groundMetresPerBlock(z);
        if (voxel <= 8) {
            // Warp the lookup by a few metres so cover edges don't follow the source pixels.
            double amplitude = 5.096441177370259 / metresPerBlock;
            double nx = x / 13.0;
            double nz = z / 13.0;
            x += (warpX.method_15433(nx, nz) + 0.5 * warpX.method_15433(nx * 2.7, nz * 2.7)) * amplitude;
            z += (warpZ.method_15433(nx, nz) + 0.5 * warpZ.method_15433(nx * 2.7, nz * 2.7)) * amplitude;
        }
        int overview = overview(metresPerBlock, voxel);
        GeoPoint point = grid.geographic(x + 0.5, z + 0.5);
        int code = cover.code(point.latitude(), point.longitude(), overview);
        boolean mappedWater = code == 80;
        if (mappedWater) {
            if (iceWater(x, z, overview, metresPerBlock)) return 70;
            if (voxel <= 8 && !quick()) code = strayWater(x, z, point);
            if (code == 80) return code;
        }
        if (quick()) return code;
        if (surveyedRivers && voxel <= 8 && code != 0 && code != 70
                && EstonianRivers.contains(grid, riverX, riverZ, voxel)) {
            return 1000;
        }
        // Water reaching here was redrawn by strayWater; it keeps that code and skips the
        // river-map test.
        if (mappedWater) return code;
        if (rivers != null && voxel <= 8 && code != 0 && code != 70 && code != 90
                && rivers.strength(point.latitude(), point.longitude()) >= 0.3 && (code != 50 || narrowRiver(point))) {
            return 1000;
        }
        return code;
    }

    /** Whether the river map is a narrow strip here and a step along it on either side. */
    private boolean narrowRiver(GeoPoint point) {
        double reach = 0.0005;
        double latitude = point.latitude();
        double longitude = point.longitude();
        int across = narrowAxis(latitude, longitude, reach);
        if (across < 0) return false;
        // Axes k and k + 2 in the ring are a quarter turn apart, so this is the direction along
        // the river.
        int along = (across + 2) % 4;
        for (int side = -1; side <= 1; side += 2) {
            double la = latitude + side * RING_Z[along] * reach;
            double lo = longitude + side * RING_X[along] * reach;
            // A strong neighbour that is not narrow itself means a broad water body rather than a
            // strip.
            if (rivers.strength(la, lo) >= 0.3 && narrowAxis(la, lo, reach) < 0) return false;
        }
        return true;
    }

    /** The first of four axes across which the river map falls off on both sides, or -1. */
    private int narrowAxis(double latitude, double longitude, double reach) {
        for (int k = 0; k < 4; k++) {
            double north = RING_Z[k] * reach;
            double east = RING_X[k] * reach;
            if (rivers.strength(latitude + north, longitude + east) < 0.3
                    && rivers.strength(latitude - north, longitude - east) < 0.3) {
                return k;
            }
        }
        return -1;
    }

    /** Metres out from a patch's lowest point at which deeper ground is looked for. */
    private static final double[] STRAY_RINGS = { 30.0, 60.0, 100.0 };
    private static final int STRAY_VOXEL = 8;
    /** Cell relief from which a stray patch may be redrawn as its surrounding land. */
    private static final double STRAY_RELIEF = 30.0;
    /** Largest patch that may be read as a missed river arm. */
    private static final int TOWN_SPECK = 300;
    private final ConcurrentHashMap<Long, Long2IntOpenHashMap> strayCells = new ConcurrentHashMap<>();

    /** The code for a mapped water pixel: what its cell redraws it as if judged stray, else 80. */
    private int strayWater(double bx, double bz, GeoPoint p) {
        int bcx = Math.floorDiv(class_3532.method_15357(bx), 1024);
        int bcz = Math.floorDiv(class_3532.method_15357(bz), 1024);
        Long2IntOpenHashMap stray = strayCell(bcx, bcz);
        if (stray.isEmpty()) return 80;
        return stray.getOrDefault(pixelKey(row(p.latitude()), column(p.longitude())), 80);
    }

    /** Pixel row and column on the 12000-per-degree cover grid. */
    private static long row(double latitude) {
        // Row 0 lies at 90 degrees north; there are 2160000 rows and 4320000 columns.
        return (long) Math.floor((90.0 - latitude) * 12000);
    }

    private static long column(double longitude) {
        return (long) Math.floor((longitude + 180.0) * 12000);
    }

    /** A source pixel's global key, with the column wrapped round the globe. */
    private static long pixelKey(long row, long column) {
        // Column -1 wraps to 4319999, so windows crossing 180 degrees match the keys stored.
        return (row << 32) | Math.floorMod(column, 4320000L);
    }

    /** The water pixels of a 1024-block cell that are redrawn, keyed by source
     * pixel, with the code each one takes. Only patches lying wholly inside the
     * read window are judged. Cached. */
    private Long2IntOpenHashMap strayCell(int bcx, int bcz) {
        long key = HashCommon.mix(((long) bcx << 32) | (bcz & 0xffffffffL));
        Long2IntOpenHashMap hit = strayCells.get(key);
        if (hit != null) return hit;
        GeoPoint a = grid.geographic(bcx * 1024.0, bcz * 1024.0);
        GeoPoint b = grid.geographic((bcx + 1) * 1024.0, (bcz + 1) * 1024.0);
        // Min and max are taken because the grid's orientation is not assumed; the window is
        // padded by STRAY_MARGIN pixels and clamped at the poles.
        long top = Math.max(0L, row(Math.max(a.latitude(), b.latitude())) - STRAY_MARGIN);
        long left = column(Math.min(a.longitude(), b.longitude())) - STRAY_MARGIN;
        long bottom = row(Math.min(a.latitude(), b.latitude())) + STRAY_MARGIN;
        long right = column(Math.max(a.longitude(), b.longitude())) + STRAY_MARGIN;
        int h = (int) (Math.min(2160000L - 1, bottom) - top + 1);
        int w = (int) (right - left + 1);
        double ppd = 12000.0;
        // Codes are stored as bytes and read back with & 0xff, so they must fit in 0 to 255.
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                px[y * w + x] = (byte) cover.code(90.0 - (top + y + 0.5) / ppd,
                        (left + x + 0.5) / ppd - 180.0, 0);
            }
        }
        Long2IntOpenHashMap stray = new Long2IntOpenHashMap();
        boolean[] seen = new boolean[px.length];
        // The pool stops filling past STRAY_PIXELS, but flooding goes on so every pixel of a big
        // patch is marked seen; such patches are then skipped whole.
        int[] pool = new int[STRAY_PIXELS + 1];
        // Each pixel is queued at most once, because seen is set on enqueue, so px.length always
        // suffices.
        int[] queue = new int[px.length];
        GlobalElevation dem = elevation[13];
        // Relief is judged once for the whole cell; flat cells only take the built-up redraw.
        boolean climbing = waterCell(bcx, bcz).relief() >= STRAY_RELIEF;
        for (int seed = 0; seed < px.length; seed++) {
            if (seen[seed] || px[seed] != 80) continue;
            // Flood-fill the water patch, eight-connected.
            int head = 0, tail = 0, size = 0;
            boolean whole = true;
            queue[tail++] = seed;
            seen[seed] = true;
            while (head < tail) {
                int p = queue[head++];
                int x = p % w, y = p / w;
                if (size <= STRAY_PIXELS) pool[size] = p;
                size++;
                // A patch touching the window edge may run on outside it, so it is never judged.
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) whole = false;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int qx = x + dx, qy = y + dy;
                        int q = qy * w + qx;
                        if (qx >= 0 && qy >= 0 && qx < w && qy < h && !seen[q] && px[q] == 80) {
                            seen[q] = true;
                            queue[tail++] = q;
                        }
                    }
                }
            }
            if (!whole || size > STRAY_PIXELS) continue;
            // Count the land codes around the patch and find the commonest.
            int[] ringed = new int[256];
            int best = 0, land = 0;
            for (int q = 0; q < size; q++) {
                int x = pool[q] % w, y = pool[q] / w;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int qx = x + dx, qy = y + dy;
                        if (qx < 0 || qy < 0 || qx >= w || qy >= h) continue;
                        int c = px[qy * w + qx] & 0xff;
                        if (c != 80 && c != 0) {
                            land++;
                            if (++ringed[c] > ringed[best]) best = c;
                        }
                    }
                }
            }
            if (best == 0) continue;
            // This needs at most 300 pixels, at least 60% built-up among the land neighbour
            // counts, and the river map.
            if (size <= TOWN_SPECK && rivers != null && ringed[50] >= TOWN_SHARE * land
                    && !recorded(pool, size, top, left, w)) {
                // A small patch among built-up land that the river map hardly records.
                for (int q = 0; q < size; q++) {
                    stray.put(pixelKey(top + pool[q] / w, left + pool[q] % w), 50);
                }
                continue;
            }
            if (!climbing) continue;
            // Ground heights under the patch, its lowest point and its extent.
            double[] metres = new double[size];
            int y0 = h, y1 = 0, x0 = w, x1 = 0;
            double lowest = Double.MAX_VALUE, lx = 0, lz = 0;
            for (int q = 0; q < size; q++) {
                int x = pool[q] % w, y = pool[q] / w;
                GeoPoint c = new GeoPoint(90.0 - (top + y + 0.5) / ppd, (left + x + 0.5) / ppd - 180.0);
                double mx = grid.blockX(c), mz = grid.blockZ(c);
                metres[q] = dem.metres(mx, mz);
                if (metres[q] < lowest) {
                    lowest = metres[q];
                    lx = mx;
                    lz = mz;
                }
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
            }
            java.util.Arrays.sort(metres);
            double g = grid.groundMetresPerBlock(lz);
            // Ground length of one source pixel of latitude on a sphere of radius 6371008.8 m:
            // about 9.27 m.
            double gradeOver = 1.0 / ppd * Math.PI / 180 * 6.3710088E06;
            // Patches on nearly flat ground, or sloping gently for their size, are kept as water.
            boolean grade = (metres[size * 3 / 4] - metres[size / 4]) < STRAY_RISE;
            double u = metres[size * 9 / 10] - metres[size / 10];
            // The east-west span is scaled by cos(latitude) at the patch's middle row. For a 20 by
            // 20 pixel patch on the equator, width is about 262 m, so a 10-to-90 rise under 26 m
            // keeps it as water.
            double width = Math.hypot((y1 - y0 + 1) * gradeOver,
                    (x1 - x0 + 1) * gradeOver * Math.cos(Math.toRadians(90.0 - (top + (y0 + y1) / 2.0) / ppd)));
            grade = grade || u < STRAY_GRADE * width;
            if (grade) continue;
            // Redrawn as land only where the ground around falls well below the patch's lowest point.
            double rim = lowest;
            for (double r : STRAY_RINGS) {
                for (int d = 0; d < 8; d++) {
                    // Ring radii are metres, so dividing by g turns them into blocks at the lowest
                    // point.
                    rim = Math.min(rim, dem.metres(lx + RING_X[d] * r / g, lz + RING_Z[d] * r / g));
                }
            }
            // The patch is redrawn only if some sample lies at least 15 m below its lowest point.
            if (rim > lowest - STRAY_FALL) continue;
            for (int q = 0; q < size; q++) {
                stray.put(pixelKey(top + pool[q] / w, left + pool[q] % w), best);
            }
        }
        // Past 16384 cells the cache is cleared whole.
        if (strayCells.size() > 1 << 14) strayCells.clear();
        strayCells.putIfAbsent(key, stray);
        return stray;
    }

    /** Share of a small patch's land neighbours that must be built-up for it to be redrawn as such. */
    private static final double TOWN_SHARE = 0.6;

    /** Share of a patch's pixels the river map must record as wet for the patch to be kept. */
    private static final double TOWN_WET = 0.1;

    /** River-map occurrence from which a pixel counts as wet. */
    private static final int SEEN_WET = 75;

    /** Whether the river map records enough of a patch as wet. */
    private boolean recorded(int[] patch, int size, long top, long left, int width) {
        double ppd = 12000.0;
        int wet = 0;
        for (int k = 0; k < size; k++) {
            if (rivers.occurrence(90.0 - (top + patch[k] / width + 0.5) / ppd,
                    (left + patch[k] % width + 0.5) / ppd - 180.0) >= SEEN_WET) {
                wet++;
            }
            // Stops as soon as 10% of the patch is wet.
            if (wet >= TOWN_WET * size) return true;
        }
        return false;
    }

    /** Metres out at which the cover around water is read for snow and ice. */
    private static final double[] ICE_RINGS = { 15, 30, 60, 120 };
    private static final int ICE_SHARE = 2;
    private final ConcurrentHashMap<Long, Boolean> icyCells = new ConcurrentHashMap<>();

    /** Whether mapped water reads as ice: snow and ice (70) clearly outnumber the
     * other codes on the rings around it. */
    private boolean iceWater(double x, double z, int overview, double metresPerBlock) {
        // In quick mode the coarse icy-cell test is skipped and the rings are always read.
        if (!quick() && !icyCell(Math.floorDiv(class_3532.method_15357(x), 1024),
                Math.floorDiv(class_3532.method_15357(z), 1024))) {
            return false;
        }
        int snow = 0;
        int other = 0;
        int water = 0;
        for (double ring : ICE_RINGS) {
            // No ring is narrower than one cover pixel at this zoom (9.27 m, doubled per step),
            // converted to blocks.
            double r = Math.max(ring, 9.266256686127743 * (1 << overview)) / metresPerBlock;
            for (int i = 0; i < 8; i++) {
                GeoPoint point = grid.geographic(x + 0.5 + RING_X[i] * r, z + 0.5 + RING_Z[i] * r);
                int code = cover.code(point.latitude(), point.longitude(), overview);
                if (code == 70) {
                    snow++;
                } else if (code == 80) {
                    water++;
                } else {
                    other++;
                }
            }
        }
        // Of 32 samples, at least 4 must be snow, three times the other land and twice the water.
        return snow >= 4 && snow >= 3 * other && snow >= ICE_SHARE * water;
    }

    /** Whether any of an 8 by 8 sample of a 1024-block cell shows snow and ice. Cached. */
    private boolean icyCell(int cx, int cz) {
        long key = HashCommon.mix((long) cx << 32 | cz & 0xffffffffL);
        Boolean known = icyCells.get(key);
        if (known != null) return known;
        boolean icy = false;
        double spacing = 128.0;
        // 64 samples at the centres of 128-block squares, read at zoom 2, stopping at the first
        // snow.
        for (int k = 0; k < 64 && !icy; k++) {
            GeoPoint point = grid.geographic(cx * 1024.0 + (k % 8 + 0.5) * spacing,
                    cz * 1024.0 + (k / 8 + 0.5) * spacing);
            icy = cover.code(point.latitude(), point.longitude(), 2) == 70;
        }
        if (icyCells.size() > 65536) icyCells.clear();
        icyCells.putIfAbsent(key, icy);
        return icy;
    }

    private static final int[] WILD_RINGS = { 300, 900, 2700, 8100 };
    private static final int GRAIN = 2;
    private static final int SEA_CELL = 256;
    private static final int SEA_REACH = 512;

    /** The commonest natural cover on the nearest ring that has any, leaving out
     * built-up, water, no data and bare ground; 10 reads as 1. Bare ground (60)
     * only when a ring shows nothing else, and 0 when no ring shows anything. */
    private int wild(double x, double z, int voxel) {
        int[] votes = new int[8];
        for (int radius : WILD_RINGS) {
            int found = 0;
            int best = 0;
            int most = 0;
            boolean bare = false;
            for (int i = 0; i < 8; i++) {
                // Far rings read coarser cover, at least radius / 16; cover() turns rivers into
                // 80, so they never vote.
                int code = cover(x + RING_X[i] * radius, z + RING_Z[i] * radius, Math.max(voxel, radius / 16));
                if (code == 60) bare = true;
                if (code != 50 && code != 80 && code != 0 && code != 60) {
                    int same = 1;
                    for (int j = 0; j < found; j++) {
                        if (votes[j] == code) same++;
                    }
                    votes[found++] = code;
                    // On a tie, the code that first reached the count wins.
                    if (same > most) {
                        most = same;
                        best = code;
                    }
                }
            }
            if (found > 0) return best == 10 ? 1 : best;
            if (bare) return 60;
        }
        return 0;
    }
}
