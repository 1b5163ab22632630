package io.lordalix.minecraft.cubic.play;

import com.google.common.net.InetAddresses;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.Downloads;
import io.lordalix.geography.globe.NamedThreads;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.platform.Loader;
import io.lordalix.minecraft.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server operator controls under {@code /earth}, and the optional live web map.
 *
 * <p>{@code /earth preload km} prepares the areas within a circle around the caller (or the
 * spawn), nearest first. {@code /earth admin} prints a status panel in chat: TPS and the Earth
 * tick time, what Earth has generated, memory, downloads, the border, the warps, the web map,
 * the data cache, and a list of players where clicking a name suggests the command that sends
 * the caller there. Both commands require operator permission. The web map serves a page, the
 * globe texture and the players, warps and spawn as JSON.
 */
public final class EarthAdmin {

    /** Blocks between the centres of two preloaded areas. */
    private static final int PRELOAD_STEP = 6000;

    /** The widest preload, in kilometres. */
    private static final double PRELOAD_MOST_KM = 250.0;

    /** The preload in flight, when there is one, so it can be asked to stop or refused a second. */
    @Nullable
    private static volatile AtomicBoolean preloading;

    private EarthAdmin() {
    }

    /**
     * Both branches need operator permission. The km argument is limited to 1 to PRELOAD_MOST_KM
     * by the parser, so preload never sees a value outside that range.
     */
    static void register(LiteralArgumentBuilder<class_2168> root) {
        root.then(class_2170.method_9247("preload")
                        .requires(EarthCommands::op)
                        .then(class_2170.method_9247("stop").executes(context -> {
                            // Read the field once, so the null check and the stop act on the same
                            // preload.
                            AtomicBoolean running = preloading;
                            if (running == null) {
                                context.getSource().method_9213(class_2561.method_43470("Nothing is preloading."));
                                return 0;
                            }
                            // This is only a request. The worker checks it between areas, so the
                            // area in hand still finishes, and preloading stays set until the
                            // worker's final task clears it.
                            running.set(false);
                            context.getSource().method_9226(
                                    () -> class_2561.method_43470("Stopping the preload."), true);
                            return 1;
                        }))
                        .then(class_2170.method_9244(
                                        "km", DoubleArgumentType.doubleArg(1.0, PRELOAD_MOST_KM))
                                .executes(context -> preload(context.getSource(),
                                        DoubleArgumentType.getDouble(context, "km")))))
                .then(class_2170.method_9247("admin")
                        .requires(EarthCommands::op)
                        .executes(context -> status(context.getSource())));
    }

    private static int preload(class_2168 source, double km) {
        // One preload at a time. The field is cleared only by the worker's final task or by
        // stopping().
        if (preloading != null) {
            source.method_9213(class_2561.method_43470(
                    "A preload is already running; /earth preload stop ends it."));
            return 0;
        }
        EarthGenerator earth = EarthCommands.earth(source);
        if (earth == null) {
            source.method_9213(class_2561.method_43470("This world has no Earth."));
            return 0;
        }
        class_3222 player = source.method_44023();
        // Centre on the caller when it is a player standing on the Earth; otherwise use the spawn
        // point.
        GeoPoint here = player == null ? null : EarthRules.where(player);
        GeoPoint centre = here != null ? here : EarthCommands.spawnPoint(source, earth);
        int[] middle = earth.block(centre.latitude(), centre.longitude());
        // Kilometres become blocks at the scale for the centre's z. For example, 30 km at 1 metre
        // per block gives 30000 blocks.
        double reach = km * 1000 / earth.grid().groundMetresPerBlock(middle[1]);

        // A grid of areas within the circle, sorted nearest first: a preload stopped early has
        // still prepared the ground closest to the centre.
        List<int[]> points = new ArrayList<>();
        // Grid half-width in steps: 30000 blocks gives ceil(30000 / 6000) = 5, so an 11 by 11
        // square of candidates.
        int steps = (int) Math.ceil(reach / PRELOAD_STEP);
        for (int i = -steps; i <= steps; i++) {
            for (int j = -steps; j <= steps; j++) {
                // Half a step of slack keeps areas whose centres lie just past the rim of the
                // circle.
                if (Math.hypot(i, j) * PRELOAD_STEP <= reach + PRELOAD_STEP / 2.0) {
                    points.add(new int[]{middle[0] + i * PRELOAD_STEP, middle[1] + j * PRELOAD_STEP});
                }
            }
        }
        // Nearest first, so a preload stopped early has covered the middle.
        points.sort((p, q) -> Long.compare(dist(p, middle), dist(q, middle)));

        AtomicBoolean running = new AtomicBoolean(true);
        // Published before the worker starts, so a second /earth preload is refused at once.
        preloading = running;
        MinecraftServer server = source.method_9211();
        source.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT,
                        "Preloading %.0f km around %.4f, %.4f (%d areas). /earth preload stop ends it.",
                        km, centre.latitude(), centre.longitude(), points.size()))
                .method_27692(class_124.field_1060), true);
        // Download totals taken now, so the final message counts only what this preload fetched.
        Map<String, long[]> before = Downloads.totals();
        long start = class_156.method_658();
        AtomicInteger failed = new AtomicInteger();
        Thread worker = new Thread(() -> {
            int done = 0;
            int told = 0;
            for (int[] point : points) {
                if (!running.get()) {
                    break;
                }
                try {
                    earth.prepareNear(point[0], point[1]);
                } catch (RuntimeException failure) {
                    failed.incrementAndGet();
                }
                done++;
                // Progress is reported once per new tenth. With 120 areas, 12 done gives 10%. The
                // last area is left to the final message instead of a 100% line.
                int tenth = done * 10 / points.size();
                if (tenth > told && done < points.size()) {
                    told = tenth;
                    int percent = tenth * 10;
                    // Chat is sent from the server thread, never from the worker.
                    server.execute(() -> source.method_9226(() -> class_2561.method_43470(
                                    "Preload " + percent + "% done.")
                            .method_27692(class_124.field_1080), false));
                }
            }
            int finished = done;
            String fetched = Downloads.since(before);
            long seconds = (class_156.method_658() - start) / 1000;
            server.execute(() -> {
                // Cleared on the server thread together with the report, so the next preload can
                // start. running still reads true only when no stop was asked, and that picks the
                // wording.
                preloading = null;
                source.method_9226(() -> class_2561.method_43470((running.get() ? "Preload finished" : "Preload stopped")
                                + ": " + finished + " of " + points.size() + " areas in " + seconds + " s"
                                + (failed.get() > 0 ? ", " + failed.get() + " could not be fetched" : "")
                                + ". " + fetched + ".")
                        .method_27692(class_124.field_1060), true);
            });
        }, "Earth preload");
        // A daemon thread, so an unfinished preload never keeps the JVM from exiting. Lowest
        // priority leaves the CPU to the game.
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
        // The count of areas queued, not of areas prepared.
        return points.size();
    }

    /**
     * The squared distance is enough for ordering and needs no square root. The squares are taken
     * in long.
     */
    private static long dist(int[] p, int[] q) {
        long dx = p[0] - q[0];
        long dz = p[1] - q[1];
        return dx * dx + dz * dz;
    }

    private static int status(class_2168 source) {
        MinecraftServer server = source.method_9211();
        double mspt = server.method_54834() / 1_000_000.0;
        long[] cubicTimes = Platform.INSTANCE.tickTimes(server, Cubic.LEVEL);
        // Earth tick time is the mean of the samples, or 0 when there are none.
        double cubicMspt = cubicTimes == null || cubicTimes.length == 0
                ? 0 : Arrays.stream(cubicTimes).average().orElse(0) / 1_000_000.0;
        // TPS follows from the tick time, capped at 20: 25 ms gives 40, shown as 20, and 100 ms
        // gives 10. The 0.001 floor avoids dividing by zero. Past 50 ms a tick, 20 ticks a second
        // cannot be kept, so the line changes colour.
        double tps = Math.min(20.0, 1000.0 / Math.max(0.001, mspt));
        line(source, String.format(Locale.ROOT, "TPS %.1f, %.1f ms a tick (Earth %.1f ms)", tps, mspt, cubicMspt),
                mspt > 50 ? class_124.field_1061 : class_124.field_1060);

        class_3218 level = server.method_3847(Cubic.LEVEL);
        if (level != null && CubicLevel.of(level) instanceof ServerCubeWorld cubes) {
            line(source, "Earth: " + cubes.describe(), class_124.field_1080);
        }
        Runtime runtime = Runtime.getRuntime();
        // Shifting by 20 gives units of 1,048,576 bytes. Used counts only the heap claimed so far;
        // the second figure is the ceiling.
        line(source, String.format(Locale.ROOT, "Memory: %d of %d MB used",
                        (runtime.totalMemory() - runtime.freeMemory()) >> 20, runtime.maxMemory() >> 20),
                class_124.field_1080);
        long files = 0;
        long bytes = 0;
        // Each tally is files then bytes, summed over every entry.
        for (long[] tally : Downloads.totals().values()) {
            files += tally[0];
            bytes += tally[1];
        }
        line(source, String.format(Locale.ROOT, "Downloaded since start: %d files, %.1f MB%s",
                files, bytes / 1e6, EarthStatus.offlineMode() ? " (offline mode)" : ""), class_124.field_1080);
        EarthSpawns spawns = EarthSpawns.of(server);
        line(source, "Border: " + spawns.border().map(EarthSpawns.Border::label).orElse("none")
                + "; warps: " + spawns.warps().size()
                + "; preload: " + (preloading != null ? "running" : "idle"), class_124.field_1080);
        if (EarthConfig.WEB_MAP.get()) {
            line(source, "Web map on port " + EarthConfig.WEB_MAP_PORT.get()
                            + ", address " + EarthConfig.WEB_MAP_ADDRESS.get().trim()
                            + (web == null ? " (not running)" : ""),
                    class_124.field_1080);
        }

        // Measuring the cache walks every file in it: do that off the server thread and print
        // the line when the count is done.
        Path cache = Loader.INSTANCE.gameDir().resolve("lordalix").resolve("cache");
        // thenAcceptAsync with the server runs the line on the server thread. Since it waits for
        // the walk, it usually arrives after the roster.
        CompletableFuture.supplyAsync(() -> size(cache), class_156.method_27958())
                .thenAcceptAsync(size -> line(source, String.format(Locale.ROOT,
                                "Data cache: %.2f GB (limit %d GB)",
                                size / 1e9, EarthConfig.CACHE_LIMIT_GB.get()), class_124.field_1080),
                        server);

        // The roster: every player online, each on the Earth with a clickable position.
        List<class_3222> players = server.method_3760().method_14571();
        // The count includes players who are not on the Earth.
        line(source, players.size() + " players online (click one to go there):", class_124.field_1060);
        for (class_3222 player : players) {
            GeoPoint point = EarthRules.where(player);
            String name = player.method_7334().getName();
            if (point == null) {
                line(source, "  " + name + ": not on the Earth", class_124.field_1080);
                continue;
            }
            String country = EarthRules.country(player);
            String text = String.format(Locale.ROOT, "  %s: %.4f, %.4f%s, Y %d", name,
                    point.latitude(), point.longitude(),
                    country.isEmpty() ? "" : " in " + country, player.method_31478());
            // The command keeps six decimals while the shown text keeps four. @s makes it act on
            // whoever runs it.
            String command = String.format(Locale.ROOT, "/earth send @s to %.6f %.6f",
                    point.latitude(), point.longitude());
            class_2561 entry = class_2561.method_43470(text).method_27694(style -> style
                    .method_10977(class_124.field_1075)
                    .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43470(command))));
            source.method_9226(() -> entry, false);
        }
        return 1;
    }

    private static void line(class_2168 source, String text, class_124 color) {
        source.method_9226(() -> class_2561.method_43470(text).method_27692(color), false);
    }

    /** The total size in bytes of the regular files under a folder; 0 when it cannot be read. */
    private static long size(Path folder) {
        // A missing cache folder reads as 0 bytes.
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile)
                    .mapToLong(file -> {
                        try {
                            return Files.size(file);
                        } catch (IOException gone) {
                            // A file removed during the walk counts as 0.
                            return 0;
                        }
                    })
                    .sum();
        } catch (IOException | UncheckedIOException failure) {
            // Files.walk reports errors met while iterating as UncheckedIOException, so both are
            // caught.
            return 0;
        }
    }

    // The web map. A minimal HTTP server beside the game: /players.json carries the live state,
    // the page and the globe texture come from the jar, and any other path is not found.

    @Nullable
    private static HttpServer web;
    private static int webPort;
    /** The address the running server is bound to, so editing the setting rebinds it. */
    private static String webAddress = "";
    /** The last address the config refused, so the same bad value is warned about only once. */
    @Nullable
    private static String badWebAddress;
    /** The state the page polls, swapped whole so a poll never reads half an update. */
    private static volatile String snapshot = "{\"players\":[]}";
    private static byte[] page;
    private static byte[] globe;

    /** Starts the web map, if configured, once the server is up. */
    public static void started(MinecraftServer server) {
        webMap(server);
    }

    /**
     * Reconciles the web map with the config: starts it, stops it, or rebinds it when the
     * port or the address changes.
     */
    static void webMap(MinecraftServer minecraft) {
        int port = EarthConfig.WEB_MAP_PORT.get();
        String address = EarthConfig.WEB_MAP_ADDRESS.get().trim();
        boolean wanted = EarthConfig.WEB_MAP.get() && EarthWorlds.isEarth(minecraft);
        // A running map is stopped when it is no longer wanted or its port or address changed. The
        // code below then starts it afresh.
        if (web != null && (!wanted || webPort != port || !webAddress.equals(address))) {
            web.stop(0);
            web = null;
            LordaLixMod.LOGGER.info("Earth web map stopped");
        }
        // Here the map is either not wanted or already running on the wanted port and address.
        if (!wanted || web != null) {
            return;
        }
        InetAddress bind = webMapAddress(address);
        if (bind == null) {
            // Say once per bad value why the map is off.
            if (!address.equals(badWebAddress)) {
                LordaLixMod.LOGGER.warn("The Earth web map is off: webMapAddress \"{}\" in "
                                + "lordalix-common.toml is not an IP address. Use 0.0.0.0 for "
                                + "every network, 127.0.0.1 for this computer only, or one of the "
                                + "server's own IP addresses.", address);
            }
            // Kept even after the warning, so the same value stays silent until the setting
            // changes.
            badWebAddress = address;
            return;
        }
        // A good address clears the memory, so a later bad value is warned about again.
        badWebAddress = null;
        try {
            // 16 is the backlog of pending connections.
            HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 16);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The try closes the exchange on every branch, including after a failed send.
                try (exchange) {
                    switch (path) {
                        case "/", "/index.html" -> send(exchange, "text/html; charset=utf-8", page());
                        case "/players.json" -> send(exchange, "application/json",
                                snapshot.getBytes(StandardCharsets.UTF_8));
                        case "/earth.jpg" -> send(exchange, "image/jpeg", globe());
                        // A length of -1 means no body.
                        default -> exchange.sendResponseHeaders(404, -1);
                    }
                }
            });
            // One daemon thread serves every request in turn and does not hold the JVM open.
            server.setExecutor(Executors.newSingleThreadExecutor(NamedThreads.daemon("Earth web map")));
            server.start();
            // Recorded only after start succeeds, so a failed start leaves web null and the next
            // call tries again.
            web = server;
            webPort = port;
            webAddress = address;
            // An any-address bind is shown as localhost in the link. toUriString puts brackets
            // round an IPv6 address.
            LordaLixMod.LOGGER.info("Earth web map at http://{}:{}/ (answering on {})",
                    bind.isAnyLocalAddress() ? "localhost" : InetAddresses.toUriString(bind), port,
                    bind.isAnyLocalAddress() ? "every network" : bind.getHostAddress());
        } catch (IOException | RuntimeException | LinkageError failure) {
            // LinkageError too: a map that cannot start is logged rather than crashing the game.
            LordaLixMod.LOGGER.warn("The Earth web map could not start on {} port {}: {}",
                    bind.getHostAddress(), port, failure.toString());
        }
    }

    /**
     * Reads {@code webMapAddress}: {@code 0.0.0.0} answers on every network; {@code 127.0.0.1}
     * or {@code localhost} keeps the map on this computer; a server's own address offers it on
     * one network; an empty value is treated as {@code 0.0.0.0}. Null when the text is no IP
     * address at all, so a typo is reported rather than guessed at.
     */
    @Nullable
    static InetAddress webMapAddress(String setting) {
        String address = setting.trim();
        if (address.isEmpty()) {
            address = "0.0.0.0";
        }
        // No DNS: the map answers on an address a host chose, never one a lookup invented.
        if (address.equalsIgnoreCase("localhost")) {
            // Handled here because forString parses only literal addresses.
            return InetAddress.getLoopbackAddress();
        }
        if (address.startsWith("[") && address.endsWith("]")) {
            address = address.substring(1, address.length() - 1); // A bracketed IPv6 address.
        }
        try {
            // forString never resolves names: a hostname or a typo throws and yields null.
            return InetAddresses.forString(address);
        } catch (IllegalArgumentException notAnAddress) {
            return null;
        }
    }

    /** Stops a running preload and the web map, and tells the race and guess games to stop. */
    public static void stopping() {
        AtomicBoolean running = preloading;
        if (running != null) {
            running.set(false); // The worker checks this between areas.
        }
        preloading = null;
        if (web != null) {
            web.stop(0);
        }
        web = null;
        EarthRace.stopped();
        EarthGuess.stopped();
    }

    /** Refreshes the web map's state while a map is running. */
    static void second(MinecraftServer server) {
        // With no map running, no snapshot is built.
        if (web == null) {
            return;
        }
        StringBuilder json = new StringBuilder("{\"players\":[");
        boolean first = true;
        for (class_3222 player : server.method_3760().method_14571()) {
            GeoPoint point = EarthRules.where(player);
            // Players who are not on the Earth are left off the map.
            if (point == null) {
                continue;
            }
            if (!first) {
                json.append(',');
            }
            first = false;
            json.append(String.format(Locale.ROOT, "{\"name\":%s,\"lat\":%.5f,\"lon\":%.5f,\"country\":%s}",
                    quote(player.method_7334().getName()), point.latitude(), point.longitude(),
                    quote(EarthRules.country(player))));
        }
        json.append("],\"warps\":[");
        first = true;
        for (Map.Entry<String, EarthSpawns.Spot> warp : EarthSpawns.of(server).warps().entrySet()) {
            if (!first) {
                json.append(',');
            }
            first = false;
            json.append(String.format(Locale.ROOT, "{\"name\":%s,\"lat\":%.5f,\"lon\":%.5f}",
                    quote(warp.getKey()), warp.getValue().latitude(), warp.getValue().longitude()));
        }
        json.append(']');
        EarthGenerator earth = EarthCommands.earth(server.method_3739());
        if (earth != null) {
            GeoPoint spawn = EarthCommands.spawnPoint(server.method_3739(), earth);
            json.append(String.format(Locale.ROOT, ",\"spawn\":{\"lat\":%.5f,\"lon\":%.5f}",
                    spawn.latitude(), spawn.longitude()));
        }
        json.append(String.format(Locale.ROOT, ",\"motd\":%s}", quote(server.method_3818())));
        // Assigned in one write, so a poll reads either the old string or the new one, whole.
        snapshot = json.toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                // Markup characters are escaped too, so no text can inject HTML into the page.
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The globe image is cached for a day (86400 s). The page and the JSON are no-store, so
        // every poll fetches fresh state.
        exchange.getResponseHeaders().set("Cache-Control", type.startsWith("image") ? "max-age=86400" : "no-store");
        // A fixed length, taken from the body.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Read from the jar on first use and kept. A missing resource throws every time, since nothing
     * is stored.
     */
    private static synchronized byte[] page() throws IOException {
        return page != null ? page : (page = resource("/lordalix/webmap.html"));
    }

    private static synchronized byte[] globe() throws IOException {
        return globe != null ? globe : (globe = resource("/assets/lordalix/textures/globe/blue_marble.jpg"));
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = EarthAdmin.class.getResourceAsStream(name)) {
            if (in == null) {
                // A missing resource becomes an IOException, which the handler's try passes
                // through after closing the exchange.
                throw new IOException(name + " is missing from the jar");
            }
            return in.readAllBytes();
        }
    }
}
