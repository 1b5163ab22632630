/*
 * Redirects three chunk-safety helpers, loaded by name, to the cube world whenever the given world
 * is a class_1937 that CubicLevel.of resolves. Each hook cancels at the head only in that case;
 * otherwise the helper's own code runs.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import javax.annotation.Nullable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "blusunrize.immersiveengineering.api.utils.SafeChunkUtils", remap = false)
abstract class ImmersiveEngineeringChunkMixin {
  @Nullable
  private static CubeWorld lordalix$cubes(final net.minecraft.class_1936 world) {
    // Returns null for any class_1936 that is not a class_1937, and CubicLevel.of's result
    // otherwise. Each hook below treats null as "run the original".
    return world instanceof net.minecraft.class_1937 level ? CubicLevel.of(level) : null;
  }

  @Inject(method = "isChunkSafe", at = @At("HEAD"), cancellable = true, require = 0)
  private static void lordalix$safe(
      final net.minecraft.class_1936 world,
      final net.minecraft.class_2338 position,
      final CallbackInfoReturnable<Boolean> result) {
    final var cubes = lordalix$cubes(world);
    if (cubes != null) {
      result.setReturnValue(cubes.isLoaded(position));
    }
  }

  @Inject(method = "getSafeBE", at = @At("HEAD"), cancellable = true, require = 0)
  private static void lordalix$blockEntity(
      final net.minecraft.class_1936 world,
      final net.minecraft.class_2338 position,
      final CallbackInfoReturnable<net.minecraft.class_2586> result) {
    final var cubes = lordalix$cubes(world);
    if (cubes != null) {
      // The block entity is read through world.method_8321 only after cubes.isLoaded(position)
      // passes. An unloaded position yields null.
      result.setReturnValue(cubes.isLoaded(position) ? world.method_8321(position) : null);
    }
  }

  @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true, require = 0)
  private static void lordalix$state(
      final net.minecraft.class_1936 world,
      final net.minecraft.class_2338 position,
      final CallbackInfoReturnable<net.minecraft.class_2680> result) {
    final var cubes = lordalix$cubes(world);
    if (cubes != null) {
      // Unlike the two hooks above, no isLoaded check is made before cubes.getBlockState.
      result.setReturnValue(cubes.getBlockState(position));
    }
  }
}
