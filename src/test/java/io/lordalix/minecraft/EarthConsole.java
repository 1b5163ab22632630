/*
 * Runs the example host in-process with its server alone and returns what the players were told.
 * Its console comes from a mixed list of text lines and Step callbacks. serve writes the sample
 * data once per JVM into a temporary folder that is deleted at exit, then starts a new DataServer
 * over it for each caller. run writes a default home into a new game folder, passes the data
 * server's base through lordalix.data.base and starts the host in a fresh class loader. A Step
 * that throws ends the console with stop, and run then throws an AssertionError carrying that
 * failure.
 */
package io.lordalix.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

import stubs.data.DataServer;
import stubs.data.SampleData;
import stubs.host.launch.HostClassLoader;
import stubs.host.launch.Launch;

/**
 * The example host run in-process as the README starts it, its console fed lines: the game's home near Yosemite,
 * the sample data around it and around Paris, served by the stand-in data server.
 */
final class EarthConsole {
    /** The world's home ({@code defaultHome}) and the sample data's first place. */
    static final double HOME_LATITUDE = 37.73, HOME_LONGITUDE = -119.63;
    /** The second place with data: Paris, 8,900 km away, in another country. */
    static final double PARIS_LATITUDE = 48.857, PARIS_LONGITUDE = 2.352;
    /** A travel's landing: the first line of what the arrival tells. */
    static final String ARRIVED = "^Earth -?[0-9.]+, -?[0-9.]+: ground";

    /**
     * Set once by serve while holding the class lock; later calls reuse the folder and only start
     * another server over it.
     */
    private static Path data;

    private EarthConsole() {
    }

    /** A console step that runs as its turn is read, holding the lines after it until it returns. */
    @FunctionalInterface
    interface Step {
        void run() throws Exception;
    }

    /**
     * The data folder, written once for every test of the run: zoom 15 reaches 4 km around the home and around Paris,
     * so that a landing up to a kilometre from either has the generator's 2,300-block reach around it.
     */
    static synchronized DataServer serve() throws IOException {
        // serve is synchronized, so tests calling it at the same time still write the data only
        // once.
        if (data == null) {
            Path folder = Files.createTempDirectory("earth-commands-data");
            SampleData.write(folder, HOME_LATITUDE, HOME_LONGITUDE, 4);
            SampleData.write(folder, PARIS_LATITUDE, PARIS_LONGITUDE, 4);
            // Deletion waits for JVM exit, because other tests may still be serving this folder.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(folder)));
            data = folder;
        }
        // Each caller gets its own server and must close it; the folder outlives every server.
        return DataServer.start(data, 0);
    }

    /**
     * Runs the host on {@code game} with the server alone, the console given by {@code console}: strings are lines,
     * {@link Step}s run as they are reached; {@code stop} is added at the end. Gives what the players were told.
     */
    static List<String> run(DataServer server, Path game, Object... console) throws Exception {
        Path config = game.resolve("config/lordalix-common.toml");
        // An existing config is left as it is, so a second run on the same game folder keeps the
        // home the first run wrote.
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, "defaultHome = \"" + HOME_LATITUDE + "," + HOME_LONGITUDE + "\"\n");
        }
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // Set only for the length of the run; the finally block clears it again.
        System.setProperty("lordalix.data.base", server.base().toString());
        try {
            HostClassLoader loader = Launch.start(false);
            Console lines = new Console(console);
            @SuppressWarnings("unchecked")
            List<String> messages = (List<String>) loader.loadClass("stubs.host.EarthHost")
                    .getMethod("run", Path.class, boolean.class, BufferedReader.class)
                    .invoke(null, game, false, lines);
            // The console still ends normally through stop, so a step's failure is seen only here,
            // and it outranks the messages.
            if (lines.failure != null) throw new AssertionError("A console step failed; told: " + messages, lines.failure);
            return messages;
        } finally {
            System.clearProperty("lordalix.data.base");
            Thread.currentThread().setContextClassLoader(before);
        }
    }

    /** The lines of the console, steps run between them. */
    private static final class Console extends BufferedReader {
        /**
         * Strings and Steps in the order the caller gave them, polled one at a time as the host
         * reads.
         */
        private final Deque<Object> lines = new ArrayDeque<>();
        /**
         * volatile because readLine sets it while the host reads its console, and run reads it
         * after invoke returns.
         */
        volatile Throwable failure;

        Console(Object... console) {
            // The empty reader only satisfies BufferedReader's constructor; the lines come from
            // the overridden readLine.
            super(new StringReader(""));
            lines.addAll(List.of(console));
            // stop is always appended last, so the host ends even when the caller never sends it.
            lines.add("stop");
        }

        @Override
        public String readLine() throws IOException {
            // Steps run inline until a string turns up, so the host reads nothing further until
            // each step returns. An empty queue gives null, the end of input.
            while (!lines.isEmpty()) {
                Object next = lines.poll();
                // Anything that is not a String is cast to Step inside the try; an object of any
                // other type fails that cast and ends the run as a failure.
                if (next instanceof String line) return line;
                try {
                    ((Step) next).run();
                } catch (Exception | AssertionError failed) {
                    // The failure is recorded, the rest is dropped and stop is returned, so the
                    // host shuts down instead of carrying on with lines meant for after the step.
                    failure = failed;
                    lines.clear();
                    return "stop";
                }
            }
            return null;
        }
    }

    /**
     * Paths are sorted in reverse so each file comes before the folder holding it. Failed
     * deletions are ignored.
     */
    private static void delete(Path folder) {
        try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException ignored) {
            // a temporary folder
        }
    }
}
