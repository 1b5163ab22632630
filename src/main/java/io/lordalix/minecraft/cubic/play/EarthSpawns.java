package io.lordalix.minecraft.cubic.play;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.class_1657;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_268;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * The places attached to a world, saved with it: the world-wide spawn,
 * each player's own spawn and home, warps, team spawns, the server
 * border and the day of the last daily race.
 */
public final class EarthSpawns extends class_18 {

	/**
	 * A saved spot: its latitude and longitude, an optional point to look
	 * at ({@code viewLatitude} and {@code viewLongitude}, NaN when there
	 * is none), and a name, blank when it has none.
	 */
	public record Spot(double latitude, double longitude, double viewLatitude, double viewLongitude,
			String name) {

		/**
		 * A spot with no view point and no name.
		 */
		public static Spot at(double latitude, double longitude) {
			return new Spot(latitude, longitude, Double.NaN, Double.NaN, "");
		}

		public static Spot of(EarthPlaces.Place place) {
			return new Spot(place.latitude(), place.longitude(), place.viewLatitude(), place.viewLongitude(),
				place.label());
		}

		/**
		 * The spot's name, or its coordinates when it has none.
		 */
		public String label() {
			return name.isEmpty()
				? String.format(Locale.ROOT, "%.4f, %.4f", latitude, longitude) : name;
		}

		/**
		 * Keys are left out when there is no view or no name, and load turns missing view keys
		 * back into NaN.
		 */
		class_2487 save() {
			class_2487 tag = new class_2487();
			tag.method_10549("lat", latitude);
			tag.method_10549("lon", longitude);
			if (!Double.isNaN(viewLatitude)) {
				// Both view keys are written together, only when viewLatitude is a number.
				tag.method_10549("viewLat", viewLatitude);
				tag.method_10549("viewLon", viewLongitude);
			}
			if (!name.isEmpty()) {
				tag.method_10582("name", name);
			}
			return tag;
		}

		static Spot load(class_2487 tag) {
			// A view key that is absent loads as NaN, matching what save leaves out.
			return new Spot(tag.method_10574("lat"), tag.method_10574("lon"),
				tag.method_10545("viewLat") ? tag.method_10574("viewLat") : Double.NaN,
				tag.method_10545("viewLon") ? tag.method_10574("viewLon") : Double.NaN,
				tag.method_10558("name"));
		}
	}

	/**
	 * The bounds of the server's map: a latitude and longitude
	 * rectangle, narrowed to a named country when one is given.
	 */
	public record Border(double south, double west, double north, double east, String country) {

		/**
		 * Whether a point lies inside the border.
		 */
		public boolean contains(double latitude, double longitude) {
			// The bounds are inclusive. The rectangle is tested first, so the country is looked up
			// only for points inside it.
			if (latitude < south || latitude > north || longitude < west || longitude > east) {
				return false;
			}
			if (country.isEmpty()) {
				return true;
			}
			EarthCountries.Country found = EarthCountries.find(country).orElse(null);
			// A country name that finds no country leaves only the rectangle in force.
			return found == null || found.contains(latitude, longitude);
		}

		/**
		 * How the border reads in messages: the country name, or the
		 * rectangle when there is none.
		 */
		public String label() {
			return country.isEmpty()
				? String.format(Locale.ROOT, "%.3f to %.3f latitude, %.3f to %.3f longitude",
					south, north, west, east)
				: country;
		}
	}

	/**
	 * This is the key the data is stored under. With a different key, existing worlds would load
	 * an empty instance.
	 */
	private static final String NAME = "lordalix_spawns";

	@Nullable
	private Spot spawn;

	private final Map<UUID, Spot> spawns = new HashMap<>();
	private final Map<UUID, Spot> homes = new HashMap<>();
	/**
	 * Players who have been given a start spot. An entry is removed together with the player's own
	 * spawn in setSpawn.
	 */
	private final Set<UUID> started = new HashSet<>();

	/**
	 * Named spots players can visit, by name, alphabetical for listing.
	 */
	private final Map<String, Spot> warps = new TreeMap<>();

	/**
	 * A spawn per scoreboard team name, used for members without a spot
	 * of their own.
	 */
	private final Map<String, Spot> teams = new HashMap<>();

	@Nullable
	private Border border;

	/**
	 * The UTC day (epoch day) the daily race last started on; -1 for
	 * never.
	 */
	private long raceDay = -1;

	/**
	 * One instance per server, read through class_18's saved-data storage under NAME. It is
	 * created empty when nothing is saved yet.
	 */
	public static EarthSpawns of(MinecraftServer server) {
		return server.method_30002().method_17983().method_17924(
			new class_18.class_8645<>(EarthSpawns::new, EarthSpawns::load, null), NAME);
	}

	public Optional<Spot> spawn() {
		return Optional.ofNullable(spawn);
	}

	public Optional<Spot> spawn(UUID player) {
		return Optional.ofNullable(spawns.get(player));
	}

	public Optional<Spot> home(UUID player) {
		return Optional.ofNullable(homes.get(player));
	}

	public boolean started(UUID player) {
		return started.contains(player);
	}

	/**
	 * The server's warps, by name; sorted for listing.
	 */
	public Map<String, Spot> warps() {
		// A read-only view. Changes go through setWarp, which marks the data for saving.
		return Collections.unmodifiableMap(warps);
	}

	public Optional<Spot> team(String team) {
		return Optional.ofNullable(teams.get(team));
	}

	public Optional<Border> border() {
		return Optional.ofNullable(border);
	}

	/**
	 * The day of the last daily race, as an epoch day; -1 if none yet.
	 */
	public long raceDay() {
		return raceDay;
	}

	/**
	 * Where this player should land: their own spot, else their team's.
	 */
	public Optional<Spot> personal(class_1657 player) {
		// A player's own spot wins over their team's. No team, or no spot for the team, gives
		// empty.
		Spot own = spawns.get(player.method_5667());
		if (own != null) {
			return Optional.of(own);
		}

		class_268 team = player.method_5781();
		return team == null ? Optional.empty() : team(team.method_1197());
	}

	/**
	 * Set a warp; null removes it.
	 */
	public void setWarp(String name, @Nullable Spot spot) {
		if (spot == null) {
			warps.remove(name);
		} else {
			warps.put(name, spot);
		}
		// Every setter ends with method_80 so the change is saved with the world.
		method_80();
	}

	/**
	 * Set a team's spawn; null removes it.
	 */
	public void setTeam(String team, @Nullable Spot spot) {
		if (spot == null) {
			teams.remove(team);
		} else {
			teams.put(team, spot);
		}
		method_80();
	}

	/**
	 * Set the border; null opens the map.
	 */
	public void setBorder(@Nullable Border border) {
		this.border = border;
		method_80();
	}

	public void setRaceDay(long day) {
		raceDay = day;
		method_80();
	}

	public void setSpawn(@Nullable Spot spot) {
		spawn = spot;
		method_80();
	}

	/**
	 * Set (or clear) a player's own spot.
	 */
	public void setSpawn(UUID player, @Nullable Spot spot) {
		if (spot == null) {
			spawns.remove(player);
			// Clearing a player's own spot also makes started false for them again.
			started.remove(player);
		} else {
			spawns.put(player, spot);
		}
		method_80();
	}

	public void setHome(UUID player, @Nullable Spot spot) {
		if (spot == null) {
			homes.remove(player);
		} else {
			homes.put(player, spot);
		}
		method_80();
	}

	/**
	 * Mark a player as started, with this spot as their own.
	 */
	public void start(UUID player, Spot spot) {
		// Marks the player as started and sets the spot as their own in one step, so both are
		// saved together.
		started.add(player);
		spawns.put(player, spot);
		method_80();
	}

	private static EarthSpawns load(class_2487 tag, class_7225.class_7874 registries) {
		EarthSpawns spawns = new EarthSpawns();
		if (tag.method_10545("spawn")) {
			spawns.spawn = Spot.load(tag.method_10562("spawn"));
		}
		read(tag.method_10562("spawns"), spawns.spawns);
		read(tag.method_10562("homes"), spawns.homes);
		class_2487 warps = tag.method_10562("warps");
		for (String name : warps.method_10541()) {
			spawns.warps.put(name, Spot.load(warps.method_10562(name)));
		}
		class_2487 teams = tag.method_10562("teams");
		for (String name : teams.method_10541()) {
			spawns.teams.put(name, Spot.load(teams.method_10562(name)));
		}
		if (tag.method_10545("border")) {
			class_2487 border = tag.method_10562("border");
			spawns.border = new Border(border.method_10574("south"), border.method_10574("west"),
				border.method_10574("north"), border.method_10574("east"), border.method_10558("country"));
		}
		if (tag.method_10545("raceDay")) {
			// Without the key, raceDay stays -1, meaning no daily race yet.
			spawns.raceDay = tag.method_10537("raceDay");
		}
		// Strings that aren't UUIDs are skipped, so one bad entry doesn't stop the rest from
		// loading.
		for (class_2520 id : tag.method_10554("started", 8)) {
			try {
				spawns.started.add(UUID.fromString(id.method_10714()));
			} catch (IllegalArgumentException ignored) { /* a bad entry */ }
		}
		return spawns;
	}

	private static void read(class_2487 tag, Map<UUID, Spot> into) {
		for (String key : tag.method_10541()) {
			try {
				// An entry whose key isn't a UUID is skipped whole. The other entries still load.
				into.put(UUID.fromString(key), Spot.load(tag.method_10562(key)));
			} catch (IllegalArgumentException ignored) { /* a bad entry */ }
		}
	}

	private static class_2487 write(Map<UUID, Spot> spots) {
		class_2487 tag = new class_2487();
		// Keys are UUID strings, the form read parses back.
		spots.forEach((id, spot) -> tag.method_10566(id.toString(), spot.save()));
		return tag;
	}

	@Override
	public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
		if (spawn != null) {
			tag.method_10566("spawn", spawn.save());
		}
		tag.method_10566("spawns", write(spawns));
		tag.method_10566("homes", write(homes));

		class_2499 list = new class_2499();
		for (UUID id : started) {
			list.add(class_2519.method_23256(id.toString()));
		}
		tag.method_10566("started", list);

		class_2487 warpTag = new class_2487();
		// Warps come out in name order because warps is a TreeMap.
		warps.forEach((name, spot) -> warpTag.method_10566(name, spot.save()));
		tag.method_10566("warps", warpTag);

		class_2487 teamTag = new class_2487();
		teams.forEach((name, spot) -> teamTag.method_10566(name, spot.save()));
		tag.method_10566("teams", teamTag);

		if (border != null) {
			class_2487 borderTag = new class_2487();
			borderTag.method_10549("south", border.south);
			borderTag.method_10549("west", border.west);
			borderTag.method_10549("north", border.north);
			borderTag.method_10549("east", border.east);
			borderTag.method_10582("country", border.country);
			tag.method_10566("border", borderTag);
		}
		// Always written, -1 included, so load reads back the same value.
		tag.method_10544("raceDay", raceDay);
		return tag;
	}
}
