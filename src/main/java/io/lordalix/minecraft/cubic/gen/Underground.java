/*
 * Decides what lies under the surface for each 16-block cube. SurfaceGenerator supplies surface
 * and water heights, floor turns them into a smoothed per-column floor, and vanillaY measures
 * every height from it, so the deepslate, lava, large-vein and ore bands follow the terrain. rock
 * picks bedrock, large-vein blocks, deepslate or stone. caveField and cave decide carving, either
 * from VanillaCaves through 375-value memoised fields or from a 125-value fallback noise grid, and
 * solid combines the surface, the roof from caveRoof and that cave test. finish then runs veins,
 * plants (skipped when kind is null) and Structures.place, in that order, on one section. Floor
 * nodes and vanilla cave fields live in ConcurrentHashMaps shared across threads, and every random
 * and hash is built from the seed and a position, so repeated calls for the same position draw the
 * same values.
 */
package io.lordalix.minecraft.cubic.gen;

import io.lordalix.minecraft.cubic.CubeWorld;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2320;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2826;
import net.minecraft.class_3532;
import net.minecraft.class_3756;
import net.minecraft.class_5689;
import net.minecraft.class_5691;
import net.minecraft.class_5778;
import net.minecraft.class_5801;
import net.minecraft.class_5802;
import net.minecraft.class_5803;
import net.minecraft.class_5808;
import net.minecraft.class_5819;
import net.minecraft.class_5820;
import net.minecraft.class_6575;
import net.minecraft.class_6880;
import net.minecraft.class_7268;

/**
 * Underground generation: a smoothed floor under the surface that vanilla-relative heights are
 * measured from, the rock layers and large ore veins, the cave field (either {@link VanillaCaves}
 * or a simpler noise fallback), ore and rock blobs, cave plants, and the {@link Structures} pass.
 */
final class Underground {

    static final class_2680 AIR = class_2246.field_10124.method_9564();
    static final class_2680 STONE = class_2246.field_10340.method_9564();
    static final class_2680 DEEPSLATE = class_2246.field_28888.method_9564();
    static final class_2680 LAVA = class_2246.field_10164.method_9564();
    static final class_2680 BEDROCK = class_2246.field_9987.method_9564();

    static final class_2680 GRAVEL = class_2246.field_10255.method_9564();

    /** Vanilla-relative height below which stone starts turning into deepslate. */
    static final int DEEPSLATE_TOP = 8;

    /** Vanilla-relative height below which carved space fills with lava. */
    static final int LAVA_TOP = -54;

    /** Vanilla-relative height range the ore distributions are clamped to. */
    private static final int ORE_FLOOR = -60;
    /**
     * share clamps vy into [ORE_FLOOR, ORE_CEILING] before testing a vein's range. A cube rated at
     * vanilla -500 is therefore treated as -60, which still lies inside the -144..16 entries but
     * misses the 0..192 one.
     */
    private static final int ORE_CEILING = 320;

    /**
     * Source of surface heights, water levels, shore level and the position hash behind mix; every
     * height in this class is read through it.
     */
    private final SurfaceGenerator terrain;
    /**
     * Xored with per-cube hashes to seed the vein and plant randoms, and passed to VanillaCaves
     * and Structures.
     */
    private final long seed;
    // Cave noises seeded from the shared random.
    private final class_3756 tunnelA, tunnelB, cavern, lavaNoise;
    // Noises seeded from this class's own random, so they don't depend on the shared draw order.
    private final class_3756 noodleA, noodleB, noodleRegion, entrance, lush, dripstone, deepDark;
    /**
     * veinToggle's sign chooses copper or iron and its magnitude sets vein strength at a 96-block
     * scale. veinA and veinB, at a 26-block scale, form the thin ribbons where both are near zero.
     */
    private final class_3756 veinToggle, veinA, veinB;
    /**
     * Holders for the three cave biomes that biome(Kind) returns, looked up once in the
     * constructor.
     */
    private final class_6880<class_1959> lushCaves, dripstoneCaves, deepDarkCaves;
    /** Memoised floor levels, one per {@code NODE} blocks: the lowest surface around the node. */
    private final ConcurrentHashMap<Long, Integer> floorNodes = new ConcurrentHashMap<>();
    /**
     * Built with a reference back to this instance; finish calls its place after veins and plants
     * have written the section.
     */
    final Structures structures;
    /** Null when vanilla caves are off; settings changes replace it and drop the memoised fields. */
    @Nullable private volatile VanillaCaves vanillaCaves;
    /** Cave field memo in two generations: when the current one fills up it becomes the older one
     * and a fresh map takes its place, so readers never see a half-cleared map. */
    private volatile ConcurrentHashMap<Long, double[]> caveFields = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<Long, double[]> olderCaveFields = new ConcurrentHashMap<>();
    /**
     * Size at which the current memo generation is retired. With two generations, roughly 2048
     * fields are held at most, each a 375-double array.
     */
    private static final int CAVE_FIELDS = 1024;
    /**
     * Floor nodes sit every 128 blocks. With REACH 128 and STEP 64, each node samples surface
     * heights at -128, -64, 0, 64 and 128 on both axes: a 5 by 5 grid, or 25 surfaceY calls,
     * spanning one node spacing each way.
     */
    private static final int NODE = 128;
    private static final int REACH = 128;
    private static final int STEP = 64;

    Underground(SurfaceGenerator terrain, long seed, class_2378<class_1959> biomes,
                class_5819 shared) {
        this.terrain = terrain;
        this.seed = seed;
        // These four noises draw from shared in this order. Reordering them, or adding a draw
        // before them, changes every tunnel and cavern and whatever the caller later draws from
        // shared.
        this.tunnelA = new class_3756(shared);
        this.tunnelB = new class_3756(shared);
        this.cavern = new class_3756(shared);
        this.lavaNoise = new class_3756(shared);
        // This second random depends only on the seed, so the ten noises below stay the same
        // whatever happens to the shared random's draw order.
        class_5819 own = new class_5820(seed ^ 0x554e44455247524fL);
        this.noodleA = new class_3756(own);
        this.noodleB = new class_3756(own);
        this.noodleRegion = new class_3756(own);
        this.entrance = new class_3756(own);
        this.lush = new class_3756(own);
        this.dripstone = new class_3756(own);
        this.deepDark = new class_3756(own);
        this.veinToggle = new class_3756(own);
        this.veinA = new class_3756(own);
        this.veinB = new class_3756(own);
        this.lushCaves = biomes.method_40290(class_1972.field_29218);
        this.dripstoneCaves = biomes.method_40290(class_1972.field_28107);
        this.deepDarkCaves = biomes.method_40290(class_1972.field_37543);
        this.structures = new Structures(this, seed);
        // Vanilla caves start enabled; vanillaCaves(false) removes them later.
        this.vanillaCaves = new VanillaCaves(seed);
    }

    /** Swap in or remove the vanilla cave generator for a generation-setting change. */
    void vanillaCaves(boolean on) {
        // A new generator is built even if caves were already on, and both memo generations are
        // replaced, so no field computed by an earlier generator is returned afterwards.
        vanillaCaves = on ? new VanillaCaves(seed) : null;
        caveFields = new ConcurrentHashMap<>();
        olderCaveFields = new ConcurrentHashMap<>();
    }

    boolean vanillaCaves() { return vanillaCaves != null; }

    /**
     * Finds the 128-block node cell holding the column and blends its four corner levels
     * bilinearly. For x = 200: nx = 1 and tx = 72/128 = 0.5625. For x = -1, floorDiv gives nx = -1
     * and tx = 127/128, so the blend stays continuous across zero.
     */
    int floor(int x, int z, int ground) {
        int nx = Math.floorDiv(x, NODE);
        int nz = Math.floorDiv(z, NODE);
        double tx = (x - nx * NODE) / (double) NODE;
        double tz = (z - nz * NODE) / (double) NODE;
        double f = class_3532.method_16437(tx, tz,
                node(nx, nz), node(nx + 1, nz),
                node(nx, nz + 1), node(nx + 1, nz + 1));
        // Capping at ground keeps the floor from rising above the column's own surface where
        // higher neighbouring nodes would pull it up.
        return Math.min(ground, class_3532.method_15357(f));
    }

    int floor(int x, int z) {
        // Reads the surface itself; callers that already hold the surface use the three-argument
        // form to avoid another surfaceY call.
        return floor(x, z, terrain.surfaceY(x, z));
    }

    private int node(int nx, int nz) {
        // nx fills the high 32 bits and nz the low 32, masked so a negative nz cannot overwrite
        // nx's bits; HashCommon.mix then scrambles the pair.
        long key = HashCommon.mix(((long) nx << 32) | (nz & 0xffffffffL));
        Integer cached = floorNodes.get(key);
        if (cached != null) {
            return cached;
        }
        int x = nx * NODE;
        int z = nz * NODE;
        // The node level is the lowest of its 25 samples. If all read 70 except one at 52, the
        // node is 52, so one valley lowers the floor across all four cells that share the node.
        int low = Integer.MAX_VALUE;
        for (int dz = -REACH; dz <= REACH; dz += STEP) {
            for (int dx = -REACH; dx <= REACH; dx += STEP) {
                low = Math.min(low, terrain.surfaceY(x + dx, z + dz));
            }
        }
        // Bound the memo.
        if (floorNodes.size() > 65536) {
            floorNodes.clear();
        }
        floorNodes.putIfAbsent(key, low);
        return low;
    }

    /** Vanilla height of {@code y}: 64 on the floor. */
    static int vanillaY(int y, int floor) {
        // Example: with floor 50, y 30 maps to 44, y -6 to 8 (DEEPSLATE_TOP) and y -14 to 0.
        return y - floor + 64;
    }

    /** The stone for an underground position, seeded by position so every re-read agrees. */
    class_2680 rock(int x, int y, int z, int floor) {
        // Ragged bedrock layer at the bottom of the world.
        if (y <= -16380 && y - CubeWorld.MIN_Y < 1 + Math.floorMod(mix(x, y, z), 5)) {
            // Only positions at or below y -16380 are tested. A block d above CubeWorld.MIN_Y
            // becomes bedrock when d is below 1 + floorMod(mix, 5), a threshold of 1 to 5 that
            // varies per position. d = 4 qualifies only when floorMod gives 4, which leaves the
            // top of the layer ragged.
            return BEDROCK;
        }
        int vy = vanillaY(y, floor);
        // Large veins are checked before the height bands, so inside their ranges they override
        // both stone and deepslate.
        class_2680 vein = largeVein(x, y, z, vy);
        if (vein != null) {
            return vein;
        }
        if (vy < 0) {
            return DEEPSLATE;
        }
        // Between vanilla 0 and 7, the last line picks deepslate when (mix >>> 7) mod 8 is at
        // least vy. That holds for all 8 values at vy 0, for 4 of 8 at vy 4 and for only 1 of 8 at
        // vy 7, so deepslate thins out upward.
        if (vy >= DEEPSLATE_TOP) {
            return STONE;
        }
        // Jagged transition: deepslate gets rarer towards DEEPSLATE_TOP.
        return Math.floorMod(mix(x, y, z) >>> 7, DEEPSLATE_TOP) >= vy ? DEEPSLATE : STONE;
    }

    private static final class_2680 GRANITE =
            class_2246.field_10474.method_9564();
    private static final class_2680 TUFF =
            class_2246.field_27165.method_9564();
    private static final class_2680 COPPER_ORE =
            class_2246.field_27120.method_9564();
    private static final class_2680 DEEP_IRON_ORE =
            class_2246.field_29027.method_9564();
    private static final class_2680 RAW_COPPER =
            class_2246.field_33509.method_9564();
    private static final class_2680 RAW_IRON =
            class_2246.field_33508.method_9564();

    /** The large ore vein block at this position, or null: copper in granite above vanilla y 0,
     * iron in tuff below -8. */
    @Nullable
    private class_2680 largeVein(int x, int y, int z, int vy) {
        // Only vanilla -60..-8 (iron) and 0..50 (copper) can hold a vein; the gap -7..-1 and
        // everything outside return null at once.
        if (vy < -60 || vy > 50 || (vy > -8 && vy < 0)) {
            return null;
        }
        boolean copper = vy >= 0;
        double toggle = veinToggle.method_33658(x / 96.0, y / 96.0, z / 96.0);
        // The toggle's sign must match the band: positive toggle yields only copper and negative
        // only iron, so each band's veins fill only half the noise volume.
        if (copper != toggle > 0.0) {
            return null;
        }
        // edge is the distance to the nearer end of the band. The clamped map turns it into a
        // penalty of -0.2 at edge 0 that fades to 0 at edge 20. For copper at vy 5, edge is 5 and
        // the penalty -0.15, so |toggle| must reach 0.55 to pass 0.4. At vy 25 there is no
        // penalty.
        int edge = copper ? Math.min(vy, 50 - vy) : Math.min(vy + 60, -8 - vy);
        double strength = Math.abs(toggle) + class_3532.method_32854(edge, 0.0, 20.0, -0.2, 0.0);
        if (strength < 0.4) {
            return null;
        }
        // One hash per position feeds three separate bit fields: bits 11-26 thin the vein, bits
        // 27-42 choose filler or ore, and bits 43-50 choose a raw block.
        long r = mix(x, y ^ 0x5645494eL, z);
        // Values above 0.7 × 65536 = 45875.2 are rejected, so about 30% of otherwise eligible
        // positions stay ordinary rock.
        if (((r >>> 11) & 0xffffL) > 65536 * 0.7) {
            return null;
        }
        // Both ridge noises must lie within 0.08 of zero for the position to be inside a ribbon.
        if (Math.max(Math.abs(veinA.method_33658(x / 26.0, y / 26.0, z / 26.0)),
                Math.abs(veinB.method_33658(x / 26.0, y / 26.0, z / 26.0))) >= 0.08) {
            return null;
        }
        // The ore share rises from 0.1 at |toggle| 0.4 to 0.3 at 0.6 and above; the rest of the
        // ribbon is granite for copper and tuff for iron. At |toggle| 0.5 the share is 0.2, so bit
        // values of 13107.2 or more become filler.
        if (((r >>> 27) & 0xffffL) >= class_3532.method_32854(Math.abs(toggle), 0.4, 0.6, 0.1, 0.3) * 65536.0) {
            return copper ? GRANITE : TUFF;
        }
        // Five of the 256 byte values, about 2%, turn an ore position into the raw block instead.
        if (((r >>> 43) & 0xffL) < 5) {
            return copper ? RAW_COPPER : RAW_IRON;
        }
        return copper ? COPPER_ORE : DEEP_IRON_ORE;
    }

    /** Carved space at {@code y}: lava deep down, air elsewhere. */
    static class_2680 cavity(int y, int floor) {
        // With LAVA_TOP -54, carved positions 119 or more blocks below the floor (vanilla -55 and
        // lower) fill with lava.
        return vanillaY(y, floor) < LAVA_TOP ? LAVA : AIR;
    }

    /** The fallback cave field: tunnels, caverns and, in some regions, thin noodle tubes.
     * Positive means carved. */
    private double caveNode(int x, int y, int z) {
        // The tunnel term is positive only where a² + b² < 0.018, close to where both noises cross
        // zero, so tunnels trace the curves where two zero surfaces meet. It peaks at 0.216 when a
        // = b = 0. Dividing y by 34 against 56 horizontally flattens them, and caverns carve where
        // their noise exceeds 0.42.
        double a = tunnelA.method_33658(x / 56.0, y / 34.0, z / 56.0);
        double b = tunnelB.method_33658(x / 56.0, y / 34.0, z / 56.0);
        double tunnel = (0.018 - (a * a + b * b)) * 12.0;
        double big = cavern.method_33658(x / 110.0, y / 60.0, z / 110.0) - 0.42;
        double value = Math.max(tunnel, big);
        // Noodles exist only where the 300-block region noise exceeds 0.05; there they carve where
        // c² + d² < 0.0035, peaking at 0.14. Taking the max lets any single kind carve.
        if (noodleRegion.method_33658(x / 300.0, y / 200.0, z / 300.0) > 0.05) {
            double c = noodleA.method_33658(x / 22.0, y / 18.0, z / 22.0);
            double d = noodleB.method_33658(x / 22.0, y / 18.0, z / 22.0);
            value = Math.max(value, (0.0035 - (c * c + d * d)) * 40.0);
        }
        return value;
    }

    /**
     * Cave field corners for the 16-block cube at the given origin: the memoised vanilla field
     * when vanilla caves are on, otherwise a 5x5x5 grid of the fallback field every 4 blocks.
     */
    double[] caveField(int x0, int y0, int z0) {
        // The volatile field is read once, so the whole call uses one generator even if
        // vanillaCaves(boolean) swaps it meanwhile.
        VanillaCaves caves = vanillaCaves;
        if (caves != null) {
            // Packs the cube coordinates (origin >> 4) into 21 bits each, x highest, then mixes
            // them; only the bits above the low four enter the key, so callers pass cube-aligned
            // origins.
            long key = HashCommon.mix(
                    (((long) (x0 >> 4) & 0x1fffffL) << 42)
                            | (((long) (y0 >> 4) & 0x1fffffL) << 21)
                            | ((long) (z0 >> 4) & 0x1fffffL));
            // Snapshot of the current generation. The rotation below compares against it, so only
            // the first thread to see this map full swaps generations.
            ConcurrentHashMap<Long, double[]> fields = caveFields;
            double[] cached = fields.get(key);
            if (cached != null) {
                return cached;
            }
            // A hit in the older generation is reused and stored into the current map below, so
            // fields still in use survive the next rotation.
            cached = olderCaveFields.get(key);
            double[] made = cached != null ? cached : vanillaField(caves, x0, y0, z0);
            // Rotation makes the full current map the older one and drops the previous older one.
            // The lock plus the identity check keep two threads from rotating twice and discarding
            // a fresh generation.
            if (fields.size() >= CAVE_FIELDS) {
                synchronized (this) {
                    if (caveFields == fields) {
                        olderCaveFields = fields;
                        caveFields = new ConcurrentHashMap<>();
                    }
                }
            }
            // Stores into whichever map is current now; if another thread stored first, this call
            // still returns its own array.
            caveFields.putIfAbsent(key, made);
            return made;
        }
        // Fallback fields are not memoised: 125 values at local 0, 4, 8, 12 and 16, so the last
        // layer lies in the next cube. The index is (iy*5+iz)*5+ix, with y outermost.
        double[] field = new double[5 * 5 * 5];
        for (int iy = 0; iy < 5; iy++) {
            for (int iz = 0; iz < 5; iz++) {
                for (int ix = 0; ix < 5; ix++) {
                    field[(iy * 5 + iz) * 5 + ix] = caveNode(
                            x0 + ix * 4, y0 + iy * 4, z0 + iz * 4);
                }
            }
        }
        return field;
    }

    /** Vanilla cave corners: 5x5 columns every 4 blocks, 3 rows every 8 blocks, 5 values each. */
    private double[] vanillaField(VanillaCaves caves, int x0, int y0, int z0) {
        // 5 by 5 columns × 3 rows × 5 values = 375. That length is how the static cave tells a
        // vanilla field from a 125-value fallback field. Rows sit at local y 0, 8 and 16.
        double[] field = new double[5 * 3 * 5 * 5];
        for (int iz = 0; iz < 5; iz++) {
            for (int ix = 0; ix < 5; ix++) {
                int x = x0 + ix * 4;
                int z = z0 + iz * 4;
                // Surface and floor are read once per column and reused for all three rows;
                // passing ground to floor avoids sampling the surface twice.
                int ground = terrain.surfaceY(x, z);
                int floor = floor(x, z, ground);
                for (int iy = 0; iy < 3; iy++) {
                    int y = y0 + iy * 8;
                    // Each corner's five values start at ((iy*5+iz)*5+ix)*5; the last corner (iy
                    // 2, iz 4, ix 4) starts at 370 and ends at 374. Each corner receives the
                    // vanilla height and the depth below the surface, ground - y.
                    caves.corner(field, ((iy * 5 + iz) * 5 + ix) * 5, x, vanillaY(y, floor), z, ground - y);
                }
            }
        }
        return field;
    }

    /** Whether the local position in a cube is carved, read from its {@link #caveField}. */
    static boolean cave(double[] f, int lx, int ly, int lz) {
        if (f.length == 375) {
            return VanillaCaves.carved(f, lx, ly, lz);
        }
        // Trilinear blend inside a 4-block cell. lx 13 gives ix 3 and tx 0.25, blending corners 3
        // and 4; lx 15 still gives ix 3, so ix + 1 never exceeds 4. The position is carved when
        // the result is above 0.
        int ix = lx >> 2;
        int iy = ly >> 2;
        int iz = lz >> 2;
        double tx = (lx & 3) / 4.0;
        double ty = (ly & 3) / 4.0;
        double tz = (lz & 3) / 4.0;
        double c000 = f[(iy * 5 + iz) * 5 + ix];
        double c100 = f[(iy * 5 + iz) * 5 + ix + 1];
        double c010 = f[((iy + 1) * 5 + iz) * 5 + ix];
        double c110 = f[((iy + 1) * 5 + iz) * 5 + ix + 1];
        double c001 = f[(iy * 5 + iz + 1) * 5 + ix];
        double c101 = f[(iy * 5 + iz + 1) * 5 + ix + 1];
        double c011 = f[((iy + 1) * 5 + iz + 1) * 5 + ix];
        double c111 = f[((iy + 1) * 5 + iz + 1) * 5 + ix + 1];
        return class_3532.method_16438(tx, ty, tz, c000, c100, c010, c110, c001, c101, c011, c111) > 0.0;
    }

    private boolean cave(int x, int y, int z) {
        if (vanillaCaves != null) {
            // Masking with ~0xf yields the cube origin for negative coordinates too (x = -1 gives
            // origin -16, local 15), and the call goes through the memo.
            return cave(caveField(x & ~0xf, y & ~0xf, z & ~0xf), x & 0xf, y & 0xf, z & 0xf);
        }
        // Each call recomputes eight caveNode values. Cube origins are multiples of 16, so this
        // 4-block grid matches the corners caveField uses and both paths agree.
        int gx = x & ~3;
        int gy = y & ~3;
        int gz = z & ~3;
        double tx = (x - gx) / 4.0;
        double ty = (y - gy) / 4.0;
        double tz = (z - gz) / 4.0;
        return class_3532.method_16438(tx, ty, tz,
                caveNode(gx, gy, gz), caveNode(gx + 4, gy, gz),
                caveNode(gx, gy + 4, gz), caveNode(gx + 4, gy + 4, gz),
                caveNode(gx, gy, gz + 4), caveNode(gx + 4, gy, gz + 4),
                caveNode(gx, gy + 4, gz + 4), caveNode(gx + 4, gy + 4, gz + 4)) > 0.0;
    }

    /** Solid depth kept under the surface: thin on dry land, none at steep entrances, thick under
     * water and near the shore. */
    int caveRoof(int x, int z, int ground, int water, int slope) {
        // Dry land means ground more than 2 above shoreLevel with waterY reporting
        // Integer.MIN_VALUE; only there can the roof be 6 or 0. Everything else keeps 15.
        if (ground > terrain.shoreLevel() + 2 && water == Integer.MIN_VALUE) {
            // An entrance needs both a slope of at least 8 and entrance noise above 0.25. The
            // noise is sampled at y 0, so it acts as a 2D mask.
            if (slope >= 8 && entrance.method_33658(x / 90.0, 0.0, z / 90.0) > 0.25) {
                return 0;
            }
            return 6;
        }
        return 15;
    }

    /**
     * Order matters: above the surface is never solid, the roof band is always solid even where
     * the cave field is positive, and only below the roof does the cave test decide. With ground
     * 70 and roof 6, y 65 (depth 5) is solid, while y 64 (depth 6) is decided by cave.
     */
    boolean solid(int x, int y, int z) {
        int ground = terrain.surfaceY(x, z);
        if (y > ground) {
            return false;
        }
        int depth = ground - y;
        if (depth < caveRoofAt(x, z, ground)) {
            return true;
        }
        return !cave(x, y, z);
    }

    private int caveRoofAt(int x, int z, int ground) {
        // Slope is the sum of absolute central differences. Neighbours 72 and 66 along x and 70
        // and 70 along z give 6 + 0 = 6, below the entrance threshold of 8.
        int slope = Math.abs(terrain.surfaceY(x + 1, z) - terrain.surfaceY(x - 1, z))
                + Math.abs(terrain.surfaceY(x, z + 1) - terrain.surfaceY(x, z - 1));
        return caveRoof(x, z, ground, terrain.waterY(x, z), slope);
    }

    int depth(int x, int y, int z) {
        // Positive below the surface, zero on the surface block and negative above.
        return terrain.surfaceY(x, z) - y;
    }

    enum Kind {
        PLAIN,
        LUSH,
        DRIPSTONE,
        DEEP_DARK
    }

    /** The cave theme of a cube, sampled at its centre. */
    Kind kind(int cx, int cy, int cz) {
        // Samples the cube centre: cx 2 gives x 40, and cx -1 gives -8.
        int x = (cx << 4) + 8;
        int y = (cy << 4) + 8;
        int z = (cz << 4) + 8;
        int vy = vanillaY(y, floor(x, z));
        // Tests run in order and the first match wins: plain above vanilla 100, deep dark below
        // -4, lush above -40, dripstone at any height. A deep-dark region therefore hides lush or
        // dripstone at the same spot.
        if (vy > 100) {
            return Kind.PLAIN;
        }
        if (vy < -4 && deepDark.method_33658(x / 240.0, y / 120.0, z / 240.0) > 0.22) {
            return Kind.DEEP_DARK;
        }
        if (vy > -40 && lush.method_33658(x / 280.0, y / 140.0, z / 280.0) > 0.32) {
            return Kind.LUSH;
        }
        if (dripstone.method_33658(x / 300.0, y / 150.0, z / 300.0) > 0.32) {
            return Kind.DRIPSTONE;
        }
        return Kind.PLAIN;
    }

    /** The cave biome of a theme, or null for plain caves. */
    @Nullable
    class_6880<class_1959> biome(Kind kind) {
        return switch (kind) {
            case PLAIN -> null;
            case LUSH -> lushCaves;
            case DRIPSTONE -> dripstoneCaves;
            case DEEP_DARK -> deepDarkCaves;
        };
    }

    void finish(class_2826 section, int cx, int cy, int cz, @Nullable Kind kind,
                List<class_2487> blockEntities, List<class_2487> entities) {
        // Veins run before plants, so plants see ores in place: stone() rejects ore blocks, and no
        // moss or sculk replaces them. Structures run last and write over both.
        veins(section, cx, cy, cz);
        if (kind != null) {
            plants(section, cx, cy, cz, kind);
        }
        structures.place(section, cx, cy, cz, blockEntities, entities);
    }

    /**
     * Any value other than "false", including an absent property, selects the first random type.
     */
    private static final boolean PLAIN_RANDOM =
            !"false".equals(System.getProperty("lordalix.cubes.plainRandom"));

    static class_5819 random(long seed) {
        // Both branches take the same seed; the property decides which random type serves every
        // vein and plant stream here.
        return PLAIN_RANDOM ? new class_6575(seed) : new class_5820(seed);
    }

    private enum Spread {
        UNIFORM,
        TRIANGLE
    }

    private enum Replace {
        ORE,
        ROCK
    }

    /** A blob feature: block (and deepslate variant), blobs per chunk over its range, blob size,
     * height distribution and range, what it may replace, and whether it needs mountains. */
    private record Vein(class_2248 stone, @Nullable class_2248 deep, double perChunk, int size,
                        Spread spread, int low, int high, Replace replace, boolean mountains) {}

    /**
     * Rock blobs run first, so ore blobs can replace the granite, diorite, andesite and tuff they
     * place. The first two entries' blocks fail rock(), so neither ores nor later rock blobs
     * replace them.
     */
    private static final List<Vein> ROCK_VEINS = List.of(
            new Vein(class_2246.field_10566, null, 7.0, 33, Spread.UNIFORM, 0, 160, Replace.ROCK, false),
            new Vein(class_2246.field_10255, null, 14.0, 33, Spread.UNIFORM, -64, 320, Replace.ROCK, false),
            new Vein(class_2246.field_10474, null, 1.0 / 6.0, 64, Spread.UNIFORM, 64, 128, Replace.ROCK, false),
            new Vein(class_2246.field_10474, null, 2.0, 64, Spread.UNIFORM, 0, 60, Replace.ROCK, false),
            new Vein(class_2246.field_10508, null, 1.0 / 6.0, 64, Spread.UNIFORM, 64, 128, Replace.ROCK, false),
            new Vein(class_2246.field_10508, null, 2.0, 64, Spread.UNIFORM, 0, 60, Replace.ROCK, false),
            new Vein(class_2246.field_10115, null, 1.0 / 6.0, 64, Spread.UNIFORM, 64, 128, Replace.ROCK, false),
            new Vein(class_2246.field_10115, null, 2.0, 64, Spread.UNIFORM, 0, 60, Replace.ROCK, false),
            new Vein(class_2246.field_27165, null, 2.0, 64, Spread.UNIFORM, -64, 0, Replace.ROCK, false));

    /**
     * Every entry has a deep variant, which replaced needs for deepslate and tuff hosts; only the
     * last entry needs mountains.
     */
    private static final List<Vein> ORE_VEINS = List.of(
            new Vein(class_2246.field_10418, class_2246.field_29219, 30.0, 17, Spread.UNIFORM, 136, 320,
                    Replace.ORE, false),
            new Vein(class_2246.field_10418, class_2246.field_29219, 20.0, 17, Spread.TRIANGLE, 0, 192,
                    Replace.ORE, false),
            new Vein(class_2246.field_10212, class_2246.field_29027, 90.0, 9, Spread.TRIANGLE, 80, 384,
                    Replace.ORE, false),
            new Vein(class_2246.field_10212, class_2246.field_29027, 10.0, 9, Spread.TRIANGLE, -24, 56,
                    Replace.ORE, false),
            new Vein(class_2246.field_10212, class_2246.field_29027, 10.0, 4, Spread.UNIFORM, -64, 72,
                    Replace.ORE, false),
            new Vein(class_2246.field_27120, class_2246.field_29221, 16.0, 10, Spread.TRIANGLE, -16, 112,
                    Replace.ORE, false),
            new Vein(class_2246.field_10571, class_2246.field_29026, 4.0, 9, Spread.TRIANGLE, -64, 32,
                    Replace.ORE, false),
            new Vein(class_2246.field_10571, class_2246.field_29026, 0.5, 9, Spread.UNIFORM, -64, -48,
                    Replace.ORE, false),
            new Vein(class_2246.field_10080, class_2246.field_29030, 4.0, 8, Spread.UNIFORM, -64, 15,
                    Replace.ORE, false),
            new Vein(class_2246.field_10080, class_2246.field_29030, 8.0, 8, Spread.TRIANGLE, -96, -32,
                    Replace.ORE, false),
            new Vein(class_2246.field_10090, class_2246.field_29028, 2.0, 7, Spread.TRIANGLE, -32, 32,
                    Replace.ORE, false),
            new Vein(class_2246.field_10090, class_2246.field_29028, 4.0, 7, Spread.UNIFORM, -64, 64,
                    Replace.ORE, false),
            new Vein(class_2246.field_10442, class_2246.field_29029, 7.0, 4, Spread.TRIANGLE, -144, 16,
                    Replace.ORE, false),
            new Vein(class_2246.field_10442, class_2246.field_29029, 4.0, 8, Spread.TRIANGLE, -144, 16,
                    Replace.ORE, false),
            new Vein(class_2246.field_10442, class_2246.field_29029, 1.0 / 9.0, 12, Spread.TRIANGLE, -144, 16,
                    Replace.ORE, false),
            new Vein(class_2246.field_10013, class_2246.field_29220, 100.0, 3, Spread.TRIANGLE, -16, 480,
                    Replace.ORE, true));

    /** The fraction of a vein's blobs that fall into the 16 rows around vanilla height {@code vy}. */
    private static double share(Vein vein, int vy) {
        // Uniform example, the 0..160 entry: span 161, share 16/161 ≈ 0.099, so 7 per chunk gives
        // about 0.70 blobs per cube. Triangle example, 0..192 at y 96: half = mid = 96.5, share =
        // 16 × (1 - 0.5/96.5)/96.5 ≈ 0.165, times 20 ≈ 3.3 blobs.
        int y = class_3532.method_15340(vy, ORE_FLOOR, ORE_CEILING);
        if (y < vein.low || y > vein.high) {
            return 0.0;
        }
        double span = vein.high - vein.low + 1;
        if (vein.spread == Spread.UNIFORM) {
            return 16.0 / span;
        }
        double half = span / 2.0;
        double mid = vein.low + half;
        return 16.0 * (1.0 - Math.abs(y - mid) / half) / half;
    }

    /** Places the blobs of this cube and its 26 neighbours that reach into this cube. */
    private void veins(class_2826 section, int cx, int cy, int cz) {
        // The whole rock pass over all 27 neighbours finishes before the ore pass starts, so ore
        // blobs from any neighbour see every rock blob.
        for (List<Vein> pass : List.of(ROCK_VEINS, ORE_VEINS)) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = cx + dx;
                        int ny = cy + dy;
                        int nz = cz + dz;
                        int x = (nx << 4) + 8;
                        int z = (nz << 4) + 8;
                        int ground = terrain.surfaceY(x, z);
                        // Skips neighbour cubes whose bottom is more than 16 above the surface at
                        // their centre column. With ground 70, ny 5 (bottom 80) is kept and ny 6
                        // (bottom 96) is skipped.
                        if ((ny << 4) > ground + 16) {
                            continue;
                        }
                        int vy = vanillaY((ny << 4) + 8, floor(x, z, ground));
                        boolean mountains = terrain.emeralds(ground);
                        // The random depends only on the neighbour cube and the pass. Each of a
                        // cube's 27 neighbours thus gets the same blobs whenever any of them is
                        // finished, and each keeps only the part inside itself.
                        class_5819 random = random(seed ^ mix(nx, ny, nz)
                                ^ (pass == ORE_VEINS ? 5198405L : 1380926283L));
                        for (Vein vein : pass) {
                            // A mountain-only vein expects 0 where terrain.emeralds(ground) is
                            // false, yet the next step still draws one double for it, keeping
                            // later veins' draws aligned.
                            double expected = vein.mountains && !mountains ? 0.0 : vein.perChunk * share(vein, vy);
                            int tries = (int) expected;
                            // The fractional part becomes the chance of one extra try: expected
                            // 2.3 gives 2 tries, plus a third when the double is below 0.3.
                            if (random.method_43058() < expected - tries) {
                                tries++;
                            }
                            // Each try draws a start position inside the neighbour cube, then blob
                            // draws its own values, so the order of entries in each list is part
                            // of the output.
                            for (int t = 0; t < tries; t++) {
                                blob(section, cx, cy, cz, vein, random,
                                        (nx << 4) + random.method_43048(16),
                                        (ny << 4) + random.method_43048(16),
                                        (nz << 4) + random.method_43048(16));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any value other than "false" enables the early exit, the hoisted sphere terms and the
     * skipping of unchanged writes in blob.
     */
    private static final boolean FAST_BLOBS =
            !"false".equals(System.getProperty("lordalix.cubes.fastBlobs"));

    /** A vanilla-style ore blob, clipped to the cube; draws the same randoms either way. */
    private static void blob(class_2826 section, int cx, int cy, int cz, Vein vein, class_5819 random,
                             int x, int y, int z) {
        // The blob runs along a segment of length size/4 through (x, y, z) at a random horizontal
        // angle, with each y end offset by -2 to 0; for size 9 each end lies 1.125 blocks out.
        int size = vein.size;
        float angle = random.method_43057() * 3.1415927F;
        float reach = size / 8.0F;
        double x0 = x + class_3532.method_15374(angle) * reach;
        double x1 = x - class_3532.method_15374(angle) * reach;
        double z0 = z + class_3532.method_15362(angle) * reach;
        double z1 = z - class_3532.method_15362(angle) * reach;
        double y0 = y + random.method_43048(3) - 2;
        double y1 = y + random.method_43048(3) - 2;
        int bx = cx << 4;
        int by = cy << 4;
        int bz = cz << 4;
        if (FAST_BLOBS) {
            // Whole blob outside the cube: still consume its randoms so later blobs stay the same.
            double most = size / 16.0 + 1.5;
            // most bounds every sphere radius: r is at most ((1 + 1) × size/16 + 1)/2 = size/16 +
            // 0.5, so most adds a one-block margin. For size 17, r ≤ 1.5625 and most = 2.5625. A
            // skipped blob still draws size doubles, matching the main loop's one per step.
            if (Math.max(x0, x1) + most < bx || Math.min(x0, x1) - most >= bx + 16
                    || Math.max(y0, y1) + most < by || Math.min(y0, y1) - most >= by + 16
                    || Math.max(z0, z1) + most < bz || Math.min(z0, z1) - most >= bz + 16) {
                for (int i = 0; i < size; i++) {
                    random.method_43058();
                }
                return;
            }
        }
        for (int i = 0; i < size; i++) {
            // t runs from 0 to (size-1)/size, moving the sphere centre linearly from (x0, y0, z0)
            // toward (x1, y1, z1).
            float t = (float) i / size;
            double px = class_3532.method_16436(t, x0, x1);
            double py = class_3532.method_16436(t, y0, y1);
            double pz = class_3532.method_16436(t, z0, z1);
            double spread = random.method_43058() * size / 16.0;
            // spread is random up to size/16, and sin(πt) swells the middle. At t 0, r = (spread +
            // 1)/2; at t 0.5, r = spread + 0.5. For size 16 with spread 1, r grows from 1 to 1.5.
            double r = ((class_3532.method_15374(3.1415927F * t) + 1.0F) * spread + 1.0) / 2.0;
            // Clamping the box to this cube is the only clipping, so q & 0xf is the offset inside
            // the section.
            int minX = Math.max(bx, class_3532.method_15357(px - r));
            int maxX = Math.min(bx + 15, class_3532.method_15357(px + r));
            int minY = Math.max(by, class_3532.method_15357(py - r));
            int maxY = Math.min(by + 15, class_3532.method_15357(py + r));
            int minZ = Math.max(bz, class_3532.method_15357(pz - r));
            int maxZ = Math.min(bz + 15, class_3532.method_15357(pz + r));
            if (!FAST_BLOBS) {
                for (int qy = minY; qy <= maxY; qy++) {
                    for (int qz = minZ; qz <= maxZ; qz++) {
                        for (int qx = minX; qx <= maxX; qx++) {
                            // Tests the block centre, q + 0.5, against the unit-normalised sphere.
                            double ex = (qx + 0.5 - px) / r;
                            double ey = (qy + 0.5 - py) / r;
                            double ez = (qz + 0.5 - pz) / r;
                            if (ex * ex + ey * ey + ez * ez >= 1.0) {
                                continue;
                            }
                            // This path writes whenever replaced returns a state, even an
                            // unchanged one; the fast path skips such writes.
                            class_2680 here = section.method_12254(qx & 0xf, qy & 0xf, qz & 0xf);
                            class_2680 next = replaced(vein, here);
                            if (next != null) {
                                section.method_12256(qx & 0xf, qy & 0xf, qz & 0xf, next, false);
                            }
                        }
                    }
                }
            } else {
                for (int qy = minY; qy <= maxY; qy++) {
                    // The y and z terms are computed once per row instead of per block; the inside
                    // test is the same.
                    double ey = (qy + 0.5 - py) / r;
                    double ey2 = ey * ey;
                    for (int qz = minZ; qz <= maxZ; qz++) {
                        double ez = (qz + 0.5 - pz) / r;
                        double ez2 = ez * ez;
                        for (int qx = minX; qx <= maxX; qx++) {
                            double ex = (qx + 0.5 - px) / r;
                            if (ex * ex + ey2 + ez2 >= 1.0) {
                                continue;
                            }
                            class_2680 here = section.method_12254(qx & 0xf, qy & 0xf, qz & 0xf);
                            class_2680 next = replaced(vein, here);
                            if (next != null && next != here) {
                                section.method_12256(qx & 0xf, qy & 0xf, qz & 0xf, next, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /** What a vein turns {@code here} into, or null to leave it. */
    @Nullable
    private static class_2680 replaced(Vein vein, class_2680 here) {
        // Rock blobs turn any rock() block into their own block; ore blobs choose their variant
        // from the host below.
        if (vein.replace == Replace.ROCK) {
            return rock(here) ? vein.stone.method_9564() : null;
        }
        // Stone, granite, diorite and andesite hosts take the vein's normal block.
        if (here.method_27852(class_2246.field_10340) || here.method_27852(class_2246.field_10474)
                || here.method_27852(class_2246.field_10508) || here.method_27852(class_2246.field_10115)) {
            return vein.stone.method_9564();
        }
        // Deepslate and tuff hosts take the deep variant; anything else, including air and other
        // ores, is left alone.
        if (here.method_27852(class_2246.field_28888) || here.method_27852(class_2246.field_27165)) {
            return vein.deep.method_9564();
        }
        return null;
    }

    /**
     * Built with only one face property set true: up for LICHEN_UP and VEIN_UP, down for
     * LICHEN_DOWN and VEIN_DOWN.
     */
    private static final class_2680 LICHEN_UP = class_2246.field_28411.method_9564()
            .method_11657(class_5778.method_33374(class_2350.field_11036), true);
    private static final class_2680 LICHEN_DOWN = class_2246.field_28411.method_9564()
            .method_11657(class_5778.method_33374(class_2350.field_11033), true);
    private static final class_2680 DRIPSTONE_BLOCK = class_2246.field_28049.method_9564();
    private static final class_2680 MOSS = class_2246.field_28681.method_9564();
    private static final class_2680 CLAY = class_2246.field_10460.method_9564();
    private static final class_2680 WATER = class_2246.field_10382.method_9564();
    private static final class_2680 SCULK = class_2246.field_37568.method_9564();
    private static final class_2680 SHRIEKER = class_2246.field_37571.method_9564()
            .method_11657(class_7268.field_38422, true);
    private static final class_2680 VEIN_UP = class_2246.field_37569.method_9564()
            .method_11657(class_5778.method_33374(class_2350.field_11036), true);
    private static final class_2680 VEIN_DOWN = class_2246.field_37569.method_9564()
            .method_11657(class_5778.method_33374(class_2350.field_11033), true);

    /** Decorates the cave floors and ceilings of a cube according to its theme. */
    private void plants(class_2826 section, int cx, int cy, int cz, Kind kind) {
        // A per-cube stream separate from the vein streams. One roll is drawn for each air block
        // touching a floor or ceiling, in y, z, x scan order, and helpers draw more, so any change
        // shifts every later decoration in the cube.
        class_5819 random = random(seed ^ mix(cx, cy, cz) ^ 0x504c414e54L);
        int x0 = cx << 4;
        int y0 = cy << 4;
        int z0 = cz << 4;
        // ly stops at 1 and 14 so below and above stay inside the section; the bottom and top
        // layers are never decorated.
        for (int ly = 1; ly < 15; ly++) {
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    class_2680 here = section.method_12254(lx, ly, lz);
                    if (!here.method_26215()) {
                        continue;
                    }
                    class_2680 below = section.method_12254(lx, ly - 1, lz);
                    class_2680 above = section.method_12254(lx, ly + 1, lz);
                    boolean floor = below.method_51367();
                    boolean ceiling = above.method_51367();
                    if (!floor && !ceiling) {
                        continue;
                    }
                    int roll = random.method_43048(1000);
                    switch (kind) {
                        case PLAIN:
                            // Ceiling with roll < 20 (2%) gets lichen facing up. Otherwise a floor
                            // with roll < 26 gets lichen facing down: 2.6% for floor-only air, but
                            // only rolls 20..25 where a ceiling is also present.
                            if (ceiling && roll < 20) {
                                section.method_12256(lx, ly, lz, LICHEN_UP, false);
                            } else if (floor && roll < 26) {
                                section.method_12256(lx, ly, lz, LICHEN_DOWN, false);
                            }
                            break;
                        case LUSH:
                            // Only a rock floor is decorated: it becomes clay at roll < 30, moss
                            // otherwise.
                            if (floor && stone(below)) {
                                section.method_12256(lx, ly - 1, lz, roll < 30 ? CLAY : MOSS, false);
                                // Clay in an interior column that enclosed accepts becomes water.
                                // Roll < 30 without enclosure falls through, and the roll < 330
                                // plant grows on the clay.
                                if (roll < 30 && lx > 0 && lx < 15 && lz > 0 && lz < 15
                                        && enclosed(section, lx, ly - 1, lz)) {
                                    section.method_12256(lx, ly - 1, lz, WATER, false);
                                } else if (roll < 330) {
                                    section.method_12256(lx, ly, lz, class_2246.field_28680.method_9564(), false);
                                } else if (roll < 450) {
                                    section.method_12256(lx, ly, lz, class_2246.field_10479.method_9564(), false);
                                } else if (roll < 490) {
                                    section.method_12256(lx, ly, lz, class_2246.field_28678.method_9564(), false);
                                } else if (roll < 510) {
                                    section.method_12256(lx, ly, lz, class_2246.field_28679.method_9564(), false);
                                } else if (roll < 524) {
                                    smallDripleaf(section, lx, ly, lz, random);
                                } else if (roll < 532) {
                                    bigDripleaf(section, lx, ly, lz, 1 + random.method_43048(4), random);
                                }
                            } else if (ceiling) {
                                // Roll above 940 (about 6%) under rock replaces the rock and fills
                                // the air with a pair of blocks, and break skips the moss and
                                // vines.
                                if (stone(above) && roll > 940) {
                                    section.method_12256(lx, ly + 1, lz, class_2246.field_28685.method_9564(), false);
                                    section.method_12256(lx, ly, lz, class_2246.field_28686.method_9564(), false);
                                    break;
                                }
                                if (stone(above)) {
                                    section.method_12256(lx, ly + 1, lz, MOSS, false);
                                }
                                // Roll < 160 hangs vines of length 1 to 6; 160..163 places a
                                // single block.
                                if (roll < 160) {
                                    vine(section, lx, ly, lz, 1 + random.method_43048(6), random);
                                } else if (roll < 164) {
                                    section.method_12256(lx, ly, lz, class_2246.field_28677.method_9564(), false);
                                }
                            }
                            break;
                        case DRIPSTONE:
                            // Rock floors and ceilings convert independently. A spike grows up
                            // from the floor at roll < 70 with length 1 to 4, otherwise down from
                            // a ceiling at roll < 150 with length 1 to 5.
                            if (floor && stone(below)) {
                                section.method_12256(lx, ly - 1, lz, DRIPSTONE_BLOCK, false);
                            }
                            if (ceiling && stone(above)) {
                                section.method_12256(lx, ly + 1, lz, DRIPSTONE_BLOCK, false);
                            }
                            if (floor && roll < 70) {
                                spike(section, lx, ly, lz, class_2350.field_11036, 1 + random.method_43048(4));
                            } else if (ceiling && roll < 150) {
                                spike(section, lx, ly, lz, class_2350.field_11033, 1 + random.method_43048(5));
                            }
                            break;
                        case DEEP_DARK: {
                            // Sculk grows in 4-block patches.
                            boolean patch = Math.floorMod(
                                    mix((x0 + lx) >> 2, (y0 + ly) >> 2, (z0 + lz) >> 2), 100) < 60;
                            // patch uses 4-block cells: every position in the same 4×4×4 cell
                            // agrees, and floorMod(…, 100) < 60 selects about 60% of cells. On a
                            // patch floor: roll < 12 places a block, 12..15 a shrieker, 16..17
                            // replaces the sculk below, 18..119 a vein.
                            if (floor && stone(below) && patch) {
                                section.method_12256(lx, ly - 1, lz, SCULK, false);
                                if (roll < 12) {
                                    section.method_12256(lx, ly, lz, class_2246.field_28108.method_9564(), false);
                                } else if (roll < 16) {
                                    section.method_12256(lx, ly, lz, SHRIEKER, false);
                                } else if (roll < 18) {
                                    section.method_12256(lx, ly - 1, lz, class_2246.field_37570.method_9564(), false);
                                } else if (roll < 120) {
                                    section.method_12256(lx, ly, lz, VEIN_DOWN, false);
                                }
                            } else if (ceiling && stone(above) && patch) {
                                section.method_12256(lx, ly + 1, lz, SCULK, false);
                            } else if (ceiling && roll < 60) {
                                section.method_12256(lx, ly, lz, VEIN_UP, false);
                            } else if (floor && roll < 60) {
                                section.method_12256(lx, ly, lz, VEIN_DOWN, false);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean stone(class_2680 state) {
        // Same test as rock; plants uses it to decide which floors and ceilings may be decorated.
        return rock(state);
    }

    /**
     * The four horizontal facings for dripleaves; callers draw an index from 0 to 3.
     */
    private static final class_2350[] SIDES = {class_2350.field_11043, class_2350.field_11034,
            class_2350.field_11035, class_2350.field_11039};

    private static void smallDripleaf(class_2826 section, int lx, int ly, int lz, class_5819 random) {
        // Without air above, it returns before drawing the facing, so the rolls of later positions
        // differ from the case where it grows. Both halves share the same facing.
        if (ly + 1 > 15 || !section.method_12254(lx, ly + 1, lz).method_26215()) {
            return;
        }
        class_2350 facing = SIDES[random.method_43048(4)];
        class_2680 lower = class_2246.field_28684.method_9564()
                .method_11657(class_5808.field_29563, facing);
        section.method_12256(lx, ly, lz,
                lower.method_11657(class_2320.field_10929, class_2756.field_12607), false);
        section.method_12256(lx, ly + 1, lz,
                lower.method_11657(class_2320.field_10929, class_2756.field_12609), false);
    }

    private static void bigDripleaf(class_2826 section, int lx, int ly, int lz, int height, class_5819 random) {
        // Grow while there is air above, leaving a block of air over the leaf where the cube allows.
        int top = ly;
        // Grows only while the next block is air and the one beyond it is air or outside the cube.
        // Example, height 4 from ly 5 with air at 6 and 7 and solid at 8: top reaches 6 and stops,
        // leaving air at 7 over the leaf.
        while (top - ly + 1 < height && top + 1 <= 15
                && section.method_12254(lx, top + 1, lz).method_26215()
                && (top + 2 > 15 || section.method_12254(lx, top + 2, lz).method_26215())) {
            top++;
        }
        class_2350 facing = SIDES[random.method_43048(4)];
        // Stems fill ly to top-1 and the leaf sits at top, all with one facing; height 1, or no
        // room, gives just a leaf at ly.
        for (int y = ly; y < top; y++) {
            section.method_12256(lx, y, lz,
                    class_2246.field_28683.method_9564().method_11657(class_5802.field_11177, facing),
                    false);
        }
        section.method_12256(lx, top, lz,
                class_2246.field_28682.method_9564().method_11657(class_5801.field_11177, facing),
                false);
    }

    /** Stone, deepslate, granite, diorite, andesite or tuff. */
    static boolean rock(class_2680 state) {
        // Compares the state's block by identity; used by replaced for rock blobs and by plants
        // through stone.
        class_2248 block = state.method_26204();
        return block == class_2246.field_10340 || block == class_2246.field_28888
                || block == class_2246.field_10474 || block == class_2246.field_10508
                || block == class_2246.field_10115 || block == class_2246.field_27165;
    }

    /** Whether a block has something under it and no air or lava beside it, so water there stays put. */
    private static boolean enclosed(class_2826 section, int lx, int ly, int lz) {
        // Called on the clay block. It needs ly ≥ 1 and non-air below; plants keeps lx and lz in
        // 1..14 so every side stays inside the section.
        if (ly < 1 || section.method_12254(lx, ly - 1, lz).method_26215()) {
            return false;
        }
        // Uses only each direction's x and z offsets; a side that is air or lava rejects the spot.
        for (class_2350 d : class_2350.class_2353.field_11062) {
            class_2680 side = section.method_12254(lx + d.method_10148(), ly, lz + d.method_10165());
            if (side.method_26215() || side.method_27852(class_2246.field_10164)) {
                return false;
            }
        }
        return true;
    }

    /** A pointed dripstone column growing in {@code direction}, shortened so a longer one doesn't
     * touch whatever stops it. */
    private static void spike(class_2826 section, int lx, int ly, int lz, class_2350 direction, int length) {
        int n = 0;
        // step is the direction's y offset: +1 growing up from a floor, -1 down from a ceiling.
        int step = direction.method_10164();
        // Counts consecutive air cells from ly in the growth direction, up to length, without
        // leaving the cube.
        while (n < length && ly + n * step >= 0 && ly + n * step <= 15
                && section.method_12254(lx, ly + n * step, lz).method_26215()) {
            n++;
        }
        // If the cell past the run is blocked or outside the cube, one block is dropped so the tip
        // never touches it. Up from ly 10 with length 4, air at 10 to 12 and stone at 13: n = 3,
        // cut to 2, leaving 12 empty. A one-block spike is never shortened.
        if (n > 1 && (ly + n * step < 0 || ly + n * step > 15
                || !section.method_12254(lx, ly + n * step, lz).method_26215())) {
            n--;
        }
        for (int i = 0; i < n; i++) {
            // The last block gets the tip thickness and the one before it the next value. For
            // three or more blocks the first gets the base value and the rest the middle one; with
            // two blocks the first takes the near-tip value.
            int fromTip = n - 1 - i;
            class_5691 thickness = fromTip == 0 ? class_5691.field_28065
                    : fromTip == 1 ? class_5691.field_28066
                    : i == 0 ? class_5691.field_28068 : class_5691.field_28067;
            section.method_12256(lx, ly + i * step, lz,
                    class_2246.field_28048.method_9564()
                            .method_11657(class_5689.field_28050, direction)
                            .method_11657(class_5689.field_28051, thickness),
                    false);
        }
    }

    /** Cave vines hanging down from {@code ly}, some with berries. */
    private static void vine(class_2826 section, int lx, int ly, int lz, int length, class_5819 random) {
        int n = 0;
        // Counts air downward from ly, up to length, stopping at the cube bottom.
        while (n < length && ly - n >= 0 && section.method_12254(lx, ly - n, lz).method_26215()) {
            n++;
        }
        for (int i = 0; i < n; i++) {
            // The lowest block uses a different block from the rest, and each block's boolean
            // property is true with chance 1/5.
            class_2248 block = i == n - 1 ? class_2246.field_28675 : class_2246.field_28676;
            section.method_12256(lx, ly - i, lz,
                    block.method_9564().method_11657(class_5803.field_28688, random.method_43048(5) == 0),
                    false);
        }
    }

    long mix(long x, long y, long z) {
        // Uses the terrain generator's hash, so bedrock, vein, plant and sculk-patch positions are
        // hashed the same way as the terrain's own.
        return terrain.mix(x, y, z);
    }
}
