/*
 * Lets Sable's level accelerator read and write through cube storage. For each call,
 * SableCompat.cubes is asked with the level and the position's X and Z; a non-null CubeWorld means
 * that column is cubic, and the hook answers or writes there and cancels Sable's code. A null
 * result leaves Sable's chunk-based path to run. The choice is made per column, so two positions
 * with the same X and Z but different Y always take the same path.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.compat.SableCompat;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3610;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes Sable's {@code LevelAccelerator} fast paths through cube storage for
 *  columns where {@link SableCompat} reports cubes; other columns keep vanilla. */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.util.LevelAccelerator", remap = false)
abstract class SableAcceleratorMixin {

    /**
     * The accelerator's own level, shared by every hook for the column lookup and for the update
     * notice after writes.
     */
    @Shadow @Final private class_1937 level;

    @Inject(method = "getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void lordalix$cubeState(class_2338 pos, CallbackInfoReturnable<class_2680> result) {
        CubeWorld cubes = SableCompat.cubes(level, pos.method_10263(), pos.method_10260());
        if (cubes != null) result.setReturnValue(cubes.getBlockState(pos));
    }

    /**
     * The chunk argument is ignored on the cubic path; the state comes from the cube world by
     * position alone.
     */
    @Inject(method = "getBlockState(Lnet/minecraft/world/level/chunk/LevelChunk;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void lordalix$cubeStateIn(class_2818 chunk, class_2338 pos, CallbackInfoReturnable<class_2680> result) {
        CubeWorld cubes = SableCompat.cubes(level, pos.method_10263(), pos.method_10260());
        if (cubes != null) result.setReturnValue(cubes.getBlockState(pos));
    }

    @Inject(method = "getFluidState",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void lordalix$cubeFluid(class_2338 pos, CallbackInfoReturnable<class_3610> result) {
        CubeWorld cubes = SableCompat.cubes(level, pos.method_10263(), pos.method_10260());
        if (cubes != null) result.setReturnValue(cubes.getFluidState(pos));
    }

    /**
     * On a cubic column the write goes through SableCompat.set with false as the last argument.
     */
    @Inject(method = "setBlockFast", at = @At("HEAD"), cancellable = true, require = 0)
    private void lordalix$cubeSet(class_2338 pos, class_2680 state, CallbackInfo info) {
        CubeWorld cubes = SableCompat.cubes(level, pos.method_10263(), pos.method_10260());
        if (cubes == null) return;
        // A null old state means no update notice is sent; otherwise method_8413 is called with
        // the old and new states and flag value 3.
        class_2680 old = SableCompat.set(cubes, pos, state, false);
        if (old != null) level.method_8413(pos, old, state, 3);
        // The cancel runs whether or not a state was returned, so Sable's own chunk write never
        // runs for a cubic column.
        info.cancel();
    }

    /**
     * Takes the integer vector type, so any vector works; only its Y is tested against the cube
     * range.
     */
    @Inject(method = "isOutsideBuildHeight", at = @At("HEAD"), cancellable = true, require = 0)
    private void lordalix$cubeHeight(class_2382 pos, CallbackInfoReturnable<Boolean> result) {
        if (SableCompat.cubes(level, pos.method_10263(), pos.method_10260()) != null)
            result.setReturnValue(!CubeWorld.inRange(pos.method_10264()));
    }
}
