/*
 * Picks a new goal before a ground path is built, but only when CubicLevel finds a cube world for
 * the navigation's level; other levels fall through to the normal createPath body. An unloaded
 * goal gets no path (null). A goal in the method_26215 case is moved onto the first block below
 * that fails it. A goal in the method_51367 case is moved up past every such block. The adjusted
 * position then goes to the parent navigation's createPath.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In cube worlds, paths only to loaded positions, and moves a target in the air down onto the ground
 * below it and a target inside solid blocks up out of them.
 */
@Mixin(class_1409.class)
abstract class CubicGroundNavigationMixin extends class_1408 {

    /** How many blocks to scan down or up for a standable target. */
    @Unique private static final int REACH = 384;

    CubicGroundNavigationMixin(final class_1308 mob, final class_1937 level) {
        super(mob, level);
    }

    /**
     * Cancelling at HEAD means the original body never runs in cube worlds; every exit below
     * either sets null or the parent's path.
     */
    @Inject(method = "createPath(Lnet/minecraft/core/BlockPos;I)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubicTarget(final class_2338 pos, final int accuracy, final CallbackInfoReturnable<class_11> result) {
        final CubeWorld cubes = CubicLevel.of(field_6677);
        if (cubes == null) return;
        if (!cubes.isLoaded(pos)) {
            result.setReturnValue(null);
            return;
        }
        class_2338 target = pos;
        // Example of the downward scan: a goal at y=70 with air from 69 to 65 and a block at 64
        // steps below through 69..65, stops at 64 with i=5, and the goal becomes 65, one above
        // that block.
        if (cubes.getBlockState(target).method_26215()) {
            class_2338 below = target.method_10074();
            int i = 0;
            // The scan stops after REACH steps, at an unloaded position, or at the first position
            // that fails method_26215.
            while (i < REACH && cubes.isLoaded(below) && cubes.getBlockState(below).method_26215()) {
                below = below.method_10074();
                i++;
            }
            // If the scan ran out of REACH steps or hit an unloaded position, no block was found
            // and the goal stays where it was asked.
            if (cubes.isLoaded(below) && !cubes.getBlockState(below).method_26215()) target = below.method_10084();
        } else if (cubes.getBlockState(target).method_51367()) {
            class_2338 above = target.method_10084();
            int i = 0;
            while (i < REACH && cubes.isLoaded(above) && cubes.getBlockState(above).method_51367()) {
                above = above.method_10084();
                i++;
            }
            // Unlike the downward case, this takes whatever position the scan stopped on. That is
            // the first one failing method_51367, an unloaded one, or the one reached after REACH
            // steps.
            target = above;
        }
        // super calls class_1408's createPath, not class_1409's, so the subclass's own handling of
        // the goal is skipped.
        result.setReturnValue(super.method_6348(target, accuracy));
    }
}
