package io.lordalix.minecraft.cubic.play;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.lordalix.geography.GeoPoint;
import io.lordalix.minecraft.LordaLixMod;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Race to a famous place: everyone races to the same spot, the first to
 * arrive within {@link #FINISH} km wins, and anyone who uses a travel
 * command drops out.
 * <p>
 * One race at a time, server-wide: {@code /earth race start} for a random
 * place, {@code /earth race start <place>} for a chosen one.
 */
final class EarthRace {

	/** Arrival within this distance, in kilometres, wins. */
	static final double FINISH = 0.25;

	/**
	 * started is a reading from class_156.method_658, used only to time the race in whole minutes.
	 */
	private static final record Race(EarthPlaces.Place place, long started) {}

	/**
	 * Null when no race is on. It is static, so the whole server shares one race.
	 */
	@Nullable
	private static Race race;

	/**
	 * Players who have used a travel command, and therefore are out.
	 */
	private static final Set<UUID> OUT = new HashSet<>();

	private EarthRace() {}

	static void register(LiteralArgumentBuilder<class_2168> root) {
		// While EarthConfig.RACES is off, every race subcommand is hidden and refused. Start and
		// stop also need EarthCommands::op.
		root.then(class_2170.method_9247("race")
			.requires(source -> EarthConfig.RACES.get())
			.executes(context -> show(context.getSource()))
			.then(class_2170.method_9247("start").requires(EarthCommands::op)
				.executes(context -> start(context.getSource().method_9211(), null))
				.then(class_2170.method_9244("place", StringArgumentType.greedyString())
					.suggests((context, builder) -> class_2172.method_9264(
						EarthPlaces.all().stream().map(EarthPlaces.Place::id), builder))
					.executes(context -> {
						// The argument is a greedy string, so place names that contain spaces
						// arrive whole.
						String name = StringArgumentType.getString(context, "place");
						Optional<EarthPlaces.Place> place = EarthPlaces.find(name);
						if (place.isEmpty()) {
							context.getSource().method_9213(class_2561.method_43470(
								"No famous place called '" + name + "'."));
							return 0;
						}
						return start(context.getSource().method_9211(), place.get());
					})))
			.then(class_2170.method_9247("stop").requires(EarthCommands::op)
				.executes(context -> {
					if (race == null) {
						context.getSource().method_9213(class_2561.method_43470("No race is on."));
						return 0;
					}
					// Only the race is cleared here. OUT keeps its entries until the next start
					// clears them.
					race = null;
					context.getSource().method_9211().method_3760().method_43514(
						class_2561.method_43470("The race is called off.")
							.method_27692(class_124.field_1065), false);
					return 1;
				})));
	}

	/**
	 * Start a race; {@code place} of {@code null} picks one at random.
	 */
	static int start(MinecraftServer server, @Nullable EarthPlaces.Place place) {
		if (place == null) {
			List<EarthPlaces.Place> places = EarthPlaces.all();
			place = places.get(class_5819.method_43047().method_43048(places.size()));
		}
		// Starting while a race is on replaces that race, which then ends without a winner.
		race = new Race(place, class_156.method_658());
		// Knockouts from an earlier race don't carry into this one.
		OUT.clear();
		server.method_3760().method_43514(class_2561.method_43470("Race! First to reach " + place.label() + " ")
			.method_10852(class_2561.method_43470(String.format(Locale.ROOT, "(%.4f, %.4f)",
				place.latitude(), place.longitude())).method_27692(class_124.field_1080))
			.method_10852(class_2561.method_43470(" wins. No travel commands; /earth race shows the way."))
			.method_27692(class_124.field_1065), false);
		return 1;
	}

	private static int show(class_2168 source) {
		// The race is read once into a local, so the null check and every use below see the same
		// race.
		Race current = race;
		if (current == null) {
			source.method_9213(class_2561.method_43470("No race is on."));
			return 0;
		}

		// how far, and which way
		class_3222 player = source.method_44023();
		// With no player (the console) or no Earth position, the message names the place without a
		// distance or direction.
		GeoPoint here = player == null ? null : EarthRules.where(player);
		EarthPlaces.Place place = current.place;
		String way = here == null ? "" : String.format(Locale.ROOT, ": %.0f km %s of you",
			EarthRules.kilometers(here.latitude(), here.longitude(), place.latitude(), place.longitude()),
			EarthRules.heading(here.latitude(), here.longitude(), place.latitude(), place.longitude()));
		boolean out = player != null && OUT.contains(player.method_5667());

		source.method_9226(() -> class_2561.method_43470("Race to " + place.label() + way
			+ (out ? " (you're out: you used a travel command)" : "") + ".")
			.method_27692(class_124.field_1065), false);
		return 1;
	}

	/**
	 * Called when a player travels by command: doing so during a race
	 * knocks them out of it.
	 */
	static void travelled(class_3222 player) {
		// Set.add is true only the first time, so the warning goes out once per race. With no race
		// on, nothing is recorded.
		if (race != null && OUT.add(player.method_5667())) {
			player.method_43496(class_2561.method_43470("That trip takes you out of the race.")
				.method_27692(class_124.field_1080));
		}
	}

	/**
	 * Once a second: start the day's race when due, and spot a racer
	 * that reached the finish.
	 */
	static void second(MinecraftServer server) {
		// This runs first, so a race the daily check starts is already checked for arrivals in the
		// same second.
		daily(server);
		Race current = race;
		if (current == null) {
			return;
		}

		for (class_3222 player : server.method_3760().method_14571()) {
			if (OUT.contains(player.method_5667()) || player.method_7325()) {
				continue; // out, or a spectator: no win
			}
			GeoPoint here = EarthRules.where(player);
			if (here == null || EarthRules.kilometers(here.latitude(), here.longitude(),
				current.place.latitude(), current.place.longitude()) > FINISH) {
				continue;
			}

			// a winner
			race = null;
			// Whole minutes, rounded down: 119,999 ms reads as 1 minute.
			long minutes = (class_156.method_658() - current.started) / 60000L;
			server.method_3760().method_43514(class_2561.method_43470(
				player.method_7334().getName() + " won the race to " + current.place.label()
					+ " in " + minutes + " minutes!")
				.method_27692(class_124.field_1065), false);

			// the prize, if one is configured
			class_1799 reward = reward();
			if (!reward.method_7960()) {
				// The count is read before the stack goes into the inventory.
				player.method_43496(class_2561.method_43470("Your prize: " + reward.method_7964().getString()
					+ (reward.method_7947() > 1 ? " x" + reward.method_7947() : "") + ".")
					.method_27692(class_124.field_1060));
				// When the inventory doesn't take the stack, it is dropped by the player instead.
				if (!player.method_31548().method_7394(reward)) {
					player.method_7328(reward, false);
				}
			}
			return;
		}
	}

	/**
	 * The configured prize as a stack (empty when none): an item id,
	 * optionally a count — {@code minecraft:diamond} or {@code minecraft:gold_ingot 5}.
	 */
	static class_1799 reward() {
		// A blank setting splits into one empty string, and the next check turns that into no
		// prize.
		String[] parts = EarthConfig.RACE_REWARD.get().trim().split("\\s+");
		if (parts.length == 0 || parts[0].isEmpty()) {
			return class_1799.field_8037;
		}

		class_2960 id = class_2960.method_12829(parts[0]);
		if (id == null || !class_7923.field_41178.method_10250(id)) {
			LordaLixMod.LOGGER.warn("raceReward names no item: {}", parts[0]);
			return class_1799.field_8037;
		}

		// The count falls back to 1 when the second word is missing, isn't a number, or is zero or
		// negative; any words after it are ignored. "minecraft:diamond 0" gives 1 diamond.
		int count = 1;
		try {
			if (parts.length > 1) {
				count = Math.max(1, Integer.parseInt(parts[1]));
			}
		} catch (NumberFormatException ignored) {}
		return new class_1799((class_1935) class_7923.field_41178.method_10223(id), count);
	}

	/**
	 * Start today's race, once per real-world UTC day, while players are
	 * online on an Earth world.
	 */
	private static void daily(MinecraftServer server) {
		// No daily race while races are off, nobody is online, or the world isn't Earth. The day
		// isn't marked in those cases, so the race starts once someone is online.
		if (!EarthConfig.DAILY_RACE.get() || !EarthConfig.RACES.get()
			|| server.method_3760().method_14574() == 0 || !EarthWorlds.isEarth(server)) {
			return;
		}

		// This is the UTC epoch day, so the day turns over at midnight UTC whatever the server's
		// own time zone.
		long day = LocalDate.now(ZoneOffset.UTC).toEpochDay();
		EarthSpawns spawns = EarthSpawns.of(server);
		if (spawns.raceDay() == day) {
			return;
		}

		// The day is marked in the world's saved data before starting, so a restart on the same
		// day doesn't start a second race.
		spawns.setRaceDay(day);
		start(server, null);
	}

	/**
	 * Clear the race and who is out of it.
	 */
	static void stopped() {
		race = null;
		OUT.clear();
	}

	/**
	 * End any race that is on, and announce it.
	 */
	static void off(MinecraftServer server) {
		if (race == null) {
			return;
		}
		// Only a race that is actually on gets the announcement.
		stopped();
		server.method_3760().method_43514(class_2561.method_43470("The race is called off.")
			.method_27692(class_124.field_1065), false);
	}
}
