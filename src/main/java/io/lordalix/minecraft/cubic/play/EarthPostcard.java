package io.lordalix.minecraft.cubic.play;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.lordalix.geography.GeoPoint;
import io.lordalix.minecraft.cubic.CubicEvents;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.platform.Platform;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2540;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * An Earth place code and the postcard a player can send
 * ({@code /earth code}, {@code /earth code <code>}, and {@code /earth postcard}).
 *
 * <p>A code packs latitude, longitude and a compass bearing, and carries four
 * check bits, so a typo fails instead of sending a player somewhere else. The
 * letters are Crockford base 32: no {@code I}, {@code L}, {@code O}, or
 * {@code U}, and a typed {@code O} still reads as zero, {@code I} and {@code L}
 * as one. Latitude is clamped to 80° either side of the equator.
 */
public final class EarthPostcard {

	private static final String LETTERS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

	/**
	 * 24 + 26 + 6 + 4 = 60 bits, exactly twelve 5-bit letters, and it fits in a long. Latitude
	 * steps are 160/16777215 degrees, about a meter. Longitude steps are 360/2^26 degrees. Bearing
	 * steps are 5.625 degrees.
	 */
	private static final int LAT_BITS = 24;
	private static final int LON_BITS = 26;
	private static final int FACE_BITS = 6;
	private static final int CHECK_BITS = 4;

	private static final double LIMIT = 80.0;

	private EarthPostcard() {
	}

	/** Where a code points: the place, and which way the player was facing. */
	public record Spot(double latitude, double longitude, double bearing) {
	}

	/**
	 * Written as latitude, longitude, meters, and read back in the same order.
	 */
	public record Payload(double latitude, double longitude, int meters) implements class_8710 {
		public static final class_8710.class_9154<Payload> TYPE = new class_8710.class_9154<>(
			class_2960.method_60655("lordalix", "earth_postcard"));

		public static final class_9139<class_2540, Payload> CODEC = class_9139.method_56437(
			(buf, p) -> {
				buf.method_52940(p.latitude);
				buf.method_52940(p.longitude);
				buf.method_10804(p.meters);
			},
			buf -> new Payload(buf.readDouble(), buf.readDouble(), buf.method_10816()));

		@Override
		public class_8710.class_9154<Payload> method_56479() {
			return TYPE;
		}
	}

	public static String code(double latitude, double longitude, double bearing) {
		// Maps -80..80 onto 0..2^24-1 with both ends reachable. 0 degrees becomes round(8388607.5)
		// = 8388608.
		long lat = Math.round((Math.clamp(latitude, -LIMIT, LIMIT) + LIMIT) / (2 * LIMIT) * ((1 << LAT_BITS) - 1));
		// Uses 2^26 steps with wrapping, so 180 and -180 both encode as 0, and longitudes outside
		// that range wrap too.
		long lon = Math.floorMod(
			Math.round((longitude + 180.0) / 360.0 * (1 << LON_BITS)),
			1 << LON_BITS);
		// 359 degrees rounds to step 64, which wraps to 0, north.
		long face = Math.floorMod(
			Math.round(bearing / 360.0 * (1 << FACE_BITS)),
			1 << FACE_BITS);

		// Latitude takes the top bits, then longitude, then facing: 56 data bits. The 4 check bits
		// then fill the low end, making 60.
		long bits = (((lat << LON_BITS) | lon) << FACE_BITS) | face;
		bits = (bits << CHECK_BITS) | check(bits);

		StringBuilder text = new StringBuilder();
		// Runs i from 11 down to 0, most significant letter first. Dashes after the 4th and 8th
		// letters give XXXX-XXXX-XXXX.
		for (int i = (LAT_BITS + LON_BITS + FACE_BITS + CHECK_BITS) / 5 - 1; i >= 0; i--) {
			text.append(LETTERS.charAt((int) ((bits >>> (5 * i)) & 31)));
			if (i == 12 - 4 || i == 4)
				text.append('-');
		}
		return text.toString();
	}

	/** Parse a code typed by a player; case, dashes, and spaces are noise. */
	public static @Nullable Spot spot(String code) {
		long bits = 0;
		int count = 0;
		for (char c : code.toUpperCase(Locale.ROOT).toCharArray()) {
			if (c == '-' || c == ' ')
				continue;
			int value = LETTERS.indexOf(switch (c) {
				case 'O' -> '0';
				case 'I', 'L' -> '1';
				default -> c;
			});
			// Any unknown letter, U among them, is rejected. So is a 13th letter, as soon as it
			// appears, so bits never holds more than 60.
			if (value < 0 || ++count > (LAT_BITS + LON_BITS + FACE_BITS + CHECK_BITS) / 5)
				return null;
			bits = (bits << 5) | value;
		}
		// Needs exactly twelve letters, and check bits equal to the check recomputed over the 56
		// data bits.
		if (count != (LAT_BITS + LON_BITS + FACE_BITS + CHECK_BITS) / 5 || check(bits >>> CHECK_BITS) != (bits & 15))
			return null;
		bits >>>= CHECK_BITS;

		long face = bits & ((1 << FACE_BITS) - 1);
		long lon = (bits >>> FACE_BITS) & ((1 << LON_BITS) - 1);
		long lat = bits >>> (FACE_BITS + LON_BITS);

		// The exact inverse of code: latitude comes back within -80..80, longitude within
		// -180..180 (180 itself excluded), bearing within 0..354.375.
		return new Spot(
			lat * (2 * LIMIT) / ((1 << LAT_BITS) - 1) - LIMIT,
			lon * 360.0 / (1 << LON_BITS) - 180.0,
			face * 360.0 / (1 << FACE_BITS));
	}

	/**
	 * Folds each 4-bit group, lowest first, with powers of three as weights, keeping 4 bits.
	 * Powers of three are odd, so changing any one group alone always changes the check. Every
	 * group is folded, zero ones at the top too. Random letters still pass one time in sixteen.
	 */
	private static long check(long bits) {
		long sum = 0;
		for (int group = 0; group < (LAT_BITS + LON_BITS + FACE_BITS) / CHECK_BITS; group++) {
			sum = sum * 3 + (bits & 15);
			bits >>>= CHECK_BITS;
		}
		return sum & 15;
	}

	/** Minecraft yaw, in the codes' degrees: 0 north, 90 east (an unturned player looks south). */
	public static double bearing(float yaw) {
		// Yaw 0 gives 180 (south), yaw -90 gives 90 (east). Yaw outside -180..180 wraps into
		// 0..359.
		return Math.floorMod(Math.round(yaw + 180.0), 360);
	}

	/** Adds {@code code} and {@code postcard} to {@code /earth}; {@code /earth code} alone tells the player theirs. */
	static void register(LiteralArgumentBuilder<class_2168> root) {
		// /earth code alone needs no travel permission. Going by a code needs travel allowed.
		root.then(class_2170.method_9247("code")
			.executes(context -> tell(context.getSource()))
			.then(class_2170.method_9244("code", StringArgumentType.greedyString())
				.requires(EarthWorlds::mayTravel)
				.executes(context -> go(context.getSource(), StringArgumentType.getString(context, "code")))));
		root.then(class_2170.method_9247("postcard")
			.executes(context -> postcard(context.getSource())));
	}

	private static @Nullable GeoPoint here(class_2168 source, class_3222 player) {
		if (EarthGuess.playing(player)) {
			source.method_9213(class_2561.method_43470(
				"No place codes or postcards during a Where on Earth round."));
			return null;
		}
		GeoPoint point = EarthRules.where(player);
		if (point == null)
			source.method_9213(class_2561.method_43470("You are not on the Earth."));
		return point;
	}

	private static int tell(class_2168 source) throws CommandSyntaxException {
		class_3222 player = source.method_9207();
		GeoPoint point = here(source, player);
		if (point == null)
			return 0;

		String code = code(point.latitude(), point.longitude(), bearing(player.method_36454()));
		source.method_9226(
			() -> class_2561.method_43470("Your place code: ")
				.method_10852(class_2561.method_43470(code)
					.method_27694(style -> style
						.method_10977(class_124.field_1075)
						.method_10958(new class_2558(class_2558.class_2559.field_21462, code))
						.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Click to copy")))))
				.method_27693(". Anyone can come here with /earth code " + code),
			false);
		return 1;
	}

	private static int go(class_2168 source, String code) throws CommandSyntaxException {
		Spot spot = spot(code);
		if (spot == null) {
			source.method_9213(class_2561.method_43470(
				"'" + code + "' is not a place code. A code is twelve letters and digits, such as 7H2K-9QXM-4T1B."));
			return 0;
		}

		class_3222 player = source.method_9207();
		// Nothing moves unless pay succeeds.
		if (!EarthRules.pay(source, player, spot.latitude(), spot.longitude()))
			return 0;

		// Look toward a point a short way along the code's bearing.
		double turn = Math.toRadians(spot.bearing());
		// Looks 0.05 degrees ahead. Dividing the east-west part by cos(latitude) keeps the offset
		// about as long as north-south: at 60 degrees, 0.05 becomes 0.1 degrees of longitude. The
		// 0.1 floor keeps the divisor away from zero.
		double away = 0.05;
		double viewLatitude = Math.clamp(spot.latitude() + Math.cos(turn) * away, -LIMIT, LIMIT);
		double viewLongitude = spot.longitude()
			+ Math.sin(turn) * away / Math.max(0.1, Math.cos(Math.toRadians(spot.latitude())));

		return CubicEvents.travel(source, player, spot.latitude(), spot.longitude(), viewLatitude, viewLongitude);
	}

	private static int postcard(class_2168 source) throws CommandSyntaxException {
		class_3222 player = source.method_9207();
		GeoPoint point = here(source, player);
		if (point == null)
			return 0;
		// The sea level below comes from this world's generator.
		if (!(CubicLevel.of(player.method_37908()) instanceof ServerCubeWorld cubes))
			return 0;

		// Blocks above sea surface.
		int meters = (int) Math.floor(player.method_23318()) - cubes.generator().seaLevel() - 1;
		Platform.INSTANCE.sendToPlayer(player,
			new Payload(point.latitude(), point.longitude(), meters));
		return 1;
	}
}
