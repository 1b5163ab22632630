/*
 * Shifts the height given to aboveStorms by a per-level cloud offset, so storm height tests are
 * made relative to that level's clouds.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.compat.CreateSkyCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "com.createskys.weather.Storms", remap = false)
abstract class CreateSkyStormsMixin {
  @ModifyVariable(
      method = "aboveStorms",
      at = @At("HEAD"),
      argsOnly = true,
      require = 0)
  private static double lordalix$relativeStormHeight(
      final double y, @Local(argsOnly = true) final net.minecraft.class_1937 level) {
    // The parameter is replaced at the method head, so every later use of y sees the shifted
    // value. For example, y 200 with an offset of 64 is tested as 136.
    return y - CreateSkyCompat.cloudOffset(level);
  }
}
