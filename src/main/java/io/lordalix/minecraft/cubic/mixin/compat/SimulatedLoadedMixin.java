package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.compat.SableCompat;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces Simulated's {@code SimLevelUtil.isAreaActuallyLoaded} where the centre column is backed by cubes:
 * the answer becomes the level's own loaded test for the box of {@code range} blocks around the centre.
 *
 * <p>Elsewhere the original method runs untouched. {@code require = 0} keeps loading when the target is missing.
 */
@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.util.SimLevelUtil", remap = false)
abstract class SimulatedLoadedMixin {

    /**
     * Cancelling at HEAD stops Simulated's own test from running at all for cube-backed columns.
     */
    @Inject(method = "isAreaActuallyLoaded", at = @At("HEAD"), cancellable = true, require = 0)
    private static void lordalix$cubesLoaded(class_1937 level, class_2338 center, int range,
            CallbackInfoReturnable<Boolean> result) {
        if (SableCompat.cubes(level, center.method_10263(), center.method_10260()) == null) {
            return; // not a cube column: keep the original check
        }
        // The box reaches range blocks from the centre on every axis, Y included. For example,
        // range 2 around (10, 64, -5) covers X 8 to 12, Y 62 to 66 and Z -7 to -3.
        result.setReturnValue(level.method_22341(
                center.method_10263() - range, center.method_10264() - range, center.method_10260() - range,
                center.method_10263() + range, center.method_10264() + range, center.method_10260() + range));
    }
}
