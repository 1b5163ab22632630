/*
 * Builds a MinecraftServer in a temporary folder for each test, with a plain overworld and an
 * Earth level that carries cubes, and takes it down afterwards. beforeEach binds the common config
 * file, registers the Earth preset and the glacial_lake biome, builds the EarthGenerator and
 * ServerCubeWorld for the Earth level, and registers the /earth commands. afterEach closes the
 * cubes, calls EarthAdmin.stopping and EarthRules.stopped, and deletes the folder. Tests place
 * players by latitude and longitude with player and put, issue commands with run, and move time on
 * with second, which ends each call by running EarthRules.tick.
 */
package io.lordalix.minecraft.cubic.play;

import com.mojang.authlib.GameProfile;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.TerrariumTileSource;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.cubic.earth.EarthSettings;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2168;
import net.minecraft.class_2370;
import net.minecraft.class_2378;
import net.minecraft.class_2874;
import net.minecraft.class_2897;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3232;
import net.minecraft.class_5219;
import net.minecraft.class_5285;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_5455;
import net.minecraft.class_6885;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * A stand-in server made an Earth server for each test: the Earth preset, a cube world at 1 m a
 * block around 0, 0 (no tile is ever fetched), the /earth commands, and the common config read
 * from a fresh world folder. After the test the session state the /earth rules keep is dropped.
 */
final class EarthServer implements BeforeEachCallback, AfterEachCallback {

	/** A world carrying cubes, as the cubic level mixin makes every world. */
	private static final class World extends class_3218 implements CubicLevel {
		/**
		 * Set once in beforeEach, after the ServerCubeWorld has been built over this world.
		 */
		private CubeWorld cubes;

		World(MinecraftServer server, class_5321<class_1937> key) {
			super(server, key, new class_2874(-64, 384, 1.0, true, false), null);
		}

		@Override
		public CubeWorld lordalix$cubes() {
			return cubes;
		}

		@Override
		public void lordalix$setCubes(CubeWorld cubes) {
			this.cubes = cubes;
		}

		/**
		 * Left empty, so this test world keeps no chunk ranges.
		 */
		@Override
		public void lordalix$keepInChunks(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
		}

		/**
		 * Always false, matching the empty keepInChunks above.
		 */
		@Override
		public boolean lordalix$keptInChunks(int chunkX, int chunkZ) {
			return false;
		}
	}

	/**
	 * A fresh folder for each test; EarthTogglesTest reads the saved common toml from here.
	 */
	Path folder;
	MinecraftServer server;
	class_3218 overworld;
	/**
	 * Its grid turns latitude and longitude into block x and z in put.
	 */
	private EarthGenerator generator;
	private World earth;
	private ServerCubeWorld cubes;

	@Override
	public void beforeEach(ExtensionContext context) throws IOException {
		folder = Files.createTempDirectory("earth-server");
		// Binding the common spec to a fresh file first means config changes in one test never
		// reach the next.
		EarthConfig.COMMON_SPEC.acceptFile(folder.resolve("lordalix-common.toml"), () -> {});
		server = new MinecraftServer(folder, new class_5219(null, new class_5285(1L, false)),
			new class_5455.Simple(true), null);
		server.setRunning(true);
		// The Earth preset: a flat overworld marked as the Earth's.
		((class_2370<class_5363>) server.method_30611().<class_5363>method_30530(class_7924.field_41224)).register(
			class_5363.field_25412.method_29177(), new class_5363(null, new class_2897(
				new class_3232(Optional.of(class_6885.named(EarthWorlds.MARKER, List.of())), List.of()), null)));
		// The mod's own biome, which its data pack adds.
		class_2378<class_1959> biomes = server.method_30611().method_30530(class_7924.field_41236);
		((class_2370<class_1959>) biomes).register(class_2960.method_60655("lordalix", "glacial_lake"),
			new class_1959(0.0F));
		generator = new EarthGenerator(1L, biomes, EarthSettings.at(0, 0),
			new TerrariumTileSource(URI.create("http://127.0.0.1:9/"), null, false, 1, 1, Duration.ofSeconds(1)),
			null, null, null);
		// The overworld and the Earth level under Cubic.LEVEL are separate worlds; players are
		// always spawned in the Earth level.
		overworld = new World(server, class_1937.field_25179);
		server.addWorld(overworld);
		earth = new World(server, Cubic.LEVEL);
		server.addWorld(earth);
		// The cube world needs both the level and the generator, and is then stored back in the
		// level through the CubicLevel hook.
		cubes = new ServerCubeWorld(earth, generator);
		earth.lordalix$setCubes(cubes);
		// Registers the /earth commands on the server's dispatcher, so run can reach them.
		EarthWorlds.commands(server.method_3734().method_9235());
	}

	@Override
	public void afterEach(ExtensionContext context) throws IOException {
		cubes.close();
		EarthAdmin.stopping();
		EarthRules.stopped();
		try (Stream<Path> files = Files.walk(folder)) {
			// Reverse order deletes files before the folders that hold them; the result of each
			// delete is ignored.
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	/** A survival player who has joined, standing on the Earth at this place. */
	class_3222 player(String name, double latitude, double longitude) {
		// Each call gets a random UUID, so two players given the same name are still different
		// players.
		class_3222 player = new class_3222(server, earth, new GameProfile(UUID.randomUUID(), name));
		earth.method_8649(player);
		// Being on the server's player list is what makes the player count as joined.
		server.method_3760().method_14571().add(player);
		put(player, latitude, longitude);
		return player;
	}

	/** Moves a player to a place on the Earth. */
	void put(class_3222 player, double latitude, double longitude) {
		GeoPoint point = new GeoPoint(latitude, longitude);
		// Height 64 is fixed, and the player keeps the yaw and pitch they already had.
		player.method_5808(generator.grid().blockX(point), 64, generator.grid().blockZ(point),
			player.method_36454(), player.method_36455());
	}

	static void mode(class_3222 player, class_1934 mode) {
		player.field_13974.setGameMode(mode, player.method_31549());
	}

	/** Runs a command line as this source; 0 when it failed. */
	int run(class_2168 source, String line) {
		return server.method_3734().method_44252(source, line);
	}

	/** Runs a command line as the console. */
	int run(String line) {
		return run(server.method_3739(), line);
	}

	/** Ticks the server to its next whole second, when the /earth rules check every player. */
	void second() {
		// beginTick always runs at least once, then repeats until the tick count is a multiple of
		// 20, so a call at tick 19 advances one tick and a call at tick 20 advances a full 20.
		do {
			server.beginTick();
		} while (server.method_3780() % 20 != 0);
		// EarthRules.tick runs once per call, inside the last tick begun and before it ends.
		EarthRules.tick(server);
		server.endTick();
	}

	static boolean told(class_3222 player, String text) {
		// Matches by substring against every message the player was sent, so a fragment such as
		// "edge" is enough.
		return player.messages.stream().anyMatch(message -> message.getString().contains(text));
	}
}
