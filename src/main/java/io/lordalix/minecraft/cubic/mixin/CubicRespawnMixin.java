package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** On cubic levels the cubes around a respawn position are loaded before vanilla looks up the spawn block there. */
@Mixin(class_3222.class)
abstract class CubicRespawnMixin {
	@Inject(method = "findRespawnAndUseSpawnBlock", at = @At("HEAD"))
	private static void lordalix$loadBed(class_3218 level, class_2338 pos, float angle,
			boolean forced, boolean keepInventory, CallbackInfoReturnable<Optional<?>> info) {
		if (CubicLevel.of(level) instanceof ServerCubeWorld cubes) {
			// This runs at HEAD without cancelling, so vanilla's spawn-block lookup still follows,
			// now over loaded cubes. Non-cubic levels are left untouched.
			cubes.loadAround(pos);
		}
	}
}
