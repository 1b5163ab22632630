/*
 * Decides whether a new world gets half-block soil steps from the Terrain Slabs mod, and places
 * them while decorating sections. enabledForNewWorld checks that the mod is loaded and reads its
 * slab-generation switch by reflection. It then calls load so that a missing slab block disables
 * the feature. load maps five ground blocks to the mod's slab state with "generated" set. decorate
 * uses that map to put a slab one block above gentle one-block edges.
 */
package io.lordalix.minecraft.cubic.gen;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.platform.Loader;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2482;
import net.minecraft.class_2680;
import net.minecraft.class_2746;
import net.minecraft.class_2826;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Optional half-block soil steps built from Countered's Terrain Slabs blocks.
 */
public final class TerrainSlabs {

	public static final String ID = "countered-soil-steps-v1";
	private static final String MOD_ID = "terrain_slabs";

	private final Map<class_2248, class_2680> steps;

	TerrainSlabs(Map<class_2248, class_2680> steps) {
		// Map.copyOf makes an unmodifiable copy, so later changes to the caller's map do not reach
		// it.
		this.steps = Map.copyOf(steps);
	}

	public static boolean enabledForNewWorld() {
		if (!Loader.INSTANCE.isModLoaded(MOD_ID)) return false;
		try {
			var config = Class.forName("net.countered.terrainslabs.platform.PlatformConfigHooks");
			// Calls a static method; any result other than Boolean.TRUE, including null, counts as
			// disabled.
			if (!Boolean.TRUE.equals(config.getMethod("isSlabGenerationEnabled").invoke(null))) return false;
			// The result is discarded; load runs only so that a missing slab throws
			// IllegalStateException into the first catch.
			load();
			return true;
		} catch (IllegalStateException unsupported) {
			LordaLixMod.LOGGER.warn("Terrain Slabs does not have the blocks Earth needs for half-block steps");
			return false;
		} catch (ReflectiveOperationException | LinkageError failure) {
			LordaLixMod.LOGGER.warn("Could not read Terrain Slabs generation settings; Earth will use full blocks", failure);
			return false;
		}
	}

	static TerrainSlabs load() {
		var steps = new HashMap<class_2248, class_2680>();
		register(steps, class_2246.field_10219, "grass_slab");
		register(steps, class_2246.field_10566, "dirt_slab");
		register(steps, class_2246.field_10253, "coarse_slab");
		register(steps, class_2246.field_10520, "podzol_slab");
		register(steps, class_2246.field_10402, "mycelium_slab");
		return new TerrainSlabs(steps);
	}

	private static void register(Map<class_2248, class_2680> steps, class_2248 ground, String name) {
		var block = class_7923.field_41175.method_10223(class_2960.method_60655(MOD_ID, name));
		// The block must be a class_2482 whose state has a boolean property named "generated";
		// anything else throws.
		if (block instanceof class_2482 slab && slab.method_9595().method_11663("generated") instanceof class_2746 generated) {
			steps.put(ground, slab.method_9564().method_11657(generated, true));
			return;
		}
		throw new IllegalStateException(
				"This Earth world uses Countered's Terrain Slabs. Install Terrain Slabs 3.1.2 for Minecraft 1.21.1 to open it."
		);
	}

	void decorate(class_2826 section, int y0, int[] height, int[] water, SurfaceGenerator.Surface[] surface) {
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				// height and water are 18x18 grids with a one-cell border, so column (0, 0) maps
				// to index 19.
				int i = (z + 1) * 18 + x + 1;
				int ground = height[i];
				// The step goes one block above ground, in section-local y; columns where that
				// falls outside 0 to 15, or is not air, are skipped.
				int stepY = ground + 1 - y0;
				if (stepY < 0 || stepY >= 16 || !section.method_12254(x, stepY, z).method_26215()) continue;
				var cover = surface[z * 16 + x];
				var step = steps.get(cover.top().method_26204());
				// Steps go only on covers with a slab form, in biomes with a
				// temperature of at least 0.15, at gentle one-block edges away
				// from water.
				if (step == null || cover.biome().comp_349().method_8712() < 0.15F
						|| !gentleEdge(height, water, i, ground)) continue;
				section.method_12256(x, stepY, z, step, false);
			}
		}
	}

	private static boolean gentleEdge(int[] height, int[] water, int i, int ground) {
		int west = height[i - 1];
		int east = height[i + 1];
		int north = height[i - 18];
		int south = height[i + 18];
		// A water value other than Integer.MIN_VALUE in the centre or any of the four neighbours
		// rejects the step.
		if (water[i] != Integer.MIN_VALUE || water[i - 1] != Integer.MIN_VALUE
				|| water[i + 1] != Integer.MIN_VALUE || water[i - 18] != Integer.MIN_VALUE
				|| water[i + 18] != Integer.MIN_VALUE) return false;
		int low = Math.min(Math.min(west, east), Math.min(north, south));
		int high = Math.max(Math.max(west, east), Math.max(north, south));
		// The lowest neighbour must equal ground and the highest must be one above it. For
		// example, west 65 with east, north and south at 64 and ground 64 passes, because west and
		// east differ. When west equals east and north equals south, the edge is rejected.
		return low == ground && high == ground + 1 && (west != east || north != south);
	}
}
