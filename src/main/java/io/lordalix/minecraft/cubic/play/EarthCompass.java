package io.lordalix.minecraft.cubic.play;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.lordalix.geography.GeoPoint;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.platform.Platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2759;
import net.minecraft.class_3222;
import net.minecraft.class_4208;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9291;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/** The Earth compass: a vanilla compass, held or carried, has its needle aimed at a {@link EarthSpawns spawn spot}, another player, your own home or back at your spawn. */
public final class EarthCompass {

    /** The tag a compass's target rides in. */
    public static final String TAG = "lordalix_compass";
    /** Kilometres: how close counts as being there. */
    public static final double THERE = 0.02;

    /** Tracker moves smaller than this many blocks are ignored: it stays steady instead of twitching after a moving player. */
    private static final double FOLLOW_STEP = 8;
    /** Players within this many blocks, horizontally and vertically, found each other. */
    private static final double CAUGHT_UP = 16;
    /** The players whose guess was live last second, so a guess that ends switches their map back on. */
    private static final Set<UUID> QUIET = new HashSet<>();

    private EarthCompass() {
    }

    /** {@code /earth compass}: point it at a spot, another player, your own home or back at your spawn. */
    static void register(LiteralArgumentBuilder<class_2168> root) {
        var compass = class_2170.method_9247("compass")
                .requires(EarthCompass::allowed)
                .executes(context -> show(context.getSource()));
        EarthCommands.spots(compass, spot -> context -> point(context.getSource(), spot.apply(context)));
        compass.then(class_2170.method_9247("player")
                .then(class_2170.method_9244("player", class_2186.method_9305())
                        .executes(context -> follow(context.getSource(), class_2186.method_9315(context, "player")))));
        compass.then(class_2170.method_9247("home").executes(context -> home(context.getSource())));
        compass.then(class_2170.method_9247("spawn").executes(context -> spawn(context.getSource())));
        root.then(compass);
    }

    /** Players only, and unless the survival map is on, operators only. */
    static boolean allowed(class_2168 source) {
        // Non-players are always refused. Players also need permission level 2 unless the survival
        // map is on.
        return source.method_44023() != null
                && (EarthConfig.SURVIVAL_MAP.get() || source.method_9259(2));
    }

    private static int point(class_2168 source, EarthSpawns.Spot spot) throws CommandSyntaxException {
        var player = source.method_9207();
        // An unnamed spot borrows the nearest place's label. If there is none, the empty name
        // makes label() fall back to coordinates.
        var name = spot.name().isEmpty()
                ? EarthPlaces.near(spot.latitude(), spot.longitude()).map(EarthPlaces.Place::label).orElse("")
                : spot.name();
        return aim(source, player, spot.latitude(), spot.longitude(), name, null);
    }

    /** Aims it at another player and keeps it there: the needle retargets as they walk. */
    private static int follow(class_2168 source, class_3222 other) throws CommandSyntaxException {
        var player = source.method_9207();
        // Aiming at yourself is refused before any other check.
        if (other == player) {
            source.method_9213(class_2561.method_43470("That's you."));
            return 0;
        }
        if (!EarthConfig.SHOW_PLAYERS_ON_MAP.get() && !source.method_9259(2)) {
            source.method_9213(class_2561.method_43470(
                    "This server keeps players off the map, so compasses can't follow them."));
            return 0;
        }
        var at = EarthRules.where(other);
        // A spectator counts as not being on the Earth.
        if (at == null || other.method_7325()) {
            source.method_9213(class_2561.method_43470(other.method_7334().getName() + " isn't on the Earth."));
            return 0;
        }
        var done = aim(source, player, at.latitude(), at.longitude(), other.method_7334().getName(), other.method_5667());
        if (done > 0) {
            // The followed player is told only when a compass was actually aimed.
            other.method_43496(
                    class_2561.method_43470(player.method_7334().getName() + "'s compass now follows you.")
                            .method_27692(class_124.field_1080));
        }
        return done;
    }

    /** Aims it at your home, as set with {@code /earth sethome}. */
    private static int home(class_2168 source) throws CommandSyntaxException {
        var player = source.method_9207();
        var home = EarthSpawns.of(source.method_9211()).home(player.method_5667());
        if (home.isEmpty()) {
            source.method_9213(class_2561.method_43470("You have no home yet: set one with /earth sethome."));
            return 0;
        }
        return aim(source, player, home.get().latitude(), home.get().longitude(),
                player.method_7334().getName() + "'s home", null);
    }

    /** Shared by the spot forms, {@code player} and {@code home}: takes one compass off the stack and points it. */
    private static int aim(class_2168 source, class_3222 player, double latitude, double longitude,
            String name, @Nullable UUID follows) {
        var earth = EarthRules.earth(player);
        if (earth == null) {
            source.method_9213(class_2561.method_43470("You can only point a compass on the Earth."));
            return 0;
        }
        // Compasses can't be aimed during a round, since that would reveal the answer.
        if (EarthGuess.playing(player)) {
            source.method_9213(class_2561.method_43470("Not during a Where on Earth round: make your guess with /earth guess."));
            return 0;
        }
        var compass = find(player);
        if (compass == null) {
            source.method_9213(class_2561.method_43470("Hold or carry a compass to point it."));
            return 0;
        }
        // The stack is cut down to one compass and the extras go to rest, so only one compass
        // takes the target. Line 144 puts rest back into the inventory, or drops it if there is no
        // room.
        var rest = compass.method_7971(compass.method_7947() - 1);
        set(compass, player, earth, latitude, longitude, name, follows);
        if (!rest.method_7960() && !player.method_31548().method_7394(rest)) player.method_7328(rest, false);
        var here = EarthRules.where(player);
        var said = (follows != null ? "Your compass follows " : "Your compass points to ")
                + label(name, latitude, longitude)
                + (here == null ? "" : ": " + way(here, latitude, longitude)) + ".";
        source.method_9226(() -> class_2561.method_43470(said).method_27692(class_124.field_1060), false);
        EarthExplorer.award(player, "way_finder");
        return 1;
    }

    /** Clears what this mod set on the held compass, so it points to spawn again. */
    private static int spawn(class_2168 source) throws CommandSyntaxException {
        var player = source.method_9207();
        var compass = held(player);
        if (compass == null) {
            source.method_9213(class_2561.method_43470("Hold a compass to set it back."));
            return 0;
        }
        // This clears the tracker, display name and lore, and removes only this mod's key from
        // custom data. Other custom data stays.
        compass.method_57381(class_9334.field_49614);
        compass.method_57381(class_9334.field_50239);
        compass.method_57381(class_9334.field_49632);
        class_9279.method_57452(class_9334.field_49628, compass, tags -> tags.method_10551(TAG));
        source.method_9226(() -> class_2561.method_43470("Your compass points to your spawn again.")
                .method_27692(class_124.field_1060), false);
        return 1;
    }

    /** {@code /earth compass}: an answer to whatever is in hand. */
    private static int show(class_2168 source) throws CommandSyntaxException {
        var player = source.method_9207();
        var earth = EarthRules.earth(player);
        var compass = held(player);
        // The compass check comes before the world check, so someone not holding one gets the
        // usage hint wherever they are.
        if (compass == null) {
            source.method_9213(class_2561.method_43470("Hold a compass to see where it points. Point one with "
                    + "/earth compass to, place, here, player or home, or on the map (N)."));
            return 0;
        }
        var here = EarthRules.where(player);
        if (earth == null || here == null) {
            source.method_9213(class_2561.method_43470("You can only use a compass this way on the Earth."));
            return 0;
        }
        if (EarthGuess.playing(player)) {
            source.method_9213(class_2561.method_43470("Nice try! Make your guess with /earth guess."));
            return 0;
        }
        var target = target(compass);
        GeoPoint to;
        String label;
        if (target != null) {
            to = new GeoPoint(target.method_10574("lat"), target.method_10574("lon"));
            label = label(target.method_10558("name"), to.latitude(), to.longitude());
        } else if (compass.method_57826(class_9334.field_49614)) {
            source.method_9226(() -> class_2561.method_43470("Your compass points to a lodestone."), false);
            return 1;
        } else {
            // A plain compass is described by this player's own spawn, the same point tellSpawn
            // sends them.
            to = spawnOf(player, earth);
            label = "your spawn";
        }
        var said = "Your compass points to " + label + ": "
                + way(here, to.latitude(), to.longitude()) + ".";
        source.method_9226(() -> class_2561.method_43470(said), false);
        return 1;
    }

    /** Points {@code compass} at {@code latitude, longitude} and writes the target into its custom data, name and lore. */
    private static void set(class_1799 compass, class_3222 holder, EarthGenerator earth, double latitude,
            double longitude, String name, @Nullable UUID follows) {
        retarget(compass, holder, earth, latitude, longitude);
        class_9279.method_57452(class_9334.field_49628, compass, tags -> {
            var tag = new class_2487();
            tag.method_10549("lat", latitude);
            tag.method_10549("lon", longitude);
            // An empty name is not written, so the tag holds a name only when there is one to
            // show.
            if (!name.isEmpty()) tag.method_10582("name", name);
            if (follows != null) tag.method_25927("follows", follows);
            tags.method_10566(TAG, tag);
        });
        var label = label(name, latitude, longitude);
        compass.method_57379(class_9334.field_50239,
                class_2561.method_48322("item.lordalix.compass", "Compass to %s", new Object[]{label}));
        var lore = new ArrayList<class_2561>();
        if (follows != null) {
            lore.add(class_2561.method_48322("item.lordalix.compass.follows",
                    "Follows %s while they're on the Earth", new Object[]{name}));
        } else {
            // An unnamed target already shows its coordinates in the display name, so the lore
            // repeats them only under a name.
            if (!name.isEmpty()) lore.add(class_2561.method_43470(coordinates(latitude, longitude)));
            var country = EarthCountries.at(latitude, longitude);
            if (country != null) lore.add(class_2561.method_43470(country.name()));
        }
        compass.method_57379(class_9334.field_49632, new class_9290(lore.stream()
                .<class_2561>map(line -> line.method_27661()
                        .method_27694(style -> style.method_10977(class_124.field_1080).method_10978(false)))
                .toList()));
    }

    /** Writes the tracker target, snapped to the copy nearest {@code holder} so the needle takes the short way round. */
    private static void retarget(class_1799 compass, class_3222 holder, EarthGenerator earth, double latitude, double longitude) {
        var at = nearest(earth, holder.method_23317(), latitude, longitude);
        compass.method_57379(class_9334.field_49614, new class_9291(
                Optional.of(class_4208.method_19443(holder.method_37908().method_27983(),
                        new class_2338(at[0], earth.seaLevel(), at[1]))),
                false));
    }

    /** {@code latitude, longitude} as a block, in the copy of the world nearest {@code x}. */
    private static int[] nearest(EarthGenerator earth, double x, double latitude, double longitude) {
        var at = earth.block(latitude, longitude);
        double width = earth.grid().worldWidthBlocks();
        // Shifts the target's x by whole world widths to the copy nearest x. With a width of
        // 40000, a target x of 1000 and a holder at 79000: (79000 − 1000) / 40000 = 1.95, which
        // rounds to 2, so the target becomes 81000. That is 2000 blocks from the holder instead of
        // 78000.
        var wrapped = Math.round(at[0] + Math.round((x - at[0]) / width) * width);
        // Copies beyond the world border are left alone.
        if (Math.abs(wrapped) < 30_000_000) at[0] = (int) wrapped;
        return at;
    }

    /** The held compass, else the first one carried that isn't tracking a lodestone. */
    private static @Nullable class_1799 find(class_3222 player) {
        var held = held(player);
        if (held != null) return held;
        class_1661 inventory = player.method_31548();
        for (var slot = 0; slot < inventory.method_5439(); slot++) {
            var stack = inventory.method_5438(slot);
            var tracker = stack.method_57824(class_9334.field_49614);
            // Carried compasses that track a lodestone are skipped so their lodestone isn't
            // overwritten. A held one is taken either way.
            if (stack.method_31574(class_1802.field_8251) && (tracker == null || !tracker.comp_2403())) return stack;
        }
        return null;
    }

    private static @Nullable class_1799 held(class_3222 player) {
        for (var hand : class_1268.values()) {
            if (player.method_5998(hand).method_31574(class_1802.field_8251)) return player.method_5998(hand);
        }
        return null;
    }

    /** True if the two stacks are equal-sized compasses following the same player. */
    public static boolean sameFollower(class_1799 left, class_1799 right) {
        if (!left.method_31574(class_1802.field_8251) || !right.method_31574(class_1802.field_8251)
                || left.method_7947() != right.method_7947()) return false;
        var first = target(left);
        var second = target(right);
        return first != null && second != null
                && first.method_25928("follows") && second.method_25928("follows")
                && first.method_25926("follows").equals(second.method_25926("follows"));
    }

    /** The target this mod gave {@code stack}, if it gave one. */
    public static @Nullable class_2487 target(class_1799 stack) {
        var data = stack.method_57824(class_9334.field_49628);
        if (data == null || !data.method_57450(TAG)) return null;
        var tag = data.method_57461().method_10562(TAG);
        // A tag missing either lat or lon counts as no target at all.
        return tag.method_10545("lat") && tag.method_10545("lon") ? tag : null;
    }

    /** Where a compass points, as people say it: its name, or the coordinates it came from. */
    public static String label(String name, double latitude, double longitude) {
        return name.isEmpty() ? coordinates(latitude, longitude) : name;
    }

    /** A degree pair, like "45.4408° N, 12.3155° E". */
    public static String coordinates(double latitude, double longitude) {
        // Locale.ROOT keeps the decimal point a dot whatever the server locale. Zero, and values
        // too small to show, print as 0.0000, with negatives still marked S or W.
        return String.format(Locale.ROOT, "%.4f° %s, %.4f° %s",
                Math.abs(latitude), latitude < 0 ? "S" : "N",
                Math.abs(longitude), longitude < 0 ? "W" : "E");
    }

    /** "you're there" within {@link #THERE} kilometres, else "3,412 km SE": how far, and which way. */
    private static String way(GeoPoint here, double latitude, double longitude) {
        var km = EarthRules.kilometers(here.latitude(), here.longitude(), latitude, longitude);
        // THERE is 0.02 km, so anything within 20 m reads as "you're there".
        if (km < THERE) return "you're there";
        return distance(km) + " " + EarthRules.heading(here.latitude(), here.longitude(), latitude, longitude);
    }

    /** Rounded for reading: "412 m", "3.4 km" or "3,412 km". */
    public static String distance(double km) {
        // The thresholds sit half a unit below the next format so rounding never prints "1,000 m"
        // or "100.0 km". For example, 0.9996 km prints "1.0 km" and 99.96 km prints "100 km".
        if (km < 0.99950) return String.format(Locale.ROOT, "%,d m", Math.round(km * 1_000));
        if (km < 99.950) return String.format(Locale.ROOT, "%.1f km", km);
        return String.format(Locale.ROOT, "%,d km", Math.round(km));
    }

    /** {@code player}'s spawn: their own point, else the server's spawn spot, else the one in the generator's settings. */
    static GeoPoint spawnOf(class_3222 player, EarthGenerator earth) {
        var spawns = EarthSpawns.of(player.field_13995);
        return spawns.personal(player).or(spawns::spawn)
                .map(spot -> new GeoPoint(spot.latitude(), spot.longitude()))
                .orElseGet(() -> new GeoPoint(earth.settings().latitude(), earth.settings().longitude()));
    }

    /** Sends {@code player} their spawn, snapped to the copy nearest them, so plain compasses point to it. */
    static void tellSpawn(class_3222 player) {
        var earth = EarthRules.earth(player);
        // Off the Earth, nothing is sent, and plain compasses keep whatever spawn they were last
        // told.
        if (earth == null) return;
        var spawn = spawnOf(player, earth);
        // The spawn is snapped to the copy nearest the player, like aimed targets, so a plain
        // compass also takes the short way round.
        var at = nearest(earth, player.method_23317(), spawn.latitude(), spawn.longitude());
        player.field_13987.method_14364(new class_2759(
                new class_2338(at[0], earth.seaLevel(), at[1]), 0));
    }

    /** Tells every player their spawn again. */
    static void spawnsChanged(MinecraftServer server) {
        // Every online player is re-sent their spawn, since each one's nearest copy depends on
        // their own x.
        for (var player : server.method_3760().method_14571()) tellSpawn(player);
    }

    public static void loggedIn(class_1657 player) {
        if (player instanceof class_3222 p) tellSpawn(p);
    }

    public static void respawned(class_1657 player) {
        if (player instanceof class_3222 p) tellSpawn(p);
    }

    public static void changedDimension(class_1657 player) {
        if (player instanceof class_3222 p) tellSpawn(p);
    }

    /** Once a second: hide the map from players mid-round, put it back on when a round ends, and move followed players' compasses. */
    static void second(MinecraftServer server) {
        for (var player : server.method_3760().method_14571()) {
            var quiet = EarthGuess.playing(player);
            // The set add and remove calls return true only on a change, so the map payload goes
            // out once when a round starts and once when it ends, not every second.
            if (quiet ? QUIET.add(player.method_5667()) : QUIET.remove(player.method_5667())) {
                Platform.INSTANCE.sendToPlayer(player, new EarthMap.Payload(
                        quiet ? (byte) 7 : (byte) 8, 0, 0));
            }
            follow(server, player);
        }
    }

    /** Re-aims compasses in hand that follow a player, once that player has moved far enough. */
    private static void follow(MinecraftServer server, class_3222 player) {
        EarthGenerator earth = null;
        for (var hand : class_1268.values()) {
            var stack = player.method_5998(hand);
            var target = stack.method_31574(class_1802.field_8251) ? target(stack) : null;
            if (target == null || !target.method_25928("follows")) continue;
            // The world is looked up lazily, only once a following compass is found in hand. If
            // the player isn't on the Earth, neither hand is updated.
            if (earth == null && (earth = EarthRules.earth(player)) == null) return;
            var other = server.method_3760().method_14602(target.method_25926("follows"));
            // A followed player who is offline, spectating or in another world leaves the needle
            // at its last target.
            if (other == null || other.method_7325() || other.method_37908() != player.method_37908()) continue;
            // The visibility rule is checked every second, so turning the setting off stops
            // updates for non-operators on compasses already following.
            if (!EarthConfig.SHOW_PLAYERS_ON_MAP.get() && !player.method_5687(2)) continue;
            var at = EarthRules.where(other);
            if (at == null) continue;
            var there = nearest(earth, player.method_23317(), at.latitude(), at.longitude());
            var tracker = stack.method_57824(class_9334.field_49614);
            class_2338 needle = tracker == null ? null
                    : tracker.comp_2402().map(class_4208::comp_2208).orElse(null);
            var gap = Math.hypot(there[0] - player.method_23317(), there[1] - player.method_23321());
            // Close enough to count as having found them.
            if (gap <= CAUGHT_UP && Math.abs(other.method_23318() - player.method_23318()) <= CAUGHT_UP) {
                EarthExplorer.award(player, "found_you");
            }
            // The needle moves only when the target has drifted at least max(8, gap / 100) blocks
            // from where it points. For a player 5000 blocks away, that is 50 blocks, so far-off
            // targets retarget less often.
            if (needle != null && Math.hypot(there[0] - needle.method_10263(), there[1] - needle.method_10260())
                    < Math.max(FOLLOW_STEP, gap / 100)) continue;
            retarget(stack, player, earth, at.latitude(), at.longitude());
            // Only lat and lon are rewritten. The stored name, the follows id, the display name
            // and the lore keep what set() wrote.
            class_9279.method_57452(class_9334.field_49628, stack, tags -> {
                var tag = tags.method_10562(TAG);
                tag.method_10549("lat", at.latitude());
                tag.method_10549("lon", at.longitude());
                tags.method_10566(TAG, tag);
            });
        }
    }

    public static void loggedOut(class_1657 player) {
        // Dropping the id on logout means a player who returns mid-round is seen as a fresh change
        // and has the map hidden again.
        QUIET.remove(player.method_5667());
    }

    public static void stopped() {
        // The set is static, so it is emptied here, and a server started again in the same process
        // begins with no one marked.
        QUIET.clear();
    }
}
