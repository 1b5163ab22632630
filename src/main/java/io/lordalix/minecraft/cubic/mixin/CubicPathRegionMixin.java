/*
 * Fixes a vertical window when class_1950 is built over a cubic level, then answers its block,
 * fluid, block-entity, collision and height queries from field_9306. The constructor hook has to
 * run first: it sets lordalix$cubic, and every other hook does nothing while that flag is false.
 * Only block and fluid reads are clipped to the window; block entities and collision lookups pass
 * through for any Y.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_1950;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_3612;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** In cubic levels the pathfinding region spans the Y range of its two corners plus a margin and reads
 * straight through to the level; everything outside that span reads as air. */
@Mixin(class_1950.class)
abstract class CubicPathRegionMixin {

    /**
     * Blocks added below the lower corner and above the upper one.
     */
    @Unique private static final int MARGIN = 64;

    @Shadow @Final protected class_1937 field_9306;

    @Unique private boolean lordalix$cubic;
    @Unique private int lordalix$minY; // inclusive
    /**
     * Exclusive size: valid offsets from lordalix$minY run from 0 to height - 1.
     */
    @Unique private int lordalix$height; // span size from minY

    @Inject(method = "<init>", at = @At("TAIL"))
    private void lordalix$cubicSpan(final class_1937 level, final class_2338 start, final class_2338 end, final CallbackInfo info) {
        // For non-cubic levels lordalix$cubic stays false, and every injection below leaves
        // vanilla behaviour in place.
        if (CubicLevel.of(level) == null) return;
        lordalix$cubic = true;
        lordalix$minY = Math.min(start.method_10264(), end.method_10264()) - MARGIN;
        // Corners at Y 10 and 20 give minY -54 and height 20 + 64 + 1 + 54 = 139, covering Y -54
        // through 84.
        lordalix$height = Math.max(start.method_10264(), end.method_10264()) + MARGIN + 1 - lordalix$minY;
    }

    @Unique
    private boolean lordalix$outside(final class_2338 pos) {
        final int y = pos.method_10264() - lordalix$minY;
        // In that example Y 85 gives offset 139 and counts as outside.
        return y < 0 || y >= lordalix$height;
    }

    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeState(final class_2338 pos, final CallbackInfoReturnable<class_2680> info) {
        // Outside the window the method_9564 value of class_2246.field_10124 is returned without
        // touching the level.
        if (lordalix$cubic) info.setReturnValue(lordalix$outside(pos) ? class_2246.field_10124.method_9564() : field_9306.method_8320(pos));
    }

    @Inject(method = "getFluidState", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeFluid(final class_2338 pos, final CallbackInfoReturnable<class_3610> info) {
        // Outside the window the method_15785 value of class_3612.field_15906 is returned.
        if (lordalix$cubic) info.setReturnValue(lordalix$outside(pos) ? class_3612.field_15906.method_15785() : field_9306.method_8316(pos));
    }

    @Inject(method = "getBlockEntity", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeEntity(final class_2338 pos, final CallbackInfoReturnable<class_2586> info) {
        if (lordalix$cubic) info.setReturnValue(field_9306.method_8321(pos));
    }

    @Inject(method = "getChunkForCollisions", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeCollisions(final int chunkX, final int chunkZ, final CallbackInfoReturnable<class_1922> info) {
        // Returning the level itself means collision reads bypass the window clipping applied
        // above.
        if (lordalix$cubic) info.setReturnValue(field_9306);
    }

    @Inject(method = "getMinBuildHeight", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeMin(final CallbackInfoReturnable<Integer> info) {
        // Together with getHeight this reports the window, so callers see lordalix$minY and
        // lordalix$height rather than the level's own limits.
        if (lordalix$cubic) info.setReturnValue(lordalix$minY);
    }

    @Inject(method = "getHeight", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeHeight(final CallbackInfoReturnable<Integer> info) {
        if (lordalix$cubic) info.setReturnValue(lordalix$height);
    }
}
