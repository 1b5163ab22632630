/*
 * Starts the example host once for the whole class, with its client, and feeds it a scripted
 * console. It keeps every line the host printed. The tests then read those lines and the files the
 * run left in the temporary game folder, and they run ClientJobsChecks inside the host's class
 * loader. run serves the sample data and passes the server's base through the lordalix.data.base
 * property. It also puts the thread's context class loader back afterwards. All tests share the
 * static host and lines, so they depend on run having succeeded; restore clears the system
 * properties afterwards.
 */
package io.lordalix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;
import stubs.data.SampleData;
import stubs.host.launch.Launch;

/**
 * The client jobs, run from the program's start: the example host with its client beside the server, one console
 * script (the keys, F3, the client command), then what the client showed and left on disk.
 */
class ClientJobsTest {
    /** An earlier session's local performance log, for the export. */
    private static final String PERF_LOG = "{\"type\":\"build\",\"local_only\":true}\n";

    /**
     * One folder for the whole class, because every test reads what the single run left there.
     */
    @TempDir
    static Path folder;

    /**
     * The class loader the host was started in; check loads ClientJobsChecks through it so the
     * checks see the host's game classes.
     */
    private static ClassLoader host;
    /**
     * Every line the host printed, in order; the client's own lines begin with "[client] ".
     */
    private static List<String> lines;

    @BeforeAll
    static void run() throws Exception {
        Path game = folder.resolve("game");
        // The log is written before the run so the export command finds it; perfExport later
        // compares the exported entry with PERF_LOG exactly.
        Files.createDirectories(game.resolve("lordalix/perf"));
        Files.writeString(game.resolve("lordalix/perf/latest.jsonl"), PERF_LOG);
        SampleData.write(folder.resolve("data"), 37.724, -119.6365, 2.5);
        // The await lines carry regular expressions that mirror what the tests match later, for
        // example [1-9][0-9]* accepts only cube counts of one or more. The closing "\n" ends the
        // final stop line.
        String script = String.join("\n",
                // The player arrives on the Earth by itself: the arrival screen closes.
                "await screen closed",
                "F3",
                "await Cubic: [1-9][0-9]* cubes",
                "await cube mesh [0-9.]+ ms \\(max [0-9.]+\\) x [1-9]",
                "await Far: [0-9]+/[1-9][0-9]* columns",
                // The postcard closes itself once it has its screenshot; the map stays open.
                "key F8",
                "await lordalix.postcard.saved",
                "key N",
                "await screen .*EarthGlobeScreen",
                "earthperf export",
                "await Saved performance report",
                "stop") + "\n";
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        // The data server is started before the host and closed when this block ends, after
        // EarthHost.run has returned; the host is given only the base the server reports.
        try (DataServer data = DataServer.start(folder.resolve("data"), 0)) {
            System.setProperty("lordalix.data.base", data.base().toString());
            host = Launch.start(true);
            // EarthHost is reached by reflection because it lives in the host's class loader, not
            // in the test's.
            @SuppressWarnings("unchecked")
            List<String> got = (List<String>) host.loadClass("stubs.host.EarthHost")
                    .getMethod("run", Path.class, boolean.class, BufferedReader.class)
                    .invoke(null, game, true, new BufferedReader(new StringReader(script)));
            lines = got;
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    @AfterAll
    static void restore() {
        // Cleared so the data base of a server already closed does not reach other test classes
        // run in the same JVM.
        System.clearProperty("lordalix.data.base");
        System.clearProperty("lordalix.perfLog");
    }

    /**
     * Invokes a static no-argument method of ClientJobsChecks as loaded by the host. Unwrapping
     * InvocationTargetException rethrows the check's own AssertionError, so JUnit reports it
     * instead of a reflection wrapper.
     */
    private static void check(String name) throws Throwable {
        try {
            host.loadClass(ClientJobsChecks.class.getName()).getMethod(name).invoke(null);
        } catch (InvocationTargetException failed) {
            throw failed.getCause();
        }
    }

    /** The largest number the client showed in the first group of a matching line; -1 when none matches. */
    private static long number(String regex) {
        // find() matches anywhere in the line, so the "[client] " prefix need not appear in the
        // regex. For example, with "F3 Cubic: 12 cubes" then "F3 Cubic: 40 cubes", most goes from
        // -1 to 12 to 40. A group too large for a long throws NumberFormatException.
        Pattern pattern = Pattern.compile(regex);
        long most = -1;
        for (String line : client()) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) most = Math.max(most, Long.parseLong(matcher.group(1)));
        }
        return most;
    }

    /** What the client showed. */
    private static List<String> client() {
        // The prefix stays on each line, which is why number's regexes are left unanchored.
        return lines.stream().filter(line -> line.startsWith("[client] ")).toList();
    }

    /** 21: the keys reach the mod (N asks the server for the map, which opens), and the config screen is there. */
    @Test
    void clientStart() throws Throwable {
        // The trailing " .*" means the title key must be followed by more text on the same line.
        // On failure, only the client's lines are listed.
        assertTrue(lines.stream().anyMatch(line -> line.matches(
                "\\[client] screen .*\\.EarthGlobeScreen \"lordalix\\.map\\.title\" .*")), () -> client().toString());
        // Runs after the line check, in the host's loader, against the client that printed those
        // lines.
        check("configScreen");
    }

    /** 22: the cubes the server sent are kept in the client's cube world, and meshed off the client thread. */
    @Test
    void clientCubeWorld() {
        // Comparing with zero also fails the -1 that number gives when no line matched at all.
        assertTrue(number("F3 Cubic: ([0-9]+) cubes") > 0, () -> client().toString());
        // Here the group is the count after "x", so a line ending "x 3/s" gives 3.
        assertTrue(number("F3 .*cube mesh [0-9.]+ ms \\(max [0-9.]+\\) x ([0-9]+)/s") > 0, () -> client().toString());
    }

    /** 23: the far renderer asks the server for far columns, receives them and holds them. */
    @Test
    void farTerrain() {
        // \b requires a non-word character before the id, so the count must belong to this exact
        // id rather than a longer one that ends the same way.
        assertTrue(number("payloads received: .*\\blordalix:far_column=([0-9]+)") > 0, () -> client().toString());
        // Putting ", sent: " before the id makes the request count come from the sent part of the
        // line, not the received part.
        assertTrue(number("payloads received: .*, sent: .*\\blordalix:far_request=([0-9]+)") > 0, () -> client().toString());
        assertTrue(number("F3 Far: [0-9]+/([0-9]+) columns") > 0, () -> client().toString());
    }

    /** 24: {@code earthperf export}, a client command, zips the local performance log beside it. */
    @Test
    void perfExport() throws Exception {
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[client] Saved performance report earth-performance-")),
                () -> client().toString());
        List<Path> zips;
        // Files.list throws when the exports folder was never made, which fails the test too.
        try (Stream<Path> files = Files.list(folder.resolve("game/lordalix/perf/exports"))) {
            zips = files.toList();
        }
        // The game folder is fresh for this class, so only the one export of the script should be
        // there.
        assertEquals(1, zips.size(), zips::toString);
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
            // Each entry is read whole as UTF-8 text and keyed by name; a later entry with the
            // same name would replace an earlier one.
            for (var entry : new ArrayList<>(zip.stream().toList())) {
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The log must come through unchanged, under its own file name.
        assertEquals(PERF_LOG, entries.get("latest.jsonl"));
        assertTrue(entries.containsKey("README.txt"), entries::toString);
    }

    /**
     * 25: the arrival screen while the Earth loads; F8's postcard takes its screenshot; Create World picks the
     * Earth, whose "Customize" is the setup screen with its globe picker.
     */
    @Test
    void screens() throws Throwable {
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[client] screen io.lordalix.minecraft.cubic.play.client.EarthArrivalScreen ")),
                () -> client().toString());
        // contains needs a whole line equal to the key, unlike the prefix checks above.
        assertTrue(lines.contains("[client] lordalix.postcard.saved"), () -> client().toString());
        try (Stream<Path> shots = Files.list(folder.resolve("game/screenshots"))) {
            // The file name only has to start with earth-postcard- and end in .png.
            assertTrue(shots.anyMatch(shot -> shot.getFileName().toString().matches("earth-postcard-.*\\.png")));
        }
        check("earthSetup");
    }
}
