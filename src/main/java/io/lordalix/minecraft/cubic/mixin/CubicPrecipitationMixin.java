/*
 * Wraps the biome precipitation lookup inside class_1937.isRainingAt. The vanilla result is
 * computed first and then handed, with the level and biome, to CubicWeather.precipitation, whose
 * return value replaces it.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubicWeather;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Whether rain falls at a spot, on the server and the client, takes the cube worlds' rain or snow. */
@Mixin(class_1937.class)
abstract class CubicPrecipitationMixin {
    @WrapOperation(method = "isRainingAt", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/level/biome/Biome;getPrecipitationAt(Lnet/minecraft/core/BlockPos;)"
            + "Lnet/minecraft/world/level/biome/Biome$Precipitation;"))
    private class_1959.class_1963 lordalix$precipitation(class_1959 biome, class_2338 pos,
            Operation<class_1959.class_1963> original) {
        // The cast through Object is needed because the mixin class is not a subtype of class_1937
        // at compile time.
        return CubicWeather.precipitation((class_1937) (Object) this, biome, original.call(biome, pos));
    }
}
