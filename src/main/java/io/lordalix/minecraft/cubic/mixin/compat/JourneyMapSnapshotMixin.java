/*
 * Replaces map snapshots of chunks whose level passes Cubic.isCubic with snapshots built from
 * CubicMaps.column. Other chunks go through fromLevelChunk's own code.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.compat.CubicMaps;
import io.lordalix.minecraft.cubic.compat.JourneyMapCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@SuppressWarnings("MissingUnique")
@Pseudo
@Mixin(targets = "journeymap.common.chunk.JMChunkSnapshot", remap = false)
abstract class JourneyMapSnapshotMixin {
  @Inject(method = "fromLevelChunk", at = @At("HEAD"), cancellable = true, require = 0)
  private static void lordalix$cubicSnapshot(
      final net.minecraft.class_2818 chunk,
      final net.minecraft.class_2804 light,
      final CallbackInfoReturnable<Object> result) {
    // A null chunk, or a chunk whose method_12200() is null, falls through to the original instead
    // of failing here. method_12200() is called again after each check.
    if (chunk != null
        && chunk.method_12200() != null
        && Cubic.isCubic(chunk.method_12200().method_27983())) {
      // The cubic snapshot is chosen only by method_12004()'s field_9181 and field_9180, passed in
      // that order.
      result.setReturnValue(
          JourneyMapCompat.snapshot(
              CubicMaps.column(chunk.method_12004().field_9181, chunk.method_12004().field_9180)));
    }
  }
}
