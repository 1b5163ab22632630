package io.lordalix.minecraft.cubic;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.lordalix.geography.MissingTerrainException;
import io.lordalix.geography.globe.Downloads;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.cubic.gen.CubeGenerator;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;
import io.lordalix.minecraft.cubic.play.EarthMap;
import io.lordalix.minecraft.cubic.play.EarthRules;
import io.lordalix.minecraft.cubic.play.EarthStretch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2232;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Wiring between the cubic world and the rest of the game: generation and saving with the
 * level, the tick, and commands.
 */
public final class CubicEvents {
    /** How long an arrival waits for the ground under it before dealing with what there is. */
    private static final int ARRIVAL_PATIENCE = 200;

    private CubicEvents() {
    }

    public static void load(class_1936 accessor) {
        if (!(accessor instanceof class_3218 level) || !Cubic.isCubic(level.method_27983())) {
            return;
        }
        var folder = class_2874.method_12488(level.method_27983(),
                level.method_8503().method_27050(class_5218.field_24188));
        var generator = CubicSettings.open(folder, level.method_8412(),
                level.method_30349().method_30530(class_7924.field_41236));
        ((CubicLevel) level).lordalix$setCubes(new ServerCubeWorld(level, generator));
        // Preparing the arrival's surroundings runs on a background executor, so loading the level
        // does not wait for terrain.
        int[] home = generator.arrival();
        class_156.method_27958().execute(() -> {
            generator.prepareNear(home[0], home[1]);
            generator.prepareFar(home[0], home[1]);
        });
        // Start the far stand-ins around the arrival early.
        if (CubicLevel.of(level) instanceof ServerCubeWorld cubes) {
            standIns(generator, cubes, home[0], home[1]);
        }
    }

    /** Start making the stand-ins a little ahead of the player instead of waiting for them. */
    private static void standIns(CubeGenerator generator, ServerCubeWorld cubes, int x, int z) {
        if (!generator.farPreviews(8)) {
            return;
        }
        class_156.method_27958().execute(() -> {
            try {
                generator.preparePreview(x, z, 7);
                cubes.far().warmPreviews(x, z);
            } catch (RuntimeException failure) {
                LordaLixMod.LOGGER.warn("Could not make the far stand-ins ahead", failure);
            }
        });
    }

    public static void save(class_1936 accessor) {
        if (accessor instanceof class_3218 level && CubicLevel.of(level) instanceof ServerCubeWorld cubes) {
            cubes.save();
        }
    }

    public static void unload(class_1936 accessor) {
        if (accessor instanceof class_3218 level && CubicLevel.of(level) instanceof ServerCubeWorld cubes) {
            cubes.close();
            ((CubicLevel) level).lordalix$setCubes(null);
        }
    }

    public static void tick(class_1936 accessor) {
        if (accessor instanceof class_3218 level && CubicLevel.of(level) instanceof ServerCubeWorld cubes) {
            cubes.tick();
            arrive(level, cubes);
        }
    }

    /** A player being dropped onto a patch of land that has not loaded yet. */
    private record Arrival(class_2168 source, class_3222 player, int x, int z, int waited, @Nullable int[] view) {
    }

    private static final List<Arrival> ARRIVALS = new ArrayList<>();

    /** How far a stander looks along a heading to judge its view. */
    private static final int LOOK_REACH = 16;
    /** A heading counts as a view if this much of LOOK_REACH stays unobstructed. */
    private static final int LOOK_CLEAR = 12;
    /** Default travel scatter radius when the spawn radius is not set. */
    private static final int DEFAULT_SPAWN_RADIUS = 10;
    /** How far a coastal landing is searched for. */
    private static final int COAST_REACH = 2048;
    /** Highest a first coastal landing may sit above the sea. */
    private static final int BEACH = 12;
    /** Highest a second coastal landing may sit above the sea. */
    private static final int LOW_GROUND = 40;
    /** How far unwooded ground is searched for. */
    private static final int OPEN_REACH = 512;
    /** Beyond this from the place being watched, landing at a famous thing is not seeing it. */
    private static final int SIGHT = 12000;
    /** How far from the watched place a landing is moved when it lies beyond SIGHT. */
    private static final int SIGHT_STANDOFF = 8000;
    /** Candidate spots judged per batch when searching for land. */
    private static final int SEARCH_BATCH = 96;
    /** Candidate spots judged by one worker in a batch. */
    private static final int SEARCH_SHARE = 8;

    /**
     * Arriving players wait for their patch of land in the tick, briefly, so a landing
     * lands on generated ground instead of in the generating void.
     */
    private static void arrive(class_3218 level, ServerCubeWorld cubes) {
        // The list is walked backwards so that remove(i) does not shift entries that have not been
        // visited yet.
        for (int i = ARRIVALS.size() - 1; i >= 0; i--) {
            Arrival arrival = ARRIVALS.get(i);
            if (arrival.player.method_31481()) {
                ARRIVALS.remove(i);
                continue;
            }
            var generator = cubes.generator();
            // Readiness is checked at the higher of ground and water, the height standOn will look
            // at first.
            int ground = Math.max(generator.surfaceY(arrival.x, arrival.z), generator.waterY(arrival.x, arrival.z));
            // After ARRIVAL_PATIENCE calls to tick, the player is placed anyway, and standOn falls
            // back to climbing or to the bare ground.
            if (cubes.readyAround(new class_2338(arrival.x, ground, arrival.z)) || arrival.waited >= ARRIVAL_PATIENCE) {
                ARRIVALS.remove(i);
                var stand = standOn(cubes, arrival.x, arrival.z);
                // Facing the view comes first, then lookOut may turn away from it when a wall
                // stands right in front.
                float yaw = lookOut(cubes, stand, facing(stand, arrival.view, arrival.player.method_36454()));
                arrival.player.method_14251(level, stand.field_1352, stand.field_1351, stand.field_1350, yaw, 0.0f);
                EarthMap.arrived(arrival.player);
                tellPlace(arrival.source, cubes, class_2338.method_49638(stand));
            } else {
                // Arrival is a record, so the waiting count is advanced by replacing the entry in
                // place.
                ARRIVALS.set(i, new Arrival(arrival.source, arrival.player, arrival.x, arrival.z, arrival.waited + 1,
                        arrival.view));
            }
        }
    }

    /**
     * The yaw to stand looking towards {@code view}, or {@code otherwise} when there is nothing to
     * see, or {@code from} is already there.
     */
    public static float facing(class_243 from, @Nullable int[] view, float otherwise) {
        if (view == null) {
            return otherwise;
        }
        double dx = view[0] + 0.5 - from.field_1352;
        double dz = view[1] + 0.5 - from.field_1350;
        // Closer than 64 blocks horizontally, for example dx 30 and dz 40 (50 blocks), the view is
        // too near to turn towards, and the caller's yaw is kept.
        if (dx * dx + dz * dz < 64.0 * 64.0) {
            return otherwise;
        }
        // Yaw 0 faces +z and yaw -90 faces +x. clearAhead walks headings with the same convention
        // (-sin, cos), so the two agree.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Of the direction asked for and others around it, the one looking out over the most open
     * space, so a stander should not find itself looking at a mountainside.
     */
    public static float lookOut(ServerCubeWorld cubes, class_243 stand, float yaw) {
        float best = yaw;
        int bestClear = -1;
        for (int turn = 0; turn < 16; turn++) {
            // Turns run 0, +1, -1, +2, -2 … +7, -7, +8, covering all 16 headings 22.5° apart,
            // ending at +8, the reverse of the asked heading. Since only a strictly clearer
            // heading replaces the best, ties go to the heading closer to the one asked for.
            int step = (turn + 1) / 2 * (turn % 2 == 1 ? 1 : -1);
            float candidate = yaw + step * 22.5f;
            int clear = clearAhead(cubes, stand, candidate);
            if (clear > bestClear) {
                bestClear = clear;
                best = candidate;
            }
            // When the asked heading itself has at least LOOK_CLEAR free blocks, it is kept as
            // given and no other heading is tried.
            if (turn == 0 && clear >= LOOK_CLEAR) {
                return yaw;
            }
        }
        return best;
    }

    private static int clearAhead(ServerCubeWorld cubes, class_243 stand, float yaw) {
        double dx = -Math.sin(Math.toRadians(yaw));
        double dz = Math.cos(Math.toRadians(yaw));
        for (int i = 1; i <= LOOK_REACH; i++) {
            var eye = class_2338.method_49637(stand.field_1352 + dx * i, stand.field_1351 + 1.6,
                    stand.field_1350 + dz * i);
            if (!cubes.getBlockState(eye).method_26215() && !cubes.getBlockState(eye).method_45474()) {
                // The result is the number of free steps before the first block that is neither
                // air nor replaceable, at eye height 1.6 above the stand, from 0 up to LOOK_REACH.
                return i - 1;
            }
        }
        return LOOK_REACH;
    }

    /**
     * Moves a landing to a random dry spot within the spawn radius at about the same height, so
     * arrivals do not all land on one block. Returns the spot unchanged when none fits.
     */
    private static int[] scatter(ServerCubeWorld cubes, int[] spot) {
        if (!(cubes.level() instanceof class_3218 level)) {
            return spot;
        }
        // A value of zero or below falls back to DEFAULT_SPAWN_RADIUS.
        int rule = level.method_8503().method_3829(level);
        int radius = rule > 0 ? rule : DEFAULT_SPAWN_RADIUS;
        var generator = cubes.generator();
        int ground = generator.surfaceY(spot[0], spot[1]);
        for (int attempt = 0; attempt < 16; attempt++) {
            // Offsets are drawn so a landing can move up to radius blocks each way.
            int x = spot[0] + level.field_9229.method_43048(radius * 2 + 1) - radius;
            int z = spot[1] + level.field_9229.method_43048(radius * 2 + 1) - radius;
            int y = generator.surfaceY(x, z);
            // A scattered spot must be dry and within max(2, radius / 2) blocks of the original
            // height; with the default radius 10, that is 5.
            if (generator.waterY(x, z) < y && Math.abs(y - ground) <= Math.max(2, radius / 2)) {
                return new int[]{x, z};
            }
        }
        return spot;
    }

    /** A standing place on the surface near the generator's arrival point. */
    public static class_243 arrival(ServerCubeWorld cubes) {
        return arrival(cubes, null);
    }

    public static class_243 arrival(ServerCubeWorld cubes, @Nullable int[] view) {
        return arrivalAt(cubes, landing(cubes, view));
    }

    /** Where a first arrival should land. */
    public static int[] landing(ServerCubeWorld cubes, @Nullable int[] view) {
        return landing(cubes, cubes.generator().arrival(), view);
    }

    /**
     * Where to drop a traveller aiming at {@code start}, within sight of {@code view} when
     * one is given.
     */
    public static int[] landing(ServerCubeWorld cubes, int[] start, @Nullable int[] view) {
        return landing(cubes.generator(), withinSight(start, view), 4096, true);
    }

    /** A standing place near {@code landing}, scattered within the spawn radius. */
    public static class_243 arrivalAt(ServerCubeWorld cubes, int[] landing) {
        int[] spot = scatter(cubes, landing);
        return standOn(cubes, spot[0], spot[1]);
    }

    /**
     * A standing place at or near {@code (x, z)}: preferably dry and roomy, with leaves
     * cleared where a spot is cramped.
     */
    private static class_243 standOn(ServerCubeWorld cubes, int x, int z) {
        var generator = cubes.generator();
        int ground = Math.max(generator.surfaceY(x, z), generator.waterY(x, z));
        cubes.loadAround(new class_2338(x, ground, z));
        // Prefer a clean spot away from the landform's explicit river/lake geometry. If the
        // local data is all lake (a small island in a lake), a later pass deliberately accepts
        // water rather than placing the player under the terrain.
        for (int pass = 0; pass < 4; pass++) {
            // Rings are square, by the larger of |dx| and |dz|, and are tried nearest first, out
            // to 15 blocks. Inner cells are skipped because an earlier ring already tried them.
            for (int radius = 0; radius <= 15; radius++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        // The passes are: 0 dry and roomy, 1 dry only, 2 wet allowed and roomy, 3
                        // wet allowed. Leaves are cleared only in the passes that do not demand
                        // room.
                        boolean roomy = pass % 2 == 0;
                        boolean dry = generator.waterY(x + dx, z + dz) < generator.surfaceY(x + dx, z + dz);
                        if (pass < 2 && !dry) {
                            continue;
                        }
                        // The player stands one block above the higher of ground and water, so
                        // over water the spot is the water's top.
                        int y = Math.max(generator.surfaceY(x + dx, z + dz), generator.waterY(x + dx, z + dz)) + 1;
                        // A block of kind field_27879 underfoot is refused in every pass. The
                        // fallback below replaces it instead.
                        if (open(cubes, x + dx, y, z + dz) && open(cubes, x + dx, y + 1, z + dz)
                                && !cubes.getBlockState(new class_2338(x + dx, y - 1, z + dz))
                                .method_27852(class_2246.field_27879)
                                && (!roomy || roomy(cubes, x + dx, y, z + dz))) {
                            if (!roomy) {
                                clearLeaves(cubes, x + dx, y, z + dz);
                            }
                            return new class_243(x + dx + 0.5, y, z + dz + 0.5);
                        }
                    }
                }
            }
        }
        // Nothing suitable nearby: stand on the ground, or climb above whatever is in the way.
        int y = ground + 1;
        if (cubes.getBlockState(new class_2338(x, y - 1, z)).method_51367()
                && leafy(cubes, x, y, z) && leafy(cubes, x, y + 1, z)) {
            // Under a canopy: open the tree out rather than raise the player into it.
            clearLeaves(cubes, x, y, z);
        } else {
            // The climb stops 48 blocks above ground even if the spot is still not open there.
            while (y < ground + 48
                    && (!open(cubes, x, y, z) || !open(cubes, x, y + 1, z))) {
                y++;
            }
            var under = new class_2338(x, y - 1, z);
            if (cubes.getBlockState(under).method_27852(class_2246.field_27879)) {
                cubes.level().method_8501(under, class_2246.field_10491.method_9564());
            }
        }
        return new class_243(x + 0.5, y, z + 0.5);
    }

    /** Whether at least six neighbours are also open spots with ground within three blocks below. */
    private static boolean roomy(ServerCubeWorld cubes, int x, int y, int z) {
        int room = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // A neighbour counts only if it has two open blocks and something not open within
                // three blocks below, so a ledge over a drop does not count. At least 6 of the 8
                // neighbours must qualify.
                if ((dx != 0 || dz != 0) && open(cubes, x + dx, y, z + dz) && open(cubes, x + dx, y + 1, z + dz)
                        && (!open(cubes, x + dx, y - 1, z + dz) || !open(cubes, x + dx, y - 2, z + dz)
                        || !open(cubes, x + dx, y - 3, z + dz))) {
                    room++;
                }
            }
        }
        return room >= 6;
    }

    /** Open the tree around a standing spot so the player stands on the ground. */
    private static void clearLeaves(ServerCubeWorld cubes, int x, int y, int z) {
        // Only leaves in the 3 × 3 block at feet and head height are removed; other blocks are
        // left.
        for (int dy = 0; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    var at = new class_2338(x + dx, y + dy, z + dz);
                    if (cubes.getBlockState(at).method_26164(class_3481.field_15503)) {
                        cubes.level().method_8501(at, class_2246.field_10124.method_9564());
                    }
                }
            }
        }
    }

    /** A block the player can stand in: open, or a tree in the way. */
    private static boolean leafy(ServerCubeWorld cubes, int x, int y, int z) {
        return open(cubes, x, y, z) || cubes.getBlockState(new class_2338(x, y, z)).method_26164(class_3481.field_15503);
    }

    /** Air, or a replaceable block without fluid in it. */
    private static boolean open(ServerCubeWorld cubes, int x, int y, int z) {
        var state = cubes.getBlockState(new class_2338(x, y, z));
        return state.method_26215() || (state.method_45474() && state.method_26227().method_15769());
    }

    public static void commands(CommandDispatcher<class_2168> dispatcher) {
        var root = class_2170.method_9247("cubes");
        root.then(class_2170.method_9247("enter").executes(context -> enter(context.getSource())));
        root.then(class_2170.method_9247("leave").executes(context -> {
            var player = context.getSource().method_9207();
            var overworld = player.field_13995.method_30002();
            var spawn = overworld.method_43126();
            player.method_14251(overworld, spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5,
                    player.method_36454(), player.method_36455());
            return 1;
        }));
        // Scans only the loaded cubes, so anything farther out is not found.
        root.then(class_2170.method_9247("find")
                .then(class_2170.method_9244("block", class_2232.method_9441())
                        .executes(context -> approach(context.getSource(), class_2232.method_9443(context, "block")))));
        // Travel to the place at a latitude and longitude.
        root.then(class_2170.method_9247("goto")
                .then(class_2170.method_9244("latitude", DoubleArgumentType.doubleArg(-85.0, 85.0))
                        .then(class_2170.method_9244("longitude", DoubleArgumentType.doubleArg(-180.0, 180.0))
                                .executes(context -> travel(context.getSource(),
                                        DoubleArgumentType.getDouble(context, "latitude"),
                                        DoubleArgumentType.getDouble(context, "longitude"))))));
        root.then(class_2170.method_9247("locate")
                .then(class_2170.method_9244("structure", class_2232.method_9441())
                        .executes(context -> locate(context.getSource(), class_2232.method_9443(context, "structure")))));
        root.then(class_2170.method_9247("structures")
                .executes(context -> {
                    var player = context.getSource().method_9207();
                    if (CubicLevel.of(player.method_37908()) instanceof ServerCubeWorld cubes) {
                        var pos = player.method_24515();
                        // Structures are gathered off the server thread and the text is sent back
                        // through the server's executor.
                        CompletableFuture.supplyAsync(
                                        () -> cubes.generator().structuresAt(pos.method_10263(), pos.method_10264(),
                                                pos.method_10260()),
                                        class_156.method_18349())
                                .thenAcceptAsync(text -> context.getSource().method_9226(() -> class_2561.method_43470(text), false),
                                        context.getSource().method_9211());
                        return 1;
                    }
                    return 0;
                }));
        root.then(class_2170.method_9247("where").executes(context -> where(context.getSource())));
        root.then(class_2170.method_9247("light")
                .executes(context -> {
                    var player = context.getSource().method_9207();
                    var pos = player.method_24515();
                    var level = player.method_51469();
                    String posText = pos.method_23854();
                    int skyLight = level.method_8314(class_1944.field_9284, pos);
                    int blockLight = level.method_8314(class_1944.field_9282, pos);
                    String text = "Light at " + posText + ": sky " + skyLight + ", block " + blockLight
                            + (CubicLevel.of(level) instanceof ServerCubeWorld cs && !cs.lightReady(pos) ? " (estimate, lighting)" : "");
                    context.getSource().method_9226(() -> class_2561.method_43470(text), false);
                    return 1;
                }));
        root.then(class_2170.method_9247("status")
                .executes(context -> {
                    String text;
                    var level = context.getSource().method_9211().method_3847(Cubic.LEVEL);
                    CubeWorld cubes;
                    // Cubes are assigned inside the condition so the null check and the type test
                    // share one lookup.
                    if (level != null && (cubes = CubicLevel.of(level)) instanceof ServerCubeWorld server) {
                        text = "Cubic world: " + server.describe();
                    } else {
                        text = "Cubic world is not loaded.";
                    }
                    context.getSource().method_9226(() -> class_2561.method_43470(text), false);
                    return 1;
                }));
        dispatcher.register(root);
    }

    private static int enter(class_2168 source) throws CommandSyntaxException {
        var player = source.method_9207();
        var level = source.method_9211().method_3847(Cubic.LEVEL);
        if (level == null || !(CubicLevel.of(level) instanceof ServerCubeWorld cubes)) {
            source.method_9213(class_2561.method_43470("The cubic world is missing from this save."));
            return 0;
        }
        var spot = arrival(cubes);
        player.method_14251(level, spot.field_1352, spot.field_1351, spot.field_1350, player.method_36454(),
                player.method_36455());
        tellPlace(source, cubes, class_2338.method_49638(spot));
        String credits = cubes.generator().credits();
        // An empty credit string sends no message at all.
        if (!credits.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470(credits).method_27692(class_124.field_1080), false);
        }
        return 1;
    }

    /** Tell the source where {@code feet} stands, and on the Earth how high that is. */
    private static void tellPlace(class_2168 source, ServerCubeWorld cubes, class_2338 feet) {
        var generator = cubes.generator();
        String place = generator.place(feet.method_10263(), feet.method_10260());
        // Heights are blocks above seaLevel, reported as metres. Feet rest one above the block
        // stood on, so standing on a block at sea level reads 0 m; for example, sea 63 and feet 70
        // give 6 m.
        String text = place.isEmpty()
                ? "Cubic world: standing at Y " + feet.method_10264() + "."
                : "Earth " + place + ": ground "
                + (generator.surfaceY(feet.method_10263(), feet.method_10260()) - generator.seaLevel())
                + " m, standing at Y " + feet.method_10264()
                + " (" + (feet.method_10264() - generator.seaLevel() - 1) + " m).";
        source.method_9226(() -> class_2561.method_43470(text), false);
        // The map's stretch at this latitude.
        if (generator instanceof EarthGenerator earth) {
            var grid = earth.grid();
            var geographic = grid.geographic(feet.method_10263(), feet.method_10260());
            var stretch = EarthStretch.where(grid.metresPerBlock(), geographic.latitude());
            source.method_9226(() -> class_2561.method_43470(stretch).method_27692(class_124.field_1080), false);
        }
    }

    private static int locate(class_2168 source, class_2960 structure) throws CommandSyntaxException {
        var player = source.method_9207();
        if (CubicLevel.of(player.method_37908()) instanceof ServerCubeWorld cubes) {
            var from = player.method_24515();
            source.method_9226(() -> class_2561.method_43470("Looking for " + structure + "...")
                    .method_27692(class_124.field_1080), false);
            var wanted = source.method_9211().method_30611().method_30530(class_7924.field_41246)
                    .method_10223(structure);
            if (wanted == null) {
                source.method_9213(class_2561.method_43470("No structure " + structure));
                return 0;
            }
            // Search 100 cells out off the server thread, and report back on it.
            CompletableFuture.supplyAsync(
                            () -> cubes.generator().locate(s -> s == wanted, from.method_10263(), from.method_10260(), 100),
                            class_156.method_18349())
                    .thenAcceptAsync(found -> {
                        if (found == null) {
                            source.method_9213(class_2561.method_43470(
                                    "No " + structure + " within 1600 blocks."));
                        } else {
                            source.method_9226(() -> class_2561.method_43470(structure + " at "
                                    + found.method_23854() + ", "
                                    + (int) Math.sqrt(found.method_10262(new class_2338(
                                    from.method_10263(), found.method_10264(), from.method_10260()))) + " blocks away"), false);
                        }
                    }, source.method_9211());
            return 1;
        }
        source.method_9213(class_2561.method_43470("Not in the cubic world."));
        return 0;
    }

    /** Name the place the player is standing at, without moving them. */
    public static int where(class_2168 source) throws CommandSyntaxException {
        var player = source.method_9207();
        if (!(CubicLevel.of(player.method_37908()) instanceof ServerCubeWorld cubes)) {
            source.method_9213(class_2561.method_43470("Not in the cubic world."));
            return 0;
        }
        tellPlace(source, cubes, player.method_24515());
        return 1;
    }

    /**
     * `/cubes goto`: fetch the destination's terrain in the background, then queue the player
     * so the tick drops them there once the ground is ready.
     */
    public static int travel(class_2168 source, double latitude, double longitude) throws CommandSyntaxException {
        return travel(source, source.method_9207(), latitude, longitude);
    }

    /** Travel for a given player, with no place to face. */
    public static int travel(class_2168 source, class_3222 player, double latitude, double longitude) {
        return travel(source, player, latitude, longitude, Double.NaN, Double.NaN);
    }

    /**
     * {@code viewLatitude} and {@code viewLongitude} name a place to land within sight of and
     * face, or are NaN for none.
     */
    public static int travel(class_2168 source, class_3222 player,
            double latitude, double longitude, double viewLatitude, double viewLongitude) {
        var level = source.method_9211().method_3847(Cubic.LEVEL);
        if (level == null || !(CubicLevel.of(level) instanceof ServerCubeWorld cubes)
                || !(cubes.generator() instanceof EarthGenerator earth)) {
            source.method_9213(class_2561.method_43470("This save's cubic world is not the Earth."));
            return 0;
        }
        // A refusal is reported to both the source and the map, and nothing is fetched.
        String refused = EarthRules.refuse(player, latitude, longitude);
        if (refused != null) {
            source.method_9213(class_2561.method_43470(refused));
            EarthMap.failed(player);
            return 0;
        }
        int[] target = earth.block(latitude, longitude);
        // Only viewLatitude is tested for NaN; the pair is given both or neither.
        var view = Double.isNaN(viewLatitude) ? null : earth.block(viewLatitude, viewLongitude);
        source.method_9226(() -> class_2561.method_43470("Fetching terrain around "
                + earth.place(target[0], target[1]) + "...").method_27692(class_124.field_1080), false);
        CompletableFuture.supplyAsync(() -> {
                    Map<String, long[]> before = Downloads.totals();
                    long start = System.nanoTime();
                    boolean famous = !Double.isNaN(viewLatitude);
                    // A travel to a famous place lands within sight of it, not on it.
                    int[] centre = famous ? withinSight(target, view) : target;
                    // Start the far stand-ins before the near terrain.
                    standIns(earth, cubes, centre[0], centre[1]);
                    earth.prepareNear(centre[0], centre[1]);
                    long prepared = System.nanoTime();
                    String fetched = Downloads.since(before);
                    // Download totals are taken again so the landing's log line counts only what
                    // the landing search fetched.
                    before = Downloads.totals();
                    // Travel to a famous place searches out to COAST_REACH and prefers welcoming
                    // ground. Plain travel searches only 256 blocks and does not prefer it.
                    int[] spot = landing(earth, centre, famous ? COAST_REACH : 256, famous);
                    long landed = System.nanoTime();
                    LordaLixMod.LOGGER.info("Travel to {}, {}: data {} ms ({}); landing {} ms ({})",
                            latitude, longitude, (prepared - start) / 1_000_000, fetched,
                            (landed - prepared) / 1_000_000, Downloads.since(before));
                    // This snapshot limits the far-data log line to downloads made after landing.
                    Map<String, long[]> far = Downloads.totals();
                    // Fetch the far data after landing rather than holding the arrival for it.
                    class_156.method_27958().execute(() -> {
                        earth.prepareFar(centre[0], centre[1]);
                        LordaLixMod.LOGGER.info("Travel to {}, {}: far data {} ms after landing ({})",
                                latitude, longitude, (System.nanoTime() - landed) / 1_000_000, Downloads.since(far));
                    });
                    return spot;
                }, class_156.method_27958())
                // Report back on the server thread.
                .whenComplete((spot, failure) -> source.method_9211().execute(() -> {
                    if (failure != null) {
                        // supplyAsync wraps a thrown exception in CompletionException, so the
                        // cause is unwrapped to tell a MissingTerrainException apart.
                        var cause = failure instanceof CompletionException && failure.getCause() != null
                                ? failure.getCause() : failure;
                        source.method_9213(class_2561.method_43470(cause instanceof MissingTerrainException
                                ? "Could not load terrain there yet: " + cause.getMessage() + ". Try again in a minute."
                                : "Could not load terrain there: " + cause));
                        if (!player.method_31481()) {
                            EarthMap.failed(player);
                        }
                        return;
                    }
                    // The player left while the terrain was fetched.
                    if (player.method_31481()) {
                        return;
                    }
                    // Only one pending arrival per player: a newer travel replaces an older one
                    // still waiting.
                    ARRIVALS.removeIf(waiting -> waiting.player == player);
                    // Adding here, inside the execute passed to the executor that tick runs on,
                    // keeps ARRIVALS touched from one thread only.
                    ARRIVALS.add(new Arrival(source, player, spot[0], spot[1], 0, view));
                }));
        return 1;
    }

    /** Teleport beside the nearest reachable block of a kind in the loaded cubes. */
    private static int approach(class_2168 source, class_2960 id) throws CommandSyntaxException {
        var player = source.method_9207();
        var block = class_7923.field_41175.method_10223(id);
        // The block registry answers an unknown id with air, which is then found everywhere.
        if (!class_7923.field_41175.method_10250(id)) {
            source.method_9213(class_2561.method_43470("No block " + id + "."));
            return 0;
        }
        if (!(CubicLevel.of(player.method_37908()) instanceof ServerCubeWorld cubes)) {
            source.method_9213(class_2561.method_43470("Not in the cubic world."));
            return 0;
        }
        var origin = player.method_24515();
        class_2338 best = null;
        double bestDistance = Double.MAX_VALUE;
        var it = cubes.loaded();
        while (it.hasNext()) {
            Cube cube = it.next();
            // A section palette answers "any of these block states?" without the 4096 lookups.
            if (!cube.section.method_19523(state -> state.method_27852(block))) {
                continue;
            }
            for (int i = 0; i < 4096; i++) {
                // The index is read as i = y * 256 + z * 16 + x, with x in the low four bits, z in
                // the next four and y above them. For example, i = 300 gives x 12, z 2, y 1. This
                // must match the layout cube.get expects, or the reported block is not the one
                // tested.
                int x = (cube.x << 4) + (i & 15);
                int y = (cube.y << 4) + (i >> 8);
                int z = (cube.z << 4) + ((i >> 4) & 15);
                if (!cube.get(x, y, z).method_27852(block)) {
                    continue;
                }
                double d = origin.method_10262(new class_2338(x, y, z));
                // The standing check, which reads several block states, is made only for a block
                // closer than the best so far.
                if (d < bestDistance && standing(cubes, x, y, z) != null) {
                    bestDistance = d;
                    best = new class_2338(x, y, z);
                }
            }
        }
        if (best == null) {
            source.method_9213(class_2561.method_43470("No reachable " + id + " in loaded cubes."));
            return 0;
        }
        // This finds the same spot the loop accepted, since no blocks change in between.
        var stand = standing(cubes, best.method_10263(), best.method_10264(), best.method_10260());
        double dx = best.method_10263() - stand.method_10263();
        double dz = best.method_10260() - stand.method_10260();
        // The aim is from an eye 1.62 above the feet towards the block's middle. A block below eye
        // level gives a positive pitch; for example, level with the feet one block away, dy is
        // -1.12 and the pitch is about 48°.
        double dy = best.method_10264() + 0.5 - (stand.method_10264() + 1.62);
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        player.method_14251(player.method_51469(), stand.method_10263() + 0.5, stand.method_10264(),
                stand.method_10260() + 0.5, yaw, pitch);
        var target = best;
        source.method_9226(() -> class_2561.method_43470(id + " at " + target.method_23854()), false);
        return 1;
    }

    /** A free spot beside {@code (x, y, z)}, level with it or one lower, to stand and look at it from, or null. */
    private static class_2338 standing(ServerCubeWorld cubes, int x, int y, int z) {
        int[][] around = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        // Level with the block is tried before one lower, and the four sides in a fixed order. The
        // first free spot is taken, not the nearest.
        for (int dy = 0; dy >= -1; dy--) {
            for (int[] d : around) {
                var feet = new class_2338(x + d[0], y + dy, z + d[1]);
                if (cubes.getBlockState(feet.method_10074()).method_51367()
                        && cubes.getBlockState(feet).method_26215()
                        && cubes.getBlockState(feet.method_10084()).method_26215()) {
                    return feet;
                }
            }
        }
        return null;
    }

    /**
     * {@code start}, or when it lies farther than SIGHT from {@code view}, the point on the line
     * between them SIGHT_STANDOFF from {@code view}.
     */
    private static int[] withinSight(int[] start, @Nullable int[] view) {
        if (view == null) {
            return start;
        }
        double dx = start[0] - view[0];
        double dz = start[1] - view[1];
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance <= SIGHT) {
            return start;
        }
        // A start farther than SIGHT is pulled in to SIGHT_STANDOFF along the same bearing. For
        // example, 20000 blocks east of view becomes view + (8000, 0). A start between 8000 and
        // 12000 away is left where it is.
        return new int[]{view[0] + (int) Math.round(dx / distance * SIGHT_STANDOFF),
                view[1] + (int) Math.round(dz / distance * SIGHT_STANDOFF)};
    }

    private static int[] landing(CubeGenerator generator, int[] centre, int maxRadius, boolean welcoming) {
        // Unwooded searches only happen when welcoming; otherwise the list holds only null,
        // meaning wooded or not is not asked.
        var unwooded = welcoming && generator instanceof SurfaceGenerator surface ? surface : null;
        // The order of preference is: low coast unwooded, then low coast wooded, each trying BEACH
        // before LOW_GROUND; then unwooded ground within OPEN_REACH; then any fitting ground
        // within maxRadius; and failing all of these, the centre unchanged.
        if (nearSea(generator, centre)) {
            // Near the sea, look for low land by the coast first, unwooded before wooded.
            for (var open : unwooded != null ? new SurfaceGenerator[]{unwooded, null} : new SurfaceGenerator[]{null}) {
                for (int highest : new int[]{BEACH, LOW_GROUND}) {
                    var low = search(generator, centre, Math.min(maxRadius, COAST_REACH), welcoming,
                            generator.seaLevel() + highest, open);
                    if (low != null) {
                        return low;
                    }
                }
            }
        }
        if (unwooded != null) {
            // Then unwooded ground nearby.
            var open = search(generator, centre, Math.min(maxRadius, OPEN_REACH), true, Integer.MAX_VALUE, unwooded);
            if (open != null) {
                return open;
            }
        }
        var spot = search(generator, centre, maxRadius, welcoming, Integer.MAX_VALUE);
        return spot != null ? spot : centre;
    }

    private static int[] search(CubeGenerator generator, int[] centre, int maxRadius, boolean welcoming,
            int highest) {
        return search(generator, centre, maxRadius, welcoming, highest, null);
    }

    private static int[] search(CubeGenerator generator, int[] centre, int maxRadius, boolean welcoming,
            int highest, @Nullable SurfaceGenerator unwooded) {
        List<int[]> spots = new ArrayList<>();
        for (int radius = 0; radius < maxRadius; radius += 16) {
            // Each ring gets radius / 4 spots, at least one, so spots stay about 25 blocks apart
            // along the ring: 2πr / (r / 4) ≈ 25. Radius 0 gives a single spot at the centre, and
            // 64 gives 16. Rings stop before maxRadius, so 4096 ends at ring 4080.
            for (int step = 0; step < Math.max(1, radius / 4); step++) {
                double angle = step * Math.PI * 2.0 / Math.max(1, radius / 4);
                spots.add(new int[]{centre[0] + (int) Math.round(Math.cos(angle) * radius),
                        centre[1] + (int) Math.round(Math.sin(angle) * radius)});
            }
            // Judge each batch of spots in parallel: testing one reads the heights of four
            // neighbours, each of which may need generating.
            if (spots.size() >= SEARCH_BATCH || radius + 16 >= maxRadius) {
                var good = new boolean[spots.size()];
                List<Callable<Void>> shares = new ArrayList<>();
                for (int from = 0; from < spots.size(); from += SEARCH_SHARE) {
                    int start = from;
                    int end = Math.min(spots.size(), from + SEARCH_SHARE);
                    shares.add(() -> {
                        for (int index = start; index < end; index++) {
                            good[index] = suits(generator, spots.get(index)[0], spots.get(index)[1],
                                    welcoming, highest, unwooded);
                        }
                        return null;
                    });
                }
                try (var threads = Executors.newVirtualThreadPerTaskExecutor()) {
                    // Calling get on every result rethrows a failure from any worker. Without it,
                    // an exception in suits would pass as "not good".
                    for (var share : threads.invokeAll(shares)) {
                        share.get();
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    // An interrupted search returns null, the same as finding nothing. The caller
                    // then moves on to its next search, or to the centre.
                    return null;
                } catch (ExecutionException failed) {
                    if (failed.getCause() instanceof RuntimeException runtime) {
                        throw runtime;
                    }
                    throw new IllegalStateException(failed.getCause());
                }
                // The first good spot in list order wins, and spots are listed ring by ring
                // outward, so the nearest good ring wins even though the batch was judged in
                // parallel.
                for (int i = 0; i < spots.size(); i++) {
                    if (good[i]) {
                        return spots.get(i);
                    }
                }
                spots.clear();
            }
        }
        return null;
    }

    private static boolean suits(CubeGenerator generator, int x, int z, boolean welcoming, int highest,
            @Nullable SurfaceGenerator unwooded) {
        int y = generator.surfaceY(x, z);
        // Land must be more than 2 blocks above sea level, no higher than highest, and dry.
        // Callers pass Integer.MAX_VALUE for no height cap.
        if (y <= generator.seaLevel() + 2 || y > highest || generator.waterY(x, z) >= y) {
            return false;
        }
        // Slope is the height change across four blocks east–west plus across four blocks
        // north–south. For example, 2 + 1 = 3 still passes and 2 + 2 fails.
        int slope = Math.abs(generator.surfaceY(x + 2, z) - generator.surfaceY(x - 2, z))
                + Math.abs(generator.surfaceY(x, z + 2) - generator.surfaceY(x, z - 2));
        return slope <= 3 && (!welcoming || !generator.barren(x, z, y))
                && (unwooded == null || !unwooded.wooded(x, z));
    }

    /** Whether at least 18 of 24 directions reach the sea within 2048 blocks. */
    private static boolean nearSea(CubeGenerator generator, int[] centre) {
        int sea = generator.seaLevel();
        List<Callable<Boolean>> directions = new ArrayList<>();
        for (int step = 0; step < 24; step++) {
            double angle = step * Math.PI * 2.0 / 24;
            directions.add(() -> {
                // Each of the 24 directions, 15° apart, is sampled every 128 blocks out to 2048.
                // 18 of 24 means three quarters of the compass must reach open sea.
                for (int radius = 128; radius <= 2048; radius += 128) {
                    int x = centre[0] + (int) Math.round(Math.cos(angle) * radius);
                    int z = centre[1] + (int) Math.round(Math.sin(angle) * radius);
                    // Land level with the sea is not the sea: count only water at sea level
                    // over ground well below it.
                    if (generator.waterY(x, z) == sea && generator.surfaceY(x, z) < sea - 3) {
                        return true;
                    }
                }
                return false;
            });
        }
        int seaward = 0;
        try (var threads = Executors.newVirtualThreadPerTaskExecutor()) {
            for (var direction : threads.invokeAll(directions)) {
                if (direction.get()) {
                    seaward++;
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(failed.getCause());
        }
        return seaward >= 18;
    }

    /** Whether the level has cubes. */
    static boolean isCubic(class_1937 level) {
        // A level counts as cubic exactly when it has cubes attached, which load sets and unload
        // clears.
        return CubicLevel.of(level) != null;
    }

}
