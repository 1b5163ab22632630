/*
 * Builds the /earth command tree and carries out each command it reaches. In register, every
 * branch gets a requires check and an executes body that calls one of the private handlers below.
 * Any command that names a place goes through spots, which adds the to, place and here forms and
 * gives the handler a SpotArgument that reads the spot only when the command runs. Handlers read
 * and write the server's EarthSpawns store and reply through the source, and many first call earth
 * to make sure the cube level has an EarthGenerator. Random trips and team spreads search for land
 * on a worker executor through CompletableFuture, then hop back through the server's execute
 * before they touch players or stored spawns.
 */
package io.lordalix.minecraft.cubic.play;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.lordalix.geography.GeoPoint;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicEvents;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.platform.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_268;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

/**
 * The {@code /earth} commands for spawns, homes, warps, random trips, teams, borders and starts.
 */
final class EarthCommands {

    /** Latitude bounds for a random spot anywhere on the Earth. */
    static final double RANDOM_SOUTH = -56.0;
    /**
     * anywhere maps both bounds through sine, so the band is sampled by area. sin(-56°) is about
     * -0.829 and sin(72°) about 0.951.
     */
    static final double RANDOM_NORTH = 72.0;

    /** Candidate spots inside the border a random search checks before giving up. */
    private static final int RANDOM_TRIES = 40;

    /** Lowest rough elevation, in metres, that counts as land. */
    private static final double LAND_METRES = 2.0;

    /** How far, in km, land must reach around a random spot in every direction. */
    private static final double COAST_KM = 4.0;

    /**
     * Every member is static, and the private constructor stops instances being made.
     */
    private EarthCommands() {}

    /** Registers every earth command below the caller's {@code /earth}. */
    static void register(LiteralArgumentBuilder<class_2168> root) {
        // --- /earth spawn ----------------------------------------------------------------
        LiteralArgumentBuilder<class_2168> spawn = class_2170.method_9247("spawn")
                .requires(EarthCommands::mayUseHomes)
                .executes(c -> ownSpawn(c.getSource(), c.getSource().method_9207()));
        // spots hangs the to, place and here forms under set. Each form's body reads the spot from
        // its own arguments and stores it as the server spawn.
        spawn.then(spots(class_2170.method_9247("set").requires(EarthCommands::op),
                spot -> c -> setSpawn(c.getSource(), spot.apply(c))));
        // This call and chooseStart both open the same map through pick. The only difference
        // between them is the kind byte: 3 here, 4 there.
        spawn.then(class_2170.method_9247("pick").requires(EarthCommands::op)
                .executes(c -> pick(c.getSource(), (byte) 3)));
        // reset passes a null spot, which setSpawn takes as clearing the server spawn back to the
        // world's start.
        spawn.then(class_2170.method_9247("reset").requires(EarthCommands::op)
                .executes(c -> setSpawn(c.getSource(), null)));
        spawn.then(class_2170.method_9247("info").requires(EarthCommands::op)
                .executes(c -> info(c.getSource())));
        // player takes a selector. Its reset branch sits beside the three spot forms, and both go
        // to the collection overload of setSpawn, which returns how many players were selected.
        spawn.then(class_2170.method_9247("player").requires(EarthCommands::op)
                .then(spots(class_2170.method_9244("players", class_2186.method_9308())
                        .then(class_2170.method_9247("reset").executes(c -> setSpawn(c.getSource(),
                                class_2186.method_9312(c, "players"), null))),
                        spot -> c -> setSpawn(c.getSource(), class_2186.method_9312(c, "players"), spot.apply(c)))));
        // Brigadier's then on a builder builds the child node at once, so every spawn subcommand
        // has to be added before this line.
        root.then(spawn);

        // --- /earth sethome, /earth home ----------------------------------------------------
        root.then(class_2170.method_9247("sethome").requires(EarthCommands::mayUseHomes)
                .executes(c -> setHome(c.getSource())));
        // With no argument, home targets the caller. The send branch below reuses the same home
        // method for other players.
        root.then(class_2170.method_9247("home").requires(EarthCommands::mayUseHomes)
                .executes(c -> home(c.getSource(), c.getSource().method_9207())));

        // --- /earth random -------------------------------------------------------------------
        root.then(class_2170.method_9247("random")
                .requires(source -> EarthWorlds.mayTravel(source) || (source.method_44023() != null && EarthConfig.RANDOM_TRIPS.get()))
                .executes(c -> randomSelf(c.getSource(), 0))
                .then(class_2170.method_9244("km", DoubleArgumentType.doubleArg(1, 20000))
                        .executes(c -> randomSelf(c.getSource(), DoubleArgumentType.getDouble(c, "km")))));

        // --- /earth send (operators) -----------------------------------------------------------
        root.then(class_2170.method_9247("send").requires(EarthCommands::op)
                .then(spots(class_2170.method_9244("players", class_2186.method_9308()),
                                spot -> c -> send(c.getSource(), class_2186.method_9312(c, "players"), spot.apply(c)))
                        .then(class_2170.method_9247("spawn").executes(c -> {
                            // Adds up what EarthWorlds.toSpawn returns for each selected player,
                            // and that total becomes the command's result.
                            int sent = 0;
                            for (var player : class_2186.method_9312(c, "players")) {
                                sent += EarthWorlds.toSpawn(c.getSource(), player);
                            }
                            return sent;
                        }))
                        .then(class_2170.method_9247("home").executes(c -> {
                            // Same tally for homes. home falls back to the player's spawn when
                            // they have no home, so players without one are still moved.
                            int sent = 0;
                            for (var player : class_2186.method_9312(c, "players")) {
                                sent += home(c.getSource(), player);
                            }
                            return sent;
                        }))
                        .then(class_2170.method_9247("random")
                                .executes(c -> random(c.getSource(), class_2186.method_9312(c, "players"), 0))
                                .then(class_2170.method_9244("km", DoubleArgumentType.doubleArg(1, 20000))
                                        .executes(c -> random(c.getSource(), class_2186.method_9312(c, "players"),
                                                DoubleArgumentType.getDouble(c, "km")))))));

        // --- /earth warps, /earth warp, /earth setwarp ---------------------------------------------
        root.then(class_2170.method_9247("warps").requires(EarthCommands::mayUseWarps)
                .executes(c -> warps(c.getSource())));
        // Suggestions read the warp names from the store on each completion, so a new warp shows
        // up without registering the tree again.
        root.then(class_2170.method_9247("warp").requires(EarthCommands::mayUseWarps)
                .then(class_2170.method_9244("name", StringArgumentType.word())
                        .suggests((c, builder) -> class_2172.method_9265(EarthSpawns.of(c.getSource().method_9211())
                                .warps().keySet(), builder))
                        .executes(c -> warp(c.getSource(), StringArgumentType.getString(c, "name")))));
        // setwarp reuses spots, so a warp can be made from typed coordinates, a place name, or the
        // operator's own position.
        root.then(class_2170.method_9247("setwarp").requires(EarthCommands::op)
                .then(spots(class_2170.method_9244("name", StringArgumentType.word()),
                        spot -> c -> setWarp(c.getSource(), StringArgumentType.getString(c, "name"), spot.apply(c)))));
        // delwarp is setWarp with a null spot. setWarp refuses a name that is not stored.
        root.then(class_2170.method_9247("delwarp").requires(EarthCommands::op)
                .then(class_2170.method_9244("name", StringArgumentType.word())
                        .suggests((c, builder) -> class_2172.method_9265(EarthSpawns.of(c.getSource().method_9211())
                                .warps().keySet(), builder))
                        .executes(c -> setWarp(c.getSource(), StringArgumentType.getString(c, "name"), null))));

        // --- /earth team <team> spawn set/reset (operators) -----------------------------------------
        root.then(class_2170.method_9247("team").requires(EarthCommands::op)
                .then(class_2170.method_9244("team", class_2243.method_9482())
                        .then(spots(class_2170.method_9247("spawn")
                                        .then(class_2170.method_9247("reset").executes(c -> setTeam(c.getSource(),
                                                class_2243.method_9480(c, "team"), null))),
                                spot -> c -> setTeam(c.getSource(), class_2243.method_9480(c, "team"), spot.apply(c))))));

        // --- /earth teams spread (operators) ------------------------------------------------------
        root.then(class_2170.method_9247("teams").requires(EarthCommands::op)
                .then(class_2170.method_9247("spread")
                        .executes(c -> spread(c.getSource(), 2000))
                        .then(class_2170.method_9244("km", DoubleArgumentType.doubleArg(0, 10000))
                                .executes(c -> spread(c.getSource(), DoubleArgumentType.getDouble(c, "km"))))));

        // --- /earth border --------------------------------------------------------------------------
        // The playable patch is a latitude and longitude box. No box, no border.
        root.then(class_2170.method_9247("border")
                .executes(c -> borderInfo(c.getSource()))
                .then(class_2170.method_9247("box").requires(EarthCommands::op)
                        .then(class_2170.method_9244("south", DoubleArgumentType.doubleArg(-80, 80))
                                .then(class_2170.method_9244("west", DoubleArgumentType.doubleArg(-180, 180))
                                        .then(class_2170.method_9244("north", DoubleArgumentType.doubleArg(-80, 80))
                                                .then(class_2170.method_9244("east", DoubleArgumentType.doubleArg(-180, 180))
                                                        .executes(c -> box(c.getSource(),
                                                                DoubleArgumentType.getDouble(c, "south"),
                                                                DoubleArgumentType.getDouble(c, "west"),
                                                                DoubleArgumentType.getDouble(c, "north"),
                                                                DoubleArgumentType.getDouble(c, "east"))))))))
                .then(class_2170.method_9247("around").requires(EarthCommands::op)
                        .then(class_2170.method_9244("km", DoubleArgumentType.doubleArg(1, 5000))
                                .executes(c -> around(c.getSource(),
                                        DoubleArgumentType.getDouble(c, "km")))))
                .then(class_2170.method_9247("country").requires(EarthCommands::op)
                        .then(class_2170.method_9244("country", StringArgumentType.greedyString())
                                .suggests((c, builder) -> class_2172.method_9264(
                                        EarthCountries.all().stream().map(EarthCountries.Country::name), builder))
                                .executes(c -> country(c.getSource(),
                                        StringArgumentType.getString(c, "country")))))
                .then(class_2170.method_9247("reset").requires(EarthCommands::op)
                        .executes(c -> setBorder(c.getSource(), null))));

        // --- /earth start ----------------------------------------------------------------------------
        // A player picks where they start, once; they respawn there when they have no bed.
        root.then(class_2170.method_9247("start")
                .requires(source -> source.method_44023() != null && EarthConfig.PLAYERS_CHOOSE_START.get())
                .executes(c -> chooseStart(c.getSource()))
                .then(class_2170.method_9244("latitude", DoubleArgumentType.doubleArg(-80, 80))
                        .then(class_2170.method_9244("longitude", DoubleArgumentType.doubleArg(-180, 180))
                                .executes(c -> start(c.getSource(), EarthSpawns.Spot.at(
                                        DoubleArgumentType.getDouble(c, "latitude"),
                                        DoubleArgumentType.getDouble(c, "longitude")))))));
    }

    /** Reads a spot from the command's arguments. */
    interface SpotArgument {
        /**
         * Runs only when the command executes, so a failed lookup surfaces then as a command
         * error, not while the tree is being registered.
         */
        EarthSpawns.Spot apply(CommandContext<class_2168> c) throws CommandSyntaxException;
    }

    /** A command body that may throw a command error. */
    @FunctionalInterface
    interface Run {
        /**
         * Has the same shape as Brigadier's Command, so spots can hand executes a method reference
         * to run.
         */
        int run(CommandContext<class_2168> c) throws CommandSyntaxException;
    }

    /**
     * The three ways to name a place, shared by every command that takes one: typed latitude
     * and longitude, a {@link EarthPlaces place} or town by name, and the player's current
     * position. The place names are completable.
     */
    static <T extends ArgumentBuilder<class_2168, T>> T spots(T parent, Function<SpotArgument, Run> then) {
        // These argument names must match the latitude and longitude nodes built in the to branch
        // below.
        SpotArgument coordinates = c -> EarthSpawns.Spot.at(
                DoubleArgumentType.getDouble(c, "latitude"), DoubleArgumentType.getDouble(c, "longitude"));
        // Tries EarthPlaces first, and only if that fails the best town from EarthTowns.search
        // with a limit of one. If neither matches, the command fails with a hint.
        SpotArgument place = c -> {
            String query = StringArgumentType.getString(c, "place");
            return EarthPlaces.find(query).map(EarthSpawns.Spot::of)
                    .or(() -> EarthTowns.search(query, 1).stream().findFirst()
                            .map(town -> EarthSpawns.Spot.at(town.latitude(), town.longitude())))
                    .orElseThrow(() -> new SimpleCommandExceptionType(class_2561.method_43470(
                            "No place called '" + query + "'. Try /earth find <name> or /earth places.")).create());
        };
        // Uses the running player's current position. where gives null off the Earth, and that
        // becomes a command error instead of a zero result.
        SpotArgument here = c -> {
            GeoPoint point = where(c.getSource().method_9207());
            if (point == null) {
                throw new SimpleCommandExceptionType(class_2561.method_43470("You are not on the Earth.")).create();
            }
            return EarthSpawns.Spot.at(point.latitude(), point.longitude());
        };
        // then.apply is called once per branch, while registering, to turn each SpotArgument into
        // the Run that executes uses. The one then function therefore yields three bodies that
        // differ only in how the spot is read.
        return parent
                .then(class_2170.method_9247("to")
                        .then(class_2170.method_9244("latitude", DoubleArgumentType.doubleArg(-80, 80))
                                .then(class_2170.method_9244("longitude", DoubleArgumentType.doubleArg(-180, 180))
                                        .executes(then.apply(coordinates)::run))))
                .then(class_2170.method_9247("place")
                        .then(class_2170.method_9244("place", StringArgumentType.greedyString())
                                .suggests((c, builder) -> class_2172.method_9264(
                                        EarthPlaces.all().stream().map(EarthPlaces.Place::id), builder))
                                .executes(then.apply(place)::run)))
                .then(class_2170.method_9247("here").executes(then.apply(here)::run));
    }

    /**
     * Passes when source.method_9259 accepts 2. It is the gate for every branch marked for
     * operators in register.
     */
    static boolean op(class_2168 source) {
        return source.method_9259(2);
    }

    /** Homes and spawns: everyone if the config allows it, else whoever may travel. */
    private static boolean mayUseHomes(class_2168 source) {
        // The config flag is read on every check, and Brigadier runs requires on each use, so a
        // changed flag applies without rebuilding the tree.
        return EarthConfig.ANYONE_CAN_USE_HOMES.get() || EarthWorlds.mayTravel(source);
    }

    private static boolean mayUseWarps(class_2168 source) {
        // && binds tighter than ||, so op sources always pass, and anyone else needs both the
        // WARPS flag and home rights.
        return op(source) || EarthConfig.WARPS.get() && mayUseHomes(source);
    }

    /** Whether this player still gets to choose a start: the one-time pick is not used up. */
    static boolean mayChooseStart(class_3222 player) {
        // Both chooseStart and start run this before acting, so a player who has already started
        // gets the same refusal from either one.
        return EarthConfig.PLAYERS_CHOOSE_START.get()
                && !EarthSpawns.of(player.field_13995).started(player.method_5667());
    }

    /**
     * Returns the generator only when the Cubic.LEVEL level exists, its CubicLevel is a
     * ServerCubeWorld, and that world's generator is an EarthGenerator. Any other case gives null,
     * which callers turn into "This world has no Earth."
     */
    @Nullable
    static EarthGenerator earth(class_2168 source) {
        class_3218 level = source.method_9211().method_3847(Cubic.LEVEL);
        return level != null && CubicLevel.of(level) instanceof ServerCubeWorld cubes
                && cubes.generator() instanceof EarthGenerator earth ? earth : null;
    }

    /** The player's Earth position, or null when they are not on the Earth. */
    @Nullable
    private static GeoPoint where(class_3222 player) {
        return EarthRules.where(player);
    }

    /** The server spawn, falling back to the world's start if none was set. */
    static GeoPoint spawnPoint(class_2168 source, EarthGenerator earth) {
        // A stored server spawn wins. Otherwise the generator settings' latitude and longitude are
        // used. Both paths build a new GeoPoint, so the result is never null.
        return EarthSpawns.of(source.method_9211()).spawn()
                .map(spot -> new GeoPoint(spot.latitude(), spot.longitude()))
                .orElseGet(() -> new GeoPoint(earth.settings().latitude(), earth.settings().longitude()));
    }

    // --- teleporting, both ways ----------------------------------------------------------

    /** Sends a player to a spot, facing the spot's view point. */
    private static int travel(class_2168 source, class_3222 player, EarthSpawns.Spot spot) {
        // Faces the spot's view latitude and longitude. Charging happens in callers such as home
        // and warp, not here, so send moves players for free.
        return CubicEvents.travel(source, player, spot.latitude(), spot.longitude(),
                spot.viewLatitude(), spot.viewLongitude());
    }

    /** Sends a player to a spot, facing the spot itself: a random trip. */
    static int wander(class_2168 source, class_3222 player, EarthSpawns.Spot spot) {
        // Unlike travel, the facing target is the destination itself.
        return CubicEvents.travel(source, player, spot.latitude(), spot.longitude(),
                spot.latitude(), spot.longitude());
    }

    // --- spawns --------------------------------------------------------------------------

    private static int setSpawn(class_2168 source, @Nullable EarthSpawns.Spot spot) {
        // Refuses before anything is stored when there is no Earth generator.
        if (earth(source) == null) {
            source.method_9213(class_2561.method_43470("This world has no Earth."));
            return 0;
        }
        EarthSpawns.of(source.method_9211()).setSpawn(spot);
        // spawnMoved and spawnsChanged run only after the store is updated, so both are told after
        // the new spawn is in place.
        EarthWorlds.spawnMoved();
        EarthCompass.spawnsChanged(source.method_9211());
        source.method_9226(() -> class_2561.method_43470(spot == null
                ? "The server spawn is the world's start again."
                        : "Server spawn set to " + spot.label() + ". New players and respawns without a bed land there.")
                .method_27692(class_124.field_1060), true);
        return 1;
    }

    /**
     * Unlike the server-spawn overload, this one does not check for an Earth generator. Each
     * listed player gets the spot, or loses their personal spawn when it is null, and
     * EarthCompass.tellSpawn is called for each of them.
     */
    private static int setSpawn(class_2168 source, Collection<class_3222> players, @Nullable EarthSpawns.Spot spot) {
        EarthSpawns spawns = EarthSpawns.of(source.method_9211());
        for (var player : players) {
            spawns.setSpawn(player.method_5667(), spot);
            EarthCompass.tellSpawn(player);
        }
        // Names the player when exactly one was selected. For example, a single player shows their
        // profile name and three show "3 players".
        String who = players.size() == 1 ? players.iterator().next().method_7334().getName() : players.size() + " players";
        source.method_9226(() -> class_2561.method_43470(spot == null
                ? who + " will spawn at the server spawn again."
                        : who + " will spawn at " + spot.label() + " when they have no bed.")
                .method_27692(class_124.field_1060), true);
        // The result is how many players were selected.
        return players.size();
    }

    private static int info(class_2168 source) {
        EarthGenerator earth = earth(source);
        if (earth == null) {
            source.method_9213(class_2561.method_43470("This world has no Earth."));
            return 0;
        }
        Optional<EarthSpawns.Spot> spawn = EarthSpawns.of(source.method_9211()).spawn();
        // Formats with five decimals under Locale.ROOT, so the decimal mark is a dot whatever the
        // server locale. For example, 51.5 prints as 51.50000.
        String text = spawn.map(spot -> "Server spawn: " + spot.label() + String.format(Locale.ROOT, " (%.5f, %.5f)", spot.latitude(), spot.longitude()))
                .orElseGet(() -> String.format(Locale.ROOT, "Server spawn: the world's start, %.5f, %.5f",
                        earth.settings().latitude(), earth.settings().longitude()));
        source.method_9226(() -> class_2561.method_43470(text), false);
        return 1;
    }

    /**
     * kind goes into the payload unchanged: 3 from /earth spawn pick, 4 from chooseStart.
     */
    private static int pick(class_2168 source, byte kind) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        EarthGenerator earth = earth(source);
        if (earth == null) {
            source.method_9213(class_2561.method_43470("This world has no Earth."));
            return 0;
        }
        GeoPoint at = where(player);
        // Off the Earth, the map centres on the server spawn instead of the player's own position.
        if (at == null) {
            at = spawnPoint(source, earth);
        }
        // Other players' markers go first, so the map opens with them filled in.
        EarthMap.sendOthers(player);
        Platform.INSTANCE.sendToPlayer(player, new EarthMap.Payload(kind, at.latitude(), at.longitude()));
        return 1;
    }

    // --- homes ---------------------------------------------------------------------------

    private static int setHome(class_2168 source) throws CommandSyntaxException {
        // Only the current position can be saved, and it replaces any earlier home.
        class_3222 player = source.method_9207();
        GeoPoint point = where(player);
        if (point == null) {
            source.method_9213(class_2561.method_43470("You can only set a home on the Earth."));
            return 0;
        }
        EarthSpawns.Spot spot = EarthSpawns.Spot.at(point.latitude(), point.longitude());
        EarthSpawns.of(source.method_9211()).setHome(player.method_5667(), spot);
        source.method_9226(() -> class_2561.method_43470("Home set at " + spot.label() + ". Go back with /earth home.")
                .method_27692(class_124.field_1060), false);
        return 1;
    }

    private static int home(class_2168 source, class_3222 player) {
        // home serves both /earth home for the caller and the send home branch for other players.
        Optional<EarthSpawns.Spot> home = EarthSpawns.of(source.method_9211()).home(player.method_5667());
        if (home.isEmpty()) {
            // The notice is shown only when the player ran the command themself. For send home, no
            // message per player is sent from here.
            if (source.method_44023() == player) {
                source.method_9226(() -> class_2561.method_43470("You have no home yet (set one with /earth sethome);"
                        + " going to your spawn.").method_27692(class_124.field_1080), false);
            }
            // Without a home, fall back to the player's spawn.
            return ownSpawn(source, player);
        }
        // The charge is checked before moving. A refused payment returns 0 and the player stays
        // put.
        if (!EarthRules.pay(source, player, home.get().latitude(), home.get().longitude())) {
            return 0;
        }
        return travel(source, player, home.get());
    }

    /** Sends a player to their own spawn: their personal spawn if any, else the server spawn. */
    private static int ownSpawn(class_2168 source, class_3222 player) {
        // The personal spawn is checked first. Otherwise the server spawn point is priced and paid
        // for before EarthWorlds.toSpawn moves the player.
        Optional<EarthSpawns.Spot> own = EarthSpawns.of(source.method_9211()).personal(player);
        if (own.isPresent()) {
            if (!EarthRules.pay(source, player, own.get().latitude(), own.get().longitude())) {
                return 0;
            }
            return travel(source, player, own.get());
        }
        EarthGenerator earth = earth(source);
        // With no Earth generator there is no point to price, so payment is skipped and toSpawn is
        // still called.
        GeoPoint to = earth == null ? null : spawnPoint(source, earth);
        if (to != null && !EarthRules.pay(source, player, to.latitude(), to.longitude())) {
            return 0;
        }
        return EarthWorlds.toSpawn(source, player);
    }

    // --- sending players around (operators) -----------------------------------------------------

    private static int send(class_2168 source, Collection<class_3222> players, EarthSpawns.Spot spot) {
        for (var player : players) {
            // The notice goes out only when travel returned a positive count and the player is not
            // the one running the command.
            if (travel(source, player, spot) > 0 && source.method_44023() != player) {
                player.method_43496(class_2561.method_43470("Sending you to " + spot.label() + ".")
                        .method_27692(class_124.field_1060));
            }
        }
        // The result is the number of selected players, not how many travel calls succeeded.
        return players.size();
    }

    // --- random trips -----------------------------------------------------------------------------

    private static int random(class_2168 source, Collection<class_3222> players, double km) {
        EarthGenerator earth = earth(source);
        if (earth == null) {
            source.method_9213(class_2561.method_43470("This world has no Earth."));
            return 0;
        }
        // The border is read once, before the loop, and every search shares it.
        EarthSpawns.Border border = EarthSpawns.of(source.method_9211()).border().orElse(null);
        for (var player : players) {
            GeoPoint here = where(player);
            // Each search centres on the player's own position, or on the server spawn when they
            // are off the Earth. With km 0, randomLand ignores the centre and samples the border
            // or the whole band.
            GeoPoint centre = here != null ? here : spawnPoint(source, earth);
            // A fresh random source per player, made here and then used only by that player's
            // worker task.
            class_5819 random = class_5819.method_43047();
            // The land search runs on the executor from class_156.method_27958, off the calling
            // thread. The result is handed back through the server's execute, so messages and
            // teleports happen there.
            CompletableFuture.supplyAsync(() -> randomLand(earth, random, border, centre, km), class_156.method_27958())
                    .whenComplete((spot, failure) -> source.method_9211().execute(() -> {
                        // If player.method_31481() is true by the time the result arrives, the
                        // result is dropped without a message.
                        if (player.method_31481()) {
                            return;
                        }
                        if (failure == null && spot != null) {
                            player.method_43496(class_2561.method_43470("Random trip to " + spot.label() + ".")
                                    .method_27692(class_124.field_1060));
                            wander(source, player, spot);
                        } else {
                            // A failure is logged and reported as trouble reaching elevation data.
                            // A null spot with no failure means every try missed land.
                            if (failure != null) {
                                LordaLixMod.LOGGER.warn("Random trip failed: {}", failure.toString());
                            }
                            source.method_9213(class_2561.method_43470(failure != null
                                    ? "Could not reach the elevation data for a random trip. Try again in a minute."
                                    : "Found no land within " + Math.round(km) + " km. Try a bigger distance."));
                        }
                    }));
        }
        // Returns at once with the player count. The trip happens later, so this number says
        // nothing about whether it worked.
        return players.size();
    }

    /**
     * Finds a random spot on land, near the centre when {@code km} is positive, else inside the
     * border or anywhere. Every candidate must be on land not just where it is, but
     * {@link #COAST_KM} out in every direction, so nobody is set down on a shore.
     */
    @Nullable
    static EarthSpawns.Spot randomLand(EarthGenerator earth, class_5819 random,
                                                @Nullable EarthSpawns.Border border, @Nullable GeoPoint centre, double km) {
        // checked counts only candidates inside the border. The loop also stops after RANDOM_TRIES
        // * 500 = 20000 draws, so a search disc lying mostly outside the border cannot run
        // forever.
        int checked = 0;
        for (int i = 0; i < RANDOM_TRIES * 500 && checked < RANDOM_TRIES; i++) {
            // The source is picked in order: near the centre when km > 0 and a centre is given,
            // else evenly inside the border, else anywhere in the latitude band.
            double[] point = km > 0 && centre != null ? near(random, centre, km)
                    : border != null ? within(random, border) : anywhere(random);
            // near can fall outside the border, so each draw is rechecked. Draws outside are
            // skipped without using up one of the RANDOM_TRIES.
            if (border != null && !border.contains(point[0], point[1])) {
                continue;
            }
            checked++;
            // At most 40 land checks run, each doing up to five elevation lookups.
            if (land(earth, point[0], point[1])) {
                return EarthSpawns.Spot.at(point[0], point[1]);
            }
        }
        return null;
    }

    @Nullable
    static EarthSpawns.Spot randomLand(MinecraftServer server, EarthGenerator earth,
                                                class_5819 random, @Nullable GeoPoint centre, double km) {
        // Reads the server's current border and delegates to the search above with it.
        return randomLand(earth, random, EarthSpawns.of(server).border().orElse(null), centre, km);
    }

    /** Whether a point and the points {@link #COAST_KM} away in the four directions are all land. */
    static boolean land(EarthGenerator earth, double latitude, double longitude) {
        // The centre is tested first, so most sea points cost a single elevation lookup.
        if (earth.roughMetres(latitude, longitude) < LAND_METRES) {
            return false;
        }
        // One degree of latitude is taken as 111.32 km, so 4 km is about 0.0359 degrees.
        double dLat = COAST_KM / 111.32;
        // A degree of longitude shrinks with cos(latitude). At 60° it is 55.66 km, so dLon is
        // about 0.0719. The 0.05 floor keeps the divisor away from zero near the poles.
        double dLon = COAST_KM / (111.32 * Math.max(0.05, Math.cos(Math.toRadians(latitude))));
        return earth.roughMetres(latitude + dLat, longitude) >= LAND_METRES
                && earth.roughMetres(latitude - dLat, longitude) >= LAND_METRES
                && earth.roughMetres(latitude, longitude + dLon) >= LAND_METRES
                && earth.roughMetres(latitude, longitude - dLon) >= LAND_METRES;
    }

    static double[] within(class_5819 random, EarthSpawns.Border border) {
        // Latitude is drawn evenly in sine, not in degrees, so points spread by area. For a box
        // from 0 to 30, a draw of 0.5 gives asin(0.25), about 14.48°, not 15°.
        double south = Math.sin(Math.toRadians(border.south()));
        double north = Math.sin(Math.toRadians(border.north()));
        double latitude = Math.toDegrees(Math.asin(south + random.method_43058() * (north - south)));
        // Longitude is drawn evenly between west and east, with no wrap across 180.
        return new double[]{latitude, border.west() + random.method_43058() * (border.east() - border.west())};
    }

    /** A random point between the random latitude bounds, uniform over the sphere's area. */
    static double[] anywhere(class_5819 random) {
        // The same sine trick as within, over the fixed band. A draw of 0 gives -56° and a draw of
        // 1 gives 72°.
        double south = Math.sin(Math.toRadians(RANDOM_SOUTH));
        double north = Math.sin(Math.toRadians(RANDOM_NORTH));
        double latitude = Math.toDegrees(Math.asin(south + random.method_43058() * (north - south)));
        // Longitude is uniform over -180 up to 180.
        return new double[]{latitude, random.method_43058() * 360 - 180};
    }

    /** A point within {@code km} of the centre, in a random direction, allowing for latitude squashing longitude. */
    static double[] near(class_5819 random, GeoPoint centre, double km) {
        // The square root of a uniform draw spreads points evenly over the disc's area; a plain
        // draw would bunch them near the centre. For km 100 and a draw of 0.25, the distance is 50
        // km.
        double distance = km * Math.sqrt(random.method_43058());
        double bearing = random.method_43058() * 2 * Math.PI;
        // The distance is split by bearing into north and east parts. Bearing 0 moves due north
        // and π/2 due east, with the east part scaled by the same cosine as in land.
        double latitude = centre.latitude() + distance * Math.cos(bearing) / 111.32;
        double longitude = centre.longitude()
                + distance * Math.sin(bearing) / (111.32 * Math.max(0.05, Math.cos(Math.toRadians(centre.latitude()))));
        // Latitude is clamped to ±80, the same range the commands accept for typed coordinates.
        latitude = Math.max(-80, Math.min(80, latitude));
        // Longitude wraps into [-180, 180). For 190, floor(370/360) is 1, so 190 becomes -170.
        longitude = longitude - 360 * Math.floor((longitude + 180) / 360);
        return new double[]{latitude, longitude};
    }

    private static int randomSelf(class_2168 source, double km) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // Pays with NaN coordinates because no destination exists yet. The charge is taken before
        // the search starts, whatever the search later finds.
        if (!EarthRules.pay(source, player, Double.NaN, Double.NaN)) {
            return 0;
        }
        return random(source, List.of(player), km);
    }

    // --- warps ----------------------------------------------------------------------------------

    private static int warps(class_2168 source) {
        // warps returns a map, and forEach below prints its entries in that map's own order.
        Map<String, EarthSpawns.Spot> warps = EarthSpawns.of(source.method_9211()).warps();
        if (warps.isEmpty()) {
            // An empty list returns 0.
            source.method_9213(class_2561.method_43470("No warps yet. Operators make them with /earth setwarp <name> here."));
            return 0;
        }
        // Each name is its own line you can click, with the place as the tooltip.
        source.method_9226(() -> class_2561.method_43470("Warps (click one to go):").method_27692(class_124.field_1060), false);
        warps.forEach((name, spot) -> {
            class_2561 line = class_2561.method_43470("  " + name)
                    .method_27694(style -> style
                            .method_10977(class_124.field_1075)
                            .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                    "/earth warp " + name))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                    class_2561.method_43470(spot.label()))));
            // line is built outside the supplier, so the lambda just hands back that text.
            source.method_9226(() -> line, false);
        });
        // The result is the number of warps listed.
        return warps.size();
    }

    private static int warp(class_2168 source, String name) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // An exact map lookup. Names are single words because the argument uses
        // StringArgumentType.word.
        EarthSpawns.Spot spot = EarthSpawns.of(source.method_9211()).warps().get(name);
        if (spot == null) {
            source.method_9213(class_2561.method_43470("No warp called '" + name + "'. See /earth warps."));
            return 0;
        }
        // As with home, a refused payment returns 0 before any travel.
        if (!EarthRules.pay(source, player, spot.latitude(), spot.longitude())) {
            return 0;
        }
        return travel(source, player, spot);
    }

    private static int setWarp(class_2168 source, String name, @Nullable EarthSpawns.Spot spot) {
        EarthSpawns spawns = EarthSpawns.of(source.method_9211());
        // Removing an unknown name is refused. Setting a name, whether new or existing, just
        // replaces the entry.
        if (spot == null && !spawns.warps().containsKey(name)) {
            source.method_9213(class_2561.method_43470("No warp called '" + name + "'."));
            return 0;
        }
        // A spot without a name of its own takes the warp's name.
        EarthSpawns.Spot named = spot == null || !spot.name().isEmpty() ? spot
                : new EarthSpawns.Spot(spot.latitude(), spot.longitude(), spot.viewLatitude(), spot.viewLongitude(), name);
        // named is null only for a removal, and the store receives that null.
        spawns.setWarp(name, named);
        source.method_9226(() -> class_2561.method_43470(named == null
                ? "Removed warp " + name + "."
                        : String.format(Locale.ROOT, "Warp %s set at %.4f, %.4f.", name, named.latitude(), named.longitude()))
                .method_27692(class_124.field_1060), true);
        return 1;
    }

    // --- the whole world, for teams, borders and countries -------------------------------------------

    private static int setTeam(class_2168 source, class_268 team, @Nullable EarthSpawns.Spot spot) {
        // The team spawn is keyed by team.method_1197(). A null spot clears it back to the server
        // spawn.
        EarthSpawns.of(source.method_9211()).setTeam(team.method_1197(), spot);
        EarthCompass.spawnsChanged(source.method_9211());
        source.method_9226(() -> class_2561.method_43470(spot == null
                ? "Team " + team.method_1197() + " spawns at the server spawn again."
                        : "Team " + team.method_1197() + " spawns at " + spot.label()
                                + " (players without their own spawn or a bed).").method_27692(class_124.field_1060), true);
        return 1;
    }

    /**
     * Gives every team its own random land start, at least {@code km} from the starts already
     * found and inside the server border. The required distance shrinks as the attempts run
     * out. Teams keep their existing spawns unless every team gets a start.
     */
    private static int spread(class_2168 source, double km) {
        EarthGenerator earth = earth(source);
        if (earth == null) {
            source.method_9213(class_2561.method_43470("This world has no Earth."));
            return 0;
        }
        // The teams are copied into a fixed list, so each team keeps its index for pairing with
        // found spots while the search runs on the worker.
        List<class_268> teams = List.copyOf(source.method_9211().method_3845().method_1159());
        if (teams.isEmpty()) {
            source.method_9213(class_2561.method_43470("There are no teams. Make some with /team add <name>."));
            return 0;
        }
        // Read once here and handed to every randomLand call in the search.
        EarthSpawns.Border border = EarthSpawns.of(source.method_9211()).border().orElse(null);
        source.method_9226(() -> class_2561.method_43470("Finding starts for " + teams.size() + " teams...")
                .method_27692(class_124.field_1080), false);
        CompletableFuture.supplyAsync(() -> {
            class_5819 random = class_5819.method_43047();
            List<EarthSpawns.Spot> spots = new ArrayList<>();
            // At most 400 attempts in all, each a full randomLand search of up to 40 land checks.
            for (int attempt = 0; attempt < 400 && spots.size() < teams.size(); attempt++) {
                // km 0 and a null centre make randomLand sample inside the border, or the whole
                // band when there is none.
                EarthSpawns.Spot spot = randomLand(earth, random, border, null, 0);
                if (spot == null) {
                    continue;
                }
                // The required gap shrinks in a straight line with the attempts, down to a tenth.
                // For km 2000 it is 2000 at attempt 0, 1000 at attempt 200, and 200 from attempt
                // 360 on.
                double room = km * Math.max(0.1, 1 - attempt / 400.0);
                // A spot is kept only when every spot already kept is at least room km away.
                // allMatch on an empty list is true, so the first spot found is always kept.
                if (spots.stream().allMatch(other -> EarthRules.kilometers(other.latitude(),
                        other.longitude(), spot.latitude(), spot.longitude()) >= room)) {
                    spots.add(spot);
                }
            }
            return spots;
        }, class_156.method_27958()).whenComplete((spots, failure) -> source.method_9211().execute(() -> {
            // Nothing is stored unless there is a spot for every team, so a short result leaves
            // all team spawns as they were.
            if (failure != null || spots.size() < teams.size()) {
                source.method_9213(class_2561.method_43470(
                        "Could not find a start for every team. Try a smaller distance."));
                return;
            }
            EarthSpawns spawns = EarthSpawns.of(source.method_9211());
            // Spots are handed out in the copied team order: team i gets the i-th spot kept.
            for (int i = 0; i < teams.size(); i++) {
                class_268 team = teams.get(i);
                EarthSpawns.Spot spot = spots.get(i);
                // The name shows the country and coordinates when EarthCountries.at finds a
                // country, and is empty otherwise. The view coordinates are NaN.
                EarthCountries.Country country = EarthCountries.at(spot.latitude(), spot.longitude());
                EarthSpawns.Spot named = new EarthSpawns.Spot(spot.latitude(), spot.longitude(),
                        Double.NaN, Double.NaN,
                        country == null ? "" : String.format(Locale.ROOT, "%s (%.3f, %.3f)",
                                country.name(), spot.latitude(), spot.longitude()));
                spawns.setTeam(team.method_1197(), named);
                source.method_9226(() -> class_2561.method_43470("Team " + team.method_1197()
                        + " starts in " + named.label() + ".").method_27692(class_124.field_1060), true);
            }
            // The compass update is sent once, after every team is stored.
            EarthCompass.spawnsChanged(source.method_9211());
        }));
        // Returns the team count at once. The outcome is reported later from the server thread.
        return teams.size();
    }

    /**
     * This branch has no requires check and only reads the stored border.
     */
    private static int borderInfo(class_2168 source) {
        Optional<EarthSpawns.Border> border = EarthSpawns.of(source.method_9211()).border();
        source.method_9226(() -> class_2561.method_43470(border
                .map(b -> "This server's border: " + b.label() + ".")
                .orElse("This server has no border: the whole Earth is open.")), false);
        return 1;
    }

    private static int box(class_2168 source, double south, double west, double north, double east) {
        // A box that crosses the 180 meridian is refused, since west must be below east, as is a
        // box of zero height or width.
        if (south >= north || west >= east) {
            source.method_9213(class_2561.method_43470("South must be below north and west below east."));
            return 0;
        }
        // Typed boxes get an empty name.
        return setBorder(source, new EarthSpawns.Border(south, west, north, east, ""));
    }

    private static int around(class_2168 source, double km) {
        EarthGenerator earth = earth(source);
        if (earth == null) {
            source.method_9213(class_2561.method_43470("This world has no Earth."));
            return 0;
        }
        // Centres on the server spawn, not on the caller.
        GeoPoint centre = spawnPoint(source, earth);
        double dLat = km / 111.32;
        // For km 100 at latitude 60, dLat is about 0.898° and dLon about 1.797°.
        double dLon = km / (111.32 * Math.max(0.05, Math.cos(Math.toRadians(centre.latitude()))));
        // Edges are clamped to ±80 and ±180 instead of wrapping, so a box near the edge of the map
        // is cut off there.
        return setBorder(source, new EarthSpawns.Border(Math.max(-80, centre.latitude() - dLat),
                Math.max(-180, centre.longitude() - dLon), Math.min(80, centre.latitude() + dLat),
                Math.min(180, centre.longitude() + dLon), ""));
    }

    private static int country(class_2168 source, String name) {
        // Uses the country's south, west, north and east bounds as the box, and its name as the
        // label.
        Optional<EarthCountries.Country> country = EarthCountries.find(name);
        if (country.isEmpty()) {
            source.method_9213(class_2561.method_43470("No country called '" + name + "'."));
            return 0;
        }
        EarthCountries.Country c = country.get();
        return setBorder(source, new EarthSpawns.Border(c.south(), c.west(), c.north(), c.east(), c.name()));
    }

    private static int setBorder(class_2168 source, @Nullable EarthSpawns.Border border) {
        // Replaces any earlier border. A null border removes it.
        EarthSpawns.of(source.method_9211()).setBorder(border);
        source.method_9226(() -> class_2561.method_43470(border == null
                ? "The border is gone: the whole Earth is open."
                : "Border set: " + border.label() + ". Trips past it are refused, and players who walk out are put back.")
                .method_27692(class_124.field_1060), true);
        return 1;
    }

    // --- /earth start: choosing where a player starts -----------------------------------------

    /** Opens the map so the player can pick where in the world to start. */
    private static int chooseStart(class_2168 source) throws CommandSyntaxException {
        // Refuses before the map opens when the one-time choice is used up or the config flag is
        // off.
        if (!mayChooseStart(source.method_9207())) {
            source.method_9213(class_2561.method_43470("You have already chosen where you start. An operator can reset it."));
            return 0;
        }
        // Opens the same map as /earth spawn pick, with kind 4.
        return pick(source, (byte) 4);
    }

    /** Records a start at an exact place and sends the player there. */
    private static int start(class_2168 source, EarthSpawns.Spot spot) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // Checked again here because start can be typed with coordinates directly, without going
        // through chooseStart.
        if (!mayChooseStart(player)) {
            source.method_9213(class_2561.method_43470("You have already chosen where you start. An operator can reset it."));
            return 0;
        }
        if (earth(source) == null) {
            source.method_9213(class_2561.method_43470("This world has no Earth."));
            return 0;
        }
        // The start is recorded before travel runs, so it stays stored even if travel returns 0.
        EarthSpawns.of(source.method_9211()).start(player.method_5667(), spot);
        EarthCompass.tellSpawn(player);
        source.method_9226(() -> class_2561.method_43470("You'll start at " + spot.label()
                + ", and respawn there when you have no bed.")
                .method_27692(class_124.field_1060), false);
        // No payment is asked for this trip, unlike home and warp.
        return travel(source, player, spot);
    }
}
