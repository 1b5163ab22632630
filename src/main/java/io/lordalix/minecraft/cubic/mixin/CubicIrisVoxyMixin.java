/*
 * Appends FarLod's LOD define, with an empty value, to the standard defines Iris builds. When
 * FarLod gives null, Iris's list is returned unchanged. Because the define joins the standard
 * environment, each program built from that list sees it.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.google.common.collect.ImmutableList;

import io.lordalix.minecraft.cubic.client.FarLod;

import net.irisshaders.iris.helpers.StringPair;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the far field's LOD define, when there is one, to the standard defines Iris compiles every
 * program with.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.shader.StandardMacros", remap = false)
abstract class CubicIrisVoxyMixin {

    @Inject(method = "createStandardEnvironmentDefines", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void lordalix$defineVoxy(final CallbackInfoReturnable<ImmutableList<StringPair>> result) {
        final String define = FarLod.lodDefine();
        if (define == null) return;
        // The list is immutable, so a copy with one extra pair replaces the return value.
        result.setReturnValue(ImmutableList.<StringPair>builder()
                .addAll(result.getReturnValue()).add(new StringPair(define, "")).build());
    }
}
