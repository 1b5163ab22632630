package io.lordalix.minecraft.cubic.play;

import io.lordalix.geography.globe.MemoryPressure;
import io.lordalix.minecraft.LordaLixMod;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Watches whether there is enough memory to run Earth, and says so when
 * there is not: once, in the log and to the owner of a singleplayer world,
 * when the heap is too small, and again when Java first runs short of it.
 */
public final class EarthMemory {

	/** Half a gigabyte short of the 4 GB we ask for. */
	private static final long LEAST_MIB = 3584L;
	private static final String HELP =
		"https://docs.example/earth/install";

	/**
	 * Shared by started and loggedIn, so the small-heap warning goes out once per Java process,
	 * even across several worlds in one game.
	 */
	private static final AtomicBoolean warned = new AtomicBoolean();

	private EarthMemory() {
	}

	/**
	 * When the server starts: watch the memory of an Earth, and on a
	 * dedicated server log once if the heap is too small.
	 */
	public static void started(MinecraftServer server) {
		if (EarthWorlds.isEarth(server))
			MemoryPressure.watch(LordaLixMod.LOGGER::warn);
		// A dedicated server warns at start. A singleplayer world waits for its owner to join, in
		// loggedIn.
		if (server.method_3816() && EarthWorlds.isEarth(server) && low() && warned.compareAndSet(false, true))
			log();
	}

	/**
	 * When the owner of a singleplayer Earth joins with too small a heap,
	 * tell them once, in the log and in chat, with a link to the help.
	 */
	public static void loggedIn(class_3222 player) {
		MinecraftServer server = player.method_5682();
		// Only the owner of a singleplayer world hears this. Dedicated servers and other players
		// return here.
		if (server == null || server.method_3816() || !server.method_19466(player.method_7334()))
			return;
		// The flag is taken last, so a world that is not an Earth, or has heap enough, does not
		// use up the one warning.
		if (EarthWorlds.isEarth(server) && low() && warned.compareAndSet(false, true)) {
			log();
			player.method_43496(class_2561.method_43470("Earth Platform has only " + gb()
					+ " GB of memory, so it may stutter or crash. "
					+ "Give the game 4 GB, or 6 GB with shaders. ")
				.method_27692(class_124.field_1054)
				.method_10852(class_2561.method_43470("[How]").method_27694(style -> style
					.method_10977(class_124.field_1075)
					.method_10958(new class_2558(class_2558.class_2559.field_11749, HELP))
					.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(HELP))))));
		}
	}

	/**
	 * When Java first runs short of its heap, say so in the log, and in
	 * singleplayer to the owner of the world, with a link to the help.
	 */
	public static void tick(MinecraftServer server) {
		// Nothing is said unless pressure is high and MemoryPressure also reports its first
		// shortage.
		if (!MemoryPressure.high() || !MemoryPressure.firstShortage())
			return;
		// A limit of 4096 MiB reads "4.0 GB".
		String most = String.format(Locale.ROOT, "%.1f GB", MemoryPressure.mostMib() / 1024.0);
		LordaLixMod.LOGGER.warn(
			"Java ran short of its {} of memory; give the game more memory ({})", most, HELP);
		// Only in singleplayer, and only to owners.
		if (!server.method_3816()) {
			for (class_3222 player : server.method_3760().method_14571()) {
				if (!server.method_19466(player.method_7334()))
					continue;
				player.method_43496(class_2561.method_43470("Minecraft ran short of its " + most + " of memory, "
						+ "so Earth is keeping less in memory and drawing far terrain more slowly. "
						+ "Give the game more memory, 6 GB or more with many mods, or it may crash. ")
					.method_27692(class_124.field_1054)
					.method_10852(class_2561.method_43470("[How]").method_27694(style -> style
						.method_10977(class_124.field_1075)
						.method_10958(new class_2558(class_2558.class_2559.field_11749, HELP))
						.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(HELP))))));
			}
		}
	}

	private static boolean low() {
		return mib() < LEAST_MIB;
	}

	private static long mib() {
		// Shifting by 20 turns bytes into whole MiB: 4294967296 becomes 4096. With no heap limit,
		// Java reports Long.MAX_VALUE, which is never low.
		return Runtime.getRuntime().maxMemory() >> 20;
	}

	private static String gb() {
		// 3584 MiB shows as "3.5".
		return String.format(Locale.ROOT, "%.1f", mib() / 1024.0);
	}

	private static void log() {
		LordaLixMod.LOGGER.warn(
			"Only {} MB of memory (-Xmx) for Earth Platform; give the game at least 4 GB, or 6 GB with shaders ({})",
			mib(), HELP);
	}
}
