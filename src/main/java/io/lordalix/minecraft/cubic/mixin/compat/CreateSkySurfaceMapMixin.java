/*
 * Lets a client surface scanner map cubic columns. Inside those columns, scan's chunk fetch has
 * its boolean argument forced on and its floor lowered, and its heightmap and block reads are
 * answered from the cubes returned by CubicLevel.at instead of from the chunk. Each hook decides
 * per column by whether CubicLevel.at returns non-null, and falls back to the original call or
 * value when it is null. minX and minZ are the first two int arguments of scan. They are shifted
 * left by 4 to reach block coordinates.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.CubicLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@SuppressWarnings("MissingUnique")
@Pseudo
@Mixin(targets = "com.createskys.client.SurfaceMap", remap = false)
abstract class CreateSkySurfaceMapMixin {
  @WrapOperation(
      method = "scan",
      at =
          @At(
              value = "INVOKE",
              target = "Lnet/minecraft/client/multiplayer/ClientChunkCache;getChunk(IIZ)Lnet/minecraft/world/level/chunk/LevelChunk;"),
      require = 0)
  private net.minecraft.class_2818 lordalix$sampleCubicColumn(
      final net.minecraft.class_631 chunks,
      final int chunkX,
      final int chunkZ,
      final boolean create,
      final Operation<net.minecraft.class_2818> original,
      @Local(argsOnly = true) final net.minecraft.class_638 level) {
    // The boolean argument is only ever raised, never cleared: a caller's true is kept, and a
    // cubic column also forces it. For example, chunk (3, -2) is tested at block (48, -32).
    return original.call(
        chunks, chunkX, chunkZ, create || CubicLevel.at(level, chunkX << 4, chunkZ << 4) != null);
  }

  /**
   * Non-cubic columns keep the level's getMinBuildHeight(). A cubic column gets the fixed -16385
   * whatever the level reports.
   */
  @ModifyExpressionValue(
      method = "scan",
      at =
          @At(
              value = "INVOKE",
              target = "Lnet/minecraft/client/multiplayer/ClientLevel;getMinBuildHeight()I"),
      require = 0)
  private int lordalix$surfaceFloor(
      final int minBuildHeight,
      @Local(argsOnly = true) final net.minecraft.class_638 level,
      @Local(argsOnly = true, ordinal = 0) final int minX,
      @Local(argsOnly = true, ordinal = 1) final int minZ) {
    // Cubic columns: scan down below the lowest cubic block.
    return CubicLevel.at(level, minX << 4, minZ << 4) == null
        ? minBuildHeight
        : -16385;
  }

  @WrapOperation(
      method = "scan",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lnet/minecraft/world/level/chunk/LevelChunk;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"),
      require = 0)
  private int lordalix$surfaceHeight(
      final net.minecraft.class_2818 chunk,
      final net.minecraft.class_2902.class_2903 heightmap,
      final int x,
      final int z,
      final Operation<Integer> original,
      @Local(argsOnly = true) final net.minecraft.class_638 level,
      @Local(argsOnly = true, ordinal = 0) final int minX,
      @Local(argsOnly = true, ordinal = 1) final int minZ) {
    // Absolute coordinates are the chunk's block origin plus the x and z passed to getHeight. For
    // example, minX 3 and x 5 give blockX 53.
    final var blockX = (minX << 4) + x;
    final var blockZ = (minZ << 4) + z;
    final var cubes = CubicLevel.at(level, blockX, blockZ);
    // In a cubic column the requested heightmap type is ignored. heightTop is always asked for
    // class_2902.class_2903.field_13203 at the absolute coordinates, not the ones local to the
    // chunk.
    return cubes == null
        ? original.call(chunk, heightmap, x, z)
        : cubes.heightTop(
            net.minecraft.class_2902.class_2903.field_13203, blockX, blockZ);
  }

  /**
   * Inside cubic columns each sampled position is read from the cubes.
   */
  @WrapOperation(
      method = "scan",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lnet/minecraft/world/level/chunk/LevelChunk;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"),
      require = 0)
  private net.minecraft.class_2680 lordalix$surfaceBlock(
      final net.minecraft.class_2818 chunk,
      final net.minecraft.class_2338 position,
      final Operation<net.minecraft.class_2680> original,
      @Local(argsOnly = true) final net.minecraft.class_638 level,
      @Local(argsOnly = true, ordinal = 0) final int minX,
      @Local(argsOnly = true, ordinal = 1) final int minZ) {
    // position.method_10263() and position.method_10260() are offset by the chunk origin as in
    // lordalix$surfaceHeight, while method_10264() passes through unchanged. A new class_2338 is
    // built for the cube lookup instead of reusing position.
    final var blockX = (minX << 4) + position.method_10263();
    final var blockZ = (minZ << 4) + position.method_10260();
    final var cubes = CubicLevel.at(level, blockX, blockZ);
    return cubes == null
        ? original.call(chunk, position)
        : cubes.getBlockState(
            new net.minecraft.class_2338(blockX, position.method_10264(), blockZ));
  }
}
