package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import javax.annotation.Nullable;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** In a cubic level, {@code /spreadplayers} takes each candidate column's surface from the cubes instead of scanning
 * the column block by block. Levels without cubes keep the vanilla behaviour.
 */
@Mixin(targets = "net.minecraft.server.commands.SpreadPlayersCommand$Position")
abstract class CubicSpreadPlayersMixin {
    @Shadow double field_13737;  // x
    @Shadow double field_13736;  // z

    /** The cubes to read, or null when this block view is not a planet-generation level. */
    @Unique private static @Nullable CubeWorld lordalix$cubes(class_1922 level) {
        // Block views that are not full levels get null here, so /spreadplayers runs its vanilla
        // scan for them.
        return level instanceof class_1937 real ? CubicLevel.of(real) : null;
    }

    /** The Y just above the column's top cube, or {@code -1} when the search limit is below the world's top and
     * under that surface. */
    @Unique private int lordalix$spawnY(CubeWorld cubes, class_1937 level, int limit) {
        // Floor, not a cast, picks the column for negative coordinates: x = -0.5 is column -1. The
        // +1 is the first free Y, so a top block at 63 gives 64.
        int top = cubes.skyTop(class_3532.method_15357(field_13737), class_3532.method_15357(field_13736)) + 1;
        // At the world's top limit the cube surface always counts. Under a lower limit, a surface
        // above it gives -1 and the vanilla scan runs.
        return limit == level.method_31600() || top <= limit ? top : -1;
    }

    /** The cubes' surface in place of the vanilla downward scan. */
    @Inject(method = "getSpawnY", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubicSpawnY(class_1922 level, int limit, CallbackInfoReturnable<Integer> result) {
        CubeWorld cubes = lordalix$cubes(level);
        if (cubes == null) return;
        int y = lordalix$spawnY(cubes, (class_1937) level, limit);
        // A negative result leaves the vanilla method to run.
        if (y >= 0) result.setReturnValue(y);
    }

    /** Safe when the ground block under that surface is neither liquid nor fire. */
    @Inject(method = "isSafe", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubicSafe(class_1922 level, int limit, CallbackInfoReturnable<Boolean> result) {
        CubeWorld cubes = lordalix$cubes(level);
        if (cubes == null) return;
        int y = lordalix$spawnY(cubes, (class_1937) level, limit);
        if (y < 0) return;
        // The ground is the block one below the spawn Y. A -1 result returns earlier and leaves
        // the vanilla check in place.
        class_2680 ground = level.method_8320(class_2338.method_49637(field_13737, y - 1, field_13736));
        result.setReturnValue(!ground.method_51176() && !ground.method_26164(class_3481.field_21952));
    }
}
