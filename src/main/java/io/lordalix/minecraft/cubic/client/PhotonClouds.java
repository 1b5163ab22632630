package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.play.EarthConfig;

import net.minecraft.class_310;

/**
 * Hands Photon the Earth's cloud altitude and scale as defaults while a cubic world with clouds is
 * loaded. Only keys absent from the player's options are defaulted, and Iris' save gets the
 * player's own values back.
 */
final class PhotonClouds {
	private static final String SCALE = "CLOUDS_SCALE";
	private static final String ALTITUDE = "CLOUDS_CUMULUS_ALTITUDE";

	private static boolean applied;
	private static Boolean tried;
	/// The two keys' values from the player's options; null where absent.
	private static final java.util.Map<String, String> saved = new java.util.HashMap<>();

	private PhotonClouds() {}

	private static boolean wanted() {
		var level = class_310.method_1551().field_1687;
		return level != null && Cubic.isCubic(level.method_27983()) && EarthConfig.CLOUD_HEIGHT.get() > 0;
	}

	/** The option set the game hands Iris, with Earth defaults standing in for absent keys. */
	static java.util.Map<String, String> options(java.util.Map<String, String> changed) {
		// Rebuilt on every call so toSave restores what the player had in the latest option set.
		saved.clear();
		saved.put(SCALE, changed.get(SCALE));
		saved.put(ALTITUDE, changed.get(ALTITUDE));
		// Defaults apply only when both keys are absent. If the player set either one, the options
		// pass through unchanged.
		applied = wanted() && saved.get(SCALE) == null && saved.get(ALTITUDE) == null;
		if (!applied) return changed;
		var earth = new java.util.HashMap<>(changed);
		earth.put(SCALE, "1.0");
		earth.put(ALTITUDE, altitude(EarthConfig.CLOUD_HEIGHT.get()));
		return earth;
	}

	static String altitude(int metres) {
		// Rounds to the nearest 100 and clamps to 400..10,000: 1,234 gives 1200, 250 gives 400 and
		// 12,000 gives 10000.
		int stepped = Math.max(400, Math.min(10_000, Math.round(metres / 100f) * 100));
		return stepped + ".0";
	}

	/** Puts the player's own values of the two keys back into Iris' save, removing those that were absent. */
	static java.util.Properties toSave(java.util.Properties properties) {
		if (!applied) return properties;
		for (var entry : saved.entrySet()) {
			// Removing keys that were absent keeps the Earth defaults out of the player's save.
			if (entry.getValue() == null) properties.remove(entry.getKey());
			else properties.setProperty(entry.getKey(), entry.getValue());
		}
		return properties;
	}

	/** Reloads the pack once each time whether the Earth defaults are wanted changes. */
	static void tick() {
		java.util.Optional<net.irisshaders.iris.shaderpack.ShaderPack> pack = net.irisshaders.iris.Iris.getCurrentPack();
		// A pack counts as Photon when it declares the CLOUDS_SCALE string option.
		boolean photon = pack.isPresent()
				&& pack.get().getShaderPackOptions().getOptionSet().getStringOptions().containsKey(SCALE);
		if (!photon || class_310.method_1551().field_1687 == null) return;
		// The same rule as options(), applied to the values saved by the last options call.
		boolean want = wanted() && saved.get(SCALE) == null && saved.get(ALTITUDE) == null;
		// tried is cleared once the reload took effect, so a later change can reload again.
		if (want == applied) { tried = null; return; }
		// Reloads once per wanted state. If the reload fails or does not change applied, it is not
		// retried every tick.
		if (java.lang.Boolean.valueOf(want).equals(tried)) return;
		tried = want;
		try {
			net.irisshaders.iris.Iris.reload();
		} catch (Exception reload) {
			LordaLixMod.LOGGER.warn("Could not reload the shader pack for the Earth's clouds", reload);
		}
	}
}
