/*
 * Extends the list of shader file names Iris searches a pack for with FarPackPatch.FILES. Iris's
 * own entries come first in their order, then the missing patch names in FILES order. Example:
 * Iris names [a, b] with FILES [b, c] give [a, b, c].
 */
package io.lordalix.minecraft.cubic.mixin;

import com.google.common.collect.ImmutableList;

import io.lordalix.minecraft.cubic.client.FarPackPatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the far pack patch files that are missing from the source names Iris looks for.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.include.ShaderPackSourceNames", remap = false)
abstract class CubicIrisSourceNamesMixin {

    @Inject(method = "findPotentialStarts", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void lordalix$voxyFiles(final CallbackInfoReturnable<ImmutableList<String>> result) {
        final ImmutableList<String> names = result.getReturnValue();
        // Iris returns an ImmutableList, so a new list is built rather than edited.
        final ImmutableList.Builder<String> builder = ImmutableList.<String>builder().addAll(names);
        for (final String file : FarPackPatch.FILES) {
            if (!names.contains(file)) builder.add(file);
        }
        result.setReturnValue(builder.build());
    }
}
