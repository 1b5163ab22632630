/*
 * Hooks the head of findNearestMapStructure on class_3218. Levels whose CubicLevel.of result is
 * not a ServerCubeWorld run vanilla. Otherwise the generator's locate result, null included,
 * becomes the return value.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes tagged structure search in cubic dimensions to the cube generator's locate.
 */
@Mixin(class_3218.class)
abstract class CubicMapStructureMixin {

    @Inject(method = "findNearestMapStructure", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubicStructure(
            final class_6862<class_3195> tag,
            final class_2338 origin,
            final int radius,
            final boolean skipKnown,
            final CallbackInfoReturnable<class_2338> info
    ) {
        final var level = (class_3218) (Object) this;
        if (!(CubicLevel.of(level) instanceof ServerCubeWorld cubes)) return;
        // The structure registry is fetched once per call and captured by the predicate below.
        final class_2378<class_3195> structures = level.method_30349()
                .method_30530(class_7924.field_41246);
        // Each candidate is passed through the registry's method_47983 and kept when method_40220
        // accepts the tag; the search is centred on origin's two horizontal coordinates within
        // radius.
        info.setReturnValue(cubes.generator().locate(
                s -> structures.method_47983(s).method_40220(tag),
                origin.method_10263(), origin.method_10260(), radius));
    }
}
