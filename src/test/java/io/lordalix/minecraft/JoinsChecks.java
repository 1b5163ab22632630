/*
 * Holds checks, each a public static method, that build a bare server or the game's client, call a
 * vanilla method and assert the mod's effect. server and cubic give fresh levels, and cubic
 * installs a CubeWorld so the cubic code paths see one. Where the mod's part leaves nothing to
 * observe, probe mixins append Call records to CALLS, which checks clear before acting and compare
 * afterwards. Each check makes its own server, so checks share only CALLS and the one client,
 * whose level and config registration some of them set.
 */
package io.lordalix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.NeoForgeConfigRegistry;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.client.FarRenderer;
import io.lordalix.minecraft.cubic.client.LevelPasses;
import io.lordalix.minecraft.cubic.jet.JetStream;
import io.lordalix.minecraft.cubic.jet.OceanCurrent;
import io.lordalix.minecraft.cubic.play.EarthConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.irisshaders.iris.Iris;
import net.minecraft.class_1267;
import net.minecraft.class_1299;
import net.minecraft.class_1671;
import net.minecraft.class_1690;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2833;
import net.minecraft.class_2874;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_434;
import net.minecraft.class_5219;
import net.minecraft.class_5268;
import net.minecraft.class_5285;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.config.ModConfig;

/**
 * The checks of {@link JoinsTest}, run inside the example host's class loader: the vanilla method of each join is
 * called on a stand-in and the mod's part is seen to run (through its effects, or through the test's probe mixins
 * where it has none to see here).
 */
public final class JoinsChecks {
    /** What the probe mixins saw. */
    public static final List<Call> CALLS = new CopyOnWriteArrayList<>();

    /**
     * A record, so equals compares both parts; checks assert whole lists of expected calls.
     */
    public record Call(String what, Object argument) {
    }

    /**
     * The profile passed to the MinecraftServer constructor, and used for the players and the
     * client made here; the boat check uses another profile for that reason.
     */
    private static final GameProfile PLAYER = new GameProfile(UUID.fromString("5d1a6c2e-0b7f-4e1a-9c3d-2f8e4b6a7c10"), "Alix");

    private JoinsChecks() {
    }

    /** A server with an overworld and the cubic level, in a fresh folder. */
    private static MinecraftServer server() throws IOException {
        // Only the flag is kept and read back. Every other answer is fixed: a spawn position of 0,
        // 64, 0, zeros and false.
        class_5268 properties = new class_5268() {
            private boolean initialized;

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
                return new class_2338(0, 64, 0);
            }

            @Override
            public long method_188() {
                return 0;
            }

            @Override
            public long method_217() {
                return 0;
            }

            @Override
            public boolean method_156() {
                return false;
            }
        };
        // A new temporary folder for each call, so no check sees another's saves.
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("joins"),
                new class_5219(properties, new class_5285(1L, false)), new class_5455.Simple(true), PLAYER);
        // One dimension type serves both levels.
        class_2874 type = new class_2874(-64, 384, 1.0, true, false);
        // Both the level keyed class_1937.field_25179 and the cubic level are added, because
        // several checks compare the two.
        server.addWorld(new class_3218(server, class_1937.field_25179, type, null));
        server.addWorld(new class_3218(server, Cubic.LEVEL, type, null));
        return server;
    }

    /** The server's cubic level, carrying cubes that hold nothing (so the cubic mixins see a cube world). */
    private static class_3218 cubic(MinecraftServer server) {
        // Fetched by Cubic.LEVEL, then given cubes whose baseline top is always UNKNOWN_TOP and
        // which ignore block changes.
        class_3218 level = server.method_3847(Cubic.LEVEL);
        ((CubicLevel) level).lordalix$setCubes(new CubeWorld(level) {
            @Override
            protected int baselineTop(int x, int z) {
                return UNKNOWN_TOP;
            }

            @Override
            public void blockChanged(class_2338 pos) {
            }
        });
        return level;
    }

    /** ServerLevel.save reaches CubicEvents.save with its level, unless the save is skipped. */
    public static void save() throws IOException {
        class_3218 level = server().method_3847(Cubic.LEVEL);
        // Cleared first so that calls made while setting the server up are not counted.
        CALLS.clear();
        // The first flag pair must reach the probe exactly once, carrying this level.
        level.method_14176(null, true, false);
        assertEquals(List.of(new Call("save", level)), CALLS);
        CALLS.clear();
        // The second flag pair is the skipped save, and nothing may reach the probe.
        level.method_14176(null, false, true);
        assertEquals(List.of(), CALLS);
    }

    /** A night slept through in the cubic level brings the overworld its morning and ends its rain. */
    public static void sleptThrough() throws IOException {
        MinecraftServer server = server();
        class_3218 overworld = server.method_30002();
        class_3218 level = server.method_3847(Cubic.LEVEL);
        class_3222 player = new class_3222(server, level, PLAYER);
        // The player is only in the cubic level, so any change to the overworld comes from sleep
        // in the cubic level.
        level.method_8649(player);
        // Both levels start at 30 000 ticks, with the overworld raining.
        overworld.method_29199(30_000L);
        overworld.setRaining(true);
        level.method_29199(30_000L);
        // A tick with nobody asleep must leave the overworld as it was.
        level.method_18765(() -> true);
        assertEquals(30_000L, overworld.method_8532(), "nobody slept");
        assertTrue(overworld.method_8419());
        // The player goes to sleep at the spawn position before the second tick.
        player.method_18403(new class_2338(0, 64, 0));
        level.method_18765(() -> true);
        assertFalse(player.method_6113());
        // 48 000 is the next multiple of 24 000 ticks after 30 000, the following morning; by then
        // the sleeper is awake and the rain has ended.
        assertEquals(48_000L, overworld.method_8532());
        assertFalse(overworld.method_8419());
    }

    /** Rain high up in a warm biome (the plains) falls as rain in the cubic level, as vanilla's snow in the overworld. */
    public static void rain() throws IOException {
        MinecraftServer server = server();
        class_2338 high = new class_2338(0, 1000, 0);
        // The cubic level comes first; on failure the message names the level's key.
        for (class_3218 level : List.of(cubic(server), server.method_30002())) {
            level.setRaining(true);
            // At height 1000 the cubic level must report true and the overworld false.
            assertEquals(level != server.method_30002(), level.method_8520(high), level.method_27983().toString());
        }
    }

    /** A gliding shooter's firework boost is the jet stream's rocket in the cubic level, vanilla's elsewhere. */
    public static void rocket() throws IOException {
        MinecraftServer server = server();
        for (class_3218 level : List.of(cubic(server), server.method_30002())) {
            class_3222 shooter = new class_3222(server, level, PLAYER);
            // The shooter glides at height 100, looking up and to one side, with a set velocity.
            shooter.method_5808(0.0, 100.0, 0.0, 30.0F, -60.0F);
            shooter.setFallFlying(true);
            shooter.method_18799(new class_243(0.4, 0.0, 0.2));
            class_243 velocity = shooter.method_18798();
            class_243 look = shooter.method_5720();
            // The vanilla boost rebuilt from its formula: each axis gains look × 0.1 plus half of
            // (look × 1.5 − velocity). For a look component of 0 and a velocity of 0.4, that axis
            // becomes 0.4 + 0.5 × (0 − 0.4) = 0.2.
            class_243 vanilla = velocity.method_1031(look.field_1352 * 0.1 + (look.field_1352 * 1.5 - velocity.field_1352) * 0.5,
                    look.field_1351 * 0.1 + (look.field_1351 * 1.5 - velocity.field_1351) * 0.5,
                    look.field_1350 * 0.1 + (look.field_1350 * 1.5 - velocity.field_1350) * 0.5);
            // The jet stream's rocket at height 100 must differ from vanilla, or the last
            // assertion could not tell which boost ran.
            class_243 jet = JetStream.rocket(velocity, look, 100.0);
            assertNotEquals(vanilla, jet);
            // A firework made with the shooter is ticked once, which applies the boost the
            // assertion then reads.
            new class_1671(level, shooter, 20).method_5773();
            assertEquals(level == server.method_30002() ? vanilla : jet, shooter.method_18798(), level.method_27983().toString());
        }
    }

    /** The player steering a boat at sea in the cubic level, its network handler ticked. */
    private record Sea(class_3218 level, class_1690 boat, class_3222 player, class_3244 handler) {
        /** The packet asking for the boat at x, floatHeight + dy, 0. */
        class_2833 to(double x, double dy) {
            class_1690 there = new class_1690(class_1299.field_6121, level);
            there.method_5808(x, OceanCurrent.floatHeight(boat) + dy, 0.0, 0.0F, 0.0F);
            return new class_2833(there);
        }

        double step() {
            // Reads what the ride recorded for the last current move; it is 0 while no move has
            // been taken.
            return ((OceanCurrent.Ride) boat).lordalix$step();
        }
    }

    private static Sea sea() throws IOException {
        MinecraftServer server = server();
        class_3218 level = cubic(server);
        class_1690 boat = new class_1690(class_1299.field_6121, level);
        // The boat sits at the current's float height, so moves at that same height count as at
        // sea.
        boat.method_5808(0.0, OceanCurrent.floatHeight(boat), 0.0, 0.0F, 0.0F);
        level.method_8649(boat);
        // Not the integrated server's owner, whose moves are never refused as too quick.
        class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "Bea"));
        boat.setDriver(player);
        class_3244 handler = new class_3244(player);
        // The handler is ticked once before any packet arrives.
        handler.method_18784();
        return new Sea(level, boat, player, handler);
    }

    /** A move the ocean current could have made is not refused as too quick, and is recorded with its start. */
    public static void currentTooQuick() throws IOException {
        Sea sea = sea();
        // A 60-block move ending 1 above float height is refused: x stays 0 and no step is
        // recorded.
        sea.handler().method_12078(sea.to(60.0, 1.0));
        assertEquals(0.0, sea.boat().method_23317(), "off the sea: refused as too quick");
        assertEquals(0.0, sea.step());
        // The same 60 blocks at float height are taken, recorded as a step of 60, and stamped with
        // the level's current time.
        sea.handler().method_12078(sea.to(60.0, 0.0));
        assertEquals(60.0, sea.boat().method_23317(), "the current's move is taken");
        assertEquals(60.0, sea.step(), 1e-9);
        assertEquals(sea.level().method_8510(), ((OceanCurrent.Ride) sea.boat()).lordalix$steppedAt());
    }

    /** Nor as moved into a block (which vanilla refuses together with moved wrongly). */
    public static void currentIntoBlock() throws IOException {
        Sea sea = sea();
        // Blocks there are the level's own, not the cubes'.
        ((CubicLevel) sea.level()).lordalix$keepInChunks(-4, -4, 4, 4);
        sea.level().method_8652(new class_2338(3, 63, 0), class_2246.field_10340.method_9564(), 3);
        // At 0.3 above float height the move into the block at x 3 is refused; at float height the
        // same move is taken.
        sea.handler().method_12078(sea.to(3.0, 0.3));
        assertEquals(0.0, sea.boat().method_23317(), "off the sea: refused for the block");
        sea.handler().method_12078(sea.to(3.0, 0.0));
        assertEquals(3.0, sea.boat().method_23317(), "the current's move is taken");
        assertEquals(3.0, sea.step(), 1e-9);
    }

    /** A level's light is the cube world's where CubicLevel.at finds one, and vanilla's in columns kept in chunks. */
    public static void light() throws IOException {
        class_3218 level = server().method_3847(Cubic.LEVEL);
        ((CubicLevel) level).lordalix$setCubes(new CubeWorld(level) {
            @Override
            protected int baselineTop(int x, int z) {
                return UNKNOWN_TOP;
            }

            @Override
            public void blockChanged(class_2338 pos) {
            }

            // Light that vanilla's rule never gives under an open sky.
            @Override
            public int getBrightness(class_1944 layer, class_2338 pos) {
                // 9 for field_9284, 4 for the other layer and 6 raw, so the first assertion can
                // tell that the cube world answered.
                return layer == class_1944.field_9284 ? 9 : 4;
            }

            @Override
            public int getRawBrightness(class_2338 pos, int ambientDarken) {
                return 6;
            }
        });
        class_2338 pos = new class_2338(3, 70, 5);
        assertEquals(List.of(9, 4, 6), List.of(level.method_8314(class_1944.field_9284, pos),
                level.method_8314(class_1944.field_9282, pos), level.method_22335(pos, 2)));
        ((CubicLevel) level).lordalix$keepInChunks(0, 0, 0, 0);
        // Once the column of x 3, z 5 is kept in chunks (3 >> 4 and 5 >> 4 are both 0, within 0 to
        // 0), vanilla light applies instead: 15, 0 and 13.
        assertEquals(List.of(15, 0, 13), List.of(level.method_8314(class_1944.field_9284, pos),
                level.method_8314(class_1944.field_9282, pos), level.method_22335(pos, 2)));
    }

    /** The game's client, made once. */
    private static class_310 client() throws IOException {
        // Reuses the existing client when there is one, so later checks share a single client.
        return class_310.method_1551() != null ? class_310.method_1551()
                : new class_310(Files.createTempDirectory("joins-client").toFile());
    }

    /** A client level of that dimension, as the join and respawn packets build one. */
    private static class_638 level(class_310 client, class_5321<class_1937> dimension) {
        // Built as the join and respawn packets build one, with a fresh network handler for the
        // fixed profile.
        return new class_638(new class_634(client, PLAYER, new class_5455.Simple(true)),
                new class_638.class_5271(class_1267.field_5802, false, false), dimension,
                class_6880.method_40223(new class_2874(-64, 384, 1.0, true, false)), 8, 8, () -> null,
                client.field_1769, false, 1L);
    }

    /**
     * The client's cubic level closes its cube world, with the far renderer's workers, when the client replaces it
     * (a change of world) and when it leaves the world.
     */
    public static void unload() throws Exception {
        class_310 client = client();
        // The config is registered only while not yet loaded, after a game folder is set for it.
        if (!EarthConfig.CLIENT_SPEC.isLoaded()) {
            // Closing resets the far sharpness, a client setting.
            FabricLoaderImpl.INSTANCE.setGameDir(Files.createTempDirectory("joins-game"));
            NeoForgeConfigRegistry.INSTANCE.register("lordalix", ModConfig.Type.CLIENT, EarthConfig.CLIENT_SPEC);
        }
        // FarRenderer keeps closed private, so it is read by reflection.
        Field closed = FarRenderer.class.getDeclaredField("closed");
        closed.setAccessible(true);
        // false replaces the cubic level with an overworld level; true leaves the world.
        for (boolean leaving : new boolean[] {false, true}) {
            class_638 cubic = level(client, Cubic.LEVEL);
            client.method_1481(cubic, class_434.class_9678.field_51489);
            // The cube world is taken before the change, since CubicLevel.of must return null
            // afterwards.
            ClientCubeWorld world = (ClientCubeWorld) CubicLevel.of(cubic);
            if (leaving) client.method_18099();
            else client.method_1481(level(client, class_1937.field_25179), class_434.class_9678.field_51489);
            assertNull(CubicLevel.of(cubic));
            // In both cases the far renderer of that cube world must be closed.
            assertTrue((boolean) closed.get(world.far()));
        }
    }

    /** GameRenderer.render starts the frame of the diagnostics and of the level passes, once, before the passes. */
    public static void frame() throws Exception {
        class_310 client = client();
        // The pass counter before rendering; one render must raise it by exactly one.
        int passes = LevelPasses.current();
        CALLS.clear();
        client.field_1773.method_3192(new class_9779.class_9781(), true);
        assertEquals(passes + 1, LevelPasses.current());
        // The diagnostics frame must be the only probe call.
        assertEquals(List.of(new Call("diagnostics frame", null)), CALLS);
    }

    /**
     * Iris loading a pack folder hands its shaders directory to PhotonCompat, makes the pack with the Earth's cloud
     * defaults while a cubic level is shown, and saves the player's own option values, not those defaults.
     */
    public static void iris() throws IOException {
        class_310 client = client();
        // A fresh game folder holds the pack and its saved options.
        Path game = Files.createTempDirectory("joins-game");
        FabricLoaderImpl.INSTANCE.setGameDir(game);
        // The cloud height (2500 m by default) comes from the client config.
        NeoForgeConfigRegistry.INSTANCE.register("lordalix", ModConfig.Type.CLIENT, EarthConfig.CLIENT_SPEC);
        // The pack's shaders directory is what the probe must see handed over.
        Path shaders = Files.createDirectories(game.resolve("shaderpacks/Photon/shaders"));
        Path txt = game.resolve("shaderpacks/Photon.txt");
        // The player's own option, which must survive both in use and on disk.
        Files.writeString(txt, "SHADOW_QUALITY=2\n");
        // Shows a cubic level to the client so that the cloud defaults apply; it is cleared in
        // finally so that later checks start without it.
        client.field_1687 = level(client, Cubic.LEVEL);
        try {
            CALLS.clear();
            Iris.getIrisConfig().setShaderPackName("Photon");
            Iris.reload();
            assertEquals("Photon", Iris.getCurrentPackName());
            assertEquals(List.of(new Call("adapt", shaders)), CALLS);
            Map<String, String> used = Iris.getCurrentPack().orElseThrow().getShaderPackOptions().getOptionValues();
            assertEquals("2", used.get("SHADOW_QUALITY"));
            // CLOUDS_SCALE and the altitude are the defaults added for a cubic level; the altitude
            // follows the config's 2500 m.
            assertEquals("1.0", used.get("CLOUDS_SCALE"));
            assertEquals("2500.0", used.get("CLOUDS_CUMULUS_ALTITUDE"));
            Properties saved = new Properties();
            try (var in = Files.newInputStream(txt)) {
                saved.load(in);
            }
            // The file keeps only the player's value; the cloud defaults are not written out.
            assertEquals(Map.of("SHADOW_QUALITY", "2"), saved);
        } finally {
            client.field_1687 = null;
        }
    }
}
