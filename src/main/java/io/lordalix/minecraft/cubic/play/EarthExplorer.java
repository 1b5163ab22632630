package io.lordalix.minecraft.cubic.play;

import io.lordalix.geography.GeoPoint;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.cubic.jet.OceanCurrent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.class_1657;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;

/**
 * Awards advancements for how a player travels: crossing the equator and the
 * date line, the polar circles, distance from spawn and the antipodes, heights
 * and depths, ocean currents, countries visited and laps of the planet.
 * Countries visited and eastward travel are saved with the world.
 */
public final class EarthExplorer {

    /** Furthest a player may move between two samples, in blocks, and still count as travelling. */
    private static final double STEP = 4_000.0;
    /** Where the polar circles begin. */
    private static final double POLAR = 66.563;
    /** Distance from the compass spawn that counts as far from home, in kilometres. */
    private static final double FAR_KM = 5_000.0;
    /** Distance from the compass spawn that counts as the antipodes, in kilometres. */
    private static final double ANTIPODE_KM = 100.0;

    /** Criteria counts of the counted advancements. */
    static final int GLOBETROTTER = 10;
    static final int WORLD_TRAVELER = 50;
    static final int ROUND_STEPS = 36;

    private record Seen(class_5321<class_1937> level, double x, double z, GeoPoint point) {
    }

    private static final Map<UUID, Seen> LAST = new HashMap<>();
    private static final Map<String, class_2960> IDS = new HashMap<>();

    private EarthExplorer() {
    }

    /** Samples a player on the globe, with the country under them if any. */
    static void step(class_3222 player, GeoPoint here, @Nullable EarthCountries.Country country) {
        EarthGenerator earth = EarthRules.earth(player);
        if (earth == null) {
            return;
        }
        // Spectators and players still guessing are not sampled, and their last position is
        // dropped, so being sent to or returning from a guess spot never counts as travel.
        if (player.method_7325() || EarthGuess.playing(player)) {
            away(player);
            return;
        }
        Journeys journeys = Journeys.of(player.field_13995);
        UUID id = player.method_5667();
        // The new sample is stored whether or not the previous one is used.
        Seen last = LAST.put(id, new Seen(player.method_37908().method_27983(),
                player.method_23317(), player.method_23321(), here));
        if (last != null) {
            // IEEEremainder folds the x difference into half a world width either way, so stepping
            // across the world's x seam counts as a short move. With a width of 40000, going from
            // 19990 to -19990 gives 20, not -39980.
            double dx = Math.IEEEremainder(player.method_23317() - last.x, earth.grid().worldWidthBlocks());
            double dz = player.method_23321() - last.z;
            // A change of dimension or a jump of more than STEP blocks ends the trip instead of
            // adding travel.
            if (last.level == player.method_37908().method_27983() && dx * dx + dz * dz <= STEP * STEP) {
                travelled(player, journeys, last.point, here);
            } else {
                // A teleport is not a walk across the world.
                journeys.endTrip(id);
            }
        }
        if (here.latitude() >= POLAR) {
            award(player, "arctic_circle");
        }
        if (here.latitude() <= -POLAR) {
            award(player, "antarctic_circle");
        }
        if (country != null) {
            journeys.visit(player, country.name());
        }
        // Distances are measured from the compass spawn.
        GeoPoint spawn = EarthCompass.spawnOf(player, earth);
        if (EarthRules.kilometers(spawn.latitude(), spawn.longitude(), here.latitude(), here.longitude()) >= FAR_KM) {
            award(player, "far_from_home");
        }
        // The antipode: latitude negated, longitude shifted by 180 without wrapping. A spawn at
        // (10, 30) gives (-10, 210).
        if (EarthRules.kilometers(-spawn.latitude(), spawn.longitude() + 180.0,
                here.latitude(), here.longitude()) <= ANTIPODE_KM) {
            award(player, "antipodes");
        }
        heights(player, earth);
        if (OceanCurrent.carried(player)) {
            award(player, "ocean_current");
        }
    }

    /** Forgets the player's last position and ends their current trip. */
    static void away(class_3222 player) {
        if (LAST.remove(player.method_5667()) != null) {
            Journeys.of(player.field_13995).endTrip(player.method_5667());
        }
    }

    private static void travelled(class_3222 player, Journeys journeys, GeoPoint from, GeoPoint to) {
        // Counted on a change of sign; latitude exactly 0 counts as north.
        if ((from.latitude() < 0) != (to.latitude() < 0)) {
            award(player, "equator");
        }
        // A jump of more than 180 degrees between two samples is taken as crossing the line rather
        // than going the long way round.
        if (Math.abs(to.longitude() - from.longitude()) > 180.0) {
            award(player, "date_line");
        }
        double east = east(from.longitude(), to.longitude());
        if (east != 0.0) {
            journeys.travelled(player, east);
        }
    }

    /** Signed longitude delta along the short way round, so crossing the line keeps counting. */
    static double east(double from, double to) {
        // Result lies within -180 to 180. Going from 179 to -179 gives 2 (east), not -358; going
        // from 10 to 20 gives 10.
        return Math.IEEEremainder(to - from, 360.0);
    }

    private static void heights(class_3222 player, EarthGenerator earth) {
        int sea = earth.seaLevel();
        int feet = player.method_31478();
        // These cheap checks come first so surfaceY and waterY are only asked for when something
        // could be awarded. The feet test for low is one block looser than the ground and water
        // test below.
        boolean high = feet >= sea + 2_000 && player.method_24828();
        boolean low = feet <= sea - 49;
        boolean deep = feet <= sea - 100 && player.method_5869();
        if (!high && !low && !deep) {
            return;
        }
        int x = player.method_31477();
        int z = player.method_31479();
        int ground = earth.surfaceY(x, z);
        int water = earth.waterY(x, z);
        // Feet below the ground awards none of the height or depth advancements, deep diving
        // included.
        if (feet < ground) {
            // Below the surface, as in a cave.
            return;
        }
        // Heights use the ground under the player, not their feet, so the high awards need both
        // feet and ground at least 2000 above sea level.
        int metres = ground - sea;
        if (high) {
            if (metres >= 2_000) {
                award(player, "high_country");
            }
            if (metres >= 4_000) {
                award(player, "four_thousander");
            }
            if (metres >= 8_000) {
                award(player, "death_zone");
            }
        }
        // The water surface must be low too, so standing under water that reaches sea level does
        // not count.
        if (low && Math.max(ground, water) <= sea - 50) {
            award(player, "below_sea_level");
        }
        if (deep && Math.abs(water - sea) <= 1) {
            // Only in the sea: the water surface has to be at sea level.
            award(player, "deep_diver");
            if (feet <= sea - 1_000) {
                award(player, "abyss");
            }
        }
    }

    static void award(class_3222 player, String name) {
        award(player, name, name);
    }

    /** Grants one criterion of an advancement, if the advancement exists. */
    static void award(class_3222 player, String name, String criterion) {
        class_2960 id = IDS.computeIfAbsent(name,
                path -> class_2960.method_60655("lordalix", "earth/" + path));
        class_8779 advancement = player.field_13995.method_3851().method_12896(id);
        // If no advancement has that id, nothing is granted.
        if (advancement != null) {
            player.method_14236().method_12878(advancement, criterion);
        }
    }

    /**
     * Grants the criteria "1" up to {@code count}, but no further than {@code of},
     * of a counted advancement.
     */
    private static void count(class_3222 player, String name, int count, int of) {
        // Every criterion up to the cap is granted each time: count 3 of 10 grants "1" to "3", and
        // count 60 of 50 grants "1" to "50".
        for (int i = 1; i <= Math.min(count, of); i++) {
            award(player, name, Integer.toString(i));
        }
    }

    public static void loggedOut(class_1657 player) {
        LAST.remove(player.method_5667());
    }

    public static void stopped() {
        LAST.clear();
    }

    /**
     * east is the signed net longitude of the current trip; farthest is the largest size east has
     * ever reached, kept across trips.
     */
    private static final class Journey {
        final Set<String> countries = new LinkedHashSet<>();
        double east;
        double farthest;
    }

    /**
     * Countries visited, and how far east or west the player has wandered.
     */
    static final class Journeys extends class_18 {

        private static final String NAME = "lordalix_journeys";

        private final Map<UUID, Journey> players = new HashMap<>();

        static Journeys of(MinecraftServer server) {
            return server.method_30002().method_17983()
                    .method_17924(new class_18.class_8645<>(Journeys::new, Journeys::load, null), NAME);
        }

        private Journey journey(UUID player) {
            return players.computeIfAbsent(player, id -> new Journey());
        }

        void visit(class_3222 player, String country) {
            Journey journey = journey(player.method_5667());
            // A country already on the list changes nothing and awards nothing.
            if (!journey.countries.add(country)) {
                return;
            }
            method_80();
            int count = journey.countries.size();
            if (count >= 2) {
                award(player, "border_crosser");
            }
            count(player, "globetrotter", count, GLOBETROTTER);
            count(player, "world_traveler", count, WORLD_TRAVELER);
        }

        void travelled(class_3222 player, double east) {
            Journey journey = journey(player.method_5667());
            journey.east += east;
            method_80();
            // Ten degrees of longitude per step of a lap.
            int before = (int) (journey.farthest / 10.0);
            journey.farthest = Math.max(journey.farthest, Math.abs(journey.east));
            if ((int) (journey.farthest / 10.0) > before) {
                count(player, "around_the_world", (int) (journey.farthest / 10.0), ROUND_STEPS);
            }
        }

        /** The trip is over: the next one starts fresh. */
        void endTrip(UUID player) {
            Journey journey = players.get(player);
            // Only east is reset; farthest and the countries visited stay.
            if (journey != null && journey.east != 0.0) {
                journey.east = 0;
                method_80();
            }
        }

        private static Journeys load(class_2487 tag, class_7225.class_7874 registries) {
            Journeys journeys = new Journeys();
            for (String key : tag.method_10541()) {
                UUID id;
                try {
                    // Keys that are not UUIDs are skipped.
                    id = UUID.fromString(key);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                class_2487 saved = tag.method_10562(key);
                Journey journey = journeys.journey(id);
                // 8: string tags
                for (class_2520 country : saved.method_10554("countries", 8)) {
                    journey.countries.add(country.method_10714());
                }
                journey.east = saved.method_10574("east");
                journey.farthest = saved.method_10574("farthest");
            }
            return journeys;
        }

        @Override
        public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
            players.forEach((id, journey) -> {
                class_2487 saved = new class_2487();
                class_2499 countries = new class_2499();
                for (String country : journey.countries) {
                    countries.add(class_2519.method_23256(country));
                }
                saved.method_10566("countries", countries);
                saved.method_10549("east", journey.east);
                saved.method_10549("farthest", journey.farthest);
                tag.method_10566(id.toString(), saved);
            });
            return tag;
        }
    }
}
