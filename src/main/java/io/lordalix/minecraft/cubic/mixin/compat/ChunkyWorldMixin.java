/*
 * Intercepts Chunky's per-world chunk requests at their start and asks ChunkyCompat first, passing
 * it the shadowed server level of this world wrapper. A null answer means ChunkyCompat does not
 * handle the world, and Chunky's own code runs. Any other future becomes the result, and Chunky's
 * body is skipped.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.compat.ChunkyCompat;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chunky's chunk generation and generated-checks are answered by {@link ChunkyCompat} when it
 * handles the world; otherwise Chunky proceeds as usual.
 */
@Pseudo
@Mixin(targets = "org.popcraft.chunky.platform.NeoForgeWorld", remap = false)
abstract class ChunkyWorldMixin {
    /**
     * Shadowed from the target so both handlers give ChunkyCompat the same server level this
     * wrapper holds.
     */
    @Shadow @Final private class_3218 world;

    @Inject(
            method = "getChunkAtAsync",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void lordalix$generate(int x, int z, CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        CompletableFuture<Void> earth = ChunkyCompat.generate(world, x, z);
        if (earth != null) {
            // Setting the return value cancels the target, so Chunky never starts its own load for
            // this chunk.
            cir.setReturnValue(earth);
        }
    }

    @Inject(
            method = "isChunkGenerated",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void lordalix$generated(int x, int z, CallbackInfoReturnable<CompletableFuture<Boolean>> cir) {
        // The coordinates are not passed on, so the answer depends only on the world, not on the
        // chunk asked about.
        CompletableFuture<Boolean> earth = ChunkyCompat.generated(world);
        if (earth != null) {
            cir.setReturnValue(earth);
        }
    }
}
