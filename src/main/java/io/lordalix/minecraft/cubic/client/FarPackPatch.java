package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.LordaLixMod;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.include.AbsolutePackPath;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;

/**
 * What a shader pack says about Voxy: the fragment code of its {@code voxy_opaque.glsl} and what its
 * {@code voxy.json} declares, kept per {@link ProgramSet} for the far terrain to use.
 */
public final class FarPackPatch {

	/** The two files this reads out of a pack's folder. */
	public static final String[] FILES = {
			"voxy.json", "voxy_opaque.glsl"
	};

	/** Keyed weakly by the {@link ProgramSet}, so a patch lives no longer than the set it was read for. */
	private static final Map<ProgramSet, FarShaders.PackPatch> PATCHES
			= Collections.synchronizedMap(new WeakHashMap<>());

	private FarPackPatch() {
	}

	/**
	 * Reads the two files through {@code sources} and keeps what the far terrain will need of them. Without
	 * Voxy fragment code nothing is kept.
	 */
	public static void capture(ProgramSet programs, AbsolutePackPath directory,
			Function<AbsolutePackPath, String> sources) {
		// Something wrong in a pack's files is logged, not passed on.
		try {
			// The fragment code is read first: without it, or with only blank text in it, nothing
			// is kept and voxy.json is never read.
			String fragment = sources.apply(directory.resolve("voxy_opaque.glsl"));
			if (fragment == null || fragment.isBlank()) {
				return;
			}
			String json = sources.apply(directory.resolve("voxy.json"));
			String jitter = FarShaders.taaOffset(json);
			// A later capture for the same program set replaces what was kept for it.
			PATCHES.put(programs, new FarShaders.PackPatch(
					fragment, jitter, FarShaders.voxyUniforms(json), FarShaders.voxySamplers(json)));
			LordaLixMod.LOGGER.info("Shader pack folder {} has Voxy fragment code ({} characters)"
					+ " for far terrain{}", directory.getPathString(), fragment.length(),
					jitter == null ? "" : ", with its TAA jitter");
		} catch (RuntimeException failure) {
			LordaLixMod.LOGGER.warn("Could not read the shader pack's Voxy fragment code in {}",
					directory.getPathString(), failure);
		}
	}

	/**
	 * The running pack's far-terrain patch for the current dimension, or nothing when no pack is running or
	 * it gave none.
	 */
	@Nullable
	static FarShaders.PackPatch current() {
		@Nullable ShaderPack pack = Iris.getCurrentPack().orElse(null);
		if (pack == null) {
			return null;
		}
		// The patch is found by the program set the pack uses in the current dimension, the key
		// capture stored it under.
		@Nullable ProgramSet programs = pack.getProgramSet(Iris.getCurrentDimension());
		if (programs == null) {
			return null;
		}
		// A pack whose Voxy fragment was missing or blank has no entry here.
		FarShaders.PackPatch voxy = PATCHES.get(programs);
		// Without Voxy code of its own, the pack's Distant Horizons programs are used when there are any.
		return voxy == null && FarLod.dhDefined() ? FarDhPack.patch(programs) : voxy;
	}
}
