/*
 * Wraps the same biome precipitation call inside class_761.renderSnowAndRain, so that
 * CubicWeather.precipitation can replace the vanilla answer before the renderer uses it.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubicWeather;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The client draws the cube worlds' rain or snow around the camera. */
@Mixin(class_761.class)
abstract class CubicSnowAndRainMixin {
    /**
     * The level is read from class_310.method_1551().field_1687, not from the wrapped call, so
     * each call sees whatever level the client holds at that moment.
     */
    @WrapOperation(method = "renderSnowAndRain", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/level/biome/Biome;getPrecipitationAt(Lnet/minecraft/core/BlockPos;)"
            + "Lnet/minecraft/world/level/biome/Biome$Precipitation;"))
    private class_1959.class_1963 lordalix$precipitation(class_1959 biome, class_2338 pos,
            Operation<class_1959.class_1963> original) {
        // The level vanilla draws the weather of.
        return CubicWeather.precipitation(class_310.method_1551().field_1687, biome, original.call(biome, pos));
    }
}
