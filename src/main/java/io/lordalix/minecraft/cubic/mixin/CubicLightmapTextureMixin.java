/*
 * When CubicLightmapTexture.ENABLED is set, swaps the 16 by 16 texture built in the constructor of
 * class_765 for a CubicLightmapTexture with the same arguments. Any other size, or a cleared flag,
 * builds the original object through the wrapped operation.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.client.CubicLightmapTexture;

import net.minecraft.class_1043;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_765.class)
abstract class CubicLightmapTextureMixin {

    @WrapOperation(
            method = "<init>",
            at = @At(value = "NEW", target = "(IIZ)Lnet/minecraft/client/renderer/texture/DynamicTexture;")
    )
    private class_1043 lordalix$lightmap(final int width, final int height, final boolean clear, final Operation<class_1043> original) {
        return CubicLightmapTexture.ENABLED && width == 16 && height == 16
                ? new CubicLightmapTexture(width, height, clear)
                : original.call(width, height, clear);
    }
}
