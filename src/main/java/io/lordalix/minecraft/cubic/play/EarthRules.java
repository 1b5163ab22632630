package io.lordalix.minecraft.cubic.play;

import io.lordalix.geography.GeoPoint;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.server.MinecraftServer;

/**
 * The rules of being somewhere on Earth: players are kept inside the
 * server border, travel by command is paid for in experience levels and
 * limited by a cooldown, and a country's name flashes when you cross into
 * it.
 */
public final class EarthRules {

	/**
	 * Where each player was when the last check saw them inside the
	 * border, to send them back to it.
	 */
	private static final Map<UUID, class_243> INSIDE = new HashMap<>();

	/**
	 * The country each player was last seen in, for the enter-a-country
	 * title.
	 */
	private static final Map<UUID, String> COUNTRY = new HashMap<>();

	/**
	 * When each player may next travel by command.
	 */
	private static final Map<UUID, Long> NEXT_TRIP = new HashMap<>();

	private EarthRules() {}

	/**
	 * @return the Earth generator of this player's world, or null if
	 * they aren't in the Earth-like world or the world isn't cubic
	 */
	@Nullable
	static EarthGenerator earth(class_3222 player) {
		// Null unless the world is a ServerCubeWorld whose generator is an EarthGenerator.
		return CubicLevel.of(player.method_37908()) instanceof ServerCubeWorld cubes
			&& cubes.generator() instanceof EarthGenerator earth ? earth : null;
	}

	/**
	 * If the player is in the Earth world, where they are on Earth's
	 * surface.
	 */
	@Nullable
	static GeoPoint where(class_3222 player) {
		EarthGenerator earth = earth(player);
		// Only the x and z coordinates are used, so height doesn't change the point.
		return earth == null ? null : earth.grid().geographic(player.method_23317(), player.method_23321());
	}

	/**
	 * Decide whether a trip may put the player at this spot: it is
	 * refused outside the server border, and otherwise counts as travel
	 * for any race that is on.
	 *
	 * @return why the trip is refused, or null when it may go ahead
	 */
	@Nullable
	public static String refuse(class_3222 player, double latitude, double longitude) {
		Optional<EarthSpawns.Border> border = EarthSpawns.of(player.field_13995).border();
		// With no border set, every spot is allowed.
		if (border.isPresent() && !border.get().contains(latitude, longitude)) {
			return "That's outside this server's border (" + border.get().label() + ").";
		}

		// This is reached only by trips the border allows. A refused trip doesn't knock the player
		// out of a race.
		EarthRace.travelled(player);
		return null;
	}

	/**
	 * Charge a player who travels by command for going where they are
	 * asking, and start their cooldown.
	 *
	 * @return true when the trip may go ahead, or is left to the border's refusal
	 */
	static boolean pay(class_2168 source, class_3222 player, double latitude, double longitude) {
		// This is checked before the cooldown, so free travellers neither wait nor start a
		// cooldown.
		if (source.method_44023() != player || source.method_9259(2)
			|| player.method_7337() || player.method_7325()) {
			return true; // other senders, operators, creative and spectator travel free
		}
		// A trip the border refuses is left to that refusal and costs nothing.
		Optional<EarthSpawns.Border> border = EarthSpawns.of(player.field_13995).border();
		if (!Double.isNaN(latitude) && border.isPresent() && !border.get().contains(latitude, longitude)) {
			return true;
		}

		// the trip cooldown
		long now = class_156.method_658();
		// Defaults to 0 for a player who has never travelled, so their first trip is never held
		// back.
		long next = NEXT_TRIP.getOrDefault(player.method_5667(), 0L);
		if (now < next) {
			source.method_9213(class_2561.method_43470("You can travel again in "
				+ (next - now + 999L) / 1000L + " s."));
			return false;
		}

		int levels = cost(player, latitude, longitude);
		// The check comes before anything is taken, so a refused trip costs nothing and starts no
		// cooldown.
		if (levels > player.field_7520) {
			source.method_9213(class_2561.method_43470("This trip costs " + levels
				+ " experience levels; you have " + player.field_7520 + "."));
			return false;
		}

		if (levels > 0) {
			player.method_7316(-levels);
			source.method_9226(() -> class_2561.method_43470("Paid " + levels + " experience levels for the trip.")
				.method_27692(class_124.field_1080), false);
		}

		// The cooldown starts only after a paid-for trip; 0 or below means none. With 30, next =
		// now + 30,000 ms.
		int cooldown = EarthConfig.TRAVEL_COOLDOWN.get();
		if (cooldown > 0) {
			NEXT_TRIP.put(player.method_5667(), now + cooldown * 1000L);
		}
		return true;
	}

	/**
	 * Experience levels for a trip from where the player is to the
	 * place: the configured rate per 1000 km of distance, at least one.
	 *
	 * @return the cost, which is zero when travel is free
	 */
	static int cost(class_3222 player, double latitude, double longitude) {
		int rate = EarthConfig.TRAVEL_LEVELS_PER_1000_KM.get();
		if (rate <= 0) {
			return 0; // free travel
		}

		// either end unknown: charged as 1000 km
		GeoPoint here = where(player);
		// An unknown player position or a NaN latitude is charged as 1000 km, which is exactly
		// rate levels.
		double km = here == null || Double.isNaN(latitude) ? 1000
			: kilometers(here.latitude(), here.longitude(), latitude, longitude);
		// Rate 2 over 3,400 km: 6.8 rounds to 7. Over 100 km: 0.2 rounds to 0, raised to the
		// minimum of 1.
		return Math.max(1, (int) Math.round(km / 1000 * rate));
	}

	/**
	 * The great-circle distance between two places, in kilometres.
	 */
	public static double kilometers(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula, with the angles converted to radians.
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2)
			+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		// 12742.0176 km is twice Earth's mean radius of 6371.0088 km. min(1, …) stops rounding
		// just above 1 from making asin return NaN.
		return 12742.0176 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * The compass bearing from the first place to the second, as one of
	 * eight heading words.
	 */
	public static String heading(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dl = Math.toRadians(lon2 - lon1);
		// atan2 gives -180 to 180 degrees, where 0 is north and 90 is east.
		double bearing = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
			Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
		String[] names = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };
		// Adding 360 keeps the bearing positive before it is rounded to the nearest 45° sector,
		// and floorMod folds 360 back to north. For 90: 450/45 = 10, mod 8 is 2, east. For -10:
		// 350/45 ≈ 7.8, rounds to 8, mod 8 is 0, north.
		return names[Math.floorMod(Math.round((bearing + 360) / 45), 8)];
	}

	/**
	 * Check every player once a second: keep them inside the border,
	 * show country names when they cross from one to another, then run
	 * the other once-a-second checks.
	 */
	public static void tick(MinecraftServer server) {
		// Every 20th server tick, which is once a second at the usual 20 ticks per second.
		if (server.method_3780() % 20 != 0) {
			return;
		}

		// fetched only once a player on Earth needs it
		EarthSpawns spawns = null;
		for (class_3222 player : server.method_3760().method_14571()) {
			GeoPoint point = where(player);
			if (point == null) {
				EarthExplorer.away(player);
				continue;
			}

			// Fetched at most once per check, and never when no player is on Earth.
			if (spawns == null) {
				spawns = EarthSpawns.of(server);
			}
			// The border comes before the country, so a player sent back gets the country of the
			// point this check saw.
			border(player, point, spawns.border().orElse(null));

			EarthCountries.Country country = EarthCountries.at(point.latitude(), point.longitude());
			country(player, country);
			EarthExplorer.step(player, point, country);
		}

		// These run every second even when no player is on Earth.
		EarthRace.second(server);
		EarthGuess.second(server);
		EarthCompass.second(server);
		EarthTeleports.second(server);
		EarthAdmin.second(server);
	}

	/**
	 * The server border: a player beyond it is sent back to where they
	 * were last seen inside, turned around. Operators in creative may
	 * cross it.
	 */
	private static void border(class_3222 player, GeoPoint point, @Nullable EarthSpawns.Border border) {
		if (border == null || border.contains(point.latitude(), point.longitude())) {
			// This is refreshed at every check inside, so the way back is where the player stood
			// at the last check inside.
			INSIDE.put(player.method_5667(), player.method_19538());
			return;
		}

		if (player.method_5687(2) && player.method_7337()) {
			return; // creative operators may cross
		}

		class_243 back = INSIDE.get(player.method_5667());
		player.method_7353(class_2561.method_43470("You've reached the edge of this server's map.")
			.method_27692(class_124.field_1061), true);
		// With nothing recorded inside, for example a player first seen already outside, only the
		// warning is shown.
		if (back == null) {
			return;
		}

		// Adding 180 to the yaw turns the player to face back inward.
		player.method_14251(player.method_51469(),
			back.field_1352, back.field_1351, back.field_1350,
			player.method_36454() + 180, player.method_36455());
		// Velocity is zeroed so momentum doesn't carry them straight back out.
		player.method_18799(class_243.field_1353);
		player.method_38785();
	}

	/**
	 * Send the title when a player's country changes; quiet while the
	 * player is playing the guessing game.
	 */
	private static void country(class_3222 player, @Nullable EarthCountries.Country country) {
		// While the player is guessing, COUNTRY isn't updated either. The first crossing
		// afterwards is compared with the country from before the game.
		if (!EarthConfig.COUNTRY_NAMES.get() || EarthGuess.playing(player)) {
			return;
		}

		String name = country == null ? "" : country.name();
		// A blank name is stored too, so leaving land and coming back into the same country shows
		// its title again.
		String was = COUNTRY.put(player.method_5667(), name);
		if (name.isEmpty() || name.equals(was)) {
			return;
		}

		// First the times (fade in, stay, fade out, in ticks), then an empty subtitle so none from
		// an earlier title shows, then the title.
		player.field_13987.method_14364(new class_5905(10, 50, 20));
		player.field_13987.method_14364(new class_5903(class_2561.method_43473()));
		player.field_13987.method_14364(new class_5904(
			class_2561.method_43470("Now entering " + name).method_27692(class_124.field_1068)));
	}

	/**
	 * The name of the country under the player, or blank when they are
	 * outside the mapped land (or not on Earth at all).
	 */
	public static String country(class_3222 player) {
		GeoPoint point = where(player);
		if (point == null) {
			return "";
		}
		EarthCountries.Country country = EarthCountries.at(point.latitude(), point.longitude());
		return country == null ? "" : country.name();
	}

	public static void loggedOut(class_1657 entity) {
		UUID id = entity.method_5667();
		// NEXT_TRIP is kept, so logging out and back in doesn't reset a travel cooldown.
		INSIDE.remove(id);
		COUNTRY.remove(id);
	}

	/**
	 * Forget the session state.
	 */
	public static void stopped() {
		INSIDE.clear();
		COUNTRY.clear();
		NEXT_TRIP.clear();
	}
}
