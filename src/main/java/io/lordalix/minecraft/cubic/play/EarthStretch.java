package io.lordalix.minecraft.cubic.play;

import java.util.Locale;

/**
 * How much wider than in life the map draws land at a latitude, and the
 * sentence that explains it to the player.
 */
public final class EarthStretch {

	private EarthStretch() {
	}

	/** The horizontal stretch at a latitude: 1 / (metres per block * cos(latitude)). */
	public static double at(double metresPerBlock, double latitude) {
		// Example: 1 metre per block at latitude 60 gives 1 / 0.5 = 2.0. Near the poles the cosine
		// nears zero and the value grows without bound.
		return 1 / (metresPerBlock * Math.cos(Math.toRadians(latitude)));
	}

	/** cos(home) / cos(latitude). */
	public static double from(double home, double latitude) {
		// Example: home 0 and latitude 60 give 1 / 0.5 = 2.0; equal latitudes give 1.
		return Math.cos(Math.toRadians(home)) / Math.cos(Math.toRadians(latitude));
	}

	/** Within three per cent of true size. */
	public static boolean close(double stretch) {
		return Math.abs(stretch - 1) < 0.03;
	}

	/** Two decimals, in the root locale. */
	public static String text(double stretch) {
		// Locale.ROOT keeps the decimal point a dot whatever the server's locale.
		return String.format(Locale.ROOT, "%.2f", stretch);
	}

	/**
	 * The second latitude worth showing next to the home one: 60 for homes
	 * below 50 degrees, 75 otherwise.
	 */
	public static int farLatitude(double home) {
		// Uses the absolute value, so -55 gives 75 just as 55 does.
		return Math.abs(home) < 50 ? 60 : 75;
	}

	/** A sentence telling how true to size the map is at a latitude. */
	public static String where(double metresPerBlock, double latitude) {
		double stretch = at(metresPerBlock, latitude);
		if (close(stretch))
			return "The map is true to size here: a block is a meter across and a meter high.";
		return "The map draws land " + text(stretch) + " times as wide as in life here: a block is "
				+ text(1 / stretch) + " m of ground across and 1 m high. It is true to size at this world's home latitude.";
	}
}
