package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

import net.minecraft.class_1311;
import net.minecraft.class_1948;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Natural spawning per chunk on cubic levels starts from a candidate position chosen by
 * {@link ServerCubeWorld} instead of vanilla's height sample; without a candidate the chunk spawns nothing.
 */
@Mixin(class_1948.class)
abstract class CubicSpawnerMixin {
	@Inject(method = "spawnCategoryForChunk", at = @At("HEAD"), cancellable = true)
	private static void lordalix$spawnAtTrueHeight(class_1311 category, class_3218 level,
			class_2818 chunk, class_1948.class_5261 filter, class_1948.class_5259 callback,
			CallbackInfo info) {
		if (!(CubicLevel.of(level) instanceof ServerCubeWorld cubes)) {
			return;
		}
		// The method is cancelled before the lookup, so on cubic levels vanilla's height sample
		// never runs, even when no candidate is found.
		info.cancel();
		class_2338 pos = cubes.spawnCandidate(chunk.method_12004(), level.field_9229);
		if (pos != null) {
			// The candidate takes the place of vanilla's sampled position and is passed on with
			// the unchanged filter and callback.
			class_1948.method_24930(category, level, chunk, pos, filter, callback);
		}
	}
}
