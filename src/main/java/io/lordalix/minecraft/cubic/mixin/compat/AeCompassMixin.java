package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_2338;
import net.minecraft.class_2791;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applied Energistics 2 compasses scan the sections of updated chunks. In a cubic level the
 * level's section count does not match the chunk, so the scan is bounded by the sections the
 * chunk actually has, and block-change notifications are skipped.
 */
@Pseudo
@Mixin(targets = "appeng.server.services.compass.ServerCompassService", remap = false)
abstract class AeCompassMixin {
    /**
     * Never scan more sections than the chunk holds when the level is cubic.
     */
    @WrapOperation(
            method = "updateArea(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;getSectionsCount()I"),
            require = 0
    )
    private static int lordalix$chunkSections(class_3218 level, Operation<Integer> original,
            class_3218 self, class_2791 chunk) {
        // Only cubic levels are clamped. The chunk's section array can be shorter than the level's
        // section count, and taking the smaller of the two keeps the scan inside both bounds.
        if (CubicLevel.of(level) != null) {
            return Math.min(original.call(level), chunk.method_12006().length);
        }

        // Non-cubic levels keep the level's own section count.
        return original.call(level);
    }

    /**
     * Block edits in a cubic level do not update the compass.
     */
    @Inject(
            method = "notifyBlockChange",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void lordalix$skipCubicEdits(class_3218 level, class_2338 pos, CallbackInfo info) {
        // Cancelling at HEAD skips the whole notification for every position in a cubic level.
        // require = 0 lets loading go on when Applied Energistics 2 or the target method is
        // absent.
        if (CubicLevel.of(level) != null) {
            info.cancel();
        }
    }
}
