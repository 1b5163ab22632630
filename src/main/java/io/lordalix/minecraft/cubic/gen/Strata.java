package io.lordalix.minecraft.cubic.gen;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3541;
import net.minecraft.class_5820;
import net.minecraft.class_6880;

/**
 * Sedimentary columns modelled on the Colorado Plateau, laid over arid country whose relief reads
 * as tableland.
 *
 * <p>Each sequence is expanded once into one-metre strata. Reference zones summarise the relief
 * around them and pick a sequence; columns then hang the strata from a regional datum, terrace the
 * ground by each formation's {@link Weathering} and dress exposed faces with the stratum's rock.
 */
public final class Strata {

    /** What plateau decisions need to know about the world. */
    public interface Globe {
        /** Terrain height in metres, positive up. */
        double metres(double x, double z);

        /** Scaled metres per block at this row. */
        double metresPerBlock(double z);

        /** Whether the ground at this point is arid. */
        boolean arid(double x, double z);
    }

    enum Weathering { SLOPE, LEDGES, CLIFF }

    /** One formation's recipe: vertical size, how its ledges form, and its beds. */
    record Formation(String name, int thickness, Weathering weathering, int bed, class_2248... palette) {}

    /** A stratigraphic column, top to base. */
    record Sequence(String name, @Nullable class_2248 ground, class_2248 basement, List<Formation> formations) {}

    /** Surface blocks treated as soil when dressing flat ground. */
    private static final List<class_2248> SOIL = List.of(
            class_2246.field_10102, class_2246.field_10534, class_2246.field_10491, class_2246.field_27879,
            class_2246.field_10520, class_2246.field_37576, class_2246.field_28681
    );

    private static final class_2248 WT = class_2246.field_10611;
    private static final class_2248 LGT = class_2246.field_10590;
    private static final class_2248 T = class_2246.field_10415;
    private static final class_2248 RT = class_2246.field_10328;
    private static final class_2248 OT = class_2246.field_10184;
    private static final class_2248 BT = class_2246.field_10123;
    private static final class_2248 YT = class_2246.field_10143;
    private static final class_2248 GT = class_2246.field_10526;
    private static final class_2248 CT = class_2246.field_10235;
    private static final class_2248 PT = class_2246.field_10444;
    private static final class_2248 PU = class_2246.field_10570;
    private static final class_2248 SS = class_2246.field_9979;
    private static final class_2248 RSS = class_2246.field_10344;

    private static Formation f(String name, int thickness, Weathering weathering, int bed, class_2248... palette) {
        return new Formation(name, thickness, weathering, bed, palette);
    }

    /** The Bryce Canyon column, taken by the highest zones. */
    private static final Sequence BRYCE = new Sequence("Bryce Canyon", null, class_2246.field_10340, List.of(
            f("Claron Formation, white", 60, Weathering.LEDGES, 3, WT, WT, PT),
            f("Claron Formation, pink", 200, Weathering.LEDGES, 3, OT, PT, OT, WT, T),
            f("Kaiparowits Formation", 250, Weathering.SLOPE, 4, LGT, WT, YT),
            f("Straight Cliffs Formation", 300, Weathering.CLIFF, 5, YT, WT, LGT)
    ));

    /**
     * List order is relied on by sequence(), which returns raw indices.
     */
    static final List<Sequence> SEQUENCES = List.of(
            // Paleozoic, down to the Vishnu basement.
            new Sequence("Grand Canyon", null, class_2246.field_28888, List.of(
                    f("Kaibab Limestone", 90, Weathering.LEDGES, 5, WT, WT, WT, LGT),
                    f("Toroweap Formation", 70, Weathering.SLOPE, 4, LGT, WT, WT, YT),
                    f("Coconino Sandstone", 100, Weathering.CLIFF, 6, SS, SS, WT),
                    f("Hermit Formation", 100, Weathering.SLOPE, 4, RT, RT, T),
                    f("Supai Group", 300, Weathering.LEDGES, 6, T, T, RT, RT, OT, BT),
                    f("Redwall Limestone", 150, Weathering.CLIFF, 8, T, T, T, LGT),
                    f("Muav Limestone", 120, Weathering.LEDGES, 4, LGT, LGT, WT, BT),
                    f("Bright Angel Shale", 100, Weathering.SLOPE, 3, LGT, CT, LGT, GT),
                    f("Tapeats Sandstone", 70, Weathering.LEDGES, 3, BT, BT, T),
                    f("Vishnu Schist", 600, Weathering.CLIFF, 4,
                            class_2246.field_28888, class_2246.field_28888,
                            class_2246.field_27165, class_2246.field_10474,
                            class_2246.field_28888, class_2246.field_10474)
            )),
            // Zion's weak slopes sit between strong cliffs; the Mesozoic reads from the top down.
            new Sequence("Zion", null, class_2246.field_10340, List.of(
                    f("Carmel Formation", 40, Weathering.SLOPE, 3, LGT, WT),
                    f("Navajo Sandstone, upper", 250, Weathering.CLIFF, 7, WT, WT, SS),
                    f("Navajo Sandstone, lower", 400, Weathering.CLIFF, 7, OT, OT, T, RSS),
                    f("Kayenta Formation", 180, Weathering.LEDGES, 4, RT, BT, T),
                    f("Moenave Formation", 110, Weathering.LEDGES, 4, OT, RT, WT),
                    f("Chinle Formation", 120, Weathering.SLOPE, 3, LGT, PU, LGT, RT),
                    f("Moenkopi Formation", 300, Weathering.LEDGES, 3, RT, RT, WT, BT),
                    f("Kaibab Limestone", 90, Weathering.LEDGES, 5, WT, LGT)
            )), BRYCE,
            // The only column with its own ground on flat soil.
            new Sequence("Monument Valley", class_2246.field_10534, class_2246.field_10340, List.of(
                    f("Shinarump and Moenkopi", 50, Weathering.LEDGES, 4, BT, LGT, RT),
                    f("De Chelly Sandstone", 250, Weathering.CLIFF, 8, OT, OT, T, RSS),
                    f("Organ Rock Formation", 200, Weathering.LEDGES, 4, RT, RT, T),
                    f("Cedar Mesa Sandstone", 200, Weathering.CLIFF, 6, WT, SS, OT)
            )),
            // The default column for arid tableland.
            new Sequence("Canyonlands", null, class_2246.field_10340, List.of(
                    f("Entrada Sandstone", 100, Weathering.CLIFF, 6, OT, OT, RSS, T),
                    f("Navajo Sandstone", 120, Weathering.CLIFF, 7, WT, SS, WT),
                    f("Kayenta Formation", 70, Weathering.LEDGES, 4, RT, BT, T),
                    f("Wingate Sandstone", 110, Weathering.CLIFF, 8, OT, T, OT),
                    f("Chinle Formation", 100, Weathering.SLOPE, 3, LGT, PU, RT),
                    f("Moenkopi Formation", 120, Weathering.LEDGES, 3, RT, BT, RT),
                    f("White Rim Sandstone", 60, Weathering.CLIFF, 5, WT, SS),
                    f("Organ Rock Formation", 100, Weathering.SLOPE, 4, RT, T),
                    f("Cedar Mesa Sandstone", 200, Weathering.CLIFF, 6, WT, SS, OT)
            ))
    );

    /** Datum drop per metre of distance from a cell's top. */
    static final double DIP = 0.02;
    /** Scaled radius, in metres, over which corners and zones summarise relief. */
    static final double REACH = 10_000;
    /** Reference cell size in blocks. */
    private static final int CELL = 512;
    /** Depth below the datum where terracing starts. */
    static final double RIM = 12;
    /** Depth below the nearby tops within which wooded flat ground keeps its surface. */
    static final double TOPS = 60;
    /** Steepness up to which dressed ground counts as flat. */
    private static final double FLAT = 0.9;
    /** The same, for coarse voxels. */
    static final double FAR_FLAT = 0.3;

    private final Globe globe;
    private final class_6880<class_1959> badlands;
    private final class_3541 wiggle;
    private final Built[] built;
    /**
     * Per-cell caches read and filled from several threads. Each is emptied whole once it passes
     * its size limit.
     */
    private final ConcurrentHashMap<Long, Float> highest = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Float> lowest = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Float> datum = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Zone> zones = new ConcurrentHashMap<>();

    /** Share of high cells with table tops around which a zone turns layered. */
    static final double TABLELAND = 0.08;
    /** Datum-to-floor relief around which a zone turns layered. */
    static final double INCISED = 250;
    /** Share of wall cells around which a zone turns layered. */
    static final double WALLS = 0.01;
    /** Span that marks a cell as wall country (metres from top to base). */
    static final double WALL = 150;
    /** How far below the datum a high cell's top may sit and still count as a table top. */
    private static final double TOP = 80;

    /**
     * @param seed      world seed for the boundary noise
     * @param globe     the world's terrain and aridity
     * @param badlands  the biome given to bare rock faces
     */
    public Strata(long seed, Globe globe, class_6880<class_1959> badlands) {
        this.globe = globe;
        this.badlands = badlands;
        this.wiggle = new class_3541(new class_5820(seed ^ 0x535452415441_4CL));
        this.built = new Built[SEQUENCES.size()];
        // Entries share indices with SEQUENCES, and the index is fed into the bed hash.
        for (int i = 0; i < built.length; i++) built[i] = new Built(SEQUENCES.get(i), i);
    }

    /**
     * One sequence laid out as one-metre strata: beds of jittered thickness around the formation's
     * bed size, each taking a hashed block from the palette, and per-formation start depths so the
     * treatments can find their boundaries.
     */
    private static final class Built {
        final Sequence sequence;
        final class_2680[] rock;
        /** First stratum of each formation, followed by the total depth. */
        final int[] start;
        final int[] formation;
        final class_2680 basement;

        Built(Sequence sequence, int index) {
            this.sequence = sequence;
            int total = sequence.formations().stream().mapToInt(Formation::thickness).sum();
            rock = new class_2680[total];
            formation = new int[total];
            start = new int[sequence.formations().size() + 1];
            int d = 0;
            for (int k = 0; k < sequence.formations().size(); k++) {
                Formation f = sequence.formations().get(k);
                start[k] = d;
                // Lay the formation as whole beds; the last bed is cut short at the formation's base.
                int bed = 0;
                int end = d + f.thickness();
                while (d < end) {
                    // The hash depends only on sequence index, formation and bed number, so every
                    // build lays the same beds. A formation that appears in two sequences gets
                    // different beds in each.
                    long h = hash(index, k, bed++);
                    // Beds vary by one either side of the formation's bed size and are never
                    // thinner than 1. A bed of 3 gives 2, 3 or 4 metres.
                    int thick = Math.max(1, f.bed() + Math.floorMod(h >>> 8, 3) - 1);
                    // floorMod keeps the index in range even when the hash is negative.
                    class_2680 state = f.palette()[Math.floorMod(h, f.palette().length)].method_9564();
                    for (int i = 0; i < thick && d < end; i++, d++) {
                        rock[d] = state;
                        formation[d] = k;
                    }
                }
            }
            // This closing entry lets start[k + 1] serve as the base of the last formation too.
            start[sequence.formations().size()] = total;
            basement = sequence.basement().method_9564();
        }
    }

    private static long hash(long a, long b, long c) {
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c * 0x165667B19E3779F9L ^ 0x535452415441_4CL;
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L; h ^= h >>> 33;
        return h;
    }

    /** The strata at one column, hung from its datum. */
    public final class Layers {
        private final Built built;
        private final double datum;
        private final double sea;
        private final double x, z;
        /** Largest shift, in metres, that terracing applies. */
        private static final double MAX_STEP = 8;

        private Layers(Built built, double datum, double sea, double x, double z) {
            this.built = built;
            this.datum = datum;
            this.sea = sea;
            this.x = x;
            this.z = z;
        }

        /** The block at height {@code y}: the top stratum above the datum, the basement below the column. */
        public class_2680 at(int y) {
            // The value y - sea is treated as metres above the datum's origin. With datum 300, sea
            // 63 and y 300, d is 63. Negative d lies above the datum and takes the top stratum.
            int d = net.minecraft.class_3532.method_15357(datum - (y - sea));
            if (d < 0) return built.rock[0];
            return d < built.rock.length ? built.rock[d] : built.basement;
        }

        /**
         * Whether the block {@code depth} below the surface belongs to an exposed face: within the
         * drop to the lowest neighbour plus two, and at least four blocks. {@code i} is a
         * padded-height index whose neighbours are {@code ±1} and {@code ±18}.
         */
        public boolean shows(int depth, int[] height, int i) {
            return face(depth, height, i);
        }

        /** The same rule, usable before a column exists. */
        public static boolean face(int depth, int[] height, int i) {
            int h = height[i];
            // Neighbours at ±1 and ±18 must exist, so i cannot sit on the padding rim.
            int low = Math.min(Math.min(height[i - 1], height[i + 1]),
                    Math.min(height[i - 18], height[i + 18]));
            // Depth 0, the surface itself, never counts. With h 70 and the lowest neighbour at 60,
            // depths 1 to 11 count. On level ground, depths 1 to 3 still do.
            return depth > 0 && depth < Math.max(4, h - low + 2);
        }

        /** Scale for terrain noise: lower where the ground lies deep in the column. */
        public double calm(double metres) {
            // The scale is 1 down to the rim and 0.2 at full depth.
            return 1 - 0.8 * below(metres);
        }

        /**
         * Shifts ground inside the column toward its formation's weathering: cliffs into one
         * smoothed face, ledges into bed-sized steps, slopes untouched. The shift is at most
         * {@link #MAX_STEP} metres and fades in with depth below the rim.
         */
        public double terrace(double metres) {
            double w = below(metres);
            if (w <= 0) return metres;
            double d = datum - metres;
            int i = net.minecraft.class_3532.method_15357(d);
            if (i >= built.rock.length) return metres;
            int k = built.formation[i];
            Formation f = built.sequence.formations().get(k);
            // Top and base are stratum indices in metres below the datum, taken from the
            // formation's start entries.
            int top = built.start[k];
            int base = built.start[k + 1];
            if (f.weathering() == Weathering.SLOPE) return metres;
            double stepped;
            if (f.weathering() == Weathering.CLIFF) {
                // One smoothed face across the whole formation.
                double t = (d - top) / (base - top);
                stepped = top + (base - top) * net.minecraft.class_3532.method_16436(
                        0.7, t, t * t * (3 - 2 * t));
            } else {
                // Ledges every two beds, at least three metres apart.
                int period = Math.max(3, f.bed() * 2);
                // Steps are aligned to the formation's top, not to the datum. For example, with
                // bed 4, top 90 and d 101.5, the period is 8 and the step starts at 90 + 8 = 98.
                int cell = top + (int) ((d - top) / period) * period;
                // The last step is cut at the formation's base so it never reaches into the next
                // formation. Length is at least 1 because d lies below base.
                int length = Math.min(period, base - cell);
                double t = (d - cell) / length;
                stepped = cell + length * net.minecraft.class_3532.method_16436(0.75, t, t * t * t);
            }
            // At full weight the result equals datum - stepped, so the ground moves to the stepped
            // depth. The move is held to MAX_STEP either way, and w fades it in below the rim.
            return metres + w * net.minecraft.class_3532.method_15350(d - stepped, -MAX_STEP, MAX_STEP);
        }

        /** 0 down to {@link #RIM} below the datum, rising to 1 twenty metres deeper. */
        private double below(double metres) {
            // With datum 1000 and ground at 978, this gives (1000 - 978 - 12) / 20 = 0.5.
            return net.minecraft.class_3532.method_15350((datum - metres - RIM) / 20, 0, 1);
        }

        /**
         * The surface for this column at height {@code y}. Wooded flat ground near the local tops
         * keeps its own; flat soil takes the sequence's ground where it has one; everything else
         * shows the stratum as bare rock. {@code steep} is the local slope, {@code voxel} the
         * voxel size.
         */
        public SurfaceGenerator.Surface dress(SurfaceGenerator.Surface surface, int y,
                                              double steep, int voxel) {
            // Ground above the rim keeps its surface untouched.
            if (below(y - sea) <= 0) return surface;
            double flat = voxel > 1 ? FAR_FLAT : FLAT;
            // Wooded flat ground within TOPS of the highest cell top in the surrounding 3 by 3
            // cells keeps its surface.
            if (surface.trees() > 0 && steep <= flat
                    && y - sea >= top(x, z) - TOPS) {
                return surface;
            }
            class_2680 top = surface.top();
            class_2248 ground = built.sequence.ground();
            // Loose ground implies soil, so a sequence with its own ground replaces the given top
            // block and any flat surface.
            boolean loose = ground != null && (top.method_27852(class_2246.field_10219) || steep <= flat);
            boolean soil = loose;
            for (class_2248 b : SOIL) if (top.method_27852(b)) { soil = true; break; }
            // Flat soil takes the sequence's ground when loose or already of the matching block;
            // other flat soil stays as it is.
            if (soil && !(steep > flat)) {
                // Ground is not null here, since loose requires it and the other branch checks it.
                if (loose || ground != null && top.method_27852(class_2246.field_10102)) {
                    class_2680 sand = ground.method_9564();
                    return new SurfaceGenerator.Surface(surface.biome(), sand, sand,
                            surface.trees(), surface.spruce(), surface.birch(),
                            surface.grass(), surface.flowers(), surface.ferns(),
                            surface.broadleaf());
                }
                return surface;
            }
            // The face becomes the column's own rock and nothing grows on it.
            class_2680 rock = at(y);
            // Bare faces take the badlands biome with zero tree, grass and flower counts.
            return new SurfaceGenerator.Surface(badlands, rock, rock, 0, 0, 0, 0, 0, false);
        }
    }

    /**
     * The column at {@code x}/{@code z}, or null where the ground is not layered. Zone scores are
     * blended between cells and thinned with noise; the sequence comes from a noise-jittered
     * nearby zone.
     */
    @Nullable
    public Layers layers(double x, double z, double sea) {
        double gx = x / CELL, gz = z / CELL;
        long i = (long) Math.floor(gx), j = (long) Math.floor(gz);
        double fx = gx - i, fz = gz - j;
        double layered = net.minecraft.class_3532.method_16436(fz,
                net.minecraft.class_3532.method_16436(fx, zone(i, j).layered(), zone(i + 1, j).layered()),
                net.minecraft.class_3532.method_16436(fx, zone(i, j + 1).layered(), zone(i + 1, j + 1).layered()));
        // The blend across the four corners is compared with a 0.5 threshold after a noise term
        // scaled by 0.3, so layered edges wander rather than following cell lines.
        if (layered + 0.3 * wiggle.method_15433(x / 1500 + 31, z / 1500) < 0.5) return null;
        // The chosen zone can be a neighbouring corner, and it may be WET even where the blended
        // score passed. Non-arid zones map to index 4.
        Zone near = zone(Math.round(gx + 0.4 * wiggle.method_15433(z / 2300, x / 2300 + 17)),
                Math.round(gz + 0.4 * wiggle.method_15433(x / 2300 + 53, z / 2300)));
        double datum = datum(x, z) + 3 * wiggle.method_15433(x / 700, z / 700);
        return new Layers(built[sequence(near)], datum, sea, x, z);
    }

    /**
     * Summary of the relief around a reference cell: its corner datum, the lowest ground within
     * {@link #REACH}, the share of high cells with table tops, the share of table tops among all
     * cells, whether it is arid, and the share of wall cells.
     */
    record Zone(float datum, float floor, float tops, float share, boolean arid, float walls) {
        double layered() {
            // Arid zones are layered where table tops, relief and walls all pass their thresholds.
            if (!arid) return 0;
            // Each ramp goes from 0 to 1 across its threshold, and the minimum requires all three
            // to pass. Tops runs from 0.03 to 0.13, relief from 200 to 300 metres, and walls from
            // 0.005 to 0.015.
            return Math.min(Math.min(
                    net.minecraft.class_3532.method_15350((tops - TABLELAND) / 0.1 + 0.5, 0, 1),
                    net.minecraft.class_3532.method_15350((datum - floor - INCISED) / (INCISED * 0.4) + 0.5, 0, 1)),
                    net.minecraft.class_3532.method_15350((walls - WALLS) / WALLS + 0.5, 0, 1));
        }
    }

    private static final Zone WET = new Zone(0, 0, 0, 0, false, 0);

    /** Relief from which a zone takes the Grand Canyon column. */
    static final double DEEPEST = 1200;
    /** Relief from which a zone takes the Zion column. */
    static final double DEEP = 900;
    /** Datum from which a zone takes the Bryce Canyon column. */
    static final double HIGHEST = 2500;
    /** Share of table tops below which a zone takes the Monument Valley column. */
    static final double BUTTES = 0.2;

    /** Which column covers the zone, as an index into {@link #SEQUENCES}. */
    static int sequence(Zone zone) {
        double cut = zone.datum() - zone.floor();
        // The returned indices follow the order of SEQUENCES: 0 Grand Canyon, 1 Zion, 2 Bryce
        // Canyon, 3 Monument Valley, 4 Canyonlands. Reordering that list changes every choice
        // here.
        if (!zone.arid()) return 4;
        // The order of checks matters. A deep enough cut takes Grand Canyon even on the highest
        // ground, and Bryce Canyon wins over Zion.
        if (cut >= DEEPEST) return 0;
        if (zone.datum() >= HIGHEST) return 2;
        if (cut >= DEEP) return 1;
        if (zone.share() < BUTTES) return 3;
        return 4;
    }

    /** Scaled distance to cell offset {@code di}/{@code dj}, negative offsets measured from their near edge. */
    private static double distance(int di, int dj, double cellMetres) {
        double nx = di >= 0 ? di : di + 1;
        double nz = dj >= 0 ? dj : dj + 1;
        return Math.sqrt(nx * nx + nz * nz) * cellMetres;
    }

    /** Blocks around a point that zone summaries can reach: the reach in whole cells, plus two cells. */
    public static double dryReach(double metresPerBlock) {
        // At one metre per block this gives 20 cells of 512 blocks plus two more, which is 11264
        // blocks.
        return Math.ceil(REACH / (CELL * metresPerBlock)) * CELL + 2 * CELL;
    }

    /** Summary of reference cell {@code i}/{@code j}, cached. */
    Zone zone(long i, long j) {
        // The & binds tighter than ^, so i fills the high 32 bits and j the low 32 before mixing.
        // All four caches use this key.
        long key = HashCommon.mix(i << 32 ^ j & 0xffffffffL);
        Zone known = zones.get(key);
        if (known != null) return known;
        // The zone counts as dry if its centre or any of twelve points around it is arid.
        double metresPerBlock = globe.metresPerBlock(j * (double) CELL);
        double cellMetres = CELL * metresPerBlock;
        int reach = (int) Math.ceil(REACH / cellMetres);
        // Integer arithmetic. At one metre per block, reach is ceil(10000 / 512) = 20, so the
        // inner ring sits 5120 blocks out and the outer ring 10240.
        double out = reach * CELL / 2;
        double cx = i * (double) CELL, cz = j * (double) CELL;
        boolean dry = globe.arid(cx, cz);
        for (int k = 0; k < 12 && !dry; k++) {
            double angle = k * Math.PI / 6;
            // Even steps probe the inner ring and odd steps the outer one, 30 degrees apart.
            double r = k % 2 == 0 ? out : out * 2;
            dry = globe.arid(cx + r * Math.cos(angle), cz + r * Math.sin(angle));
        }
        if (!dry) return cache(key, zones, WET);
        float datum = corner(i, j);
        float floor = Float.MAX_VALUE;
        // Bounds run from -reach to reach-1, which suits distance(): a negative offset is measured
        // from its near edge, one cell closer. The offset 0/0 always passes, so floor never stays
        // at Float.MAX_VALUE.
        for (int dj = -reach; dj < reach; dj++)
            for (int di = -reach; di < reach; di++)
                if (distance(di, dj, cellMetres) <= REACH) floor = Math.min(floor, lowest(i + di, j + dj));
        double half = (datum + floor) / 2f;
        int high = 0, tops = 0, cells = 0, walls = 0;
        for (int dj = -reach; dj < reach; dj++)
            for (int di = -reach; di < reach; di++) {
                double distance = distance(di, dj, cellMetres);
                if (distance > REACH) continue;
                cells++;
                float top = highest(i + di, j + dj);
                if (top - lowest(i + di, j + dj) >= WALL) walls++;
                // A cell is high when its top lies above the midpoint between this zone's datum
                // and its floor. Only high cells can count as table tops.
                if (top < half) continue;
                high++;
                // Adding back the dip undoes the lowering corner() applied with distance. A far
                // cell can therefore count as a table top against the same datum as a near one.
                if (top + DIP * distance >= datum - TOP) tops++;
            }
        // Tops is a share of high cells, and 0 when there are none. Share and walls are shares of
        // all cells, with the divisor kept at 1 or more.
        return cache(key, zones, new Zone(datum, floor, high == 0 ? 0 : (float) tops / high,
                (float) tops / Math.max(1, cells), true, (float) walls / Math.max(1, cells)));
    }

    private static <V> V cache(long key, ConcurrentHashMap<Long, V> map, V value) {
        // When the map outgrows its limit it is emptied rather than trimmed. Later lookups
        // recompute their entries from the globe.
        if (map.size() > 262_144) map.clear();
        map.put(key, value);
        return value;
    }

    /** Highest cell top around a point, for the dress-it-or-not test. */
    private double top(double x, double z) {
        long i = (long) Math.floor(x / CELL), j = (long) Math.floor(z / CELL);
        // The 3 by 3 block of cells around the point always sets best.
        float best = -Float.MAX_VALUE;
        for (long dj = -1; dj <= 1; dj++)
            for (long di = -1; di <= 1; di++)
                best = Math.max(best, highest(i + di, j + dj));
        return best;
    }

    /** Regional datum height by bilinear interpolation between cell-corner summaries. */
    double datum(double x, double z) {
        double gx = x / CELL, gz = z / CELL;
        long i = (long) Math.floor(gx), j = (long) Math.floor(gz);
        double fx = gx - i, fz = gz - j;
        return net.minecraft.class_3532.method_16436(fz,
                net.minecraft.class_3532.method_16436(fx, corner(i, j), corner(i + 1, j)),
                net.minecraft.class_3532.method_16436(fx, corner(i, j + 1), corner(i + 1, j + 1)));
    }

    /** Highest cell top within {@link #REACH} of corner {@code i}/{@code j}, lowered by {@link #DIP} per metre away. */
    private float corner(long i, long j) {
        long key = HashCommon.mix(i << 32 ^ j & 0xffffffffL);
        Float known = datum.get(key);
        if (known != null) return known;
        double cellMetres = CELL * globe.metresPerBlock(j * (double) CELL);
        int reach = (int) Math.ceil(REACH / cellMetres);
        float best = -Float.MAX_VALUE;
        for (int dj = -reach; dj < reach; dj++)
            for (int di = -reach; di < reach; di++) {
                // The same distance rule as distance(), written inline.
                double nx = di >= 0 ? di : di + 1;
                double nz = dj >= 0 ? dj : dj + 1;
                double distance = Math.sqrt(nx * nx + nz * nz) * cellMetres;
                if (distance > REACH) continue;
                // A far high cell lifts the datum less: a cell 5000 metres away gives up 100
                // metres.
                best = (float) Math.max(best, highest(i + di, j + dj) - DIP * distance);
            }
        // The same limit-and-clear rule as cache(), with a smaller limit for corners.
        if (datum.size() > 65_536) datum.clear();
        datum.put(key, best);
        return best;
    }

    /** Highest terrain in reference cell {@code i}/{@code j}, sampled coarsely: summaries, not picks. */
    private float highest(long i, long j) {
        long key = HashCommon.mix(i << 32 ^ j & 0xffffffffL);
        Float known = highest.get(key);
        if (known != null) return known;
        double best = -Double.MAX_VALUE;
        for (int b = 0; b < 4; b++)
            for (int a = 0; a < 4; a++)
                best = Math.max(best, globe.metres(
                        (i + (a + 0.5) / 4) * (double) CELL, (j + (b + 0.5) / 4) * (double) CELL));
        if (highest.size() > 262_144) highest.clear();
        highest.put(key, (float) best);
        return (float) best;
    }

    /** Lowest terrain in reference cell {@code i}/{@code j}, sampled coarsely: summaries, not picks. */
    private float lowest(long i, long j) {
        long key = HashCommon.mix(i << 32 ^ j & 0xffffffffL);
        Float known = lowest.get(key);
        if (known != null) return known;
        double best = Double.MAX_VALUE;
        for (int b = 0; b < 4; b++)
            for (int a = 0; a < 4; a++)
                best = Math.min(best, globe.metres(
                        (i + (a + 0.5) / 4) * (double) CELL, (j + (b + 0.5) / 4) * (double) CELL));
        if (lowest.size() > 262_144) lowest.clear();
        lowest.put(key, (float) best);
        return (float) best;
    }

}
