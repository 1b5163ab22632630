/*
 * Plays one long console script before the tests, with the operator and a plain player. It covers
 * travel, the border, compasses, teleport requests, teams, and the cost and cooldown of travel.
 * Steps build on one another: the home, warp and spawn set in Paris are later used to land there,
 * and the border and settings are reset before the next part. Every told line ends up in told.
 * Each test only checks that lines matching its regexes appear somewhere, in any order.
 */
package io.lordalix.minecraft;

import static io.lordalix.minecraft.EarthConsole.ARRIVED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lordalix.minecraft.cubic.play.EarthPostcard;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;

/**
 * Jobs 7 to 10 and 13 from the console, in one game: travel, the border, compasses, teleport requests and teams,
 * as the operator Alix and the plain player Bea.
 */
class EarthTravelTest {
    /**
     * Without the [Bea] prefix this matches the landing report as told to the operator, so it
     * awaits trips the operator sends the plain player on.
     */
    private static final String BEA_ARRIVED = "^Earth -?[0-9.]+, -?[0-9.]+: ground";

    /**
     * Static so that the static play method can put the game folder in it; travelCostAndCooldown
     * reads the config file from there.
     */
    @TempDir
    static Path folder;

    /**
     * All told lines of the one game, read by every test.
     */
    private static List<String> told;

    @BeforeAll
    static void play() throws Exception {
        try (DataServer data = EarthConsole.serve()) {
            // The place code is computed from the Paris coordinates, so that step lands in Paris;
            // 7H2K-9QXM-4T1B is the code the game must reject.
            told = EarthConsole.run(data, folder.resolve("game"),
                    "await ^Welcome", "join Bea", "await ^Welcome",
                    // 7: finding, going, homes, warps, spawns, codes, sending, random trips, starts
                    "earth find Paris", "earth find Atlantisxyz", "earth visit Atlantisxyz", "earth goto 95 0",
                    "earth visit Paris, France", "await " + ARRIVED, "earth where", "await ^In France",
                    "earth sethome", "earth setwarp paris here", "earth setwarp atlantis place Atlantisxyz",
                    "earth spawn set here", "earth spawn info",
                    "earth goto 37.73 -119.63", "await " + ARRIVED, "earth home", "await " + ARRIVED,
                    "earth goto 37.73 -119.63", "await " + ARRIVED, "earth warps", "earth warp paris", "await " + ARRIVED,
                    "earth warp nope", "earth delwarp nope", "earth delwarp paris", "earth warps",
                    "earth goto 37.73 -119.63", "await " + ARRIVED,
                    "earth code " + EarthPostcard.code(EarthConsole.PARIS_LATITUDE, EarthConsole.PARIS_LONGITUDE, 0),
                    "await " + ARRIVED, "earth code 7H2K-9QXM-4T1B",
                    "earth spawn", "await " + ARRIVED, "earth where",
                    "earth spawn reset", "earth spawn info", "earth spawn", "await " + ARRIVED,
                    "earth spawn player Bea to 37.731 -119.631", "earth spawn player Nobody reset",
                    "earth send Bea to 37.735 -119.625", "await " + BEA_ARRIVED,
                    "earth goto 37.725 -119.635 Bea", "await " + BEA_ARRIVED, "as Bea earth where",
                    "earth send Bea home", "await " + BEA_ARRIVED, "as Bea earth where",
                    "earth random 1", "await " + ARRIVED,
                    "earth settings chooseStart on", "as Bea earth start 37.732 -119.632", "await " + BEA_ARRIVED,
                    "as Bea earth start 37.732 -119.632", "earth settings chooseStart off",
                    // 9: compasses
                    "earth compass", "give Alix minecraft:compass 2", "earth compass",
                    "earth compass to 37.8 -119.6", "earth compass", "earth compass place Atlantisxyz",
                    "earth compass here", "earth compass home", "earth compass player Alix",
                    "earth compass player Bea", "earth compass spawn",
                    // 10: teleport requests
                    "earth tpa Alix", "earth tpaccept", "as Bea earth tpa Alix", "earth tpdeny Bea",
                    "earth tpahere Bea", "as Bea earth tpaccept", "as Bea earth where",
                    // 13: teams
                    "earth team red spawn to 37.7 -119.7", "team add red", "team add blue", "team join red Bea",
                    "earth spawn player Bea reset", "earth team red spawn to 37.728 -119.628",
                    "as Bea earth spawn", "await " + BEA_ARRIVED, "as Bea earth where",
                    "earth team red spawn reset",
                    // 8: the border, and 13: teams spread inside it
                    "earth border", "earth border box 50 0 40 10", "earth border country Narnia",
                    "earth border country France", "earth border around 10",
                    "earth border box 37.71 -119.65 37.75 -119.61", "earth goto 48.857 2.352",
                    "earth teams spread 1", "await Team blue starts|Could not",
                    // a player taken out of the border is put back
                    "gamemode creative", "earth border reset", "earth goto 48.857 2.352", "await " + ARRIVED,
                    "earth border box 37.71 -119.65 37.75 -119.61", "as Bea earth tpa Alix",
                    "earth tpaccept", "await edge of this server", "as Bea earth where", "earth border reset",
                    // 7: the cost and the cooldown, paid by a plain player in survival
                    "earth settings anyoneCanTravel on", "earth settings travelCost 5",
                    "earth settings travelCooldown 60", "as Bea earth goto 48.857 2.352", "xp add Bea 50 levels",
                    "as Bea earth goto 48.857 2.352", "await " + BEA_ARRIVED, "as Bea earth goto 37.73 -119.63",
                    "earth settings travelCost 0", "earth settings travelCooldown 0",
                    "earth settings anyoneCanTravel off");
        }
    }

    /**
     * Searches anywhere in told, in no order, using find so that a regex need not cover the whole
     * line; a failure lists every line.
     */
    private static void told(String regex) {
        Pattern pattern = Pattern.compile(regex);
        assertTrue(told.stream().anyMatch(line -> pattern.matcher(line).find()), () -> "Nothing matches " + regex
                + " in " + String.join("\n", told));
    }

    /**
     * At least five Paris landings are expected: the first visit, the trip home, warp paris, the
     * place code, and the server spawn while it was set in Paris.
     */
    @Test
    void travel() throws Exception {
        told("^  Paris, Île-de-France, France \\(48\\.857 2\\.352\\) <run_command /earth goto 48\\.857 2\\.352>");
        told("^No place called 'Atlantisxyz'\\. Towns");
        told("^No place called 'Atlantisxyz'\\. Try /earth find");
        // 95 is above the 80.0 that goto accepts as a latitude, so it is refused.
        told("^Double must not be more than 80\\.0, found 95\\.0");
        told("^Traveling to where Paris, Île-de-France, France is");
        // Landings may round to 48.856 or 48.857 and to 2.351 or 2.352, so the last digit is a
        // character class.
        told("^Earth 48\\.85[67]\\d*, 2\\.35[12]\\d*: ground");
        told("^In France\\.");
        told("^Home set at 48\\.85[67]\\d, 2\\.35[12]\\d\\.");
        told("^Warp paris set at 48\\.85[67]\\d, 2\\.35[12]\\d\\.");
        told("^No place called 'Atlantisxyz'\\. Try /earth find <name> or /earth places\\.");
        told("^Server spawn set to 48\\.85[67]\\d, 2\\.35[12]\\d\\.");
        told("^Server spawn: 48\\.85[67]\\d, 2\\.35[12]\\d \\(48\\.85");
        told("^  paris <run_command /earth warp paris>");
        told("^No warp called 'nope'\\. See /earth warps\\.");
        // The $ sets the delwarp reply apart from the warp reply, which goes on with See /earth
        // warps.
        told("^No warp called 'nope'\\.$");
        told("^Removed warp paris\\.");
        told("^No warps yet");
        told("^'7H2K-9QXM-4T1B' is not a place code");
        told("^The server spawn is the world's start again\\.");
        // After the reset, the spawn is the world's start, 37.73000, -119.63000, next to where the
        // goto 37.73 -119.63 trips land.
        told("^Server spawn: the world's start, 37\\.73000, -119\\.63000");
        told("^Bea will spawn at 37\\.7310, -119\\.6310 when they have no bed\\.");
        // Nobody is no player, so the spawn reset for Nobody is refused.
        told("^No player was found");
        told("^\\[Bea\\] Sending you to 37\\.7350, -119\\.6250\\.");
        // Where a sent player lands is told to the sender.
        told("^Earth 37\\.735\\d*, -119\\.62[45]\\d*: ground");
        // The goto with a player name lands the plain player near 37.725, -119.635. The next line
        // expects send home to bring them to their own spawn, set to 37.731, -119.631.
        told("^\\[Bea\\] Earth 37\\.72[45]\\d*, -119\\.63[45]\\d*: ground");
        told("^\\[Bea\\] Earth 37\\.73[01]\\d*, -119\\.63[01]\\d*: ground");
        told("^Random trip to 37\\.7\\d+, -119\\.6\\d+\\.");
        told("^\\[Bea\\] You'll start at 37\\.7320, -119\\.6320, and respawn there");
        // A second earth start is refused once a start has been chosen.
        told("^\\[Bea\\] You have already chosen where you start");
        // The trip home, by warp, by code and to the server spawn each landed in Paris.
        assertTrue(told.stream().filter(line -> line.matches("^Earth 48\\.85[67]\\d*, 2\\.35[12]\\d*: ground.*")).count()
                >= 5, () -> String.join("\n", told));
    }

    @Test
    void travelCostAndCooldown() throws Exception {
        // travelCost 5 per 1000 km over the roughly 8 800 to 8 999 km to Paris comes to 44 levels.
        // With 0 levels the first goto is refused; after xp add of 50 levels the second one pays.
        told("^\\[Bea\\] This trip costs 44 experience levels; you have 0\\.");
        told("^\\[Bea\\] Paid 44 experience levels for the trip\\.");
        told("^\\[Bea\\] Earth 48\\.85[67]\\d*, 2\\.35[12]\\d*: ground");
        // The 60 s cooldown may already have run a second when the next goto is refused, hence 59
        // or 60.
        told("^\\[Bea\\] You can travel again in (59|60) s\\.");
        // The settings reset at the script's end must have reached the file.
        String toml = Files.readString(folder.resolve("game/config/lordalix-common.toml"));
        assertTrue(toml.contains("travelLevelsPer1000Km = 0") && toml.contains("anyoneCanTravel = false"), toml);
    }

    @Test
    void border() {
        told("^This server has no border: the whole Earth is open\\.");
        // box 50 0 40 10 gives a south of 50 above a north of 40, so it is refused.
        told("^South must be below north and west below east\\.");
        told("^No country called 'Narnia'\\.");
        told("^Border set: France\\.");
        // around 10 makes a box round the operator's spot near 37.73, -119.63; only the leading
        // digits of its edges are fixed.
        told("^Border set: 37\\.6\\d\\d to 37\\.8\\d\\d latitude, -119\\.7\\d\\d to -119\\.5\\d\\d longitude\\.");
        // The goto to Paris is refused while the small box is set.
        told("^That's outside this server's border \\(37\\.710 to 37\\.750 latitude, -119\\.650 to -119\\.610 longitude\\)\\.");
        told("^\\[Bea\\] You've reached the edge of this server's map\\.");
        // Taken to Paris, Bea was put back where she stood inside.
        int edge = told.indexOf("[Bea] You've reached the edge of this server's map.");
        String after = told.subList(edge, told.size()).stream().filter(line -> line.startsWith("[Bea] Earth "))
                .findFirst().orElseThrow();
        assertTrue(after.matches("^\\[Bea\\] Earth 37\\.7\\d+, -119\\.6\\d+: ground.*"), after);
        told("^\\[title\\] Now entering France");
        told("^\\[title\\] Now entering United States");
    }

    @Test
    void compass() {
        // The first earth compass runs before the operator holds a compass.
        told("^Hold a compass to see where it points");
        told("^Gave 2 \\[compass\\] to Alix");
        told("^Your compass points to your spawn: ");
        // 37.8 lies north of 37.73 and -119.6 east of -119.63, so the bearing is north or
        // northeast.
        told("^Your compass points to 37\\.8000° N, 119\\.6000° W: [0-9.]+ km (north|northeast)\\.");
        told("^No place called 'Atlantisxyz'");
        told("^Your compass points to .*: you're there\\.");
        // The operator's home is in Paris, between 8 800 and 8 999 km from where the compass is
        // used.
        told("^Your compass points to Alix's home: 8,[89]\\d\\d km ");
        // Following oneself with the compass is refused.
        told("^That's you\\.");
        told("^Your compass follows Bea: ");
        told("^\\[Bea\\] Alix's compass now follows you\\.");
        told("^Your compass points to your spawn again\\.");
    }

    @Test
    void teleportRequests() {
        // tpaccept with no request pending.
        told("^No teleport request to answer\\.");
        told("^Bea asks to come to you\\. \\[Accept\\] \\[Deny\\] <run_command /earth tpaccept Bea>");
        // tpdeny answers the plain player's request, and both sides are told.
        told("^Denied\\.");
        told("^\\[Bea\\] Alix said no\\.");
        told("^\\[Bea\\] Alix asks you to come to them\\.");
        told("^\\[Bea\\] Teleported to Alix\\.");
    }

    @Test
    void teams() {
        // The team spawn is set before team add red, so at first red is unknown.
        told("^Unknown team 'red'");
        told("^Team red spawns at 37\\.7280, -119\\.6280 \\(players without their own spawn or a bed\\)\\.");
        // The plain player, in red and with their own spawn reset, spawns at the team spawn.
        told("^\\[Bea\\] Earth 37\\.72[78]\\d*, -119\\.62[78]\\d*: ground");
        told("^Team red spawns at the server spawn again\\.");
        told("^Finding starts for 2 teams");
        // Both starts fall within the border box of 37.71 to 37.75 set before the teams spread.
        told("^Team red starts in United States of America \\(37\\.7[1-5]\\d, -119\\.6\\d\\d\\)\\.");
        told("^Team blue starts in United States of America \\(37\\.7[1-5]\\d, -119\\.6\\d\\d\\)\\.");
    }
}
