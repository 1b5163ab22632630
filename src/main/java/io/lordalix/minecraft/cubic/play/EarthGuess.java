/*
 * Runs a shared guessing game through the /earth guess subcommands. An op starts a round: a random
 * land spot is searched for on another executor, then on the server thread each requested player
 * still present is sent there and the round is stored. Players guess coordinates once. Each guess
 * is told its distance and points right away, but points are added to the running totals only at
 * reveal. A round is revealed when every listed online player has guessed, when an op ends it,
 * when second() sees five minutes pass, or through end(). Totals and names outlive rounds until
 * stopped() clears them.
 */
package io.lordalix.minecraft.cubic.play;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.platform.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

/**
 * Where on Earth: players are sent to a random land spot and guess its
 * coordinates; closer guesses score more points, and the end of a round ranks
 * everyone by distance.
 */
final class EarthGuess {

    /**
     * Five minutes in milliseconds, the length the players are told.
     */
    private static final long ROUND = 5 * 60 * 1_000L;

    /**
     * players is fixed when the round is created, and guesses keeps insertion order keyed by
     * player id.
     */
    private static final class Round {
        final EarthSpawns.Spot answer;
        final List<UUID> players;
        final Map<UUID, double[]> guesses = new LinkedHashMap<>();
        /**
         * The clock starts when the Round is built, after the spot was found and players sent, not
         * when the command ran.
         */
        final long started = class_156.method_658();

        Round(EarthSpawns.Spot answer, List<UUID> players) {
            this.answer = answer;
            this.players = players;
        }
    }

    /**
     * No round and a running search are kept apart: searching covers the gap before round is set,
     * and together they stop a second start.
     */
    @Nullable
    private static Round round;
    private static boolean searching;
    /**
     * TOTALS sums points over all rounds. NAMES keeps profile names so results and scores can show
     * players who have since left.
     */
    private static final Map<UUID, Integer> TOTALS = new HashMap<>();
    private static final Map<UUID, String> NAMES = new HashMap<>();

    private EarthGuess() {
    }

    static void register(LiteralArgumentBuilder<class_2168> root) {
        // The whole subtree needs the config switch. A bare "guess" opens the globe, latitude and
        // longitude submit a guess, and start and end need op.
        root.then(class_2170.method_9247("guess").requires(source -> EarthConfig.WHERE_ON_EARTH.get())
                .executes(context -> open(context.getSource()))
                .then(class_2170.method_9244("latitude", DoubleArgumentType.doubleArg(-90, 90))
                        .then(class_2170.method_9244("longitude", DoubleArgumentType.doubleArg(-180, 180))
                                .executes(context -> guess(context.getSource(),
                                        DoubleArgumentType.getDouble(context, "latitude"),
                                        DoubleArgumentType.getDouble(context, "longitude")))))
                .then(class_2170.method_9247("start").requires(EarthCommands::op)
                        .executes(context -> start(context.getSource(),
                                context.getSource().method_9211().method_3760().method_14571()))
                        .then(class_2170.method_9244("players", class_2186.method_9308())
                                .executes(context -> start(context.getSource(),
                                        class_2186.method_9312(context, "players")))))
                .then(class_2170.method_9247("end").requires(EarthCommands::op)
                        .executes(context -> {
                            // Ending with no round is an error with result 0.
                            if (round == null) {
                                context.getSource().method_9213(class_2561.method_43470("No round is on."));
                                return 0;
                            }
                            reveal(context.getSource().method_9211());
                            return 1;
                        }))
                .then(class_2170.method_9247("scores").executes(context -> scores(context.getSource()))));
    }

    /**
     * True only for listed players who have not guessed yet. EarthExplorer.step uses this to stop
     * tracking travel while a player is in the round.
     */
    static boolean playing(class_3222 player) {
        Round current = round;
        return current != null && current.players.contains(player.method_5667())
                && !current.guesses.containsKey(player.method_5667());
    }

    private static int start(class_2168 source, Collection<class_3222> players) {
        // searching also blocks a start while an earlier search is still running.
        if (round != null || searching) {
            source.method_9213(class_2561.method_43470("A round is already on; /earth guess end finishes it."));
            return 0;
        }
        EarthGenerator earth = EarthCommands.earth(source);
        if (earth == null) {
            source.method_9213(class_2561.method_43470("This world has no Earth."));
            return 0;
        }
        // The players are copied now, so later changes to the given collection don't reach the
        // callback.
        List<class_3222> playing = List.copyOf(players);
        if (playing.isEmpty()) {
            source.method_9213(class_2561.method_43470("Nobody to play."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Finding a spot for the round...")
                .method_27692(class_124.field_1080), false);
        MinecraftServer server = source.method_9211();
        // searching is set before the search begins and cleared in the callback whatever the
        // outcome.
        searching = true;
        // randomLand runs on the executor passed here. Its result or failure is handed back
        // through server.execute, so round, searching and NAMES are changed on the server thread.
        CompletableFuture
                .supplyAsync(() -> EarthCommands.randomLand(server, earth, class_5819.method_43047(), null, 0.0),
                        class_156.method_27958())
                .whenComplete((spot, failure) -> server.execute(() -> {
                    searching = false;
                    // A null spot means no land was found. Only a thrown failure is logged.
                    if (failure != null || spot == null) {
                        source.method_9213(class_2561.method_43470("Could not find a spot for the round. "
                                + "Try again in a minute."));
                        if (failure != null) {
                            LordaLixMod.LOGGER.warn("Where on Earth round: {}", failure.toString());
                        }
                        return;
                    }
                    List<UUID> ids = new ArrayList<>();
                    class_2168 quiet = server.method_3739().method_9217();
                    for (class_3222 player : playing) {
                        // Skipped players get no id in the round, so they are never waited for or
                        // sent results.
                        if (player.method_31481()) {
                            continue;
                        }
                        ids.add(player.method_5667());
                        // The name is stored now, so reveal() and scores() can show it after the
                        // player leaves.
                        NAMES.put(player.method_5667(), player.method_7334().getName());
                        EarthCommands.wander(quiet, player, spot);
                        player.method_43496(class_2561.method_43470("Where on Earth? You're off to a random spot. "
                                        + "Look around, then ")
                                .method_10852(class_2561.method_43470("[Make your guess]")
                                        .method_27694(style -> style.method_10977(class_124.field_1075)
                                                .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                                        "/earth guess"))
                                                .method_10949(new class_2568(
                                                        class_2568.class_5247.field_24342,
                                                        class_2561.method_43470("Opens the globe")))))
                                .method_10852(class_2561.method_43470(". Five minutes."))
                                .method_27692(class_124.field_1065));
                    }
                    // round is set only after every player has been sent, so playing() stays false
                    // until then.
                    round = new Round(spot, ids);
                }));
        // This counts every requested player, since the search has not finished yet and skipped
        // players are not known.
        return playing.size();
    }

    private static int open(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        if (!playing(player)) {
            source.method_9213(class_2561.method_43470("You're not in a Where on Earth round."));
            return 0;
        }
        Platform.INSTANCE.sendToPlayer(player,
                new EarthMap.Payload((byte) 5, Double.NaN, Double.NaN));
        return 1;
    }

    private static int guess(class_2168 source, double latitude, double longitude)
            throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        Round current = round;
        // playing() is false once a player has guessed, so a guess cannot be changed.
        if (current == null || !playing(player)) {
            source.method_9213(class_2561.method_43470("You're not in a Where on Earth round, or you've guessed."));
            return 0;
        }
        // The guess is stored before the all-guessed check below, so this player already counts as
        // done.
        current.guesses.put(player.method_5667(), new double[] {latitude, longitude});
        // This distance only feeds the reply. The totals change in reveal().
        double km = EarthRules.kilometers(latitude, longitude,
                current.answer.latitude(), current.answer.longitude());
        source.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT,
                        "Guess in: %,.0f km off, %d points. Wait for the others.", km, points(km)))
                .method_27692(class_124.field_1060), false);
        // Ends early once every listed player still online has guessed, so players who have left
        // are not waited for and their guesses do not count for those still playing.
        if (current.players.stream()
                .filter(id -> source.method_9211().method_3760().method_14602(id) != null)
                .allMatch(current.guesses::containsKey)) {
            // reveal() clears round, so any guess after this is rejected.
            reveal(source.method_9211());
        }
        return 1;
    }

    /** Five thousand at the spot, falling by a factor of e every two thousand kilometres. */
    static int points(double km) {
        // For example, 0 km gives 5000, 2000 km gives 5000/e ≈ 1839, and 10000 km gives 5000·e⁻⁵ ≈
        // 33.7, which rounds to 34.
        return (int) Math.round(5_000 * Math.exp(-km / 2_000.0));
    }

    private static void reveal(MinecraftServer server) {
        Round current = round;
        if (current == null) {
            return;
        }
        // round is cleared before anything else, so a later end or time-out finds nothing and each
        // round is revealed once.
        round = null;
        EarthSpawns.Spot answer = current.answer;
        // Null when the borders failed to load or the spot lies outside every country, and then
        // the country part of the line is left out.
        EarthCountries.Country country = EarthCountries.at(answer.latitude(), answer.longitude());
        List<Map.Entry<UUID, double[]>> ranked = new ArrayList<>(current.guesses.entrySet());
        // Nearest first. List.sort is stable, so equal distances keep the order the guesses came
        // in.
        ranked.sort((x, y) -> Double.compare(
                distance(x.getValue(), answer), distance(y.getValue(), answer)));
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(String.format(Locale.ROOT, "The spot was %s(%.4f, %.4f).",
                country == null ? "" : "in " + country.name() + " ",
                answer.latitude(), answer.longitude())).method_27692(class_124.field_1065));
        int place = 1;
        for (Map.Entry<UUID, double[]> entry : ranked) {
            double km = distance(entry.getValue(), answer);
            int points = points(km);
            // Only players who guessed gain points. The rest get no entry in TOTALS from this
            // round.
            TOTALS.merge(entry.getKey(), points, Integer::sum);
            // place counts from 1 in ranked order, with "?" when no name was stored.
            lines.add(class_2561.method_43470(String.format(Locale.ROOT, "  %d. %s: %,.0f km, %d points",
                    place++, NAMES.getOrDefault(entry.getKey(), "?"), km, points)));
        }
        if (ranked.isEmpty()) {
            lines.add(class_2561.method_43470("  Nobody guessed."));
        }
        // Results go only to the round's players who are online now.
        for (UUID id : current.players) {
            class_3222 player = server.method_3760().method_14602(id);
            if (player != null) {
                for (class_2561 line : lines) {
                    player.method_43496(line);
                }
            }
        }
    }

    private static double distance(double[] guess, EarthSpawns.Spot answer) {
        return EarthRules.kilometers(guess[0], guess[1], answer.latitude(), answer.longitude());
    }

    /**
     * Totals are listed highest first, and the result is the number of players with a total.
     */
    private static int scores(class_2168 source) {
        if (TOTALS.isEmpty()) {
            source.method_9213(class_2561.method_43470("No rounds played yet."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Where on Earth points:")
                .method_27692(class_124.field_1065), false);
        TOTALS.entrySet().stream()
                .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
                .forEach(entry -> source.method_9226(() -> class_2561.method_43470("  "
                        + NAMES.getOrDefault(entry.getKey(), "?") + ": " + entry.getValue()), false));
        return TOTALS.size();
    }

    /**
     * The round is revealed on the first call after ROUND has passed, so how exact the timing is
     * depends on how often this is called.
     */
    static void second(MinecraftServer server) {
        Round current = round;
        if (current != null && class_156.method_658() - current.started > ROUND) {
            reveal(server);
        }
    }

    /** Reveals the round in progress, if there is one. */
    static void end(MinecraftServer server) {
        if (round != null) {
            reveal(server);
        }
    }

    /**
     * Drops the round without revealing it and wipes all totals and names.
     */
    static void stopped() {
        round = null;
        searching = false;
        TOTALS.clear();
        NAMES.clear();
    }
}
