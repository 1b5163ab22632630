/*
 * Short-circuits the map's chunk lookup by key in cubic worlds, building the chunk model through
 * JourneyMapCompat.chunk instead of the cache.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.compat.CubicMaps;
import io.lordalix.minecraft.cubic.compat.JourneyMapCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "journeymap.client.data.DataCache", remap = false)
abstract class JourneyMapDataCacheMixin {
  /**
   * The full descriptor selects the getChunkMD(long, ChunkQueryIntent) overload. Only the long key
   * is read; the intent is ignored.
   */
  @Inject(
      method =
          "getChunkMD(JLjourneymap/client/data/DataCache$ChunkQueryIntent;)Ljourneymap/client/model/chunk/ChunkMD;",
      at = @At("HEAD"),
      cancellable = true,
      require = 0)
  private void lordalix$cubicChunk(
      final CallbackInfoReturnable<Object> result,
      @Local(argsOnly = true) final long chunkKey) {
    if (CubicMaps.inCubicWorld()) {
      // chunkKey is split into two ints by class_1923.method_8325 and method_8332, passed in that
      // order. Whatever JourneyMapCompat.chunk returns, null included, becomes the result, and the
      // original lookup never runs in a cubic world.
      result.setReturnValue(
          JourneyMapCompat.chunk(
              net.minecraft.class_1923.method_8325(chunkKey),
              net.minecraft.class_1923.method_8332(chunkKey)));
    }
  }
}
