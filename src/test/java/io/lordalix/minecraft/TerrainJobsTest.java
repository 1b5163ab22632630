/*
 * Drives the example host as a server, without its client, through console scripts over the served
 * sample data, and checks the messages it prints and the files it writes. One DataServer serves
 * every test, while each test gets a fresh game folder and a fresh host run. WHERE parses the
 * reply to cubes where, and find returns the first message that holds a pattern. served and
 * geographic turn the sample relief and the pinned projection into expected ground heights and
 * places to compare with those replies.
 */
package io.lordalix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lordalix.minecraft.EarthRuns.Until;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;
import stubs.data.SampleData;

/** Server jobs 2, 3, 4 and 6 of the scope, each run from the example host's console over the sample data. */
class TerrainJobsTest {
    /**
     * Groups: 1 latitude, 2 longitude, 3 ground metres, 4 standing Y, 5 the metres in brackets;
     * the ground test uses 4 and 5 to work out the sea level.
     */
    private static final Pattern WHERE = Pattern.compile(
            "Earth (-?[\\d.]+), (-?[\\d.]+): ground (-?\\d+) m, standing at Y (-?\\d+) \\((-?\\d+) m\\)\\.");
    private static final String WELCOME = "await Welcome to the Earth";

    @TempDir
    static Path data;
    private static DataServer served;

    @TempDir
    Path game;

    @BeforeAll
    static void serve() throws IOException {
        served = EarthRuns.serve(data);
    }

    @AfterAll
    static void close() {
        served.close();
    }

    /** Job 2: a new world pins the Earth at the configured home, and the player lands there on the Earth. */
    @Test
    void newWorldPinsTheConfiguredHome() throws Exception {
        // false runs the host without its client, unlike the host-client tests that pass true.
        List<String> messages = EarthRuns.run(served, game, false, WELCOME, "cubes where", "stop");

        // Read after the run has stopped, so it shows what the new world wrote when it was
        // created.
        Properties pin = pin();
        assertEquals("earth-v1", pin.getProperty("generator"));
        assertEquals(EarthRuns.LATITUDE, Double.parseDouble(pin.getProperty("earth.latitude")));
        assertEquals(EarthRuns.LONGITUDE, Double.parseDouble(pin.getProperty("earth.longitude")));
        Matcher where = find(messages, WHERE);
        // The landing is looked for within 4096 blocks of the home: far nearer than Yosemite Valley, the default.
        assertEquals(EarthRuns.LATITUDE, Double.parseDouble(where.group(1)), 0.05, where.group());
        assertEquals(EarthRuns.LONGITUDE, Double.parseDouble(where.group(2)), 0.05, where.group());
    }

    /**
     * Job 3: the ground under the player and a grass block's height follow the served elevation at one block a metre;
     * a preload runs to its end (a second one refused and a stop are job 14's, in EarthGamesTest).
     */
    @Test
    void groundFollowsTheServedElevationAndPreloads() throws Exception {
        List<String> messages = EarthRuns.run(served, game, false, WELCOME, "cubes where",
                "cubes find minecraft:grass_block", "earth preload 7", "await ^Preload finished", "stop");

        // Within 3 m: the zoom-15 pixels are 3.8 blocks across here, whole metres, and read bilinearly.
        Matcher where = find(messages, WHERE);
        double latitude = Double.parseDouble(where.group(1)), longitude = Double.parseDouble(where.group(2));
        // served floors the relief to whole metres, like the integer ground in the reply, and the
        // 3 m delta covers the rest.
        assertEquals(served(latitude, longitude), Integer.parseInt(where.group(3)), 3.0, where.group());
        // Standing Y minus 1 is the block under the feet, and the bracketed metres are its height,
        // so the difference is sea level: Y 165 with 100 m gives 64.
        int seaLevel = Integer.parseInt(where.group(4)) - 1 - Integer.parseInt(where.group(5));
        Matcher grass = find(messages, Pattern.compile("minecraft:grass_block at (-?\\d+), (-?\\d+), (-?\\d+)"));
        // Adds 0.5 to take the middle of the block before turning it into a place.
        double[] at = geographic(Integer.parseInt(grass.group(1)) + 0.5, Integer.parseInt(grass.group(3)) + 0.5);
        // The grass block's Y above sea level is its height in metres, at one block a metre,
        // compared with the relief served there.
        assertEquals(served(at[0], at[1]), Integer.parseInt(grass.group(2)) - seaLevel, 3.0, grass.group());

        // 7 km: the middle area and the eight around it, 6 km apart.
        assertTrue(messages.stream().anyMatch(m -> m.matches("Preloading 7 km around 37\\.[78]\\d+, -119\\.[45]\\d+ \\(9 areas\\)\\..*")),
                messages::toString);
        // Both the start line and the finish must count 9 areas, so every area ran to its end.
        assertTrue(messages.stream().anyMatch(m -> m.matches("Preload finished: 9 of 9 areas in \\d+ s\\. .*")),
                messages::toString);
    }

    /** Job 4: an edit is written to the region files on save, before the stop, and is there after a restart. */
    @Test
    void editsAreSavedAndKeptAfterARestart() throws Exception {
        // The folder where the save writes region files; regions counts the .nbt files in it.
        Path cubes = game.resolve("world/dimensions/lordalix/cubic/cubes");
        List<String> first = EarthRuns.run(served, game, false, WELCOME, "setblock ~2 ~ ~ minecraft:obsidian",
                new Until("the block set", host -> host.messages().stream().anyMatch(m -> m.startsWith("Changed the block"))),
                "save-all",
                new Until("the edit's region written by the save", host -> regions(cubes) > 0
                        && host.messages().contains("Saved the game")),
                "stop");
        Matcher edit = find(first, Pattern.compile("Changed the block at (-?\\d+), (-?\\d+), (-?\\d+)"));

        // Taken from the first run's reply, so the second run looks up exactly the block that was
        // changed.
        int x = Integer.parseInt(edit.group(1)), y = Integer.parseInt(edit.group(2)), z = Integer.parseInt(edit.group(3));

        // The player comes back where they stood, beside the edit, as the cubes there load from the regions.
        EarthRuns.run(served, game, false, new Until("the edit read back after the restart", host -> host.onServer(
                () -> host.block("lordalix:cubic", x, y, z)).equals("minecraft:obsidian")), "stop");
    }

    /** Job 6: each /cubes command answers, and answers a harmless mistake with what the code checks. */
    @Test
    void cubesCommandsAnswer() throws Exception {
        // Each subcommand runs, along with the mistakes: an unknown block, an unknown structure,
        // where after leave, and a latitude past the limit.
        List<String> messages = EarthRuns.run(served, game, false, WELCOME,
                "cubes status", "cubes where", "cubes light", "cubes structures", "cubes find minecraft:grass_block",
                "cubes find minecraft:no_such_block", "cubes locate minecraft:no_such_structure",
                "cubes goto 37.8025 -119.4975", "await ^Earth 37.80", "cubes calibrate 64", "await ^Calibration",
                "cubes leave", "cubes where", "cubes enter", "cubes goto 86 0", "stop");

        // Each pattern must match some whole message, in any order; matches, unlike find, needs
        // the full line.
        for (String regex : List.of(
                "Cubic world: earth-v1, \\d+ cubes loaded, .*",
                "Earth 37\\.[78]\\d+, -119\\.[45]\\d+: ground \\d+ m, standing at Y \\d+ \\(\\d+ m\\)\\.",
                "Light at -?\\d+, \\d+, -?\\d+: sky \\d+, block \\d+.*",
                "No structures here\\.",
                "minecraft:grass_block at -?\\d+, \\d+, -?\\d+",
                "No block minecraft:no_such_block\\.",
                "No structure minecraft:no_such_structure",
                "Fetching terrain around 37\\.80250, -119\\.49750\\.\\.\\.",
                "Earth 37\\.80\\d+, -119\\.(49|50)\\d+: ground \\d+ m.*",
                "Calibrating 64 blocks around .*",
                "Calibration of .*",
                "Not in the cubic world\\.",
                "Double must not be more than 85\\.0, found 86\\.0.*")) {
            assertTrue(messages.stream().anyMatch(m -> m.matches(regex)), () -> "no '" + regex + "' in " + messages);
        }
        // Entering again lands on the Earth, with its credits, after the player left for the overworld.
        int left = messages.indexOf("Not in the cubic world.");
        assertTrue(messages.subList(left, messages.size()).stream().anyMatch(m -> m.startsWith("Elevation: AWS")),
                messages::toString);
    }

    private Properties pin() throws IOException {
        Properties pin = new Properties();
        try (Reader in = Files.newBufferedReader(game.resolve("world/dimensions/lordalix/cubic/generator.properties"))) {
            pin.load(in);
        }
        return pin;
    }

    /** The served ground in metres at a place: the sample data's relief. */
    private static double served(double latitude, double longitude) {
        // Floored to whole metres, matching the integer ground the game reports.
        return Math.floor(SampleData.metres(latitude, longitude, EarthRuns.LATITUDE, EarthRuns.LONGITUDE));
    }

    /** Latitude and longitude of a block position on the pinned Web Mercator grid. */
    private double[] geographic(double x, double z) throws IOException {
        // scale is radians per block: the pinned metres per block over the Web Mercator sphere
        // radius of 6,378,137 m.
        double scale = Double.parseDouble(pin().getProperty("earth.metresPerBlock")) / 6_378_137.0;
        // Inverse spherical Mercator with z growing southward: latitude is 2·atan(exp(-z·scale)) −
        // π/2, longitude x·scale; at z 0, 2·atan(1) − π/2 gives latitude 0.
        return new double[] {Math.toDegrees(2 * Math.atan(Math.exp(-z * scale)) - Math.PI / 2), Math.toDegrees(x * scale)};
    }

    private static long regions(Path cubes) {
        // A missing folder counts as no regions, since nothing has been saved there yet.
        if (!Files.isDirectory(cubes)) return 0;
        try (Stream<Path> files = Files.list(cubes)) {
            return files.filter(file -> file.getFileName().toString().endsWith(".nbt")).count();
        } catch (IOException gone) {
            // A failed listing counts as zero instead of throwing out of the Until condition.
            return 0;
        }
    }

    private static Matcher find(List<String> messages, Pattern pattern) {
        for (String message : messages) {
            Matcher matcher = pattern.matcher(message);
            // find, not matches: the pattern may sit anywhere in the line, and the first message
            // that holds it wins.
            if (matcher.find()) return matcher;
        }
        // Fails with every message in the error, so the report shows what the host did print.
        throw new AssertionError("no " + pattern + " in " + messages);
    }
}
