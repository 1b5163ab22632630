package io.lordalix.minecraft.cubic.client;

/**
 * Public entry points into {@link PhotonClouds}. Iris is optional, so this class refers to no Iris type.
 */
public final class PhotonCloudsHook {
	private PhotonCloudsHook() {}

	public static java.util.Map<String, String> options(java.util.Map<String, String> changed) {
		return PhotonClouds.options(changed);
	}

	public static java.util.Properties toSave(java.util.Properties properties) {
		return PhotonClouds.toSave(properties);
	}

	/** Runs only when Iris is present. */
	static void tick() {
		// PhotonClouds.tick names Iris classes, so it is reached only when ShaderBlocks.IRIS
		// holds.
		if (ShaderBlocks.IRIS) PhotonClouds.tick();
	}
}
