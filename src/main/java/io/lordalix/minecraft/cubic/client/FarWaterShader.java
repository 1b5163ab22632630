/*
 * Builds the lordalix_water shader on demand and caches it against the object
 * class_757.method_34498 returns; when that object changes, the cached shader is closed and
 * loading is tried again. A failed load logs a warning once, and get returns null until the base
 * changes.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.LordaLixMod;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5912;
import net.minecraft.class_5944;
import net.minecraft.class_757;

final class FarWaterShader {
	private static class_5944 base;
	private static class_5944 shader;
	private static boolean failed;

	private FarWaterShader() {
	}

	static @Nullable class_5944 get() {
		class_5944 current = class_757.method_34498();
		if (current != base) {
			if (shader != null) {
				shader.close();
			}
			shader = null;
			base = current;
			failed = false;
		}
		// failed stops a broken load from retrying and logging on every call.
		if (shader == null && !failed) {
			try {
				shader = load(class_310.method_1551().method_1478());
			} catch (IOException | RuntimeException failure) {
				failed = true;
				LordaLixMod.LOGGER.warn(
						"The curved far water shader could not load; the horizon stays flat", failure);
			}
		}
		return shader;
	}

	static class_5944 load(class_5912 resources) throws IOException {
		// Our own shader files live under the mod's namespace; everything else resolves as asked.
		return new class_5944(location -> resources.method_14486(
				location.method_12832().startsWith("shaders/core/lordalix_water")
						? class_2960.method_60655("lordalix", location.method_12832()) : location),
				"lordalix_water", class_290.field_1590);
	}
}
