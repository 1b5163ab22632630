/*
 * Decides where structures start in a cube world, builds their blocks, and paints them into cubes.
 * Each structure set becomes a Kind. Starts are generated in a Frame, a generator whose heights
 * and biomes come from the Host and which can be shifted down for deep or floor-relative sets.
 * Starts are cached per kind and chunk, and the starts reaching each chunk column are cached too.
 * When a cube is placed, each start in its column is built once into per-cube patches, after its
 * terrain is adapted, and those patches are copied into the section. Start generation runs under
 * one static lock, and the caches are concurrent maps that are cleared once they pass a size
 * bound.
 */
package io.lordalix.minecraft.cubic.gen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import io.lordalix.minecraft.cubic.CubeWorld;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2397;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2826;
import net.minecraft.class_2893;
import net.minecraft.class_2902;
import net.minecraft.class_2919;
import net.minecraft.class_3116;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3233;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3785;
import net.minecraft.class_3790;
import net.minecraft.class_4076;
import net.minecraft.class_4543;
import net.minecraft.class_4966;
import net.minecraft.class_5138;
import net.minecraft.class_5539;
import net.minecraft.class_5742;
import net.minecraft.class_5819;
import net.minecraft.class_5820;
import net.minecraft.class_5847;
import net.minecraft.class_6544;
import net.minecraft.class_6625;
import net.minecraft.class_6677;
import net.minecraft.class_6748;
import net.minecraft.class_6871;
import net.minecraft.class_6872;
import net.minecraft.class_6873;
import net.minecraft.class_6874;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_6903;
import net.minecraft.class_6908;
import net.minecraft.class_7059;
import net.minecraft.class_7138;
import net.minecraft.class_7869;
import net.minecraft.class_7924;

import org.slf4j.Logger;

/**
 * Structures in cube worlds. Starts are decided in a generator frame over the host's
 * terrain; their blocks are built lazily per start into per-cube overlays and painted
 * onto the cubes they cross.
 */
final class VanillaStructures {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Vanilla set ids that get a deep frame. deep() decides every minecraft: id by this set alone,
     * and the constructor logs how many deep sets are not in it.
     */
    private static final Set<String> DEEP = Set.of(
            "minecraft:mineshafts", "minecraft:strongholds",
            "minecraft:ancient_cities", "minecraft:trial_chambers");

    /**
     * Structure sets whose frame is shifted to the local floor like deep ones, while
     * keeping the frame of a surface world.
     */
    private static final Set<String> FLOOR_RELATIVE = Set.of("minecraft:ruined_portals");
    /**
     * Chunk radius searched around a column for starts whose reach crosses it. build() also limits
     * the chunks it places to this radius around the start chunk, so the two agree.
     */
    private static final int REACH = 8;
    /** How far, in chunks, structures with their own placement rules are sought. */
    private static final int OWN_PLACEMENT_SEARCH = 128;
    /** Horizontal growth of a structure's box for terrain adaptation. */
    private static final int ADAPT = 12;
    /**
     * Vertical growth of a terrain-adapting start's box. locate() also uses it as the distance
     * from the ground past which a tall single-piece start reports the ground height.
     */
    private static final int ADAPT_HEIGHT = 64;

    /**
     * Spread grid used in place of concentric ring placements; the constructor builds it from
     * these three values and the fixed triangular spread.
     */
    private static final int STRONGHOLD_SPACING = 64;
    private static final int STRONGHOLD_SEPARATION = 32;
    private static final int STRONGHOLD_SALT = 1398033988;

    /**
     * Fixed states reused by adaptation, the Reader and the frame's columns.
     */
    private static final class_2680 AIR = class_2246.field_10124.method_9564();
    private static final class_2680 WATER = class_2246.field_10382.method_9564();
    private static final class_2680 STONE = class_2246.field_10340.method_9564();

    /**
     * The terrain source behind every decision frame and adaptation; all heights are real block y
     * values.
     */
    interface Host {
        /** The top terrain block of a column, without water. */
        int ground(int x, int z);

        /** The water surface of a column. */
        int water(int x, int z);

        /** The biome at a block position. */
        class_6880<class_1959> biome(int x, int y, int z);

        /**
         * Only deep and floor-relative frames use it: its value minus 64 becomes their shift, so
         * frame y 64 falls on the returned height.
         */
        int floor(int x, int z);

        /**
         * The Reader treats a null cube as air.
         */
        @Nullable
        class_2826 cube(int sx, int sy, int sz);

        /** The terrain block at a position, depth blocks below the ground. */
        class_2680 fill(int x, int y, int z, int depth);

        /**
         * Gives the sea level of non-deep frames after subtracting the shift; monumentFloor
         * measures water depth from one below it.
         */
        int seaLevel();

        /** The biomes the land can produce. */
        Stream<class_6880<class_1959>> possibleBiomes();
    }

    /**
     * One structure set. index is its position in kinds and goes into startKey. placement is the
     * set's own rule, with concentric rules swapped for a spread grid. spread is set only when
     * placement is a spread grid, and it picks between grid search and chunk-by-chunk search. deep
     * and relative choose the frame shift.
     */
    private record Kind(int index, class_6880<class_7059> set, class_6874 placement,
                        @Nullable class_6872 spread,
                        boolean deep, boolean relative) {
    }

    /**
     * A decided start. start holds frame coordinates, while reach is its box in real coordinates,
     * grown for adaptation and ground. place, column and soleBiome filter by reach.
     */
    private record Start(int kind, int chunkX, int chunkZ, class_3449 start, Frame frame, class_3341 reach) {
    }

    /**
     * One cube's share of a built start. Each at entry packs local y << 8 | z << 4 | x and lines
     * up with the same index in states.
     */
    private record Patch(short[] at, class_2680[] states, List<class_2487> blockEntities,
                         List<class_2487> entities) {
    }

    private final class_3218 level;
    private final Host host;
    private final long seed;
    /**
     * Taken from the level's chunk source and handed to every structure generation and placement
     * check.
     */
    private final class_7138 randomState;
    /**
     * Placement state over every registered set, built with an unshifted FrameBiomes; every
     * placement check in locate, column and startOf goes through it.
     */
    private final class_7869 state;
    private final List<Kind> kinds;
    /**
     * For each registered structure, its generation step ordinal and its zero-based index within
     * that step. build() turns these into the per-chunk feature seed.
     */
    private final Map<class_3195, int[]> seeding = new HashMap<>();

    /**
     * Keyed by startKey. An empty Optional caches a chunk that gave no start or whose start threw,
     * so it is never tried again until the map is cleared.
     */
    private final ConcurrentHashMap<Long, Optional<Start>> starts = new ConcurrentHashMap<>();
    /**
     * Keyed by chunk column; holds the immutable list of starts whose reach crosses that column.
     */
    private final ConcurrentHashMap<Long, List<Start>> columns = new ConcurrentHashMap<>();
    /**
     * One future per start, so concurrent callers for the same start wait on a single build
     * instead of building twice.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<Long2ObjectOpenHashMap<Patch>>> overlays =
            new ConcurrentHashMap<>();
    /** Starts of shifted structures moved to their real height, cached per start. */
    private final ConcurrentHashMap<Long, class_3449> realStarts = new ConcurrentHashMap<>();

    /**
     * The unshifted frame handed out by view(), created on first use.
     */
    @Nullable private Frame view;

    private static final int MONUMENT_DEPTH_MIN = 25;
    private static final int MONUMENT_DEPTH_MAX = 75;

    /**
     * Order matters: randomState and state must exist before kinds, because every Kind wraps a
     * holder read from state.
     */
    VanillaStructures(class_3218 level, Host host, long seed) {
        this.level = level;
        this.host = host;
        this.seed = seed;
        this.randomState = level.method_14178().method_41248();

        class_2378<class_7059> sets = level.method_30349().method_30530(class_7924.field_41248);
        // Built over every holder in the set registry; an unshifted FrameBiomes supplies the biome
        // lookups the placement state needs.
        this.state = class_7869.method_46703(
                randomState, seed, new FrameBiomes(0),
                sets.method_40270().map(holder -> holder));

        List<Kind> found = new ArrayList<>();
        for (class_6880<class_7059> holder : state.method_46697()) {
            String id = holder.method_40230().map(key -> key.method_29177().toString()).orElse("");
            class_6874 rule = holder.comp_349().comp_511();
            if (rule instanceof class_6871) {
                // Concentric ring placements are laid out on a spread grid instead.
                rule = new class_6872(STRONGHOLD_SPACING, STRONGHOLD_SEPARATION,
                        class_6873.field_36422, STRONGHOLD_SALT);
            }
            // The index is found.size() at insertion, so it always equals the Kind's position in
            // kinds; locate() relies on this to look candidates up with kinds.get.
            found.add(new Kind(found.size(), holder, rule,
                    rule instanceof class_6872 spread ? spread : null,
                    deep(id, holder.comp_349()), FLOOR_RELATIVE.contains(id)));
        }
        this.kinds = List.copyOf(found);
        // Counts sets outside the minecraft namespace. The info line is logged only when there is
        // at least one, together with how many use their own placement and how many are deep
        // without being listed in DEEP.
        long added = found.stream()
                .filter(kind -> !kind.set.method_40230()
                        .map(k -> k.method_29177().method_12836().equals("minecraft")).orElse(false))
                .count();
        if (added > 0) {
            LOGGER.info("Cubic world: {} structure sets from other mods, {} placed by their own rules, "
                            + "{} at vanilla depths",
                    added,
                    found.stream().filter(kind -> kind.spread == null).count(),
                    found.stream().filter(kind -> kind.deep && !DEEP.contains(kind.set.method_55840())).count());
        }

        Map<Integer, Integer> counts = new HashMap<>();
        // counts.merge returns the running count for the step, and subtracting one gives a
        // zero-based index. For example, the first structure met in step 3 gets {3, 0} and the
        // next gets {3, 1}. The order follows registry iteration.
        for (class_3195 structure : level.method_30349().method_30530(class_7924.field_41246)) {
            int step = structure.method_41616().ordinal();
            seeding.put(structure, new int[] {step, counts.merge(step, 1, Integer::sum) - 1});
        }
    }

    /**
     * Whether a structure set is placed at vanilla depths: vanilla sets by name, other
     * sets when every structure in them starts at a fixed height rather than on the
     * heightmap, falling back to the structure's generation step.
     */
    private boolean deep(String id, class_7059 set) {
        if (id.startsWith("minecraft:")) {
            return DEEP.contains(id);
        }
        // A set with no structures is never deep.
        if (set.comp_510().isEmpty()) {
            return false;
        }
        // Each structure is encoded to JSON with registry-aware ops so that its placement fields
        // can be inspected by name.
        class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, level.method_30349());
        for (class_7059.class_7060 entry : set.comp_510()) {
            class_3195 structure = entry.comp_512().comp_349();
            JsonObject json = class_3195.field_37744.encodeStart(ops, structure)
                    .result().filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject).orElse(null);
            // A structure counts as fixed unless its JSON has project_start_to_heightmap.
            // Otherwise it is fixed when it has start_height or when its step is one of the three
            // listed. If encoding fails, json is null and only the step decides.
            boolean fixed = json != null && json.has("project_start_to_heightmap")
                    ? false
                    : (json != null && json.has("start_height")) || switch (structure.method_41616()) {
                        case field_13172, field_25187, field_13177 -> true;
                        default -> false;
                    };
            // A single structure that is not fixed makes the whole set not deep.
            if (!fixed) {
                return false;
            }
        }
        return true;
    }

    /** Paints the structure blocks, block entities and entities of a cube into its section. */
    void place(class_2826 section, int sx, int sy, int sz,
               List<class_2487> blockEntities, List<class_2487> entities) {
        // y0 is the lowest block y of the cube; the cube spans y0 to y0 + 15.
        int y0 = sy << 4;
        long key = class_4076.method_18685(sx, sy, sz);
        for (Start start : column(sx, sz)) {
            // Skips starts whose reach misses this cube vertically. For example, sy = 2 gives y0 =
            // 32, so a start is skipped when its reach tops out below 32 or begins above 47.
            if (start.reach.method_35419() < y0 || start.reach.method_35416() > y0 + 15) {
                continue;
            }
            // This may build the whole start on the first call; a start with no blocks or entities
            // in this cube has no patch.
            Patch patch = overlay(start).get(key);
            if (patch == null) {
                continue;
            }
            for (int i = 0; i < patch.at.length; i++) {
                // The mask drops the sign extension of the short. The low 4 bits are x, the next 4
                // are z and bits 8 to 11 are y.
                int at = patch.at[i] & 0xFFFF;
                section.method_12256(at & 15, at >> 8 & 15, at >> 4 & 15, patch.states[i], false);
            }
            // Block entity tags already in the list at positions this patch writes are removed, so
            // entries for replaced blocks do not remain. Both sides use the same y << 8 | z << 4 |
            // x packing taken from the low 4 bits of the tag's coordinates.
            if (!blockEntities.isEmpty()) {
                Set<Integer> written = new HashSet<>();
                for (short at : patch.at) {
                    written.add((int) at);
                }
                blockEntities.removeIf(tag -> written.contains(
                        (tag.method_10550("y") & 15) << 8 | (tag.method_10550("z") & 15) << 4
                                | tag.method_10550("x") & 15));
            }
            // Tags are appended through method_10553 rather than adding the patch's own objects.
            // Starts are processed in column order, so a later start's blocks overwrite an earlier
            // one's.
            for (class_2487 tag : patch.blockEntities) {
                blockEntities.add(tag.method_10553());
            }
            for (class_2487 tag : patch.entities) {
                entities.add(tag.method_10553());
            }
        }
    }

    /**
     * The position of the nearest start of a wanted structure within radius chunks, or
     * null. A tall single-piece start far from the ground reports the ground height.
     */
    @Nullable
    class_2338 locate(Predicate<class_3195> wanted, int x, int z, int radius) {
        // Chunk coordinates of the search centre.
        int cx = x >> 4;
        int cz = z >> 4;
        // Each candidate is {squared chunk distance, kind index, chunk x, chunk z}, so the list
        // can be sorted by its first element.
        List<long[]> candidates = new ArrayList<>();
        for (Kind kind : kinds) {
            // Skips sets that hold no wanted structure at all.
            if (kind.set.comp_349().comp_510().stream().noneMatch(e -> wanted.test(e.comp_512().comp_349()))) {
                continue;
            }
            if (kind.spread == null) {
                // Placements without a spread grid are checked chunk by chunk, within a
                // bounded radius.
                int r = Math.min(radius, OWN_PLACEMENT_SEARCH);
                for (int qz = cz - r; qz <= cz + r; qz++) {
                    for (int qx = cx - r; qx <= cx + r; qx++) {
                        // Squared distance in chunks is computed as a long, so comparing against r
                        // * r needs no square root.
                        long d = (long) (qx - cx) * (qx - cx) + (long) (qz - cz) * (qz - cz);
                        if (d <= (long) r * r && kind.placement.method_41639(state, qx, qz)) {
                            candidates.add(new long[] {d, kind.index, qx, qz});
                        }
                    }
                }
                continue;
            }
            int spacing = kind.spread.method_41632();
            // floorDiv covers every grid cell the radius square touches, including negative
            // coordinates. With spacing 32, cz - radius = -10 gives cell -1, not 0.
            for (int rz = Math.floorDiv(cz - radius, spacing); rz <= Math.floorDiv(cz + radius, spacing); rz++) {
                for (int rx = Math.floorDiv(cx - radius, spacing); rx <= Math.floorDiv(cx + radius, spacing); rx++) {
                    // The spread gives the one candidate chunk of the cell whose origin chunk is
                    // rx * spacing, rz * spacing; candidates outside the radius circle are
                    // dropped.
                    class_1923 chunk = kind.spread.method_40169(seed, rx * spacing, rz * spacing);
                    long d = (long) (chunk.field_9181 - cx) * (chunk.field_9181 - cx)
                            + (long) (chunk.field_9180 - cz) * (chunk.field_9180 - cz);
                    if (d <= (long) radius * radius) {
                        candidates.add(new long[] {d, kind.index, chunk.field_9181, chunk.field_9180});
                    }
                }
            }
        }
        // Nearest first. List.sort is stable, so equal distances keep kind order.
        candidates.sort(Comparator.comparingLong(c -> c[0]));
        for (long[] c : candidates) {
            Kind kind = kinds.get((int) c[1]);
            // A grid cell only names a candidate chunk; the placement check decides it.
            if (!kind.placement.method_41639(state, (int) c[2], (int) c[3])) {
                continue;
            }
            // May be null when generation gave nothing. Multi-structure sets can also pick a
            // structure the predicate rejects, so the search goes on to the next candidate.
            Start start = start(kind, (int) c[2], (int) c[3]);
            if (start != null && wanted.test(start.start.method_16656())) {
                // The box centre is moved up by the shift to give its real height.
                class_2338 centre = start.start.method_14969().method_22874().method_10086(start.frame.shift);
                int ground = host.ground(centre.method_10263(), centre.method_10260());
                // The ground height is reported only when the start is unshifted, its centre is
                // more than ADAPT_HEIGHT from the ground, it has one piece and it is not a
                // class_3116. For example, a centre at y 200 over ground at 70 differs by 130 and
                // returns y 70.
                return start.frame.shift == 0
                        && Math.abs(centre.method_10264() - ground) > ADAPT_HEIGHT
                        && start.start.method_14963().size() == 1
                        && !(start.start.method_16656() instanceof class_3116)
                        ? centre.method_33096(ground) : centre;
            }
        }
        return null;
    }

    /**
     * The only biome of a structure whose reach touches the cube, or null.
     */
    @Nullable
    class_6880<class_1959> soleBiome(int sx, int sy, int sz) {
        // The cube's block bounds, inclusive.
        class_3341 cube = new class_3341(sx << 4, sy << 4, sz << 4,
                (sx << 4) + 15, (sy << 4) + 15, (sz << 4) + 15);
        for (Start start : column(sx, sz)) {
            class_6885<class_1959> biomes = start.start.method_16656().method_41607();
            // Returns the first start in column order whose structure's biome set has exactly one
            // entry and whose reach intersects the cube.
            if (biomes.method_40247() == 1 && start.reach.method_14657(cube)) {
                return biomes.method_40240(0);
            }
        }
        return null;
    }

    /** The starts reaching into a chunk column, at their real height. */
    List<class_3449> startsAt(int chunkX, int chunkZ) {
        // Uses the column cache, so it returns the same starts that place() paints.
        List<Start> found = column(chunkX, chunkZ);
        if (found.isEmpty()) {
            return List.of();
        }
        List<class_3449> real = new ArrayList<>(found.size());
        for (Start start : found) {
            real.add(real(start));
        }
        return real;
    }

    /**
     * The structure's start in one chunk, when a set holding it places there, matched by
     * identity and at its real height; otherwise null.
     */
    @Nullable
    class_3449 startOf(class_3195 structure, int chunkX, int chunkZ) {
        for (Kind kind : kinds) {
            // Structures are compared by identity. Sets without the structure, or whose placement
            // rejects the chunk, are skipped before any start is generated.
            if (kind.set.comp_349().comp_510().stream().noneMatch(e -> e.comp_512().comp_349() == structure)
                    || !kind.placement.method_41639(state, chunkX, chunkZ)) {
                continue;
            }
            Start start = start(kind, chunkX, chunkZ);
            // A multi-structure set may have chosen a different structure in this chunk, and then
            // the next set is tried.
            if (start != null && start.start.method_16656() == structure) {
                return real(start);
            }
        }
        return null;
    }

    /**
     * Whether a column lies within ADAPT of a terrain-following piece of an unshifted
     * structure that adapts terrain with a beard.
     */
    boolean clears(int x, int z) {
        for (Start start : column(x >> 4, z >> 4)) {
            // Shifted starts never count, since their pieces hold frame coordinates.
            if (start.frame.shift != 0) {
                continue;
            }
            class_5847 how = start.start.method_16656().method_42701();
            // Only the two adjustments that adapt() fills and clears for are considered.
            if (how != class_5847.field_38431 && how != class_5847.field_38432) {
                continue;
            }
            // A cheap reach check runs before the loop over pieces.
            if (x < start.reach.method_35415() || x > start.reach.method_35418()
                    || z < start.reach.method_35417() || z > start.reach.method_35420()) {
                continue;
            }
            for (class_3443 piece : start.start.method_14963()) {
                // Pool pieces count only when their projection is the terrain-following one,
                // matching adapt(); pieces of any other type always count.
                if (piece instanceof class_3790 pool
                        && pool.method_16644().method_16624() != class_3785.class_3786.field_16687) {
                    continue;
                }
                class_3341 b = piece.method_14935();
                // The piece box is grown by ADAPT on x and z. Unshifted starts need no height
                // offset here.
                if (x >= b.method_35415() - ADAPT && x <= b.method_35418() + ADAPT
                        && z >= b.method_35417() - ADAPT && z <= b.method_35420() + ADAPT) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A start at its real height: shifted starts are moved out of their frame and
     * cached; unshifted starts stand as generated.
     */
    private class_3449 real(Start start) {
        if (start.frame.shift == 0) {
            return start.start;
        }
        // Real starts are cached under the same key as their Start.
        long key = startKey(start.kind, start.chunkX, start.chunkZ);
        class_3449 cached = realStarts.get(key);
        if (cached != null) {
            return cached;
        }
        class_3449 copy = moved(start.start, new class_1923(start.chunkX, start.chunkZ), start.frame.shift);
        // If the tag reload fails, the frame-height start is returned as it is.
        if (copy == null) {
            return start.start;
        }
        // Past the bound, the whole cache is dropped rather than trimmed.
        if (realStarts.size() > 4096) {
            realStarts.clear();
        }
        // When two threads race, both return the copy that was stored first.
        class_3449 raced = realStarts.putIfAbsent(key, copy);
        return raced != null ? raced : copy;
    }

    /** A copy of a start, reloaded from its tag, with every piece moved up by shift. */
    @Nullable
    private class_3449 moved(class_3449 start, class_1923 chunk, int shift) {
        // The start is written to a tag for this chunk and read back, and only that reloaded
        // copy's pieces are then moved up by the shift.
        class_6625 context = class_6625.method_38713(level);
        class_3449 copy = class_3449.method_41621(context, start.method_14972(context, chunk), seed);
        if (copy == null || !copy.method_16657()) {
            return null;
        }
        for (class_3443 piece : copy.method_14963()) {
            piece.method_14922(0, shift, 0);
        }
        return copy;
    }

    /** A structure generated in a chunk for the real world, in any biome, at its real height. */
    @Nullable
    class_3449 placed(class_3195 structure, class_1923 chunk) {
        // The first set that holds the structure decides depth. With no such set, the frame is
        // unshifted and not deep.
        Kind kind = null;
        for (Kind k : kinds) {
            if (k.set.comp_349().comp_510().stream().anyMatch(e -> e.comp_512().comp_349() == structure)) {
                kind = k;
                break;
            }
        }
        boolean deep = kind != null && kind.deep;
        boolean relative = kind != null && kind.relative;
        Frame frame = new Frame(
                deep || relative ? host.floor(chunk.method_33940(), chunk.method_33942()) - 64 : 0, deep);
        class_3449 made;
        // Uses the same lock as generate(). The biome predicate accepts every biome, so only the
        // structure's own rules can refuse.
        synchronized (STARTS) {
            made = structure.method_41614(level.method_30349(), frame, frame.method_12098(), randomState,
                    level.method_14183(), seed, chunk, 0, frame.heights, biome -> true);
        }
        if (!made.method_16657()) {
            return null;
        }
        // A shifted result is moved to real height through a reloaded copy; that result is not
        // cached.
        return frame.shift == 0 ? made : moved(made, chunk, frame.shift);
    }

    /**
     * Any generator asked for through view() gets this single unshifted frame.
     */
    class_2794 view() {
        Frame frame = view;
        if (frame == null) {
            view = frame = new Frame(0, false);
        }
        return frame;
    }

    /** A summary of the structures whose overlays reach a block's column. */
    String describe(int x, int y, int z) {
        // Builds one text entry per start reaching the block's column, separated by "; ".
        StringBuilder text = new StringBuilder();
        // Key of the cube holding the block, used for the "here" count.
        long cube = class_4076.method_18685(x >> 4, y >> 4, z >> 4);
        for (Start start : column(x >> 4, z >> 4)) {
            Long2ObjectOpenHashMap<Patch> overlay = overlay(start);
            int blocks = 0;
            int entities = 0;
            // Totals over every cube of the start, not just this column.
            for (Patch patch : overlay.values()) {
                blocks += patch.at.length;
                entities += patch.entities.size();
            }
            Patch here = overlay.get(cube);
            // Prints the structure's registry id and its box moved to real height.
            text.append(level.method_30349().method_30530(class_7924.field_41246)
                            .method_10221(start.start.method_16656()))
                    .append(" box ").append(start.start.method_14969().method_19311(0, start.frame.shift, 0))
                    .append(": ").append(blocks).append(" blocks, ").append(entities)
                    .append(" entities, ").append(here == null ? 0 : here.at.length)
                    .append(" here, by cube y in this column:");
            // Block counts for each cube of this column whose y lies in the start's reach; cubes
            // without a patch are left out.
            for (int cy = start.reach.method_35416() >> 4; cy <= start.reach.method_35419() >> 4; cy++) {
                Patch p = overlay.get(class_4076.method_18685(x >> 4, cy, z >> 4));
                if (p != null) {
                    text.append(' ').append(cy).append('=').append(p.at.length);
                }
            }
            // Extents, in cube coordinates, of every cube the start has a patch for. With no
            // patches they stay at the integer extremes.
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = minX;
            int maxY = maxX;
            int minZ = minX;
            int maxZ = maxX;
            for (long key : overlay.keySet()) {
                minX = Math.min(minX, class_4076.method_18686(key));
                maxX = Math.max(maxX, class_4076.method_18686(key));
                minY = Math.min(minY, class_4076.method_18689(key));
                maxY = Math.max(maxY, class_4076.method_18689(key));
                minZ = Math.min(minZ, class_4076.method_18690(key));
                maxZ = Math.max(maxZ, class_4076.method_18690(key));
            }
            text.append(" cubes x ").append(minX).append("..").append(maxX)
                    .append(" y ").append(minY).append("..").append(maxY)
                    .append(" z ").append(minZ).append("..").append(maxZ)
                    .append(", ").append(start.start.method_14963().size()).append(" pieces: ");
            // byY sums block counts per cube y. lowest counts the states in the bottom cube layer
            // by the string method_9539 returns, sorted by that string.
            TreeMap<Integer, Integer> byY = new TreeMap<>();
            TreeMap<String, Integer> lowest = new TreeMap<>();
            // Copied into a local so the lambda can read it.
            int bottom = minY;
            overlay.forEach((cubeKey, cubePatch) -> {
                byY.merge(class_4076.method_18689(cubeKey), cubePatch.at.length, Integer::sum);
                if (class_4076.method_18689(cubeKey) == bottom) {
                    for (class_2680 state : cubePatch.states) {
                        lowest.merge(state.method_26204().method_9539(), 1, Integer::sum);
                    }
                }
            });
            text.append(" by cube y ").append(byY).append(" lowest ").append(lowest).append(' ');
            text.append("; ");
        }
        return text.length() == 0 ? "No structures here." : text.toString();
    }

    /**
     * Packs the kind index into the top 8 bits and the chunk x and z into 28 bits each. For
     * example, kind 2, chunk x -1 and chunk z 5 give 2 << 56 | 0xFFFFFFF << 28 | 5.
     */
    private static long startKey(int kind, int chunkX, int chunkZ) {
        return (long) kind << 56 | (chunkX & 0xFFFFFFFL) << 28 | chunkZ & 0xFFFFFFFL;
    }

    /**
     * Returns every start whose reach crosses this chunk column, computing the list on a miss and
     * caching it.
     */
    private List<Start> column(int cx, int cz) {
        long key = class_1923.method_8331(cx, cz);
        List<Start> cached = columns.get(key);
        if (cached != null) {
            return cached;
        }
        List<Start> found = new ArrayList<>();
        int x0 = cx << 4;
        int z0 = cz << 4;
        for (Kind kind : kinds) {
            // Non-grid placements test each chunk of the 17 by 17 square around the column.
            if (kind.spread == null) {
                // Placements without a spread grid are checked chunk by chunk within reach.
                for (int z = cz - REACH; z <= cz + REACH; z++) {
                    for (int x = cx - REACH; x <= cx + REACH; x++) {
                        if (kind.placement.method_41639(state, x, z)) {
                            Start start = start(kind, x, z);
                            if (start != null && start.reach.method_14669(x0, z0, x0 + 15, z0 + 15)) {
                                found.add(start);
                            }
                        }
                    }
                }
                continue;
            }
            int spacing = kind.spread.method_41632();
            // Visits every grid cell the square window touches. With REACH 8, cz = 5 and spacing
            // 32, rz runs from floorDiv(-3, 32) = -1 to floorDiv(13, 32) = 0, which is two rows.
            for (int rz = Math.floorDiv(cz - REACH, spacing); rz <= Math.floorDiv(cz + REACH, spacing); rz++) {
                for (int rx = Math.floorDiv(cx - REACH, spacing); rx <= Math.floorDiv(cx + REACH, spacing); rx++) {
                    class_1923 chunk = kind.spread.method_40169(seed, rx * spacing, rz * spacing);
                    // The candidate must lie within REACH on both axes, a square rather than
                    // locate's circle, before the placement check runs.
                    if (Math.abs(chunk.field_9181 - cx) <= REACH && Math.abs(chunk.field_9180 - cz) <= REACH
                            && kind.placement.method_41639(state, chunk.field_9181, chunk.field_9180)) {
                        Start start = start(kind, chunk.field_9181, chunk.field_9180);
                        // The start is kept only if its reach overlaps the column's 16 by 16 block
                        // area.
                        if (start != null && start.reach.method_14669(x0, z0, x0 + 15, z0 + 15)) {
                            found.add(start);
                        }
                    }
                }
            }
        }
        // Stored immutable because the same list is shared with every caller.
        List<Start> made = List.copyOf(found);
        if (columns.size() > 4096) {
            columns.clear();
        }
        // When another thread already stored this column, the locally built list is still
        // returned; both lists come from the same deterministic search.
        columns.putIfAbsent(key, made);
        return made;
    }

    @Nullable
    private Start start(Kind kind, int chunkX, int chunkZ) {
        // Returns the cached start or caches a new one. Absent and failed starts are stored as an
        // empty Optional.
        long key = startKey(kind.index, chunkX, chunkZ);
        Optional<Start> cached = starts.get(key);
        if (cached != null) {
            return cached.orElse(null);
        }
        Start made = null;
        // An exception is logged and cached like a missing start, so the same chunk is not retried
        // on every call.
        try {
            made = makeStart(kind, chunkX, chunkZ);
        } catch (RuntimeException e) {
            LOGGER.warn("Cubic world: structure set {} failed to start in chunk {}, {}",
                    kind.set.method_55840(), chunkX, chunkZ, e);
        }
        // Past the bound, every cached start is dropped at once.
        if (starts.size() > 16384) {
            starts.clear();
        }
        starts.putIfAbsent(key, Optional.ofNullable(made));
        return made;
    }

    @Nullable
    private Start makeStart(Kind kind, int chunkX, int chunkZ) {
        // Deep and floor-relative frames are shifted to the host floor at the chunk's centre block
        // minus 64; all others are unshifted.
        Frame frame = new Frame(
                kind.deep || kind.relative
                        ? host.floor((chunkX << 4) + 8, (chunkZ << 4) + 8) - 64 : 0, kind.deep);
        class_1923 chunk = new class_1923(chunkX, chunkZ);
        List<class_7059.class_7060> entries = kind.set.comp_349().comp_510();
        // Starting value; it stays in place if the set has no entries, and the validity check
        // below then rejects it.
        class_3449 made = class_3449.field_16713;
        if (entries.size() == 1) {
            made = generate(entries.get(0), frame, chunk);
        } else {
            // The weighted pick of a multi-structure set, seeded from the world seed and
            // the chunk; structures that fail to start are dropped and the pick rolled again.
            List<class_7059.class_7060> left = new ArrayList<>(entries);
            // Seeded from the world seed and the chunk, so the same chunk always rolls the same
            // sequence.
            class_2919 random = new class_2919(new class_5820(0L));
            random.method_12663(seed, chunkX, chunkZ);
            int total = 0;
            for (class_7059.class_7060 entry : left) {
                total += entry.comp_513();
            }
            while (!left.isEmpty()) {
                // Weighted pick that walks the weights until the roll drops below zero. With
                // weights 3 and 1, the total is 4. A roll of 3 becomes 0 after the first entry,
                // which is not below zero, so k becomes 1; it then becomes -1, and the second
                // entry is picked.
                int roll = random.method_43048(total);
                int k = 0;
                for (class_7059.class_7060 entry : left) {
                    roll -= entry.comp_513();
                    if (roll < 0) {
                        break;
                    }
                    k++;
                }
                class_7059.class_7060 entry = left.get(k);
                made = generate(entry, frame, chunk);
                if (made.method_16657()) {
                    break;
                }
                // Removing the failed entry and its weight keeps the next roll in range and among
                // the entries that are left.
                left.remove(k);
                total -= entry.comp_513();
            }
        }
        if (!made.method_16657()) {
            return null;
        }
        // A class_3116 start is kept only over water of monument depth.
        if (made.method_16656() instanceof class_3116
                && !monumentFloor(made.method_14969())) {
            return null;
        }
        // The box is moved to real height. Starts that adapt terrain grow by ADAPT horizontally
        // and ADAPT_HEIGHT vertically; others grow by 4 on each axis.
        class_3341 box = made.method_14969().method_19311(0, frame.shift, 0);
        if (made.method_16656().method_42701() != class_5847.field_28922) {
            box = box.method_59718(ADAPT, ADAPT_HEIGHT, ADAPT);
        } else {
            box = box.method_59718(4, 4, 4);
        }
        // Applies only to unshifted starts. For example, a grown box spanning y 60 to 75 over
        // ground samples of 50 to 90 gets a reach from y 2 to 122.
        if (frame.shift == 0) {
            // The reach spans the ground under the box's corners, edge centres and
            // centre, from 48 below the lowest to 32 above the highest.
            int[] xs = {box.method_35415(), box.method_22874().method_10263(), box.method_35418()};
            int[] zs = {box.method_35417(), box.method_22874().method_10260(), box.method_35420()};
            int low = Integer.MAX_VALUE;
            int high = Integer.MIN_VALUE;
            for (int x : xs) {
                for (int z : zs) {
                    int ground = host.ground(x, z);
                    low = Math.min(low, ground);
                    high = Math.max(high, ground);
                }
            }
            box = new class_3341(box.method_35415(), Math.min(box.method_35416(), low - 48), box.method_35417(),
                    box.method_35418(), Math.max(box.method_35419(), high + 32), box.method_35420());
        }
        return new Start(kind.index, chunkX, chunkZ, made, frame, box);
    }

    /**
     * Whether the water over the ground at the box's corners, edge centres and centre is
     * between MONUMENT_DEPTH_MIN and MONUMENT_DEPTH_MAX deep.
     */
    private boolean monumentFloor(class_3341 box) {
        // Depth is measured from one block below sea level down to the top terrain block, at nine
        // points. With sea level 63, ground at 30 is 32 deep and passes, while ground at 45 is 17
        // deep and fails.
        int surface = host.seaLevel() - 1;
        for (int x : new int[] {box.method_35415(), box.method_22874().method_10263(), box.method_35418()}) {
            for (int z : new int[] {box.method_35417(), box.method_22874().method_10260(), box.method_35420()}) {
                int depth = surface - host.ground(x, z);
                if (depth < MONUMENT_DEPTH_MIN || depth > MONUMENT_DEPTH_MAX) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Static, so start generation is serialized across every instance, including calls to
     * placed().
     */
    private static final Object STARTS = new Object();

    /**
     * Generates one structure of a set in a chunk. Monuments test their required
     * surrounding biomes, other structures their own biome list. Starts are made one at
     * a time.
     */
    private class_3449 generate(class_7059.class_7060 entry, Frame frame, class_1923 chunk) {
        class_3195 structure = entry.comp_512().comp_349();
        // class_3116 structures accept a biome only if it has the class_6908.field_36509 tag;
        // every other structure accepts the biomes in its own biome set.
        Predicate<class_6880<class_1959>> biomes = structure instanceof class_3116
                ? biome -> biome.method_40220(class_6908.field_36509)
                : (structure.method_41607()::method_40241);
        synchronized (STARTS) {
            // The frame serves as generator, biome source and height accessor, so the start is
            // decided over host terrain at frame heights.
            return structure.method_41614(level.method_30349(), frame,
                    frame.method_12098(), randomState, level.method_14183(), seed,
                    chunk, 0, frame.heights, biomes);
        }
    }

    private Long2ObjectOpenHashMap<Patch> overlay(Start start) {
        long key = startKey(start.kind, start.chunkX, start.chunkZ);
        CompletableFuture<Long2ObjectOpenHashMap<Patch>> future = overlays.get(key);
        // No future yet for this start, so this caller tries to claim the build.
        if (future == null) {
            CompletableFuture<Long2ObjectOpenHashMap<Patch>> mine = new CompletableFuture<>();
            // Finished overlays are dropped once the cache grows past its bound; ones
            // still being built stay.
            if (overlays.size() > 256) {
                overlays.values().removeIf(CompletableFuture::isDone);
            }
            // putIfAbsent settles races. The thread whose future was stored builds the overlay,
            // and any other thread joins the stored future.
            future = overlays.putIfAbsent(key, mine);
            if (future == null) {
                future = mine;
                try {
                    // The build runs on the claiming thread, and the future completes before join
                    // returns for anyone.
                    mine.complete(build(start));
                } catch (RuntimeException | LinkageError e) {
                    // LinkageError included: a broken modded structure only loses its own blocks.
                    LOGGER.warn("Cubic world: structure {} failed to place at chunk {}, {}",
                            level.method_30349().method_30530(class_7924.field_41246)
                                    .method_10221(start.start.method_16656()),
                            start.chunkX, start.chunkZ, e);
                    // An empty overlay is cached, so a failed start paints nothing and is not
                    // rebuilt until its entry is evicted.
                    mine.complete(new Long2ObjectOpenHashMap<>());
                }
            }
        }
        // Blocks until the claiming thread finishes.
        return future.join();
    }

    private Long2ObjectOpenHashMap<Patch> build(Start start) {
        Frame frame = start.frame;
        // Gets the frame's shift and bounds, a position at the start chunk's corner and the middle
        // of the reach, a lower bound of the box bottom minus 64 for class_3116 or CubeWorld.MIN_Y
        // otherwise, and a random that depends only on the start key and seed.
        StructureLevel world = new StructureLevel(level, new Reader(), frame.shift,
                frame.minY, frame.height, frame.sea,
                new class_2338(start.chunkX << 4,
                        start.reach.method_35416() + start.reach.method_35419() >> 1, start.chunkZ << 4),
                start.start.method_16656() instanceof class_3116
                        ? start.start.method_14969().method_35416() - 64 : CubeWorld.MIN_Y,
                seed,
                class_5819.method_43049(startKey(start.kind, start.chunkX, start.chunkZ) ^ seed));

        // Terrain is adapted first, and the pieces are placed after it into the same
        // StructureLevel.
        adapt(world, start);

        class_3341 box = start.start.method_14969();
        // Structures missing from the registry fall back to step ordinal field_13173 with index 0.
        int[] seeds = seeding.getOrDefault(start.start.method_16656(),
                new int[] {class_2893.class_2895.field_13173.ordinal(), 0});
        // Each chunk within reach of the start is placed with the decoration and
        // feature seed of its step and index.
        class_2919 random = new class_2919(new class_6677(0L));
        class_5138 structures = level.method_27056();
        // The box's chunks, limited to REACH around the start chunk. For example, start chunk 10
        // with a box spanning chunks 3 to 20 places chunks 3 to 18.
        for (int cx = Math.max(box.method_35415() >> 4, start.chunkX - REACH);
             cx <= Math.min(box.method_35418() >> 4, start.chunkX + REACH); cx++) {
            for (int cz = Math.max(box.method_35417() >> 4, start.chunkZ - REACH);
                 cz <= Math.min(box.method_35420() >> 4, start.chunkZ + REACH); cz++) {
                // Each chunk gets a decoration seed from its block origin, and the feature seed
                // then mixes in the structure's index and step.
                long decoration = random.method_12661(seed, cx << 4, cz << 4);
                random.method_12664(decoration, seeds[1], seeds[0]);
                // Each chunk is placed within its own 16 by 16 columns, from one above the frame
                // bottom to one below its top.
                class_3341 chunkBox = new class_3341(cx << 4, frame.minY + 1, cz << 4,
                        (cx << 4) + 15, frame.minY + frame.height - 1, (cz << 4) + 15);
                start.start.method_14974(world, structures, frame, random, chunkBox, new class_1923(cx, cz));
            }
        }
        // Post-processing runs once the pieces of every chunk are placed; the patches are gathered
        // afterwards.
        world.postProcessAll();
        return patches(world);
    }

    /** Groups the structure's blocks, block entities and entities into per-cube patches;
     * blocks outside the cube world's height are left out. */
    private static Long2ObjectOpenHashMap<Patch> patches(StructureLevel world) {
        Long2ObjectOpenHashMap<ShortArrayList> at = new Long2ObjectOpenHashMap<>();
        Long2ObjectOpenHashMap<List<class_2680>> states = new Long2ObjectOpenHashMap<>();
        Long2ObjectOpenHashMap<List<class_2487>> blockEntities = new Long2ObjectOpenHashMap<>();
        Long2ObjectOpenHashMap<List<class_2487>> entities = new Long2ObjectOpenHashMap<>();
        for (Long2ObjectMap.Entry<class_2680> entry : world.blocks.long2ObjectEntrySet()) {
            long pos = entry.getLongKey();
            // at() turns the stored key into a real position, so patches always hold real cube
            // coordinates.
            class_2338 real = world.at(pos);
            int x = real.method_10263();
            int y = real.method_10264();
            int z = real.method_10260();
            if (!CubeWorld.inRange(y)) {
                continue;
            }
            long cube = class_4076.method_18685(x >> 4, y >> 4, z >> 4);
            // Worked packing: a block at x 37, y 70, z -3 lies in cube (2, 4, -1) with local x 5,
            // y 6, z 13, giving 6 << 8 | 13 << 4 | 5 = 1749.
            at.computeIfAbsent(cube, k -> new ShortArrayList()).add((short) ((y & 15) << 8 | (z & 15) << 4 | x & 15));
            states.computeIfAbsent(cube, k -> new ArrayList<>()).add(entry.getValue());
        }
        // Block entity tags are grouped by the cube of their x, y and z fields.
        for (class_2487 tag : world.blockEntityTags()) {
            blockEntities.computeIfAbsent(class_4076.method_18685(
                    tag.method_10550("x") >> 4, tag.method_10550("y") >> 4, tag.method_10550("z") >> 4),
                    k -> new ArrayList<>()).add(tag);
        }
        for (class_2487 tag : world.entities) {
            // Reads Pos as a list of type 6 entries; tags whose list does not have exactly three
            // entries are dropped.
            class_2499 pos = tag.method_10554("Pos", 6);
            if (pos.size() != 3) {
                continue;
            }
            // floor keeps negative positions in the right cube, so -0.5 becomes -1 rather than 0.
            int x = (int) Math.floor(pos.method_10611(0));
            int y = (int) Math.floor(pos.method_10611(1));
            int z = (int) Math.floor(pos.method_10611(2));
            entities.computeIfAbsent(class_4076.method_18685(x >> 4, y >> 4, z >> 4),
                    k -> new ArrayList<>()).add(tag);
        }
        Long2ObjectOpenHashMap<Patch> patches = new Long2ObjectOpenHashMap<>();
        // One patch for each cube that got blocks; its states array lines up with the at array
        // built in the same loop.
        for (long cube : at.keySet()) {
            patches.put(cube, new Patch(at.get(cube).toShortArray(),
                    states.get(cube).toArray(class_2680[]::new),
                    blockEntities.getOrDefault(cube, List.of()), entities.getOrDefault(cube, List.of())));
        }
        // Cubes holding only entities still get a patch.
        for (long cube : entities.keySet()) {
            if (!patches.containsKey(cube)) {
                patches.put(cube, new Patch(new short[0], new class_2680[0], List.of(), entities.get(cube)));
            }
        }
        return patches;
    }

    /**
     * Adapts the terrain around a structure's pieces according to its terrain
     * adjustment, writing the changes into the structure's own overlay.
     */
    private void adapt(StructureLevel world, Start start) {
        // Structures with adjustment field_28922 are left as they are, matching their smaller
        // growth in makeStart.
        class_5847 how = start.start.method_16656().method_42701();
        if (how == class_5847.field_28922) {
            return;
        }
        int shift = start.frame.shift;
        // Pool pieces take part only when they follow the terrain, with their floor
        // raised by their ground level delta.
        List<class_3341> boxes = new ArrayList<>();
        IntArrayList floors = new IntArrayList();
        // Each kept piece contributes its real box and a floor at the box bottom plus the pool
        // delta; non-pool pieces use a delta of 0.
        for (class_3443 piece : start.start.method_14963()) {
            int delta = 0;
            if (piece instanceof class_3790 pool) {
                if (pool.method_16644().method_16624() != class_3785.class_3786.field_16687) {
                    continue;
                }
                delta = pool.method_16646();
            }
            class_3341 box = piece.method_14935().method_19311(0, shift, 0);
            boxes.add(box);
            floors.add(box.method_35416() + delta);
        }
        if (boxes.isEmpty()) {
            return;
        }
        // Visits every column of the reach, which was grown by ADAPT around the box.
        class_3341 all = start.reach;
        for (int x = all.method_35415(); x <= all.method_35418(); x++) {
            for (int z = all.method_35417(); z <= all.method_35420(); z++) {
                // Finds the nearest kept piece by the larger of the x and z gaps, which is 0
                // inside a box. Only gaps up to ADAPT count. For example, a box spanning x 0 to 10
                // and z 0 to 10 is 5 away from column x 15, z 4.
                int best = -1;
                int r = ADAPT + 1;
                for (int i = 0; i < boxes.size(); i++) {
                    class_3341 b = boxes.get(i);
                    int d = Math.max(0, Math.max(Math.max(b.method_35415() - x, x - b.method_35418()),
                            Math.max(b.method_35417() - z, z - b.method_35420())));
                    if (d < r) {
                        r = d;
                        best = i;
                    }
                }
                if (best < 0) {
                    continue;
                }
                class_3341 box = boxes.get(best);
                int floor = floors.getInt(best);
                switch (how) {
                    case field_38431, field_38432 -> {
                        // Fill below the nearest piece's floor, tapering with distance,
                        // down to solid ground other than leaves, at most 64 blocks.
                        int top = floor - 1 - r;
                        for (int y = top; y > top - 64; y--) {
                            class_2680 was = world.realState(x, y, z);
                            if (was.method_51366() && !(was.method_26204() instanceof class_2397)) {
                                break;
                            }
                            world.putReal(x, y, z, host.fill(x, y, z, top - y));
                        }
                        // Clear above the floor: up to the box top for boxed beards,
                        // otherwise to 24 above the surface, at most 64 blocks.
                        int from = floor + r;
                        int ground = host.ground(x, z);
                        int to = how == class_5847.field_38432
                                ? box.method_35419() - r
                                : Math.max(ground, host.water(x, z)) + 24;
                        for (int y = from; y <= Math.min(to, from + 64); y++) {
                            if (!world.realState(x, y, z).method_26215()) {
                                world.putReal(x, y, z, AIR);
                            }
                        }
                        // A thin beard below the ground turns the solid block under the
                        // cleared space into surface terrain.
                        if (how == class_5847.field_38431
                                && from <= ground
                                && world.realState(x, from - 1, z).method_51366()) {
                            world.putReal(x, from - 1, z, host.fill(x, from - 1, z, 0));
                        }
                    }
                    // At distance r up to 3, the filled span is the box height widened by 3 - r at
                    // each end. For example, r = 1 fills from two below the box to two above it.
                    case field_28923, field_51413 -> {
                        // Within 3 blocks of a piece, non-solid blocks around its box
                        // are filled with terrain.
                        if (r <= 3) {
                            for (int y = box.method_35416() - 3 + r; y <= box.method_35419() + 3 - r; y++) {
                                if (!world.realState(x, y, z).method_51366()) {
                                    world.putReal(x, y, z, host.fill(x, y, z, 64));
                                }
                            }
                        }
                    }
                    default -> {
                    }
                }
            }
        }
    }

    /** Reads the host's cubes, columns and biomes for structure placement. */
    private final class Reader implements StructureLevel.Terrain {
        /**
         * Remembers the last cube read, so runs of reads inside one cube call host.cube only once.
         */
        private long lastKey = Long.MIN_VALUE;
        @Nullable private class_2826 last;

        @Override
        public class_2680 block(int x, int y, int z) {
            // Heights outside the cube world read as air without asking the host.
            if (!CubeWorld.inRange(y)) {
                return AIR;
            }
            long key = class_4076.method_18685(x >> 4, y >> 4, z >> 4);
            if (key != lastKey) {
                last = host.cube(x >> 4, y >> 4, z >> 4);
                lastKey = key;
            }
            return last == null ? AIR : last.method_12254(x & 15, y & 15, z & 15);
        }

        @Override
        public int ground(int x, int z) {
            return host.ground(x, z);
        }

        @Override
        public int water(int x, int z) {
            return host.water(x, z);
        }

        @Override
        public class_6880<class_1959> biome(int x, int y, int z) {
            return host.biome(x, y, z);
        }
    }

    /**
     * Biome source for frames. It answers from the host, moving y up by the frame's shift so
     * lookups land at real height.
     */
    private final class FrameBiomes extends class_1966 {
        private final int shift;

        FrameBiomes(int shift) {
            this.shift = shift;
        }

        @Override
        protected MapCodec<? extends class_1966> method_28442() {
            // Frames are never serialized; asking for a codec throws.
            throw new UnsupportedOperationException("cubic structure frame");
        }

        @Override
        protected Stream<class_6880<class_1959>> method_49494() {
            return host.possibleBiomes();
        }

        @Override
        public class_6880<class_1959> method_38109(int qx, int qy, int qz, class_6544.class_6552 sampler) {
            // Each q coordinate is converted with class_5742.method_33101, and y is then raised by
            // the shift.
            return host.biome(class_5742.method_33101(qx), class_5742.method_33101(qy) + shift,
                    class_5742.method_33101(qz));
        }
    }

    /**
     * The decision frame: a generator over the host's terrain, shifted down by shift
     * blocks.
     */
    private final class Frame extends class_2794 {
        /**
         * Real y equals frame y plus shift; every height this frame reports has the shift
         * subtracted.
         */
        final int shift;
        final int minY;
        final int height;
        final int sea;
        final class_5539 heights;

        Frame(int shift, boolean deep) {
            super(new FrameBiomes(shift));
            this.shift = shift;
            // Deep and shifted frames start at the vanilla overworld bottom; deep frames
            // also keep its height and sea level. The unshifted surface frame spans the
            // whole cube world.
            this.minY = deep || shift != 0 ? -64 : CubeWorld.MIN_Y;
            // A non-deep frame reaches up to CubeWorld.MAX_Y in real terms. Unshifted, this is
            // MAX_Y - MIN_Y + 1 blocks; with a shift, it runs from frame y -64 to MAX_Y - shift.
            this.height = deep ? 384 : CubeWorld.MAX_Y - shift - minY + 1;
            // The host sea level is lowered by the shift, so in frame coordinates it still meets
            // the real sea.
            this.sea = deep ? 63 : host.seaLevel() - shift;
            this.heights = class_5539.method_39034(minY, height);
        }

        @Override
        protected MapCodec<? extends class_2794> method_28506() {
            throw new UnsupportedOperationException("cubic structure frame");
        }

        /**
         * The generation steps do nothing, because the frame only decides starts and never fills
         * chunks.
         */
        @Override
        public void method_12108(class_3233 region, long seed, class_7138 randomState, class_4543 biomes,
                                 class_5138 structures, class_2791 chunk, class_2893.class_2894 step) {
        }

        @Override
        public void method_12110(class_3233 region, class_5138 structures, class_7138 randomState,
                                 class_2791 chunk) {
        }

        @Override
        public void method_12107(class_3233 region) {
        }

        @Override
        public void method_40450(List<String> info, class_7138 randomState, class_2338 pos) {
        }

        @Override
        public CompletableFuture<class_2791> method_12088(class_6748 blender,
                                                          class_7138 randomState, class_5138 structures,
                                                          class_2791 chunk) {
            // Returns the chunk unchanged.
            return CompletableFuture.completedFuture(chunk);
        }

        @Override
        public int method_16398() {
            return sea;
        }

        @Override
        public int method_33730() {
            return minY;
        }

        @Override
        public int method_12104() {
            return height;
        }

        @Override
        public int method_16397(int x, int z, class_2902.class_2903 types,
                                class_5539 heights, class_7138 randomState) {
            // The two listed types use the ground only, and the rest also count water. The +1
            // gives the first position above the top, and the shift converts it to frame height.
            // For example, ground 70, water 62 and shift 0 give 71.
            int ground = host.ground(x, z);
            int top = switch (types) {
                case field_13200, field_13195 -> ground;
                default -> Math.max(ground, host.water(x, z));
            };
            return top + 1 - shift;
        }

        @Override
        public class_4966 method_26261(int x, int z, class_5539 heights, class_7138 randomState) {
            int ground = host.ground(x, z);
            int water = host.water(x, z);
            // Unshifted columns begin at most 128 below the ground; shifted columns begin at the
            // bottom of the height range.
            int lo = shift != 0 ? heights.method_31607() : Math.max(heights.method_31607(), ground - 128);
            // The column ends 32 above the higher of ground and water, in frame terms, but never
            // above the top of the height range.
            int hi = Math.min(heights.method_31600(), Math.max(ground, water) - shift + 32);
            // hi can fall below lo, which gives an empty column rather than a negative array size.
            class_2680[] states = new class_2680[Math.max(0, hi - lo)];
            for (int i = 0; i < states.length; i++) {
                // Index i is frame height lo + i, and adding the shift gives real height; for
                // example, shift 100 and lo -64 put index 0 at real y 36.
                int y = lo + i + shift;
                // Real heights more than 128 below the ground are stone. The rest comes from the
                // host's terrain fill at depth ground - y, then water up to the water surface,
                // then air.
                states[i] = y < ground - 128 ? STONE
                        : y <= ground ? host.fill(x, y, z, ground - y) : y <= water ? WATER : AIR;
            }
            return new class_4966(lo, states);
        }
    }
}
