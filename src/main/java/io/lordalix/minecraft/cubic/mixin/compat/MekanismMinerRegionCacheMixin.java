/*
 * Gives a mining region cache a one-time snapshot of the cubes overlapping its region, then
 * answers block, fluid, block-entity and height queries from that snapshot. The snapshot is taken
 * at the end of the constructor and stored in lordalix$cubes. Each query hook reads that field and
 * falls through to the original code while it is null. The field stays null when CubicLevel.of
 * gives nothing for the level, or when the constructor runs off the world's owner thread.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nullable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.common.content.miner.MinerRegionCache", remap = false)
abstract class MekanismMinerRegionCacheMixin {
  /**
   * Captured cubes keyed by cube.key. Null means no snapshot, and every hook then leaves the
   * original behaviour in place. It is assigned only in the constructor hook.
   */
  @Unique @Nullable private Long2ObjectOpenHashMap<Cube> lordalix$cubes;

  @Inject(
      method =
          "<init>(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Z)V",
      at = @At("RETURN"),
      require = 0)
  private void lordalix$snapshot(
      final net.minecraft.class_3218 level,
      final net.minecraft.class_2338 min,
      final net.minecraft.class_2338 max,
      final boolean loadChunks,
      final CallbackInfo ci) {
    final var world = CubicLevel.of(level);
    if (world == null || !world.isOwnerThread()) {
      return;
    }

    // Snapshot the cubes inside the region so lookups below stay off the live world.
    final var minX = Math.min(min.method_10263(), max.method_10263()) >> 4;
    // Min and max are taken per axis so the two corners may arrive in either order. They are then
    // shifted right by 4 into cube coordinates, which floors negatives: block x 37 and -5 give
    // minX -1 and maxX 2.
    final var maxX = Math.max(min.method_10263(), max.method_10263()) >> 4;
    final var minY = Math.min(min.method_10264(), max.method_10264()) >> 4;
    final var maxY = Math.max(min.method_10264(), max.method_10264()) >> 4;
    final var minZ = Math.min(min.method_10260(), max.method_10260()) >> 4;
    final var maxZ = Math.max(min.method_10260(), max.method_10260()) >> 4;
    final var cubes = new Long2ObjectOpenHashMap<Cube>();
    // Every cube in world.cubes() is visited and tested against the inclusive bounds. The cost
    // therefore grows with the number of cubes the world holds, not with the region size.
    for (final var cube : world.cubes()) {
      if (cube.x < minX
          || cube.x > maxX
          || cube.y < minY
          || cube.y > maxY
          || cube.z < minZ
          || cube.z > maxZ) {
        continue;
      }

      cubes.put(cube.key, cube);
    }

    // The field is set only once the map is fully built.
    lordalix$cubes = cubes;
  }

  @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true, require = 0)
  private void lordalix$state(
      final net.minecraft.class_2338 pos,
      final CallbackInfoReturnable<net.minecraft.class_2680> result) {
    final var cubes = lordalix$cubes;
    if (cubes == null) {
      return;
    }

    // A position whose cube was not captured gets class_2246.field_10124's default state, not a
    // read from the live level. Captured cubes are read at absolute block coordinates.
    final var cube = cubes.get(CubeKey.ofBlock(pos));
    result.setReturnValue(
        cube == null
            ? net.minecraft.class_2246.field_10124.method_9564()
            : cube.get(pos.method_10263(), pos.method_10264(), pos.method_10260()));
  }

  @Inject(method = "getFluidState", at = @At("HEAD"), cancellable = true, require = 0)
  private void lordalix$fluid(
      final net.minecraft.class_2338 pos,
      final CallbackInfoReturnable<net.minecraft.class_3610> result) {
    final var cubes = lordalix$cubes;
    if (cubes == null) {
      return;
    }

    final var cube = cubes.get(CubeKey.ofBlock(pos));
    // The fluid is derived from the same block state via method_26227(), so it agrees with
    // lordalix$state at every position.
    result.setReturnValue(
        cube == null
            ? net.minecraft.class_2246.field_10124.method_9564().method_26227()
            : cube.get(pos.method_10263(), pos.method_10264(), pos.method_10260())
                .method_26227());
  }

  @Inject(method = "getBlockEntity", at = @At("HEAD"), cancellable = true, require = 0)
  private void lordalix$tile(
      final net.minecraft.class_2338 pos,
      final CallbackInfoReturnable<net.minecraft.class_2586> result) {
    if (lordalix$cubes != null) {
      // With a snapshot present, block entities are never returned, so callers see none anywhere
      // in the region.
      result.setReturnValue(null);
    }
  }

  @Inject(method = "getMinBuildHeight", at = @At("HEAD"), cancellable = true, require = 0)
  private void lordalix$bottom(final CallbackInfoReturnable<Integer> result) {
    if (lordalix$cubes != null) {
      // While a snapshot exists, the bottom becomes CubeWorld.MIN_Y and getHeight below returns a
      // fixed 32768, replacing the level's own values.
      result.setReturnValue(CubeWorld.MIN_Y);
    }
  }

  @Inject(method = "getHeight", at = @At("HEAD"), cancellable = true, require = 0)
  private void lordalix$height(final CallbackInfoReturnable<Integer> result) {
    if (lordalix$cubes != null) {
      result.setReturnValue(32768);
    }
  }
}
