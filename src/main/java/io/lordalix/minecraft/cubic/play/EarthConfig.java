package io.lordalix.minecraft.cubic.play;

import io.lordalix.geography.globe.DiskCache;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.earth.EarthSettings;
import io.lordalix.minecraft.cubic.far.Far;
import io.lordalix.minecraft.platform.Loader;
import io.lordalix.minecraft.platform.Platform;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

/**
 * The mod's configuration: the client settings and the common settings, each also holding the
 * engine switches of its side. Settings that are also {@code lordalix...} command line flags
 * are copied into system properties when a file loads, except where the flag was given on the
 * command line, which wins over the file.
 */
public final class EarthConfig {

	/** The client settings; clients only. */
	public static final ModConfigSpec CLIENT_SPEC;

	/** How far the far terrain reaches, 4 to 48; default 11. */
	public static final ModConfigSpec.IntValue FAR_DETAIL;

	/** How close the coarser levels take over: the sharpness scale {@link Far} draws with. */
	public static final ModConfigSpec.EnumValue<Sharpness> FAR_SHARPNESS;

	/**
	 * A frame rate to hold, in frames per second, or 0 for none. While the game runs below this the
	 * sharpness steps down, and climbs back up when there is room again; it never climbs above
	 * {@link #FAR_SHARPNESS}.
	 */
	public static final ModConfigSpec.IntValue FAR_TARGET_FPS;

	/** The nearest far levels drawn with block textures; further ones use flat colors. */
	public static final ModConfigSpec.IntValue FAR_TEXTURED_LEVELS;

	/** Whether to show a small note while Earth data downloads, and when it can't be reached. */
	public static final ModConfigSpec.BooleanValue SHOW_DOWNLOADS;

	/** Whether to pick the Earth world type when Create World opens. */
	public static final ModConfigSpec.BooleanValue PRESELECT_EARTH;

	/**
	 * Height of the clouds in Earth worlds, in meters above sea level. They also stay at least 1,200
	 * m above the ground you stand on. 0 keeps vanilla's clouds at Y 192.
	 */
	public static final ModConfigSpec.IntValue CLOUD_HEIGHT;

	/** Whether to draw three cloud banks instead of the single deck. Experimental, off by default. */
	public static final ModConfigSpec.BooleanValue LAYERED_CLOUDS;

	/** How finely the layered clouds are sampled. */
	public static final ModConfigSpec.EnumValue<CloudQuality> CLOUD_QUALITY;

	/** The most the layered clouds may hide, so some of the view stays when inside a bank. */
	public static final ModConfigSpec.DoubleValue CLOUD_OPACITY;

	/** The common settings; both sides. */
	public static final ModConfigSpec COMMON_SPEC;

	/** A famous place id, or {@code latitude,longitude}, where new worlds start when nobody picked. */
	public static final ModConfigSpec.ConfigValue<String> DEFAULT_HOME;

	/** Whether to never download Earth data; only cached data is used. Restart. */
	public static final ModConfigSpec.BooleanValue OFFLINE;

	/**
	 * Whether to color the ground of new Earth worlds from satellite imagery (EOX Sentinel-2). Off by
	 * default; existing worlds keep what they were made with.
	 */
	public static final ModConfigSpec.BooleanValue SATELLITE_IMAGERY;

	/**
	 * The cache's size limit in gigabytes - 0 for no limit. The least recently used files go first,
	 * never ones this session has used.
	 */
	public static final ModConfigSpec.IntValue CACHE_LIMIT_GB;

	/** Whether every player may travel with /earth goto; otherwise only operators (or singleplayer). */
	public static final ModConfigSpec.BooleanValue ANYONE_CAN_TRAVEL;

	/**
	 * Whether every player may save a home with /earth sethome, return to it with /earth home and go
	 * to the server spawn with /earth spawn; otherwise only players who may travel.
	 */
	public static final ModConfigSpec.BooleanValue ANYONE_CAN_USE_HOMES;

	/**
	 * Whether each new player chooses, once, where they start; they respawn there when they have no
	 * bed. Operators can reset a choice with /earth spawn player.
	 */
	public static final ModConfigSpec.BooleanValue PLAYERS_CHOOSE_START;

	/** Whether players may ask to teleport to each other with /earth tpa and /earth tpahere. */
	public static final ModConfigSpec.BooleanValue TELEPORT_REQUESTS;

	/** Whether players are shown as dots on the travel map and the spawn picker. */
	public static final ModConfigSpec.BooleanValue SHOW_PLAYERS_ON_MAP;

	/** Whether crossing a country border is announced on screen. */
	public static final ModConfigSpec.BooleanValue COUNTRY_NAMES;

	/** What a 1,000 km trip costs in experience levels in survival, minimum one; 0 for free. */
	public static final ModConfigSpec.IntValue TRAVEL_LEVELS_PER_1000_KM;

	/** How long a survival player waits between trips, in seconds; 0 for no cooldown. */
	public static final ModConfigSpec.IntValue TRAVEL_COOLDOWN;

	/** Whether a race starts on its own each day (UTC) once someone is online. */
	public static final ModConfigSpec.BooleanValue DAILY_RACE;

	/**
	 * What the winner of a race is given - an item and a count, e.g. "minecraft:diamond 5"; empty
	 * for no reward.
	 */
	public static final ModConfigSpec.ConfigValue<String> RACE_REWARD;

	/** Whether the server's warps (/earth warp) are available to players. */
	public static final ModConfigSpec.BooleanValue WARPS;

	/** Whether random trips to land are available to players at all. */
	public static final ModConfigSpec.BooleanValue RANDOM_TRIPS;

	/** Whether Where on Earth rounds are available to players at all. */
	public static final ModConfigSpec.BooleanValue WHERE_ON_EARTH;

	/** Whether races are available to players at all. */
	public static final ModConfigSpec.BooleanValue RACES;

	/**
	 * Whether to serve a live web map of the server's players for sharing outside the game. It shows
	 * player names and where they are to anyone who can reach the port. Off by default.
	 */
	public static final ModConfigSpec.BooleanValue WEB_MAP;

	/** The port the web map serves on. */
	public static final ModConfigSpec.IntValue WEB_MAP_PORT;

	/**
	 * The address the web map answers on: {@code 0.0.0.0} for every network the server is on,
	 * {@code 127.0.0.1} for this computer only, or one of the server's own addresses.
	 */
	public static final ModConfigSpec.ConfigValue<String> WEB_MAP_ADDRESS;

	/**
	 * Whether players who can't use the travel map may open the map anyway, to look around and point
	 * a compass; it never moves anyone.
	 */
	public static final ModConfigSpec.BooleanValue SURVIVAL_MAP;

	/** The config value of each engine toggle, for both sides. */
	private static final Map<EngineToggles.Toggle, ModConfigSpec.BooleanValue> TOGGLES = new LinkedHashMap<>();

	/** How many steps below the configured sharpness drawing sits now. */
	private static volatile int steps;

	/** The sides whose files {@link #apply} has seen; a side's first load is its startup. */
	private static final Set<EngineToggles.Side> LOADED = EnumSet.noneOf(EngineToggles.Side.class);

	/** Flags given on the command line at startup; these win over the files. */
	private static final Set<String> FROM_COMMAND_LINE = Stream
			.of("lordalix.far.detail", "lordalix.far.textured",
					"lordalix.clouds.layered", "lordalix.clouds.quality", "lordalix.clouds.opacity",
					"lordalix.earth.offline", "lordalix.earth.imagery")
					.filter(k -> System.getProperty(k) != null)
					.collect(Collectors.toUnmodifiableSet());

	private EarthConfig() {}

	static {
		var builder = new ModConfigSpec.Builder();
		FAR_DETAIL = builder.comment(
				"How far the far terrain reaches (4 to 48): 4 is about 37 km, 11 about 94 km, 24 about 201 km.",
				"25 to 48 (up to about 397 km) is the extreme range, for very powerful computers.",
				"Farther costs memory and video memory and takes longer to fill in. Default 11. Changes at once, without a restart.",
				"The sharpness setting scales this while playing; this one sets how far the far terrain reaches.").
				translation(key("farDetail")).defineInRange("detail", 11, 4, 48);
		FAR_SHARPNESS = builder.comment(
				"How sharp far terrain looks: how close coarser levels take over. Changes at once, without a restart.",
				"Sharper keeps finer voxels further out but takes longer to fill in and uses more memory; Fast fills in quickest. Default Balanced.",
				"Extreme and Ultra are for very powerful computers: several times the far columns, GPU memory and fill-in time of Balanced,",
				"and single-digit frame rates even on fast ones, Ultra most of all.").
				translation(key("farSharpness")).defineEnum("sharpness", Sharpness.BALANCED);
		FAR_TARGET_FPS = builder.comment(
				"A frame rate to hold, in frames per second, or 0 for off (the default). When set, far terrain sharpness",
				"steps down, a choice at a time and no lower than Fast, while the game runs slower than this, and back up",
				"to the sharpness chosen above when there is room again. It never goes sharper than that choice, and it",
				"leaves the far distance alone.").
				translation(key("farTargetFps")).defineInRange("targetFrameRate", 0, 0, 240);
		// The level count is read at startup only, so a change waits for a restart, unlike the
		// detail and sharpness.
		FAR_TEXTURED_LEVELS = builder.comment(
				"How many far levels are drawn with block textures; further ones use flat colors. Default 8, all of them.").
				translation(key("farTexturedLevels")).gameRestart().defineInRange("texturedFarLevels", 8, 0, 8);
		SHOW_DOWNLOADS = builder.comment(
				"Show a small note while Earth data downloads, and when it can't be reached.").
				translation(key("showDownloads")).define("showDownloadStatus", true);
		PRESELECT_EARTH = builder.comment(
				"Pick the Earth world type when you open Create World.").
				translation(key("preselectEarth")).define("preselectEarth", true);
		CLOUD_HEIGHT = builder.comment(
				"Height of the clouds in Earth worlds, in meters above sea level; they also stay at least 1200 m over",
				"the ground you stand on. 0 keeps vanilla clouds at Y 192. Shader packs draw their own clouds. Default 2500.").
				translation(key("cloudHeight")).defineInRange("cloudHeight", 2500, 0, 9000);
		LAYERED_CLOUDS = builder.comment(
				"Experimental: draw three thick cloud banks at 0.65, 1.5 and 3 times the cloud height, each with its own wind,",
				"and weather that clears and clouds over, instead of the single deck. Without a shader pack only. Off by default:",
				"clouds can still cut into mountains, and the high bank can show straight streaks. Changes at once.").
				translation(key("layeredClouds")).define("layeredClouds", false);
		CLOUD_QUALITY = builder.comment(
				"How finely the layered clouds are sampled: Balanced, High or Cinematic (16, 24 or 32 samples a bank).",
				"Higher costs GPU time. Default High.").
				translation(key("cloudQuality")).defineEnum("cloudQuality", CloudQuality.HIGH);
		CLOUD_OPACITY = builder.comment(
				"The most the layered clouds may hide, from 0.2 to 0.98, so some of the view stays when flying inside a bank. Default 0.72.").
				translation(key("cloudOpacity")).defineInRange("cloudOpacity", 0.72, 0.2, 0.98);
		defineToggles(builder, EngineToggles.Side.CLIENT);
		CLIENT_SPEC = builder.build();

		// A fresh builder keeps the common settings out of the client spec.
		builder = new ModConfigSpec.Builder();
		// The validator parses the value the same way home does, so the spec rejects text that is
		// neither a place id nor a coordinate pair.
		DEFAULT_HOME = builder.comment(
				"Where new Earth worlds start when nobody picked a place: a famous place id (see /earth places)",
				"or \"latitude,longitude\". Singleplayer worlds can pick one on the Create World screen.").
				translation(key("defaultHome")).define("defaultHome", EarthPlaces.YOSEMITE.id(), value ->
						value instanceof String s && home(s) != null);
		OFFLINE = builder.comment("Never download Earth data; only places already in the cache generate.").
				translation(key("offline")).gameRestart().define("offline", false);
		CACHE_LIMIT_GB = builder.comment(
				"Largest size of the downloaded Earth data cache, in gigabytes; the least recently used files go first,",
				"when the game starts and as it grows, never ones this session has used. 0 keeps everything.").
				translation(key("cacheLimit")).defineInRange("cacheLimitGb", 8, 0, 1024);
		SATELLITE_IMAGERY = builder.comment(
				"Color the ground of new Earth worlds from satellite photos (EOX Sentinel-2 cloudless imagery,",
				"downloaded like the terrain). Off by default; existing worlds keep what they were made with.").
				translation(key("satelliteImagery")).define("satelliteImagery", false);
		ANYONE_CAN_TRAVEL = builder.comment("Let every player use /earth goto. When false, only operators can (singleplayer always can).").
				translation(key("anyoneCanTravel")).define("anyoneCanTravel", false);
		ANYONE_CAN_USE_HOMES = builder.comment(
				"Let every player save a home with /earth sethome and go back with /earth home, and go to the server spawn",
				"with /earth spawn. When false, only players who may travel can.").
				translation(key("anyoneCanUseHomes")).define("anyoneCanUseHomes", true);
		PLAYERS_CHOOSE_START = builder.comment(
				"Let each new player choose, once, where they start on a globe; they respawn there after that",
				"when they have no bed. Operators can reset a player's choice with /earth spawn player <name> reset.").
				translation(key("playersChooseStart")).define("playersChooseStart", false);
		TELEPORT_REQUESTS = builder.comment(
				"Let players ask to teleport to each other with /earth tpa and /earth tpahere.").
				translation(key("teleportRequests")).define("teleportRequests", true);
		SHOW_PLAYERS_ON_MAP = builder.comment("Show other players as dots on the travel map and the spawn picker.").
				translation(key("showPlayersOnMap")).define("showPlayersOnMap", true);
		COUNTRY_NAMES = builder.comment(
				"Show \"Now entering <country>\" on screen when a player crosses a border (Natural Earth borders).").
				translation(key("countryNames")).define("countryNames", true);
		TRAVEL_LEVELS_PER_1000_KM = builder.comment(
				"What a trip by command costs players in survival, in experience levels per 1000 km (at least 1).",
				"Operators and creative players travel free. 0 makes travel free for everyone.").
				translation(key("travelLevels")).defineInRange("travelLevelsPer1000Km", 0, 0, 1000);
		TRAVEL_COOLDOWN = builder.comment(
				"Seconds a survival player waits between trips by command. 0 for none.").
				translation(key("travelCooldown")).defineInRange("travelCooldownSeconds", 0, 0, 86_400);
		DAILY_RACE = builder.comment(
				"Start a race to a random famous place each day (UTC) once someone is online. Operators can always start one with /earth race start.").
				translation(key("dailyRace")).define("dailyRace", false);
		RACE_REWARD = builder.comment("The race winner's prize: an item and a count, such as \"minecraft:diamond 5\". Empty for none.").
				translation(key("raceReward")).define("raceReward", "minecraft:diamond 5");
		WARPS = builder.comment("Let players use the server's warps (/earth warp). Operators make them with /earth setwarp.").
				translation(key("warps")).define("warps", true);
		RANDOM_TRIPS = builder.comment("Let players take random trips to land with /earth random.").
				translation(key("randomTrips")).define("randomTrips", true);
		WHERE_ON_EARTH = builder.comment("Allow Where on Earth guessing rounds (/earth guess).").
				translation(key("whereOnEarth")).define("whereOnEarth", true);
		RACES = builder.comment("Allow races to famous places (/earth race).").
				translation(key("races")).define("races", true);
		WEB_MAP = builder.comment(
				"Serve a live web map of the players at http://<server>:<webMapPort>/ for sharing outside the game.",
				"It shows player names and where they are to anyone who can reach the port.").
				translation(key("webMap")).define("webMap", false);
		WEB_MAP_PORT = builder.comment("The web map's port.").
				translation(key("webMapPort")).defineInRange("webMapPort", 8123, 1, 65_535);
		WEB_MAP_ADDRESS = builder.comment(
				"The address the web map answers on: 0.0.0.0 for every network the server is on,",
				"127.0.0.1 for this computer only, or one of the server's own IP addresses.").
				translation(key("webMapAddress")).define("webMapAddress", "0.0.0.0");
		SURVIVAL_MAP = builder.comment(
				"Let players who can't use the travel map open the map (N) anyway, to look around and point a compass",
				"at a spot, a famous place, their home or another player (/earth compass). It never moves anyone.").
				translation(key("survivalMap")).define("survivalMap", true);
		defineToggles(builder, EngineToggles.Side.COMMON);
		COMMON_SPEC = builder.build();
	}

	/**
	 * Adds the engine toggles of this side, a section for each group that has any, each a switch
	 * that the command line flag of the same name overrides.
	 */
	private static void defineToggles(ModConfigSpec.Builder builder, EngineToggles.Side side) {
		for (var group : EngineToggles.Group.values()) {
			var toggles = EngineToggles.of(side, group);
			// A group with no switches on this side gets no section in the file.
			if (toggles.isEmpty()) continue;
			builder.comment(group.label +
							": engine switches that are also -Dlordalix... flags (see docs/FLAGS.md)").
					translation(key("group." + group.key)).push(group.key);
			for (var toggle : toggles) {
				// The text names the flag set to the opposite of the default, because that is the
				// value that changes anything.
				builder.comment(
						"Same as -D" + toggle.systemProperty() + "=" + !toggle.defaultValue() +
						" on the command line, which wins over this setting.",
						toggle.when() == EngineToggles.When.RESTART
								? "Takes effect when the game starts."
								: "Takes effect for worlds made after the change.");
				builder.translation(toggle.langKey());
				// Only toggles read at startup are marked as needing a restart; the others apply
				// to worlds made later.
				if (toggle.when() == EngineToggles.When.RESTART) builder.gameRestart();
				// The map keeps definition order. A toggle is stored under the side that defines
				// it.
				TOGGLES.put(toggle, builder.define(toggle.key(), toggle.defaultValue()));
			}
			// This closes the section pushed for the group, so the next group sits beside it
			// rather than inside it.
			builder.pop();
		}
	}

	/** The config value behind a toggle. */
	public static ModConfigSpec.BooleanValue toggle(EngineToggles.Toggle toggle) {
		// This is null for a toggle that neither side defined.
		return TOGGLES.get(toggle);
	}

	/** How close the coarser far levels take over, each with the scale it gives {@link Far}. */
	public enum Sharpness implements TranslatableEnum {
		/**
		 * The declaration order is the stepping order. Ordinals count steps from FAST, so keep
		 * FAST first and scales ascending.
		 */
		FAST(1.0),
		BALANCED(1.3),
		SHARP(1.6),
		SHARPEST(2.0),
		EXTREME(3.0),
		ULTRA(4.0);

		final double scale;

		Sharpness(double scale) {this.scale = scale;}

		@Override
		public class_2561 getTranslatedName() {
			// The key is built from the constant name, such as
			// lordalix.configuration.farSharpness.balanced, so renaming a constant needs a
			// new language entry.
			return class_2561.method_43471(key("farSharpness." + name().toLowerCase(Locale.ROOT)));
		}
	}

	/** How finely the layered clouds are sampled. */
	public enum CloudQuality implements TranslatableEnum {
		BALANCED,
		HIGH,
		CINEMATIC;

		@Override
		public class_2561 getTranslatedName() {
			return class_2561.method_43471(key("cloudQuality." + name().toLowerCase(Locale.ROOT)));
		}
	}

	/** How far the far terrain reaches at a detail, in kilometers. */
	public static int distanceKm(int detail) {
		// The span is 2 * detail + 1 widths of level 8, such as 23 at detail 11, rounded to whole
		// kilometers.
		return (int)Math.round((double)(2 * detail + 1) * Far.width(8) / 1000.0);
	}

	/** Sets the far terrain range now and in the config, saving only when it changed. */
	public static void setDetail(int value) {
		// The file is only rewritten on a real change. The value still reaches Far on every call,
		// even a repeated one.
		if (FAR_DETAIL.get() != value) {
			FAR_DETAIL.set(value);
			CLIENT_SPEC.save();
		}
		Far.detail(value);
	}

	/**
	 * Sets how sharp far terrain looks, now and in the config, and starts the {@link #FAR_TARGET_FPS}
	 * stepping over from it.
	 */
	public static void setSharpness(Sharpness sharpness) {
		FAR_SHARPNESS.set(sharpness);
		CLIENT_SPEC.save();
		// A new choice starts at its own sharpness; steps kept from the old choice would lower the
		// new one straight away.
		EarthConfig.steps = 0;
		applySharpness();
	}

	/** How many steps below the configured sharpness right now. */
	public static int sharpnessSteps() {
		return EarthConfig.steps;
	}

	/** The most steps down there can be: the configured sharpness's own distance from Fast. */
	public static int mostSharpnessSteps() {
		// This relies on the constants being declared from Fast upward: BALANCED is 1 step from
		// FAST and ULTRA is 5.
		return FAR_SHARPNESS.get().ordinal();
	}

	/** Sets how many steps below the configured sharpness drawing sits, kept within range. */
	public static void sharpnessSteps(int below) {
		// A negative count becomes 0, and a count past Fast becomes the configured sharpness's
		// ordinal. An unchanged count redraws nothing.
		var now = Math.clamp(below, 0, mostSharpnessSteps());
		if (now == EarthConfig.steps) return;
		EarthConfig.steps = now;
		applySharpness();
	}

	private static void applySharpness() {
		// the configured sharpness, lowered by the current steps
		var all = Sharpness.values();
		// With SHARP (ordinal 2) and 1 step down this draws with BALANCED, scale 1.3. The max
		// keeps the index at FAST or above even if the steps run past the configured sharpness.
		Far.sharpness(all[Math.max(0, FAR_SHARPNESS.get().ordinal() - steps)].scale);
	}

	/** The language key of a configuration setting. */
	private static String key(String setting) {
		return "lordalix.configuration." + setting;
	}

	/** Parses {@link #DEFAULT_HOME}: a famous place id, else {@code latitude,longitude}; null if neither. */
	public static EarthSettings home(String value) {
		// A famous place id wins over coordinates. A null value fails here before the try, so
		// callers pass text; the validator checks for a String first.
		var place = EarthPlaces.byId(value.trim());
		if (place.isPresent()) return EarthSettings.at(place.get().latitude(), place.get().longitude());
		// "45" has one part and gives null. "45,7," still splits into two parts, since split drops
		// trailing empty strings.
		var parts = value.split(",");
		if (parts.length != 2) return null;
		try {
			return EarthSettings.at(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Applies a loaded file: copies its settings into the flags and applies its toggles. */
	public static void apply(ModConfig file) {
		// The specs are matched by identity. A file of any other spec changes nothing here.
		if (file.getSpec() == CLIENT_SPEC) {
			property("lordalix.far.detail", Integer.toString(FAR_DETAIL.get()));
			// a detail flag given on the command line wins over the file
			if (!FROM_COMMAND_LINE.contains("lordalix.far.detail")) Far.detail(FAR_DETAIL.get());
			property("lordalix.far.textured", Integer.toString(FAR_TEXTURED_LEVELS.get()));
			property("lordalix.clouds.layered", Boolean.toString(LAYERED_CLOUDS.get()));
			// Locale.ROOT keeps the lowercasing the same on every system, so "CINEMATIC" always
			// becomes "cinematic".
			property("lordalix.clouds.quality", CLOUD_QUALITY.get().name().toLowerCase(Locale.ROOT));
			property("lordalix.clouds.opacity", Double.toString(CLOUD_OPACITY.get()));
			// the steps can't go below Fast under the newly configured sharpness
			EarthConfig.steps = Math.min(EarthConfig.steps, mostSharpnessSteps());
			applySharpness();
			applyToggles(EngineToggles.Side.CLIENT);
		} else if (file.getSpec() == COMMON_SPEC) {
			property("lordalix.earth.offline", Boolean.toString(OFFLINE.get()));
			property("lordalix.earth.imagery", Boolean.toString(SATELLITE_IMAGERY.get()));
			applyToggles(EngineToggles.Side.COMMON);
			// tell a running server that the settings changed
			var server = Platform.INSTANCE.currentServer();
			// With no running server there is nobody to tell; the toggles above are still applied.
			if (server != null) server.execute(() -> EarthToggles.changed(server));
		}
	}

	/**
	 * Synchronized because LOADED, a plain EnumSet, is shared by the loads of both sides.
	 */
	private static synchronized void applyToggles(EngineToggles.Side side) {
		// Set.add is true only the first time a side is seen, which marks that side's startup
		// load.
		var startup = LOADED.add(side);
		var early = EngineToggles.preloaded();
		var late = EngineToggles.apply(System.getProperties(), EngineToggles.commandLine(), EngineToggles.of(side),
				toggle -> TOGGLES.get(toggle).getRaw(), startup, early);
		// on a side's first load, warn about switches the file changed after they were already read
		if (startup) EngineToggles.warnLate(late, early, LordaLixMod.LOGGER::warn);
	}

	/** Sets the satellite-imagery choice now and in the config. */
	public static void setImagery(boolean on) {
		SATELLITE_IMAGERY.set(on);
		COMMON_SPEC.save();
		// When the imagery flag came from the command line, the file still changes, but the
		// property and imagery() keep the command line value.
		property("lordalix.earth.imagery", Boolean.toString(on));
	}

	/** Sets the layered-clouds switch now and in the config. */
	public static void setLayeredClouds(boolean on) {
		LAYERED_CLOUDS.set(on);
		CLIENT_SPEC.save();
		property("lordalix.clouds.layered", Boolean.toString(on));
	}

	/** Whether satellite imagery is on. */
	public static boolean imagery() {
		// This is true only when the property reads "true", ignoring case; unset or any other text
		// is false.
		return Boolean.getBoolean("lordalix.earth.imagery");
	}

	/**
	 * FROM_COMMAND_LINE is filled once, when this class loads and before this method has written
	 * anything. Values written here therefore never count as command line flags on later loads.
	 */
	private static void property(String key, String value) {
		// a flag given on the command line wins over the file
		if (!FROM_COMMAND_LINE.contains(key)) System.setProperty(key, value);
	}

	/** Points the disk cache at lordalix/cache in the game directory, with the configured size limit. */
	public static void setup() {
		// The logger is set before the limit, so anything the cache logs while applying the limit
		// goes to the mod's log.
		DiskCache.log = LordaLixMod.LOGGER::info;
		// The cast to long comes before the shift, so 1024 GB gives 1,099,511,627,776 bytes
		// instead of overflowing an int; 8 GB gives 8,589,934,592. A limit of 0 stays 0.
		DiskCache.limit(Loader.INSTANCE.gameDir().resolve("lordalix").resolve("cache"), (long)CACHE_LIMIT_GB.get() << 30);
	}
}
