/*
 * Overrides getMinY on a map chunk model while CubicMaps.inCubicWorld() holds, taking the value
 * from JourneyMapCompat.minY.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.compat.CubicMaps;
import io.lordalix.minecraft.cubic.compat.JourneyMapCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@SuppressWarnings("MissingUnique")
@Pseudo
@Mixin(targets = "journeymap.client.model.chunk.ChunkMD", remap = false)
abstract class JourneyMapChunkMixin {
  @Inject(method = "getMinY", at = @At("HEAD"), cancellable = true, require = 0)
  private void lordalix$snapshotBottom(final CallbackInfoReturnable<Integer> result) {
    if (!CubicMaps.inCubicWorld()) {
      return;
    }

    // At run time this is the ChunkMD instance. A null from minY leaves the original getMinY to
    // answer, just as being outside a cubic world does.
    final var bottom = JourneyMapCompat.minY(this);
    if (bottom != null) {
      result.setReturnValue(bottom);
    }
  }
}
