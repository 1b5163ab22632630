package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.Cubic;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes Xaero's World Map treat Cubic dimensions as not using the world save
 * for their map data.
 *
 * <p>{@code require} stays 0: the target class is optional, and a missing hook
 * point must cost the feature, never the game's boot.
 */
@Pseudo
@Mixin(targets = "xaero.map.world.MapDimension", remap = false)
abstract class XaeroWorldMapDimensionMixin {

    /**
     * This is the target's own dimension key field, and the only input to the check below.
     */
    @Shadow @Final private class_5321<class_1937> dimId;

    @Inject(method = {"isUsingWorldSave", "isFutureUsingWorldSaveUnsynced"}, require = 0,
            at = @At("HEAD"), cancellable = true)
    private void lordalix$ownMapData(CallbackInfoReturnable<Boolean> result) {
        // This is injected at HEAD, so for Cubic dimensions Xaero's own body never runs for either
        // method. Other dimensions fall through to Xaero's answer.
        if (Cubic.isCubic(this.dimId)) result.setReturnValue(false);
    }
}
