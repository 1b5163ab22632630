/*
 * Points a weather system loaded by name at cubic levels. It reports weather for those levels and
 * swaps hard-coded MinecraftServer.overworld() lookups for the level actually involved. Each hook
 * is optional: @Pseudo lets the target class be absent, and require = 0 lets any injection point
 * go unmatched without failing. hasWeather is answered at its head, weatherCommand and sendTo have
 * their overworld() call wrapped, and tick has its player list replaced. The three hooks that call
 * Cubic.isCubic leave other levels on the original path.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.Cubic;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.createskys.weather.StormManager", remap = false)
abstract class CreateSkyStormManagerMixin {
  @Inject(method = "hasWeather", at = @At("HEAD"), cancellable = true, require = 0)
  private static void lordalix$earthHasWeather(
      final net.minecraft.class_1937 level, final CallbackInfoReturnable<Boolean> result) {
    // Cancels hasWeather with true when Cubic.isCubic accepts level.method_27983(). Otherwise the
    // callback is left alone and the target's own check runs.
    if (Cubic.isCubic(level.method_27983())) {
      result.setReturnValue(true);
    }
  }

  @WrapOperation(
      method = "weatherCommand",
      at =
          @At(
              value = "INVOKE",
              target = "Lnet/minecraft/server/MinecraftServer;overworld()Lnet/minecraft/server/level/ServerLevel;"),
      require = 0)
  private static net.minecraft.class_3218 lordalix$commandLevel(
      final MinecraftServer server,
      final Operation<net.minecraft.class_3218> original,
      @Local(argsOnly = true) final class_2168 source) {
    // Inside weatherCommand, the command source's level is returned in place of the server's
    // overworld when that level is cubic. For any other level, original.call(server) keeps the
    // overworld() result.
    final var level = source.method_9225();
    return Cubic.isCubic(level.method_27983()) ? level : original.call(server);
  }

  @WrapOperation(
      method = "sendTo",
      at =
          @At(
              value = "INVOKE",
              target = "Lnet/minecraft/server/MinecraftServer;overworld()Lnet/minecraft/server/level/ServerLevel;"),
      require = 0)
  private static net.minecraft.class_3218 lordalix$syncLevel(
      final MinecraftServer server,
      final Operation<net.minecraft.class_3218> original,
      @Local(argsOnly = true) final class_3222 player) {
    // Same swap for sendTo, decided by the receiving player's level instead of a command source.
    final var level = player.method_51469();
    return Cubic.isCubic(level.method_27983()) ? level : original.call(server);
  }

  @ModifyExpressionValue(
      method = "tick",
      at =
          @At(
              value = "INVOKE",
              target = "Lnet/minecraft/server/players/PlayerList;getPlayers()Ljava/util/List;"),
      require = 0)
  private List<class_3222> lordalix$syncDimension(
      final List<class_3222> players, @Local(argsOnly = true) final net.minecraft.class_3218 level) {
    // The list from PlayerList.getPlayers() is discarded and replaced by level.method_18456().
    // There is no Cubic check here, so tick works on that level's list for every level, cubic or
    // not.
    return level.method_18456();
  }
}
