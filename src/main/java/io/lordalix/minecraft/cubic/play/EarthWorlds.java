package io.lordalix.minecraft.cubic.play;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.bug.BugReporting;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicEvents;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.CubicSettings;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.cubic.earth.EarthSettings;
import io.lordalix.minecraft.cubic.gen.CubeGenerator;
import io.lordalix.minecraft.cubic.play.client.EarthFlight;
import io.lordalix.minecraft.cubic.play.client.EarthPlayClient;
import io.lordalix.minecraft.cubic.play.client.EarthPostcardScreen;
import io.lordalix.minecraft.platform.Loader;
import io.lordalix.minecraft.platform.Payloads;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2874;
import net.minecraft.class_2897;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_6862;
import net.minecraft.class_6885;
import net.minecraft.class_7059;
import net.minecraft.class_7145;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * The Earth on a server: its home chosen as the world is created, joining players held
 * high above it until the home area is ready, and the /earth commands.
 *
 * <p>The per-server session only runs in a world that is the Earth.
 */
public final class EarthWorlds {
    /** The world preset the Earth is created from. */
    public static final class_5321<class_7145> PRESET = class_5321.method_29179(
        class_7924.field_41250, class_2960.method_60655("lordalix", "earth"));

    /** The tag that marks a flat overworld's configuration as the Earth's. */
    public static final class_6862<class_7059> MARKER = class_6862.method_40092(
        class_7924.field_41248, class_2960.method_60655("lordalix", "earth_world"));

    /**
     * The tag a player carries once welcomed, so later arrivals skip the welcome.
     */
    private static final String WELCOMED = "lordalix.welcomed";

    /** Where a floating player is held until the Earth beneath them is ready, high and still. */
    private static final class_243 HOLD = new class_243(0.5, 300.0, 0.5);

    /** The version of the Earth's payloads. */
    public static final String PAYLOADS_VERSION = "earth-1";

    /**
     * The place chosen before the world is created. Consumed as the world is about to
     * start; {@code null} where there is no choice.
     */
    private static volatile Choice chosen;

    /** The Earth of the running server; {@code null} where the level that's running has no Earth. */
    private static Session session;

    /** Register the Earth's server-to-client payloads. */
    public static void payloads(Payloads registrar) {
        // Each handler acts only on a client, so the client-package classes it calls are never
        // reached on a dedicated server.
        registrar.toClient(EarthStatus.Payload.TYPE, EarthStatus.Payload.CODEC, packet -> {
            if (Loader.INSTANCE.isClient()) EarthPlayClient.status(packet);
        })
            .toClient(EarthMap.Payload.TYPE, EarthMap.Payload.CODEC, packet -> {
                if (Loader.INSTANCE.isClient()) EarthFlight.received(packet);
            })
            .toClient(EarthMap.Players.TYPE, EarthMap.Players.CODEC, packet -> {
                if (Loader.INSTANCE.isClient()) EarthFlight.others(packet);
            })
            .toClient(EarthPostcard.Payload.TYPE, EarthPostcard.Payload.CODEC, packet -> {
                if (Loader.INSTANCE.isClient()) EarthPostcardScreen.received(packet);
            });
    }

    /** The place a world is started at: where to stand and a label to show. */
    public record Choice(EarthSettings settings, String name) {}

    private EarthWorlds() {
    }

    /**
     * Remember the place the world-creation screen chose, to be made the Earth's home as its
     * level is created. {@code null} remembers nothing.
     */
    public static void choose(@Nullable Choice choice) {
        // volatile so a choice set on one thread is seen when the server starts on another;
        // aboutToStart and stopped clear it.
        chosen = choice;
    }

    /** The place remembered for the next creation, if any. */
    @Nullable
    public static Choice chosen() {
        return chosen;
    }

    /**
     * Whether {@code server} is running the Earth: its overworld is flat, with a
     * configuration tagged as the Earth's.
     */
    public static boolean isEarth(MinecraftServer server) {
        class_5363 overworld = server.method_30611()
            .method_30530(class_7924.field_41224).method_29107(class_5363.field_25412);
        // An overworld configuration that is missing, not flat, or has no tag key equal to MARKER
        // is not the Earth.
        return overworld != null && overworld.comp_1013() instanceof class_2897 flat
            && flat.method_28545().method_41139().flatMap(class_6885::method_45925)
            .filter(MARKER::equals).isPresent();
    }

    /** The directory of the Earth server's own cubic level. */
    private static Path cubicFolder(MinecraftServer server) {
        return class_2874.method_12488(Cubic.LEVEL, server.method_27050(class_5218.field_24188));
    }

    /**
     * The Earth's home: where a fresh world begins. Recorded only for a world that is not
     * yet initialized.
     */
    public static void aboutToStart(MinecraftServer server) {
        // The choice is taken and cleared before any early return, so a choice made for one
        // creation never carries over to a later world, even when this world is not the Earth or
        // already exists.
        Choice choice = chosen;
        chosen = null;
        if (!isEarth(server) || server.method_27728().method_27859().method_222()) {
            return; // not the Earth, or not a new world
        }
        // On a dedicated server a remembered choice is ignored and the configured home is used; an
        // unknown home name falls back to the default settings.
        if (choice == null || server.method_3816()) {
            // No choice was made at the creation screen, or this is a dedicated server:
            // use the configured home, falling back to the defaults.
            String name = EarthConfig.DEFAULT_HOME.get();
            EarthSettings settings = EarthConfig.home(name);
            if (settings == null) {
                settings = EarthSettings.defaults();
            }
            // The configured name is trimmed only for the place lookup. If no place has that id
            // the label is empty, and place() later skips an empty home name.
            String named = EarthPlaces.byId(name.trim())
                .map(EarthPlaces.Place::label).orElse("");
            choice = new Choice(settings, named);
        }
        // The home name is written to the cubic folder here, and the Session constructor reads it
        // back from that folder, so this must run before started() for the name to be seen.
        CubicSettings.pinEarth(cubicFolder(server), choice.settings(), choice.name());
        // the Earth places its players itself, so both spawn-area game rules are set to zero
        server.method_27728().method_146().method_20746(class_1928.field_48374).method_35236(0, null);
        server.method_27728().method_146().method_20746(class_1928.field_19403).method_35236(0, null);
        LordaLixMod.LOGGER.info("New Earth world, home {} {}, {}",
            choice.settings().latitude(), choice.settings().longitude(), choice.name());
    }

    /** The level started: open a session if this world is the Earth. */
    public static void started(MinecraftServer server) {
        // Replaced on every start, so a world that is not the Earth leaves every hook below doing
        // nothing.
        session = isEarth(server) ? new Session(server) : null;
    }

    /** The level stopped: let go of it and of any pending choice. */
    public static void stopped() {
        session = null;
        chosen = null;
    }

    /** A player joined: hold them if they are in the overworld. */
    public static void loggedIn(class_1657 player) {
        if (session != null && player instanceof class_3222 serverPlayer) {
            session.check(serverPlayer);
        }
    }

    /** A player respawned: a respawn is a character entering the world too. */
    public static void respawned(class_1657 player) {
        if (session != null && player instanceof class_3222 serverPlayer) {
            session.check(serverPlayer);
        }
    }

    /** A player changed dimension: hold them if they arrived in the overworld. */
    public static void changedDimension(class_1657 player) {
        if (session != null && player instanceof class_3222 serverPlayer) {
            session.check(serverPlayer);
        }
    }

    /** A player left: stop working them, and free them from the hold. */
    public static void loggedOut(class_1657 player) {
        // release runs before forget, and only for server players, since forget does not clear
        // floating.
        if (session == null) return;
        if (player instanceof class_3222 serverPlayer) session.release(serverPlayer);
        session.forget(player.method_5667());
    }

    /** Work the hold: release the players the Earth is ready for, and keep the others held. */
    public static void tick(MinecraftServer server) {
        // The session belongs to the server it was opened for; a tick from any other server leaves
        // it alone.
        if (session != null && session.server == server) session.tick();
    }

    /** One running Earth. */
    private static final class Session {
        final MinecraftServer server;
        final String homeName;

        /** The players held here, in order of arrival. */
        final Set<UUID> waiting = new LinkedHashSet<>();
        /** The players this session let fly while held, whose abilities are restored on release. */
        final Set<UUID> floating = new HashSet<>();

        /** What the Earth's players are told of its status. */
        final EarthStatus status = new EarthStatus();

        /** The generation working on the Earth's home area, off the server thread. */
        CompletableFuture<Void> preparing;
        /**
         * The block column a joining player arrives at, found once the home area is generated.
         * {@code null} until it has been found.
         */
        @Nullable
        volatile int[] landing;
        /** How many ticks held players wait for the area around {@link #landing} before arriving anyway. */
        static final int LANDING_PATIENCE = 200;
        /** Whether {@link #preparing} finished. */
        boolean ready;
        /** When generation failed, the time in milliseconds to retry it at; 0 while none. */
        long retryAt;
        /** When the Earth's status was last measured, in milliseconds; 0 for never. */
        long lastSample;
        /** When the current wait began, in milliseconds. */
        long firstWait;

        /**
         * Incremented each time the Earth's home moves, so a generation for the place left
         * behind does not set the landing for the place now chosen.
         */
        volatile int round;

        /** When each held player may next be sent to their own spawn, in milliseconds. */
        final Map<UUID, Long> sent = new HashMap<>();
        /** How many ticks held players have waited for the landing area. */
        int landingTicks;

        Session(MinecraftServer server) {
            this.server = server;
            this.homeName = CubicSettings.homeName(cubicFolder(server));
        }

        /** The Earth's cubic world, if its level is loaded. */
        @Nullable
        ServerCubeWorld cubes() {
            class_3218 level = server.method_3847(Cubic.LEVEL);
            // null when the level is not loaded or not backed by a ServerCubeWorld.
            return level != null && CubicLevel.of(level) instanceof ServerCubeWorld cubes ? cubes : null;
        }

        /**
         * The block X and Z an arriving player looks toward, or {@code null} for none.
         */
        @Nullable
        private static int[] view(ServerCubeWorld cubes) {
            if (!(cubes.generator() instanceof EarthGenerator earth)) return null;
            Optional<EarthSpawns.Spot> spawn = spawn(cubes);
            if (spawn.isPresent()) {
                // NaN means the spawn has no stored view
                return Double.isNaN(spawn.get().viewLatitude()) ? null
                        : earth.block(spawn.get().viewLatitude(), spawn.get().viewLongitude());
            }
            EarthSettings home = earth.settings();
            // Without a join spawn, the nearest known place's view is used, else the home point
            // itself.
            return EarthPlaces.near(home.latitude(), home.longitude())
                .map(place -> earth.block(place.viewLatitude(), place.viewLongitude()))
                .orElseGet(() -> earth.block(home.latitude(), home.longitude()));
        }

        /** The Earth's join spawn, where one is set. */
        private static Optional<EarthSpawns.Spot> spawn(ServerCubeWorld cubes) {
            return cubes.level() instanceof class_3218 level
                ? EarthSpawns.of(level.method_8503()).spawn()
                : Optional.empty();
        }

        /**
         * The block column a joining player is sent to: the join spawn where one is set,
         * otherwise the generator's arrival.
         */
        private static int[] start(ServerCubeWorld cubes) {
            Optional<EarthSpawns.Spot> spawn = spawn(cubes);
            // The join spawn is used only with an Earth generator; any other generator gives its
            // own arrival.
            if (spawn.isPresent() && cubes.generator() instanceof EarthGenerator earth) {
                return earth.block(spawn.get().latitude(), spawn.get().longitude());
            }
            return cubes.generator().arrival();
        }

        /** The Earth's spawn has moved: prepare the landing anew. */
        void moved() {
            // Resetting preparing to null lets the next tick start a new generation for the new
            // spawn, and the increment of round makes any task still running for the old spawn
            // discard its result.
            ready = false;
            preparing = null;
            landing = null;
            landingTicks = 0;
            retryAt = 0;
            round++;
        }

        /** The name of the place players arrive at. */
        String place() {
            // Names are tried in order: the join spawn's label, the name pinned at creation, the
            // nearest known place, then the home's coordinates to four decimals, as in "35.6586,
            // 139.7454". Empty only when none of these is available.
            var spawnCubes = cubes();
            if (spawnCubes != null) {
                Optional<EarthSpawns.Spot> spawn = spawn(spawnCubes);
                if (spawn.isPresent()) return spawn.get().label();
            }
            if (!homeName.isEmpty()) return homeName;
            ServerCubeWorld cubes = cubes();
            if (cubes != null && cubes.generator() instanceof EarthGenerator earth) {
                EarthSettings home = earth.settings();
                return EarthPlaces.near(home.latitude(), home.longitude())
                    .map(EarthPlaces.Place::label)
                    .orElse(String.format(Locale.ROOT, "%.4f, %.4f", home.latitude(), home.longitude()));
            }
            return "";
        }

        void check(class_3222 player) {
            if (player.method_37908().method_27983() != class_1937.field_25179) return;
            // firstWait is reset only when the hold goes from empty to occupied, so the seconds
            // shown count from the first player of the current batch. A repeated check keeps the
            // player's original place in the ordered set.
            if (waiting.isEmpty()) firstWait = class_156.method_658();
            waiting.add(player.method_5667());
        }

        void forget(UUID player) {
            waiting.remove(player);
            sent.remove(player);
            status.forget(player);
        }

        void tick() {
            long now = class_156.method_658();
            ServerCubeWorld cubes = cubes();
            if (cubes == null) return;

            if (!ready) prepare(cubes, now);

            // Once a second, tell the players in cubic levels how the Earth is doing.
            if (now - lastSample >= 1000 && cubes.generator() instanceof EarthGenerator) {
                // lastSample starts at 0, so the first tick with an Earth generator samples at
                // once. Held players are skipped since they get the waiting payload below.
                lastSample = now;
                status.sample(now);
                List<class_3222> told = new ArrayList<>();
                for (class_3222 player : server.method_3760().method_14571()) {
                    if (waiting.contains(player.method_5667())) continue;
                    if (!Cubic.isCubic(player.method_37908().method_27983())) continue;
                    told.add(player);
                }
                byte problem = status.unreachable() ? (byte) 1 : (byte) 0;
                for (class_3222 player : told) {
                    // The flag is whether cubes.far() reports more than zero waiting for this
                    // player.
                    status.send(player, status.playing(problem, cubes.far().waiting(player.method_5667())
                        > 0), now);
                }
            }

            if (waiting.isEmpty()) return;
            // Iterate over a copy because entries are removed from waiting inside the loop.
            for (UUID id : List.copyOf(waiting)) {
                class_3222 player = server.method_3760().method_14602(id);
                // A player who left or is no longer in the overworld drops out of the hold; flight
                // is restored only if they are still online.
                if (player == null || player.method_37908().method_27983() != class_1937.field_25179) {
                    waiting.remove(id);
                    sent.remove(id);
                    if (player != null) release(player);
                    continue;
                }
                // A player with their own spawn on the Earth is held and sent there,
                // at most once every 30 seconds.
                Optional<EarthSpawns.Spot> own = EarthSpawns.of(server).personal(player);
                if (own.isPresent()) {
                    hold(player);
                    // A missing entry reads as 0, so the first send is immediate; after a send at
                    // 100,000 ms the next may go at 130,000 ms. The player stays held between
                    // sends.
                    if (now >= sent.getOrDefault(id, 0L)) {
                        sent.put(id, now + 30_000);
                        EarthSpawns.Spot spot = own.get();
                        CubicEvents.travel(server.method_3739().method_9217(), player,
                            spot.latitude(), spot.longitude(), spot.viewLatitude(), spot.viewLongitude());
                    }
                    // Seconds waited are whole seconds since firstWait: 12,700 ms gives 12.
                    status.send(player, status.payload((byte) 1, (byte) 0,
                        (int) ((now - firstWait) / 1000L), own.get().label()), now);
                    continue;
                }
                // Held until generation has finished and the area around the landing is ready or
                // patience has run out.
                if (!ready || !landingLoaded(cubes)) {
                    hold(player);
                    byte problem;
                    // 2 is sent only in offline mode with a retry pending; otherwise 1 when the
                    // status judges the Earth unreachable, else 0.
                    if (EarthStatus.offlineMode() && retryAt > 0) {
                        problem = (byte) 2;
                    } else {
                        problem = status.unreachable() ? (byte) 1 : (byte) 0;
                    }
                    status.send(player, status.payload((byte) 1, problem,
                        (int) ((now - firstWait) / 1000L), place()), now);
                    continue;
                }
                // Removed before arriving, so a held player is moved and welcomed only once.
                waiting.remove(id);
                arrive(player, cubes);
            }
        }

        /**
         * Whether the area around the landing is ready, or there is no landing, or the
         * wait for it has run out of patience.
         */
        private boolean landingLoaded(ServerCubeWorld cubes) {
            // landing is read once into a local because the generation task writes it from another
            // thread, so the null check and the use see the same array.
            int[] spot = landing;
            if (spot == null || landingTicks >= LANDING_PATIENCE) return true;
            // wait around the ground or the water surface, whichever is higher
            CubeGenerator generator = cubes.generator();
            int land = Math.max(generator.surfaceY(spot[0], spot[1]),
                generator.waterY(spot[0], spot[1]));
            if (cubes.readyAround(new class_2338(spot[0], land, spot[1]))) return true;
            // The counter grows by one on each unsuccessful check, and every held player is
            // checked each tick. So the patience is a count of checks rather than of server ticks;
            // moved() resets it.
            landingTicks++;
            return false;
        }

        private void prepare(ServerCubeWorld cubes, long now) {
            if (preparing == null) {
                if (now < retryAt) return;
                CubeGenerator generator = cubes.generator();
                // start and view are read on the server thread before the task is launched, since
                // both look up the join spawn from the server; the task only receives the
                // resulting columns.
                int[] home = start(cubes);
                int[] view = view(cubes);
                // The round is captured here and checked inside the task. If the home moves while
                // generation runs, moved() increments round and the finished task leaves landing
                // alone. The abandoned future is never cancelled; it only loses its right to
                // write.
                int asked = round;
                preparing = CompletableFuture.runAsync(() -> {
                    generator.prepareNear(home[0], home[1]);
                    generator.surfaceY(home[0], home[1]);
                    var found = CubicEvents.landing(cubes, home, view);
                    // only if the home has not moved meanwhile
                    if (asked == round) landing = found;
                }, class_156.method_27958());
            } else if (preparing.isDone()) {
                // A failed generation is only logged through exceptionally. The future is dropped,
                // ready stays false, and prepare starts a new task once retryAt passes: a failure
                // seen at 60,000 ms retries at 65,000 ms. The status is also marked suspect.
                if (preparing.isCompletedExceptionally()) {
                    // log the failure and retry in five seconds
                    preparing.exceptionally(failure -> {
                        LordaLixMod.LOGGER.warn("The Earth's home area is not available yet: {}", failure.toString());
                        return null;
                    });
                    preparing = null;
                    retryAt = now + 5_000;
                    status.suspect(now);
                } else {
                    // ready is set even if the task found no landing; landingLoaded then lets
                    // players through at once and arrive falls back to the arrival near the view.
                    ready = true;
                }
            }
        }

        private void hold(class_3222 player) {
            // Flight is granted only where the player lacks it, and only those players are
            // recorded in floating, so release never takes flight from a player who already had
            // it.
            if (!player.method_31549().field_7478) {
                player.method_31549().field_7478 = true;
                player.method_7355();
                floating.add(player.method_5667());
            }
            // The player is teleported back only after drifting past the threshold, not on every
            // tick; yaw and pitch are kept.
            if (player.method_19538().method_1025(HOLD) > 4.0) {
                player.method_14251(player.method_51469(), HOLD.field_1352, HOLD.field_1351, HOLD.field_1350,
                    player.method_36454(), player.method_36455());
            }
            // stop all motion and forget any fall
            player.method_18799(class_243.field_1353);
            player.method_38785();
        }

        void release(class_3222 player) {
            // Does nothing for players this session did not make fly; for the others the abilities
            // are put back and updated as in hold.
            if (!floating.remove(player.method_5667())) return;
            player.field_13974.method_14257().method_8382(player.method_31549());
            player.method_7355();
        }

        private void arrive(class_3222 player, ServerCubeWorld cubes) {
            release(player);
            int[] view = view(cubes);
            // Read once from the volatile field, as in landingLoaded.
            int[] found = landing;
            class_243 spot = found != null
                ? CubicEvents.arrivalAt(cubes, found)
                : CubicEvents.arrival(cubes, view);
            class_3218 level = server.method_3847(Cubic.LEVEL);
            player.method_14251(level, spot.field_1352, spot.field_1351, spot.field_1350,
                CubicEvents.lookOut(cubes, spot, CubicEvents.facing(spot, view, player.method_36454())), 0);
            player.method_38785();
            // clear the waiting status
            status.send(player, status.payload((byte) 0, (byte) 0,
                0, ""), class_156.method_658());

            // Players already tagged only get the bonus chest. The tag is added before the
            // messages, so the welcome goes out once per player.
            if (player.method_5752().contains(WELCOMED)) {
                EarthBasics.bonusChest(level, cubicFolder(server), spot, player);
                return;
            }
            player.method_5780(WELCOMED);
            String place = place();
            player.method_43496(class_2561.method_43470("Welcome to the Earth"
                + (place.isEmpty() ? "." : ": " + place + ".")).method_27692(class_124.field_1060));
            player.method_43496(class_2561.method_43470("Explore the real world at true scale. Travel with ")
                .method_10852(command("/earth visit <place>", "/earth visit "))
                .method_10852(class_2561.method_43470(" or "))
                .method_10852(command("/earth goto <latitude> <longitude>", "/earth goto "))
                .method_10852(class_2561.method_43470("; "))
                .method_10852(command("/earth places", "/earth places"))
                .method_10852(class_2561.method_43470(" lists famous spots.")));
            String credits = cubes.generator().credits();
            if (!credits.isEmpty()) {
                player.method_43496(class_2561.method_43470(credits).method_27692(class_124.field_1063));
            }
            // The link runs /earth start directly.
            if (EarthCommands.mayChooseStart(player)) {
                player.method_43496(class_2561.method_43470("You can choose where you start, once: ")
                    .method_10852(class_2561.method_43470("[Choose on the map]").method_27694(
                        style -> style.method_10977(class_124.field_1075)
                            .method_10958(new class_2558(
                                class_2558.class_2559.field_11750, "/earth start"))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470("Opens the globe"))))));
            }
            EarthBasics.bonusChest(level, cubicFolder(server), spot, player);
        }
    }

    /**
     * A click fills the chat with the suggestion instead of running it, so the player can finish
     * the arguments.
     */
    private static class_2561 command(String text, String suggestion) {
        return class_2561.method_43470(text).method_27694(style -> style
            .method_10977(class_124.field_1075)
            .method_10958(new class_2558(class_2558.class_2559.field_11745, suggestion))
            .method_10949(new class_2568(class_2568.class_5247.field_24342,
                class_2561.method_43470("Click to type it"))));
    }

    /** Register the Earth's commands under /earth. */
    public static void commands(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("earth");
        root.then(class_2170.method_9247("visit").requires(EarthWorlds::mayTravel)
            .then(class_2170.method_9244("place", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> class_2172.method_9264(
                    EarthPlaces.all().stream().map(EarthPlaces.Place::id), builder))
                .executes(ctx -> visit(ctx.getSource(),
                    StringArgumentType.getString(ctx, "place")))));
        root.then(class_2170.method_9247("find")
            .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                .executes(ctx -> find(ctx.getSource(),
                    StringArgumentType.getString(ctx, "name")))));
        // Brigadier rejects a latitude outside -80 to 80 or a longitude outside -180 to 180 before
        // executes runs.
        root.then(class_2170.method_9247("goto").requires(EarthWorlds::mayTravel)
            .then(class_2170.method_9244("latitude", DoubleArgumentType.doubleArg(-80, 80))
                .then(class_2170.method_9244("longitude", DoubleArgumentType.doubleArg(-180, 180))
                    .executes(ctx -> {
                        double latitude = DoubleArgumentType.getDouble(ctx, "latitude");
                        double longitude = DoubleArgumentType.getDouble(ctx, "longitude");
                        // Travel happens only if the charge succeeds. The variant naming another
                        // player needs permission level 2 and is not charged.
                        if (!EarthRules.pay(ctx.getSource(), ctx.getSource().method_9207(),
                                latitude, longitude)) {
                            return 0;
                        }
                        return CubicEvents.travel(ctx.getSource(), latitude, longitude);
                    })
                    .then(class_2170.method_9244("player", class_2186.method_9305())
                        .requires(source -> source.method_9259(2))
                        .executes(ctx -> CubicEvents.travel(ctx.getSource(),
                            class_2186.method_9315(ctx, "player"),
                            DoubleArgumentType.getDouble(ctx, "latitude"),
                            DoubleArgumentType.getDouble(ctx, "longitude")))))));
        root.then(class_2170.method_9247("map").requires(EarthMap::mayUse)
            .executes(ctx -> EarthMap.open(ctx.getSource())));
        EarthCommands.register(root);
        EarthCompass.register(root);
        EarthTeleports.register(root);
        EarthRace.register(root);
        EarthGuess.register(root);
        EarthPostcard.register(root);
        EarthAdmin.register(root);
        EarthToggles.register(root);
        root.then(class_2170.method_9247("where").executes(ctx -> where(ctx.getSource())));
        root.then(class_2170.method_9247("bug")
            .executes(ctx -> BugReporting.file(ctx.getSource(), ""))
            .then(class_2170.method_9244("what", StringArgumentType.greedyString())
                .executes(ctx -> BugReporting.file(ctx.getSource(),
                    StringArgumentType.getString(ctx, "what")))));
        root.then(class_2170.method_9247("places").executes(ctx -> places(ctx.getSource())));
        dispatcher.register(root);
    }

    /** Whether the source may travel on the Earth at will: by rank, for everyone, or as the host. */
    static boolean mayTravel(class_2168 source) {
        // Permission level 2, or the config setting, lets anyone travel; otherwise only the player
        // hosting the server may.
        if (source.method_9259(2) || EarthConfig.ANYONE_CAN_TRAVEL.get()) return true;
        class_3222 player = source.method_44023();
        return player != null && source.method_9211().method_19466(player.method_7334());
    }

    private static int visit(class_2168 source, String query) throws CommandSyntaxException {
        Optional<EarthPlaces.Place> place = EarthPlaces.find(query);
        if (place.isPresent()) {
            if (!EarthRules.pay(source, source.method_9207(), place.get().latitude(), place.get().longitude())) {
                return 0;
            }
            source.method_9226(() -> class_2561.method_43470("Traveling to "
                + place.get().label() + ".").method_27692(class_124.field_1060), false);
            return CubicEvents.travel(source, source.method_9207(),
                place.get().latitude(), place.get().longitude(),
                place.get().viewLatitude(), place.get().viewLongitude());
        }
        // When no famous place matches, only the first town match is used.
        List<EarthTowns.Town> towns = EarthTowns.search(query, 1);
        if (towns.isEmpty()) {
            source.method_9213(class_2561.method_43470("No place called '" + query
                + "'. Try /earth find <name>, /earth places, or /earth goto <latitude> <longitude>."));
            return 0;
        }
        EarthTowns.Town town = towns.get(0);
        if (!EarthRules.pay(source, source.method_9207(), town.latitude(), town.longitude())) {
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Traveling to where " + town.label()
            + " is. The Earth here is wild land, so there is no town.")
            .method_27692(class_124.field_1060), false);
        return CubicEvents.travel(source, town.latitude(), town.longitude());
    }

    /** List the places and towns matching a name, each clickable when travel is allowed. */
    private static int find(class_2168 source, String query) {
        List<class_2561> lines = new ArrayList<>();
        boolean travel = mayTravel(source);
        EarthPlaces.find(query).ifPresent(place -> lines.add(found(
            place.label(), place.latitude(), place.longitude(), travel)));
        // The famous place, if any, is listed before up to eight towns.
        for (EarthTowns.Town town : EarthTowns.search(query, 8)) {
            lines.add(found(town.label(), town.latitude(), town.longitude(), travel));
        }
        if (lines.isEmpty()) {
            source.method_9213(class_2561.method_43470("No place called '" + query
                + "'. Towns of 1,000 people or more are listed; add a state or country after a comma to narrow it."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Places called '"
            + query + "':").method_27692(class_124.field_1065), false);
        for (class_2561 line : lines) source.method_9226(() -> line, false);
        // Returns how many lines were listed.
        return lines.size();
    }

    private static class_2561 found(String label, double latitude, double longitude, boolean travel) {
        // Locale.ROOT keeps a dot as the decimal separator, so the same string works as the click
        // command's arguments, as in "/earth goto 48.858 2.294". The traveller gets the
        // three-decimal value, not the stored one.
        String spot = String.format(Locale.ROOT, "%.3f %.3f", latitude, longitude);
        class_5250 line = class_2561.method_43470("  " + label + " ")
            .method_10852(class_2561.method_43470("(" + spot + ")")
                .method_27692(class_124.field_1080));
        if (!travel) return line;
        return line.method_27694(style -> style
            .method_10958(new class_2558(class_2558.class_2559.field_11750, "/earth goto " + spot))
            .method_10949(new class_2568(class_2568.class_5247.field_24342,
                class_2561.method_43470("Click to travel here"))));
    }

    /** Send {@code player} to the Earth's spawn: the landing where it is ready, else the join spawn or arrival. */
    static int toSpawn(class_2168 source, class_3222 player) {
        class_3218 level = source.method_9211().method_3847(Cubic.LEVEL);
        if (level == null || !(CubicLevel.of(level) instanceof ServerCubeWorld cubes)) {
            source.method_9213(class_2561.method_43470("This world has no Earth."));
            return 0;
        }
        Session session = EarthWorlds.session;
        // The landing is used only once its generation is marked ready, and only from the current
        // session.
        int[] found = session != null && session.ready ? session.landing : null;
        // without a ready landing, the join spawn is travelled to
        Optional<EarthSpawns.Spot> spawn = Session.spawn(cubes);
        // Without a ready landing a set join spawn wins; with neither, the player goes to the
        // arrival near the view.
        if (found == null && spawn.isPresent()) {
            return CubicEvents.travel(source, player,
                spawn.get().latitude(), spawn.get().longitude(),
                spawn.get().viewLatitude(), spawn.get().viewLongitude());
        }
        int[] view = Session.view(cubes);
        class_243 spot = found != null
            ? CubicEvents.arrivalAt(cubes, found)
            : CubicEvents.arrival(cubes, view);
        player.method_14251(level, spot.field_1352, spot.field_1351, spot.field_1350,
            CubicEvents.lookOut(cubes, spot, CubicEvents.facing(spot, view, player.method_36454())), 0);
        // When players send themselves, the result of where is returned. The teleport has already
        // happened, so a failure there still counts as success.
        if (source.method_44023() == player) {
            try {
                return CubicEvents.where(source);
            } catch (CommandSyntaxException notAPlayer) {
                return 1;
            }
        }
        source.method_9226(() -> class_2561.method_43470("Sent " + player.method_7334().getName()
            + " to the server spawn."), true);
        return 1;
    }

    /** The Earth's spawn has moved: prepare the landing anew. */
    static void spawnMoved() {
        Session session = EarthWorlds.session;
        if (session != null) session.moved();
    }

    private static int where(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // where is refused while a guess round is on, since it would give the answer away.
        if (EarthGuess.playing(player)) {
            source.method_9213(class_2561.method_43470("Nice try! Make your guess with /earth guess."));
            return 0;
        }
        int result = CubicEvents.where(source);
        String country = EarthRules.country(player);
        // The country is added only after where succeeded and when the rules name one.
        if (result > 0 && !country.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("In " + country + "."), false);
        }
        return result;
    }

    private static int places(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("Famous places (click one to travel there):")
            .method_27692(class_124.field_1060), false);
        for (EarthPlaces.Place place : EarthPlaces.all()) {
            String coordinates = String.format(Locale.ROOT, "%.4f, %.4f",
                place.latitude(), place.longitude());
            class_2561 line = class_2561.method_43470("  " + place.label())
                .method_27694(style -> style
                    .method_10977(class_124.field_1075)
                    .method_10958(new class_2558(
                        class_2558.class_2559.field_11750, "/earth visit " + place.id()))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470(coordinates))));
            source.method_9226(() -> line, false);
        }
        // Returns how many places were listed.
        return EarthPlaces.all().size();
    }
}
