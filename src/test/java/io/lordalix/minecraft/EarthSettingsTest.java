/*
 * Drives one scripted game through the console before any test runs. Each server setting is
 * switched off and on while the plain player tries the command it governs, and then the web map is
 * started, moved and stopped. The script mixes console lines with Step lambdas. The saved steps
 * hold it until the config file shows each change, and the web steps fetch pages into WEB and
 * record silent ports in CLOSED. EarthConsole.run returns every line the game told, kept in told.
 * Both tests only read told, WEB and CLOSED, so they depend on play having run to its end.
 */
package io.lordalix.minecraft;

import static io.lordalix.minecraft.EarthConsole.ARRIVED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;

/**
 * Jobs 15 and 17 from the console: every server setting switched with {@code /earth settings}, each change seen in
 * {@code config/lordalix-common.toml} and in what the players may then do; and the web map fetched over HTTP.
 */
class EarthSettingsTest {
    /**
     * One client serves every request made by fetch and closed.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    static Path folder;

    /**
     * Every line the game told during play, in order; inOrder and the tests search it, so its
     * order matters.
     */
    private static List<String> told;
    /** What the web map answered, by what was asked. */
    private static final Map<String, HttpResponse<byte[]>> WEB = new ConcurrentHashMap<>();
    /** Ports that stopped answering. */
    private static final List<Integer> CLOSED = new ArrayList<>();
    /**
     * The port the web map is first opened on; moved is the one it is moved to. Both are taken
     * before the script is built, because the script's strings embed them.
     */
    private static int port;
    private static int moved;

    @BeforeAll
    static void play() throws Exception {
        port = freePort();
        moved = freePort();
        // The file every saved step polls; it lives under the game folder later handed to
        // EarthConsole.run.
        Path toml = folder.resolve("game/config/lordalix-common.toml");
        // Wrapped in an ArrayList because switchOff, switchOn and addAll append to it, and typed
        // Object because Step lambdas sit among the strings. The compass given here lets the plain
        // player try the compass commands that playersOnMap and survivalMap govern.
        List<Object> console = new ArrayList<>(List.of("await ^Welcome", "join Bea", "await ^Welcome",
                "give Bea minecraft:compass", "earth settings", "earth settings homes maybe"));
        // Each switch: off, as saved, what Bea can't do; on, as saved, what she can.
        switchOff(console, toml, "homes", "anyoneCanUseHomes", "as Bea earth home");
        // With homes on, the home command answers either that there is no home yet or with an
        // arrival; the await accepts both.
        console.add("await ^You have no home yet|" + ARRIVED);
        switchOff(console, toml, "warps", "warps", "as Bea earth warps");
        switchOff(console, toml, "randomTrips", "randomTrips", "as Bea earth random 1");
        // A random trip reports either a trip or Could not, so either reply is awaited.
        console.add("await ^Random trip to|^Could not");
        switchOff(console, toml, "teleportRequests", "teleportRequests", "as Bea earth tpa Alix");
        // playersOnMap is the one switch whose off case answers with its own line, This server
        // keeps players off the map, rather than a refused command.
        switchOff(console, toml, "playersOnMap", "showPlayersOnMap", "as Bea earth compass player Alix");
        switchOff(console, toml, "survivalMap", "survivalMap", "as Bea earth compass here");
        // anyoneCanTravel and chooseStart go the other way round: on first, because the plain
        // player is refused while they are off.
        switchOn(console, toml, "anyoneCanTravel", "anyoneCanTravel", "as Bea earth goto 37.731 -119.631");
        switchOn(console, toml, "chooseStart", "playersChooseStart", "as Bea earth start 37.732 -119.632");
        // Switched off, the games refuse; switching races off ends the race that is on.
        console.addAll(List.of("earth race start matterhorn", "earth settings races off", saved(toml, "races = false"),
                "earth race", "earth settings races on", saved(toml, "races = true"), "earth race",
                "earth settings whereOnEarth off", saved(toml, "whereOnEarth = false"), "earth guess",
                "earth settings whereOnEarth on", saved(toml, "whereOnEarth = true"), "earth guess",
                "earth settings dailyRace on", saved(toml, "dailyRace = true"), "await ^Race!",
                "earth settings dailyRace off", saved(toml, "dailyRace = false"),
                // No title on reaching France with country names off; one once they are on.
                "earth settings countryNames off", saved(toml, "countryNames = false"), "earth goto 48.857 2.352",
                "await \\[Far From Home\\]", "earth settings countryNames on", saved(toml, "countryNames = true"),
                "await Now entering France", "earth goto 37.73 -119.63", "await " + ARRIVED,
                // The numbers and the address, with values out of range.
                "earth settings travelCost 1001", "earth settings travelCost 3",
                saved(toml, "travelLevelsPer1000Km = 3"), "earth settings travelCooldown 86401",
                "earth settings travelCooldown 10", saved(toml, "travelCooldownSeconds = 10"),
                "earth settings webMapPort 0", "earth settings webMapAddress not.an.address",
                "earth settings webMapAddress 127.0.0.1", saved(toml, "webMapAddress = \"127.0.0.1\""),
                // 17: the web map, on, moved and off.
                "earth setwarp lake to 37.74 -119.62", "earth settings webMapPort " + port,
                saved(toml, "webMapPort = " + port), "earth settings webMap on", saved(toml, "webMap = true"),
                (EarthConsole.Step) () -> fetch(port, "/", "/players.json", "/earth.jpg", "/nowhere"),
                "earth settings webMapPort " + moved, saved(toml, "webMapPort = " + moved),
                (EarthConsole.Step) () -> {
                    // fetch waits until the map answers on the new port with the warp listed, so
                    // the move has happened before the old port is checked, once.
                    fetch(moved, "/players.json");
                    // Recorded only if the old port refuses; the webMap test expects it first in
                    // CLOSED.
                    if (closed(port)) CLOSED.add(port);
                },
                "earth settings webMap off", saved(toml, "webMap = false"),
                (EarthConsole.Step) () -> {
                    // Polls up to 100 times, 100 ms apart, giving the switch-off about ten seconds
                    // to close the port before the last check.
                    for (int i = 0; i < 100 && !closed(moved); i++) Thread.sleep(100);
                    if (closed(moved)) CLOSED.add(moved);
                }));
        // The DataServer is closed when run returns, after the whole script.
        try (DataServer data = EarthConsole.serve()) {
            // toArray keeps the strings and steps in script order; the lines the run returns go
            // into the static field the tests read.
            told = EarthConsole.run(data, folder.resolve("game"), console.toArray());
        }
    }

    /**
     * Adds six steps: switch off, wait for key = false in the file, try the use; switch on, wait
     * for key = true, try it again. For each such switch the settings test expects the refusal
     * first and the allowed reply second, e.g. for homes the refused command, then You have no
     * home yet.
     */
    private static void switchOff(List<Object> console, Path toml, String name, String key, String use) {
        console.addAll(List.of("earth settings " + name + " off", saved(toml, key + " = false"), use,
                "earth settings " + name + " on", saved(toml, key + " = true"), use));
    }

    /** As {@link #switchOff}, the other way round; what Bea could do, a trip, lands before the switch goes off. */
    private static void switchOn(List<Object> console, Path toml, String name, String key, String use) {
        // The expected replies reverse as well: first the allowed reply, such as Fetching terrain
        // or You'll start at, then the refusal.
        console.addAll(List.of("earth settings " + name + " on", saved(toml, key + " = true"), use,
                "await " + ARRIVED, "earth settings " + name + " off", saved(toml, key + " = false"), use));
    }

    /** A step holding the console until the config file holds {@code line}; the run fails after ten seconds. */
    private static EarthConsole.Step saved(Path toml, String line) {
        // The lambda runs when the console reaches it, not when it is built, so building the step
        // reads nothing.
        return () -> {
            for (int i = 0; i < 100; i++) {
                // isRegularFile covers polls made before the file exists. strip ignores
                // surrounding whitespace, and equals needs the whole line, so races = true does
                // not match a longer line that merely contains it.
                if (Files.isRegularFile(toml) && Files.readAllLines(toml).stream().anyMatch(l -> l.strip().equals(line))) {
                    return;
                }
                Thread.sleep(100);
            }
            // After 100 polls of 100 ms, the failure shows the file's whole text next to the line
            // that never appeared.
            throw new AssertionError(toml + " never held " + line + ":\n" + Files.readString(toml));
        };
    }

    /** Fetches paths from the web map once it answers on {@code port}, as soon as players.json lists the warp. */
    private static void fetch(int port, String... paths) throws Exception {
        // Up to 100 tries, 100 ms apart. A refused connection or a listing without the lake warp
        // both mean wait and try again.
        for (int i = 0; i < 100; i++) {
            try {
                HttpResponse<byte[]> players = get(port, "/players.json");
                // The quotes around lake make it match the warp's name as a JSON string, not any
                // text containing it.
                if (new String(players.body(), StandardCharsets.UTF_8).contains("\"lake\"")) break;
            } catch (ConnectException notYet) {
                // the map is not up yet
            }
            Thread.sleep(100);
        }
        // Keys join port and path: a port of 50000 and /players.json give 50000/players.json.
        // webMap reads the same keys.
        for (String path : paths) WEB.put(port + path, get(port, path));
    }

    private static HttpResponse<byte[]> get(int port, String path) throws IOException, InterruptedException {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Any IOException, a refused connection included, counts as closed; an answer with any status
     * counts as open.
     */
    private static boolean closed(int port) throws InterruptedException {
        try {
            get(port, "/players.json");
            return false;
        } catch (IOException refused) {
            return true;
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket closes on return, so the game can
        // bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Each regex matches a line after the line the one before matched. */
    private static void inOrder(String... regexes) {
        // at is the next line to search and only moves forward, so each regex must match a line
        // strictly after the previous match.
        int at = 0;
        for (String regex : regexes) {
            Pattern pattern = Pattern.compile(regex);
            // from and line are copies because the message lambda needs effectively final values.
            // On failure at equals told.size(), so the message shows every told line.
            int from = at;
            while (at < told.size() && !pattern.matcher(told.get(at)).find()) at++;
            int line = at;
            assertTrue(at < told.size(), () -> "Nothing after line " + from + " matches " + regex + " in\n"
                    + String.join("\n", told.subList(0, line)));
            // Steps past the matched line so that the next regex cannot match the same line again.
            at++;
        }
    }

    @Test
    void settings() throws Exception {
        // Position 6 is just past earth and its space, so the subcommand word itself was refused,
        // which is what a switched-off feature gives here.
        String refused = "^\\[Bea\\] Incorrect argument for command at position 6: earth <--\\[HERE\\]";
        // The settings listing in order: its heading, one feature line, one number line with its
        // current value 0, then the refusal of homes maybe.
        inOrder("^Server features \\(click to switch; saved to lordalix-common\\.toml\\):",
                "^  \\[ON\\] \\[OFF\\] homes: players use /earth sethome, home and spawn"
                        + " <run_command /earth settings homes on> <run_command /earth settings homes off>",
                "^  travelCost = 0: experience levels per 1000 km in survival <suggest_command /earth settings travelCost >",
                "^Invalid bool, expected true or false but found 'maybe'");
        // Bea's part, in the order the switches went.
        List<String> bea = told.stream().filter(line -> line.startsWith("[Bea] ") && !line.contains("has made the")
                && !line.startsWith("[Bea] [title]")).toList();
        // One entry per use in the script, in script order. Each switch gives its off reply then
        // its on reply, and the two switchOn switches give theirs the other way round.
        String[] expected = {refused, "^\\[Bea\\] You have no home yet", refused, "^\\[Bea\\] No warps yet",
                refused, "^\\[Bea\\] (Random trip to|Could not)", refused, "^\\[Bea\\] Asked Alix\\.",
                "^\\[Bea\\] This server keeps players off the map", "^\\[Bea\\] Your compass follows Alix",
                refused, "^\\[Bea\\] Your compass points to .*: you're there\\.",
                "^\\[Bea\\] Fetching terrain around 37\\.73100, -119\\.63100", refused,
                "^\\[Bea\\] You'll start at 37\\.7320, -119\\.6320", refused};
        List<String> matched = new ArrayList<>();
        // The same forward search as inOrder, but it collects what matched instead of failing at
        // once. Comparing the arrays then names the first missing regex, with all the plain
        // player's lines as the message.
        int at = 0;
        for (String regex : expected) {
            Pattern pattern = Pattern.compile(regex);
            while (at < bea.size() && !pattern.matcher(bea.get(at)).find()) at++;
            if (at < bea.size()) matched.add(regex);
            // Skips the matched line. After a miss, at has passed the end, so every later regex
            // misses too and matched comes out short.
            at++;
        }
        assertArrayEquals(expected, matched.toArray(), String.join("\n", bea));
        // Race and game switches: turning races off while a race runs calls it off first. Each off
        // is followed by a refused command and each on by a working one.
        inOrder("^The race is called off\\.", "^races is off\\.", "^Incorrect argument for command", "^races is on\\.",
                "^No race is on\\.", "^whereOnEarth is off\\.", "^Incorrect argument for command",
                "^whereOnEarth is on\\.", "^You're not in a Where on Earth round\\.", "^dailyRace is on\\.", "^Race! ",
                "^dailyRace is off\\.", "^countryNames is off\\.", "has made the advancement \\[Far From Home\\]",
                "^countryNames is on\\.", "^\\[title\\] Now entering France");
        // Exactly one France title: the trip made while countryNames was off showed none.
        assertEquals(1, told.stream().filter(line -> line.equals("[title] Now entering France")).count(),
                String.join("\n", told));
        // indexOf finds the first title and the first switch-on line, proving the title did not
        // come before country names were on.
        assertTrue(told.indexOf("[title] Now entering France") > told.indexOf("countryNames is on."));
        // Out-of-range values are refused with their bounds: 1001 is above 1000, 86401 above
        // 86400, and port 0 below 1. Only the values in range are echoed back.
        inOrder("^travelCost goes from 0 to 1000\\.", "^travelCost is 3\\.", "^travelCooldown goes from 0 to 86400\\.",
                "^travelCooldown is 10\\.", "^webMapPort goes from 1 to 65535\\.",
                "^webMapAddress must be 0\\.0\\.0\\.0 for every network, 127\\.0\\.0\\.1 for this computer only, or one"
                        + " of the server's own IP addresses\\.",
                "^webMapAddress is 127\\.0\\.0\\.1\\.");
    }

    @Test
    void webMap() throws Exception {
        // Everything checked here was filled in WEB and CLOSED during play; a key with nothing
        // stored means fetch never asked for it.
        assertEquals(200, WEB.get(port + "/").statusCode());
        assertTrue(new String(WEB.get(port + "/").body(), StandardCharsets.UTF_8).contains("<title>Earth map</title>"));
        HttpResponse<byte[]> players = WEB.get(port + "/players.json");
        assertEquals("application/json", players.headers().firstValue("Content-Type").orElseThrow());
        String json = new String(players.body(), StandardCharsets.UTF_8);
        // The operator's entry comes first and carries a country. The warp and spawn show five
        // decimals, so the 37.74 given to setwarp reads 37.74000.
        assertTrue(json.matches("\\{\"players\":\\[\\{\"name\":\"Alix\",\"lat\":37\\.7\\d+,\"lon\":-119\\.6\\d+,"
                + "\"country\":\"United States of America\"\\},\\{\"name\":\"Bea\",.*\\],\"warps\":\\[\\{\"name\":\"lake\","
                + "\"lat\":37\\.74000,\"lon\":-119\\.62000\\}\\],\"spawn\":\\{\"lat\":37\\.73000,\"lon\":-119\\.63000\\},"
                + "\"motd\":\".*\"\\}"), json);
        HttpResponse<byte[]> globe = WEB.get(port + "/earth.jpg");
        assertEquals("image/jpeg", globe.headers().firstValue("Content-Type").orElseThrow());
        try (InputStream in = EarthSettingsTest.class.getResourceAsStream("/assets/lordalix/textures/globe/blue_marble.jpg")) {
            // The globe must match, byte for byte, the image on the test classpath.
            assertArrayEquals(in.readAllBytes(), globe.body());
        }
        assertEquals(404, WEB.get(port + "/nowhere").statusCode());
        // Moved to another port, then switched off.
        assertTrue(new String(WEB.get(moved + "/players.json").body(), StandardCharsets.UTF_8).contains("\"lake\""));
        // The first port fell silent after the move and the second after the switch-off, in that
        // order.
        assertEquals(List.of(port, moved), CLOSED);
    }
}
