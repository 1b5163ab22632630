// The example host (a stand-in, not part of the mod): does Fabric Loader's part (mods, entrypoints) and a
// dedicated server's part (worlds from the lordalix:earth preset, Fabric's events in a server's order, 20 ticks a
// second, one operator player whose commands come from the console). stubs.host.launch.Launch starts it.
package stubs.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.MapCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.irisshaders.iris.Iris;
import net.minecraft.class_156;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2370;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2874;
import net.minecraft.class_2897;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3232;
import net.minecraft.class_5218;
import net.minecraft.class_5219;
import net.minecraft.class_5268;
import net.minecraft.class_5285;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_5455;
import net.minecraft.class_6544;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7059;
import net.minecraft.class_7157;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/** {@code EarthHost <game folder> [--no-client]}: the world is saved in {@code <game folder>/world}. */
public final class EarthHost {
    private static final GameProfile PLAYER =
            new GameProfile(UUID.fromString("5d1a6c2e-0b7f-4e1a-9c3d-2f8e4b6a7c10"), "Alix");
    private static final String PRESET = "data/lordalix/worldgen/world_preset/earth.json";
    private static final class_7157 REGISTRY_ACCESS = new class_7157() { };
    /** A dedicated server's autosave period: five minutes. */
    private static final int AUTOSAVE_TICKS = 6000;

    private EarthHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args[0].startsWith("--")) {
            System.err.println("usage: Launch <game folder> [--no-client]");
            System.exit(2);
        }
        run(Path.of(args[0]), !List.of(args).contains("--no-client"),
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /**
     * Runs until {@code stop} or the console's end; gives the text of every message the first player got, with the
     * clicks it offers, then every other player's, each named: {@code [Bea] text}, then,
     * with a client, what the client showed, each line marked {@code [client]}.
     */
    public static List<String> run(Path folder, boolean client, BufferedReader console) throws Exception {
        // As Fabric Loader: the mods present, the entrypoints of fabric.mod.json, then the main ones.
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setGameDir(folder);
        loader.setEnvironmentType(client ? EnvType.CLIENT : EnvType.SERVER);
        if (client && System.getProperty("lordalix.perfLog") == null) {
            // The local performance log starts by asking the GPU about itself, at the head of each frame.
            System.setProperty("lordalix.perfLog", "false");
            System.out.println("[host] no GL here: the local performance log is off (lordalix.perfLog=false)");
        }
        JsonObject mod = json("fabric.mod.json");
        loader.addMod("lordalix", mod.get("version").getAsString(), mod.get("name").getAsString());
        // The versions given for the loader, the game and the libraries are fixed strings, unlike
        // Fabric Loader, which takes each mod's version from the metadata that mod ships.
        loader.addMod("fabricloader", "0.16.9", "Fabric Loader");
        loader.addMod("minecraft", "1.21.1", "Minecraft");
        loader.addMod("fabric-api", "0.116.0+1.21.1", "Fabric API");
        loader.addMod("forgeconfigapiport", "21.1.0", "Forge Config API Port");
        // Mods said to be present beside these (-Dstubs.mods=bugcourier): only their stand-ins in stubs/ run.
        for (String extra : System.getProperty("stubs.mods", "").split(",")) {
            if (!extra.isBlank()) loader.addMod(extra.strip(), "0", extra.strip());
        }
        // Only the "main" entrypoints, and "client" when a client runs, are started; Fabric Loader
        // also starts the "server" entrypoints on a dedicated server, which this host never does.
        for (String key : client ? List.of("main", "client") : List.of("main")) {
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
                // An entry written as an object is read only for its "value", and any "adapter" it
                // names is ignored. Every name is loaded as a class and built with its no-argument
                // constructor, whereas Fabric's default adapter also accepts a method or field
                // reference written with "::".
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    loader.addEntrypoint(key, "lordalix", Class.forName(name, true, EarthHost.class.getClassLoader())
                            .getDeclaredConstructor().newInstance());
                } catch (ClassNotFoundException | NoClassDefFoundError missing) {
                    System.out.println("[host] " + key + " entrypoint " + name + " is not in the build: " + missing);
                }
            }
        }
        HostClient minecraft = client ? new HostClient(folder) : null;
        for (ModInitializer main : loader.getEntrypoints("main", ModInitializer.class)) {
            main.onInitialize();
        }
        if (minecraft != null) {
            for (ClientModInitializer start : loader.getEntrypoints("client", ClientModInitializer.class)) {
                start.onInitializeClient();
            }
            if (loader.isModLoaded("iris")) {
                // Iris loads the pack chosen in its settings as the client starts.
                Iris.getIrisConfig().initialize();
                Iris.reload();
            }
            minecraft.started();
        }

        // As a dedicated server: the worlds, the events in a server's order, the tick loop.
        Path world = folder.resolve("world");
        Properties level = level(world);
        Level properties = new Level(Boolean.parseBoolean(level.getProperty("initialized")));
        class_5455.Simple registries = new class_5455.Simple(true);
        biomes(registries);
        MinecraftServer server = new MinecraftServer(world, new class_5219(properties,
                new class_5285(Long.parseLong(level.getProperty("seed")), false)), registries, client ? PLAYER : null);
        advancements(server);
        server.method_3760().method_14608(Integer.parseInt(settings(folder).getProperty("view-distance")));
        List<class_3218> worlds = worlds(server, registries);
        AtomicReference<class_3222> joined = new AtomicReference<>();
        AtomicReference<Throwable> failed = new AtomicReference<>();
        CountDownLatch started = new CountDownLatch(1);
        boolean[] running = {true};
        Thread thread = new Thread(() -> {
            try {
                server.setRunning(true);
                ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
                for (class_3218 each : worlds) {
                    server.addWorld(each);
                    ServerWorldEvents.LOAD.invoker().onWorldLoad(server, each);
                }
                properties.overworld = server.method_30002();
                properties.method_223(true);
                save(world, level, properties);
                VanillaCommands.register(server.method_3734().method_9235());
                CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(),
                        REGISTRY_ACCESS, class_2170.class_5364.field_25420);
                ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
                class_3222 player = join(server, minecraft, PLAYER, 4);
                joined.set(player);
                started.countDown();
                long next = System.nanoTime();
                for (int ticks = 1; running[0]; ticks++) {
                    server.beginTick();
                    for (class_3218 each : worlds) {
                        each.tickTime();
                        each.method_29199(each.method_8532() + 1);
                        each.tickBlockEntities();
                        ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(each);
                    }
                    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
                    if (ticks % AUTOSAVE_TICKS == 0) save(server, false);
                    server.endTick();
                    next += 50_000_000L;
                    long wait = next - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    else next = System.nanoTime();
                }
                System.out.println("[host] stopping");
                for (class_3222 each : server.method_3760().method_14571()) {
                    savePlayer(server, each);
                    ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(each.field_13987, server);
                    server.method_3760().method_14571().remove(each);
                    each.method_51469().players().remove(each);
                }
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
                save(server, true);
                for (class_3218 each : worlds) ServerWorldEvents.UNLOAD.invoker().onWorldUnload(server, each);
                ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
                server.setRunning(false);
                System.out.println("[host] stopped");
            } catch (Throwable failure) {
                failed.set(failure);
                failure.printStackTrace();
            } finally {
                started.countDown();
            }
        }, "Server thread");
        thread.start();
        started.await();
        class_3222 player = joined.get();
        // The console's lines, read aside; this thread is the client's (ticked at 20 a second) when one runs.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = console.readLine()) != null; ) lines.add(line);
            } catch (IOException closed) {
                // the console's end
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        // Where each player's messages stood at the last command line, for await.
        Map<class_3222, Integer> marks = new java.util.concurrent.ConcurrentHashMap<>();
        while (player != null && thread.isAlive()) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (System.nanoTime() >= next) {
                if (minecraft != null) minecraft.tick();
                next += 50_000_000L;
            }
            String command = line == null ? "" : line.strip().replaceFirst("^/", "");
            if (command.equals("stop")) break;
            if (command.isEmpty()) continue;
            // The host's own lines: another player joins, a line runs as another player, the console waits.
            String[] words = command.split(" ", 3);
            if (words[0].equals("await") && words.length > 1) {
                await(server, marks, command.substring(6).strip(), minecraft);
                next = System.nanoTime();
                continue;
            }
            // The marks are taken on the server thread, after the lines before this one have run there.
            server.execute(() -> {
                for (class_3222 each : server.method_3760().method_14571()) marks.put(each, each.messages.size());
            });
            if (minecraft != null) minecraft.mark();
            if (words[0].equals("join") && words.length == 2) {
                GameProfile profile = new GameProfile(
                        UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)), words[1]);
                server.execute(() -> join(server, null, profile, 0));
            } else if (words[0].equals("as") && words.length == 3) {
                server.execute(() -> {
                    class_3222 other = server.method_3760().method_14566(words[1]);
                    if (other == null) System.out.println("[host] no player " + words[1]);
                    else server.method_3734().method_44252(other.method_5671(), words[2].replaceFirst("^/", ""));
                });
            } else if (minecraft != null) {
                minecraft.command(command);
            } else {
                server.execute(() -> server.method_3734().method_44252(player.method_5671(), command));
            }
        }
        if (minecraft != null && player != null) minecraft.leave();
        List<class_3222> players = List.copyOf(server.method_3760().method_14571());
        server.execute(() -> running[0] = false);
        thread.join();
        class_156.method_18350();
        if (failed.get() != null) throw new IllegalStateException("The server failed", failed.get());
        // The first player's messages, then each other player's, named.
        List<String> messages = new ArrayList<>(player.messages.stream().map(EarthHost::text).toList());
        for (class_3222 other : players) {
            if (other == player) continue;
            for (class_2561 message : other.messages) messages.add("[" + other.method_5820() + "] " + text(message));
        }
        if (minecraft != null) messages.addAll(minecraft.lines());
        return messages;
    }

    /** A message as text, each click it offers after it: {@code Warps <run_command /earth warp a>}. */
    private static String text(class_2561 message) {
        StringBuilder out = new StringBuilder(message.getString());
        clicks(message, out);
        return out.toString();
    }

    private static void clicks(class_2561 text, StringBuilder out) {
        class_2558 click = text.method_10866().method_10970();
        if (click != null) {
            out.append(" <").append(click.method_10845().method_10846()).append(' ').append(click.method_10844()).append('>');
        }
        for (class_2561 sibling : text.method_10855()) clicks(sibling, out);
    }

    /**
     * {@code await <regex>}: holds the console until a message that any player got since the last command line began
     * to run matches (or a line the client showed since, or with F3 on a line of its debug screen), or two minutes
     * have passed; the client beside the server keeps ticking.
     */
    private static void await(MinecraftServer server, Map<class_3222, Integer> marks, String regex, HostClient client)
            throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // The lines before have run on the server thread, and so have their marks.
        CountDownLatch ran = new CountDownLatch(1);
        server.execute(ran::countDown);
        ran.await();
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
        long next = System.nanoTime();
        while (System.nanoTime() < end) {
            for (class_3222 player : server.method_3760().method_14571()) {
                List<class_2561> messages = player.messages;
                for (int i = marks.getOrDefault(player, 0); i < messages.size(); i++) {
                    if (pattern.matcher(messages.get(i).getString()).find()) return;
                }
            }
            if (client != null && client.seen(pattern)) return;
            if (client != null && System.nanoTime() >= next) {
                client.tick();
                next += 50_000_000L;
            }
            Thread.sleep(10);
        }
        System.out.println("[host] await timed out: " + regex);
    }

    /** Saves every world, as the server's autosave, {@code save-all} and stop do; {@code flush} waits for the writes. */
    static void save(MinecraftServer server, boolean flush) {
        for (class_3218 each : server.method_3738()) each.method_14176(null, flush, false);
    }

    /** The preset's dimensions whose generators the stand-in has (flat), as server worlds, overworld first. */
    private static List<class_3218> worlds(MinecraftServer server, class_5455.Simple registries) throws Exception {
        @SuppressWarnings("unchecked")
        class_2370<class_5363> stems = (class_2370<class_5363>) registries.method_30530(class_7924.field_41224);
        List<class_3218> worlds = new ArrayList<>();
        for (var entry : json(PRESET).getAsJsonObject("dimensions").entrySet()) {
            JsonObject dimension = entry.getValue().getAsJsonObject();
            JsonObject generator = dimension.getAsJsonObject("generator");
            if (!generator.get("type").getAsString().equals("minecraft:flat")) {
                System.out.println("[host] " + entry.getKey() + " not loaded: the stand-in has no "
                        + generator.get("type").getAsString() + " generator");
                continue;
            }
            class_2960 id = class_2960.method_60654(entry.getKey());
            class_2874 type = type(dimension.get("type").getAsString());
            class_5363 stem = new class_5363(class_6880.method_40223(type), flat(generator.getAsJsonObject("settings"), registries));
            stems.register(id, stem);
            class_3218 world = new class_3218(server, class_5321.method_29179(class_7924.field_41223, id), type, stem.comp_1013());
            worlds.add(world.method_27983() == class_1937.field_25179 ? 0 : worlds.size(), world);
        }
        return worlds;
    }

    /** A flat generator from its JSON settings: the layers, one biome, the structure sets. */
    private static class_2897 flat(JsonObject settings, class_5455.Simple registries) {
        List<class_2680> layers = new ArrayList<>();
        class_2246.field_10124.method_9564(); // the blocks registered
        for (JsonElement layer : settings.getAsJsonArray("layers")) {
            class_2680 state = class_7923.field_41175.method_10223(
                    class_2960.method_60654(layer.getAsJsonObject().get("block").getAsString())).method_9564();
            for (int i = 0; i < layer.getAsJsonObject().get("height").getAsInt(); i++) layers.add(state);
        }
        @SuppressWarnings("unchecked")
        class_2370<class_7059> sets = (class_2370<class_7059>) registries.method_30530(class_7924.field_41248);
        JsonElement overrides = settings.get("structure_overrides");
        List<class_6880<class_7059>> members = new ArrayList<>();
        class_6885<class_7059> structures;
        if (overrides.isJsonPrimitive()) {
            class_6862<class_7059> tag = class_6862.method_40092(class_7924.field_41248,
                    class_2960.method_60654(overrides.getAsString().substring(1)));
            sets.method_40286(tag).forEach(members::add);
            structures = class_6885.named(tag, members);
        } else {
            for (JsonElement set : overrides.getAsJsonArray()) {
                sets.method_40264(class_5321.method_29179(class_7924.field_41248, class_2960.method_60654(set.getAsString())))
                        .ifPresent(members::add);
            }
            structures = class_6885.method_40246(members);
        }
        class_6880<class_1959> biome = registries.method_30530(class_7924.field_41236).method_40264(
                class_5321.method_29179(class_7924.field_41236, class_2960.method_60654(settings.get("biome").getAsString())))
                .orElseThrow();
        return new class_2897(new class_3232(Optional.of(structures), layers), new class_1966() {
            @Override
            protected MapCodec<? extends class_1966> method_28442() {
                throw new UnsupportedOperationException("The host's fixed biome source has no codec");
            }

            @Override
            protected Stream<class_6880<class_1959>> method_49494() {
                return Stream.of(biome);
            }

            @Override
            public class_6880<class_1959> method_38109(int qx, int qy, int qz, class_6544.class_6552 sampler) {
                return biome;
            }
        });
    }

    /** The data packs' biomes (data/ns/worldgen/biome/path.json) join the vanilla ones, as a server's data load does. */
    private static void biomes(class_5455.Simple registries) throws Exception {
        @SuppressWarnings("unchecked")
        class_2370<class_1959> biomes = (class_2370<class_1959>) registries.method_30530(class_7924.field_41236);
        URI mod = EarthHost.class.getClassLoader().getResource("fabric.mod.json").toURI();
        Path data = (mod.getScheme().equals("jar") ? FileSystems.newFileSystem(mod, Map.of()).getPath("/")
                : Path.of(mod).getParent()).resolve("data");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : files.filter(f -> data.relativize(f).toString().replace('\\', '/')
                    .matches("[^/]+/worldgen/biome/[^/]+\\.json")).toList()) {
                JsonObject biome;
                try (Reader in = Files.newBufferedReader(file)) {
                    biome = JsonParser.parseReader(in).getAsJsonObject();
                }
                String name = file.getFileName().toString();
                biomes.register(class_2960.method_60655(data.relativize(file).getName(0).toString(),
                        name.substring(0, name.length() - 5)), new class_1959(biome.get("temperature").getAsFloat()));
            }
        }
    }

    /**
     * The data packs' advancements (data/ns/advancement/path.json), as a server's data load makes them: their criteria,
     * and what is said in chat when one is made.
     */
    private static void advancements(MinecraftServer server) throws Exception {
        URI mod = EarthHost.class.getClassLoader().getResource("fabric.mod.json").toURI();
        Path data = (mod.getScheme().equals("jar") ? FileSystems.newFileSystem(mod, Map.of()).getPath("/")
                : Path.of(mod).getParent()).resolve("data");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : files.filter(f -> data.relativize(f).toString().replace('\\', '/')
                    .matches("[^/]+/advancement/.+\\.json")).toList()) {
                JsonObject advancement;
                try (Reader in = Files.newBufferedReader(file)) {
                    advancement = JsonParser.parseReader(in).getAsJsonObject();
                }
                String path = data.relativize(file).subpath(2, data.relativize(file).getNameCount()).toString()
                        .replace('\\', '/');
                JsonObject display = advancement.getAsJsonObject("display");
                String said = null;
                if (display != null && (!display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean())) {
                    String frame = display.has("frame") ? display.get("frame").getAsString() : "task";
                    said = (frame.equals("goal") ? "has reached the goal [" : frame.equals("challenge")
                            ? "has completed the challenge [" : "has made the advancement [")
                            + display.getAsJsonObject("title").get("text").getAsString() + "]";
                }
                server.method_3851().add(class_2960.method_60655(data.relativize(file).getName(0).toString(),
                        path.substring(0, path.length() - 5)), advancement.getAsJsonObject("criteria").keySet(), said);
            }
        }
    }

    /** A dimension type: the vanilla overworld's, or one the mod ships in data/ns/dimension_type. */
    private static class_2874 type(String name) throws Exception {
        if (name.equals("minecraft:overworld")) return new class_2874(-64, 384, 1.0, true, false);
        class_2960 id = class_2960.method_60654(name);
        JsonObject type = json("data/" + id.method_12836() + "/dimension_type/" + id.method_12832() + ".json");
        return new class_2874(type.get("min_y").getAsInt(), type.get("height").getAsInt(),
                type.get("coordinate_scale").getAsDouble(), type.get("has_skylight").getAsBoolean(),
                type.get("has_ceiling").getAsBoolean());
    }

    /**
     * A player joins the overworld at its spawn with a permission level: the first as an operator, with the client (if
     * any) connected; others by the console's {@code join <name>}, as plain players.
     */
    private static class_3222 join(MinecraftServer server, HostClient client, GameProfile profile, int level) {
        class_3218 overworld = server.method_30002();
        // A player who was here before comes back where they left, as the player data saved them.
        Properties saved = new Properties();
        Path data = playerData(server, profile);
        if (Files.isRegularFile(data)) {
            try (Reader in = Files.newBufferedReader(data)) {
                saved.load(in);
            } catch (IOException unreadable) {
                saved.clear();
            }
        }
        class_3218 world = saved.isEmpty() ? null : server.method_3847(class_5321.method_29179(class_7924.field_41223,
                class_2960.method_60654(saved.getProperty("dimension"))));
        class_3222 player = new class_3222(server, world == null ? overworld : world, profile);
        player.setPermissionLevel(level);
        class_2338 spawn = overworld.method_43126();
        if (world == null) {
            player.method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0, 0);
        } else {
            player.method_5808(Double.parseDouble(saved.getProperty("x")), Double.parseDouble(saved.getProperty("y")),
                    Double.parseDouble(saved.getProperty("z")), Float.parseFloat(saved.getProperty("yaw")),
                    Float.parseFloat(saved.getProperty("pitch")));
            for (String tag : saved.getProperty("tags", "").split(",")) if (!tag.isEmpty()) player.method_5780(tag);
        }
        player.method_51469().method_8649(player);
        server.method_3760().method_14571().add(player);
        if (client != null) client.join(server, player, REGISTRY_ACCESS);
        System.out.println("[host] " + profile.getName() + " joined");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987,
                payload -> ServerPlayNetworking.send(player, payload), server);
        return player;
    }

    /** The dedicated server's {@code server.properties}, written with the defaults when missing: {@code view-distance}. */
    private static Properties settings(Path folder) throws IOException {
        // Only view-distance has a default here, and only that key is written to a new file. A
        // dedicated server writes every one of its settings, each with its default, on first
        // start.
        Properties settings = new Properties();
        settings.setProperty("view-distance", "10");
        Path file = folder.resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                settings.load(in);
            }
        } else {
            Files.createDirectories(folder);
            try (var out = Files.newBufferedWriter(file)) {
                settings.store(out, "Minecraft server properties (the example host reads view-distance)");
            }
        }
        return settings;
    }

    /** Where a player's data is kept: {@code world/playerdata/<uuid>.properties}. */
    private static Path playerData(MinecraftServer server, GameProfile profile) {
        return server.method_27050(class_5218.field_24188).resolve("playerdata").resolve(profile.getId() + ".properties");
    }

    /** Saves a leaving player's world, position, facing and tags (vanilla saves all of the player). */
    private static void savePlayer(MinecraftServer server, class_3222 player) throws IOException {
        Properties saved = new Properties();
        saved.setProperty("dimension", player.method_51469().method_27983().method_29177().toString());
        saved.setProperty("x", Double.toString(player.method_23317()));
        saved.setProperty("y", Double.toString(player.method_23318()));
        saved.setProperty("z", Double.toString(player.method_23321()));
        saved.setProperty("yaw", Float.toString(player.method_36454()));
        saved.setProperty("pitch", Float.toString(player.method_36455()));
        saved.setProperty("tags", String.join(",", player.method_5752()));
        Path file = playerData(server, player.method_7334());
        Files.createDirectories(file.getParent());
        try (var out = Files.newBufferedWriter(file)) {
            saved.store(out, "The example host's player data");
        }
    }

    /** The world's saved level: seed and whether it was set up; a new world gets a random seed. */
    private static Properties level(Path world) throws Exception {
        Properties level = new Properties();
        Path file = world.resolve("level.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                level.load(in);
            }
        } else {
            level.setProperty("seed", Long.toString(new java.util.Random().nextLong()));
        }
        return level;
    }

    private static void save(Path world, Properties level, Level properties) throws Exception {
        level.setProperty("initialized", Boolean.toString(properties.method_222()));
        Files.createDirectories(world);
        try (var out = Files.newBufferedWriter(world.resolve("level.properties"))) {
            level.store(out, "The example host's level");
        }
    }

    private static JsonObject json(String resource) throws Exception {
        try (var in = EarthHost.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException(resource + " is not on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The main world's properties: set up or not, spawn at the origin, time and weather from the overworld. */
    private static final class Level implements class_5268 {
        private boolean initialized;
        volatile class_3218 overworld;

        Level(boolean initialized) {
            this.initialized = initialized;
        }

        @Override
        public boolean method_222() {
            return initialized;
        }

        @Override
        public void method_223(boolean initialized) {
            this.initialized = initialized;
        }

        @Override
        public class_2338 method_56126() {
            // The spawn is always the fixed point (0, 64, 0). A real level stores the spawn chosen
            // when the world was made and reads it back from its saved data.
            return new class_2338(0, 64, 0);
        }

        @Override
        public long method_188() {
            return overworld == null ? 0 : overworld.method_8510();
        }

        @Override
        public long method_217() {
            return overworld == null ? 0 : overworld.method_8532();
        }

        @Override
        public boolean method_156() {
            return overworld != null && overworld.method_8419();
        }
    }
}
