/*
 * Before any test runs, plays one scripted console session on a new game through EarthConsole. It
 * keeps three results: what the player was told in told, the decompressed journeys save file in
 * journeys, and the lines of a second run on the same world in again. The tests only search these
 * lists with regexes. Each expected line must occur somewhere, and a few counts check that
 * something happened exactly once. The second run sets the stubs.mods property to bugcourier for
 * its length, so again shows the world with that mod present and with whatever the first run
 * saved.
 */
package io.lordalix.minecraft;

import static io.lordalix.minecraft.EarthConsole.ARRIVED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;

/**
 * Jobs 11, 12, 14, 16 and 18 from the console: races, Where on Earth, the operator's panel and preload, bug
 * reports, and the explorer's advancements and journeys; then the same world again, with Bug Courier present.
 */
class EarthGamesTest {
    @TempDir
    static Path folder;

    /**
     * Lines the player was told in the first run.
     */
    private static List<String> told;
    /**
     * Lines from the second run on the same game folder.
     */
    private static List<String> again;
    /**
     * The journeys save file as the first run left it, decompressed.
     */
    private static byte[] journeys;

    @BeforeAll
    static void play() throws Exception {
        Path game = folder.resolve("game");
        try (DataServer data = EarthConsole.serve()) {
            // Each feature's commands try the refusals before the success, for example race with
            // no race on, then an unknown place, then a real one. Each refusal's reply is asserted
            // in the tests.
            told = EarthConsole.run(data, game, "await ^Welcome",
                    // 16: bug reports
                    "earth bug the sky is green",
                    // 11: races
                    "earth race", "earth race start Atlantisxyz", "earth race start matterhorn", "earth race",
                    "earth goto 37.724 -119.6365", "await " + ARRIVED, "earth race", "earth race stop",
                    "earth race stop", "earth race start yosemite", "await won the race", "earth settings dailyRace on",
                    "await ^Race!", "earth race stop",
                    // 12: Where on Earth, inside a border that holds the sample data
                    "earth guess", "earth guess scores", "earth guess end",
                    "earth border box 37.72 -119.64 37.74 -119.62", "earth guess start",
                    "earth guess start", "await ^Where on Earth|^Could not", "earth where", "earth code", "earth guess 95 0",
                    "earth guess 37.73 -119.63", "await ^  1\\.", "earth guess scores", "earth border reset",
                    // 14: the operator's panel and the preload
                    "earth preload stop", "earth preload 500", "earth preload 10", "earth preload 10",
                    "earth preload stop", "await ^Preload (stopped|finished)", "earth admin", "await ^Data cache",
                    // 18: exploring
                    "give Alix minecraft:compass", "earth compass to 37.8 -119.6",
                    "earth goto 48.857 2.352", "await " + ARRIVED, "await Border Crosser");
            // Read between the runs, after the first host has stopped and before the second can
            // rewrite the file.
            journeys = read(game.resolve("world/data/lordalix_journeys.dat"));
            // Cleared in finally, so runs after this one see no extra mods.
            System.setProperty("stubs.mods", "bugcourier");
            try {
                again = EarthConsole.run(data, game, "earth goto 37.73 -119.63",
                        "await " + ARRIVED, "earth race", "earth bug");
            } finally {
                System.clearProperty("stubs.mods");
            }
        }
    }

    private static byte[] read(Path file) throws IOException {
        // The save file is gzip-compressed, so it is decompressed whole into memory.
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the first line where the regex is found anywhere, so ^ and $ are what pin a match to
     * a whole line. On failure, every line is listed.
     */
    private static String told(List<String> lines, String regex) {
        Pattern pattern = Pattern.compile(regex);
        return lines.stream().filter(line -> pattern.matcher(line).find()).findFirst()
                .orElseThrow(() -> new AssertionError("Nothing matches " + regex + " in " + String.join("\n", lines)));
    }

    /**
     * Shorthand that searches the first run's lines.
     */
    private static String told(String regex) {
        return told(told, regex);
    }

    @Test
    void race() {
        told("^No race is on\\.");
        told("^No famous place called 'Atlantisxyz'\\.");
        told("^Race! First to reach Matterhorn, Switzerland \\(45\\.9850, 7\\.7500\\) wins\\.");
        // 9\d{3} accepts any distance from 9000 to 9999 km.
        told("^Race to Matterhorn, Switzerland: 9\\d{3} km northeast of you\\.$");
        told("^That trip takes you out of the race\\.");
        told("^Race to Matterhorn, Switzerland: 9\\d{3} km northeast of you \\(you're out: you used a travel command\\)\\.");
        told("^The race is called off\\.");
        told("^Alix won the race to Yosemite Valley, California in 0 minutes!");
        told("^Your prize: .*diamond x5\\.");
        // The day's race starts once, and the day is kept with the world.
        told("^dailyRace is on\\.");
        // Three race starts in the first run: Matterhorn, Yosemite and the day's race. The second
        // run must start none, because the day is kept with the world.
        assertEquals(3, told.stream().filter(line -> line.startsWith("Race! ")).count(), String.join("\n", told));
        assertTrue(again.stream().noneMatch(line -> line.startsWith("Race! ")), String.join("\n", again));
        told(again, "^No race is on\\.");
    }

    @Test
    void whereOnEarth() {
        told("^You're not in a Where on Earth round\\.");
        told("^No rounds played yet\\.");
        told("^No round is on\\.");
        told("^Where on Earth\\? You're off to a random spot\\. Look around, then \\[Make your guess\\]\\. Five minutes\\."
                + " <run_command /earth guess>");
        // A second start while the first still looks for its spot is refused, so the player is sent once.
        told("^A round is already on; /earth guess end finishes it\\.");
        // Exactly one start line, although earth guess start was sent twice.
        assertEquals(1, told.stream().filter(line -> line.startsWith("Where on Earth? You're off")).count());
        told("^Nice try! Make your guess with /earth guess\\.");
        told("^No place codes or postcards during a Where on Earth round\\.");
        // Latitude 95 is refused by the argument's range before any guess is counted.
        told("^Double must not be more than 90\\.0, found 95\\.0");
        // The distance and points captured here must reappear in the round's results and in the
        // score list below.
        Matcher guess = Pattern.compile("^Guess in: (\\d+) km off, (\\d+) points\\. Wait for the others\\.")
                .matcher(told("^Guess in: "));
        assertTrue(guess.find());
        // The spot must fall inside the border box set earlier; the pattern allows 37.7200 to
        // 37.7499 and -119.6200 to -119.6499.
        told("^The spot was in United States of America \\(37\\.7[2-4]\\d\\d, -119\\.6[2-4]\\d\\d\\)\\.");
        told("^  1\\. Alix: " + guess.group(1) + " km, " + guess.group(2) + " points");
        told("^Where on Earth points:");
        told("^  Alix: " + guess.group(2) + "$");
    }

    @Test
    void admin() {
        told("^Nothing is preloading\\.");
        // 500 is above the argument's limit of 250, so the first real preload is the one at 10.
        told("^Double must not be more than 250\\.0, found 500\\.0");
        told("^Preloading 10 km around 37\\.7\\d{3}, -119\\.6\\d{3} \\(13 areas\\)\\.");
        told("^A preload is already running; /earth preload stop ends it\\.");
        told("^Stopping the preload\\.");
        // The preload must have been stopped rather than finished; any count out of the 13 areas
        // is accepted.
        told("^Preload stopped: \\d+ of 13 areas in \\d+ s");
        told("^TPS [0-9.]+, [0-9.]+ ms a tick \\(Earth [0-9.]+ ms\\)");
        told("^Earth: earth-v1, \\d+ cubes loaded");
        told("^Memory: \\d+ of \\d+ MB used");
        told("^Border: none; warps: 0; preload: idle");
        told("^1 players online \\(click one to go there\\):");
        told("^  Alix: 37\\.7\\d{3}, -119\\.6\\d{3} in United States of America, Y \\d+ <run_command /earth send @s to 37\\.7\\d{5} -119\\.6\\d{5}>");
        told("^Data cache: [0-9.]+ GB \\(limit 8 GB\\)");
    }

    @Test
    void bugReport() {
        // The line must end with the open_url marker, which the next line slices the address out
        // of.
        String line = told("^Bug Courier isn't installed, so this opens a prefilled GitHub issue\\. Nothing is sent until"
                + " you press Submit\\. \\[Open the prefilled issue\\] <open_url ");
        // The address starts 10 characters after the index of "<open_url ", which is that marker's
        // length, and ends before the line's closing character.
        String url = line.substring(line.indexOf("<open_url ") + 10, line.length() - 1);
        // Decoding the raw query turns escaped newlines and bars back into plain text for the
        // checks below.
        String query = URLDecoder.decode(URI.create(url).getRawQuery(), StandardCharsets.UTF_8);
        assertTrue(url.startsWith("https://github.com/sample-maker/earth-platform/issues/new?template=bug-courier.md"), url);
        assertTrue(query.contains("] the sky is green&body=### What happened\n\nthe sky is green"), query);
        // (?s) lets .* run across the decoded body's newlines; the coordinates must carry four
        // decimals.
        assertTrue(query.matches("(?s).*\\| Latitude, longitude \\| 37\\.7\\d{4}, -119\\.6\\d{4} \\|.*"), query);
        assertTrue(query.contains("| Dimension | lordalix:cubic |"), query);
        // In the second run, with the mod present, the command points to it instead of opening the
        // issue form directly.
        told(again, "^Bug Courier runs on your own computer\\. Use the pause menu's Report a mod bug button, or"
                + " /bugreport lordalix\\. \\[Open the prefilled issue\\] <open_url https://github\\.com/");
    }

    @Test
    void exploring() {
        told("^Alix has made the advancement \\[Way Finder\\]");
        told("^Alix has made the advancement \\[Far From Home\\]");
        told("^\\[title\\] Now entering France");
        told("^Alix has made the advancement \\[Border Crosser\\]");
        // The journeys data is scanned as UTF-8 text, which is enough to find the strings it
        // stores.
        String saved = new String(journeys, StandardCharsets.UTF_8);
        assertTrue(saved.contains("United States") && saved.contains("France") && saved.contains("farthest"), saved);
    }
}
