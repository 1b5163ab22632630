package io.lordalix.minecraft.cubic.play;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.lordalix.geography.GeoPoint;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.platform.Platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * The travel map: the whole globe as a picture the player can point at.
 *
 * <p>The server picks which flavor a player gets: {@link #OPEN} for a player
 * who may travel from the map, {@link #LOOK} for one who may only look at it.
 */
public final class EarthMap {

	/** The map opens for a player who may travel from it. */
	public static final byte OPEN = 0;
	/**
	 * The trip the client asked for has arrived; this kind carries no place, so its latitude and
	 * longitude go out as zero.
	 */
	public static final byte ARRIVED = 1;

	/** The server could not carry out what the client asked for. */
	public static final byte FAILED = 2;

	/** Server-driven picking: the next globe click places the spawn. */
	public static final byte PICK_SPAWN = 3;

	/** Server-driven picking: the next globe click places the guess pin. */
	public static final byte PICK_GUESS = 5;

	/** Server-driven picking: the next globe click places the starting camera. */
	public static final byte PICK_START = 4;

	/** The map opens for a player who may look at it but not travel from it. */
	public static final byte LOOK = 6;
	/** Hide the small compass. */
	public static final byte HIDE_COMPASS = 7;
	public static final byte SHOW_COMPASS = 8;

	/**
	 * One message for every kind above. For OPEN and LOOK, latitude and longitude are where the
	 * map centers. ARRIVED and FAILED send zeros.
	 */
	public record Payload(byte kind, double latitude, double longitude) implements class_8710 {
		public static final class_8710.class_9154<Payload> TYPE = new class_8710.class_9154<>(
			class_2960.method_60655("lordalix", "earth_map"));

		/**
		 * Writes kind, latitude and longitude in the order the reader below takes them back: a
		 * byte, then two doubles. Change both sides together.
		 */
		public static final class_9139<class_2540, Payload> CODEC = class_9139.method_56437(
			(buf, p) -> {
				buf.method_52997(p.kind);
				buf.method_52940(p.latitude);
				buf.method_52940(p.longitude);
			},
			buf -> new Payload(buf.readByte(), buf.readDouble(), buf.readDouble()));

		@Override
		public class_8710.class_9154<Payload> method_56479() {
			return TYPE;
		}
	}

	/**
	 * Every other player who stands on the Earth, as a latitude and a
	 * longitude the globe can point to. Sent on opening the map; at most a
	 * thousand are read back.
	 */
	public record Players(List<Other> players) implements class_8710 {
		public static final class_8710.class_9154<Players> TYPE = new class_8710.class_9154<>(
			class_2960.method_60655("lordalix", "earth_map_players"));

		public static final class_9139<class_2540, Players> CODEC = class_9139.method_56437(
			(buf, p) -> {
				// The count goes first, then each player as a name of at most 64 characters and
				// two doubles. The reader mirrors this order exactly.
				buf.method_10804(p.players.size());
				for (Other other : p.players) {
					buf.method_10788(other.name, 64);
					buf.method_52940(other.latitude);
					buf.method_52940(other.longitude);
				}
			},
			buf -> {
				// A claimed count above a thousand reads only the first thousand entries, and the
				// cap also bounds the list's starting capacity.
				int count = Math.min(buf.method_10816(), 1000);
				List<Other> players = new ArrayList<>(count);
				for (int i = 0; i < count; i++)
					players.add(new Other(buf.method_10800(64), buf.readDouble(), buf.readDouble()));
				return new Players(players);
			});

		@Override
		public class_8710.class_9154<Players> method_56479() {
			return TYPE;
		}
	}

	/** One companion on the map: their name and where on the Earth they stand. */
	public record Other(String name, double latitude, double longitude) {
	}

	/**
	 * Everyone else on this server who stands on the Earth, unless the server
	 * hides players on the map, in which case the list goes out empty.
	 * Spectators never appear.
	 */
	static void sendOthers(class_3222 player) {
		List<Other> others = new ArrayList<>();
		if (EarthConfig.SHOW_PLAYERS_ON_MAP.get()) {
			for (class_3222 other : player.field_13995.method_3760().method_14571()) {
				// Leaves out the player opening the map, and every spectator.
				if (other == player || other.method_7325())
					continue;
				// Players off the Earth give no point and are left out.
				GeoPoint point = EarthRules.where(other);
				if (point != null)
					others.add(new Other(other.method_7334().getName(), point.latitude(), point.longitude()));
			}
		}
		// Goes out even when the list is empty, including when the server hides players.
		Platform.INSTANCE.sendToPlayer(player, new Players(others));
	}

	private EarthMap() {
	}

	/** Creative players and operators may travel by the map where travel is allowed. */
	static boolean mayOpen(class_2168 source) {
		var player = source.method_44023();
		// Permission level 2 counts as an operator here. Either way, travel must also be allowed
		// where the source stands.
		return player != null && (player.method_7337() || source.method_9259(2))
			&& EarthWorlds.mayTravel(source);
	}

	/** The map may be used where travel is allowed, or anywhere with the survival map on. */
	static boolean mayUse(class_2168 source) {
		return EarthWorlds.mayTravel(source) || EarthConfig.SURVIVAL_MAP.get();
	}

	static int open(class_2168 source) throws CommandSyntaxException {
		var player = source.method_9207();
		// The round is checked first, so its message wins over the creative-only one.
		if (EarthGuess.playing(player)) {
			source.method_9213(class_2561.method_43470("No travel map during a Where on Earth round: use /earth guess."));
			return 0;
		}
		// Decides the flavor: OPEN when the player may travel, LOOK when only the survival map
		// lets them in.
		boolean travel = mayOpen(source);
		if (!travel && !EarthConfig.SURVIVAL_MAP.get()) {
			source.method_9213(class_2561.method_43471("lordalix.map.creativeOnly"));
			return 0;
		}
		GeoPoint here = where(source, player);
		if (here == null) {
			source.method_9213(class_2561.method_43470("This world has no Earth."));
			return 0;
		}
		// The companion list is sent before the payload that opens the map.
		sendOthers(player);
		Platform.INSTANCE.sendToPlayer(player, new Payload(travel ? OPEN : LOOK, here.latitude(), here.longitude()));
		return 1;
	}

	/**
	 * Null when neither the player's level nor the Earth level is generated by an EarthGenerator.
	 */
	private static GeoPoint where(class_2168 source, class_3222 player) {
		// On the Earth, where the player stands; elsewhere, the Earth's configured center.
		if (CubicLevel.of(player.method_37908()) instanceof ServerCubeWorld cubes
				&& cubes.generator() instanceof EarthGenerator earth)
			return earth.grid().geographic(player.method_23317(), player.method_23321());
		// Falls back to the Earth level, so a player in another level still gets a map centered on
		// the Earth's configured point.
		var level = source.method_9211().method_3847(Cubic.LEVEL);
		if (level != null && CubicLevel.of(level) instanceof ServerCubeWorld cubes
				&& cubes.generator() instanceof EarthGenerator earth)
			return new GeoPoint(earth.settings().latitude(), earth.settings().longitude());
		return null;
	}

	/** Tells the client that its trip arrived. */
	public static void arrived(class_3222 player) {
		Platform.INSTANCE.sendToPlayer(player, new Payload(ARRIVED, 0, 0));
	}

	/** Tells the client that its request failed. */
	public static void failed(class_3222 player) {
		Platform.INSTANCE.sendToPlayer(player, new Payload(FAILED, 0, 0));
	}

}
