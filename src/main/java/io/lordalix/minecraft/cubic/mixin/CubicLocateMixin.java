/*
 * Replaces findNearestMapStructure of class_2794 for levels whose CubicLevel.of result is a
 * ServerCubeWorld, calling the cube generator's locate once per structure holder and keeping the
 * closest hit.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.mojang.datafixers.util.Pair;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

import net.minecraft.class_2338;
import net.minecraft.class_2794;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_6880;
import net.minecraft.class_6885;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2794.class)
abstract class CubicLocateMixin {

    @Inject(method = "findNearestMapStructure", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubicLocate(
            final class_3218 level,
            final class_6885<class_3195> structures,
            final class_2338 origin,
            final int radius,
            final boolean skipKnown,
            final CallbackInfoReturnable<Pair<class_2338, class_6880<class_3195>>> info
    ) {
        if (!(CubicLevel.of(level) instanceof ServerCubeWorld cubes)) return;
        Pair<class_2338, class_6880<class_3195>> best = null;
        for (final class_6880<class_3195> holder : structures) {
            // The predicate matches a structure only when it is the same object as the holder's
            // comp_349 value; the search is centred on origin's two horizontal coordinates within
            // radius.
            final class_2338 found = cubes.generator().locate(
                    s -> s == holder.comp_349(), origin.method_10263(), origin.method_10260(), radius
            );
            // A smaller method_10262 against origin wins; on a tie the earlier holder is kept,
            // because the comparison is strict.
            if (found != null && (best == null || found.method_10262(origin) < best.getFirst().method_10262(origin))) {
                best = Pair.of(found, holder);
            }
        }
        // An empty holder set, or no hit at all, returns null and still skips vanilla.
        info.setReturnValue(best);
    }
}
