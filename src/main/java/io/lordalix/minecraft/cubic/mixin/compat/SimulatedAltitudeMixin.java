package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.Cubic;

import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The altitude sensor maps a height onto the range between {@code Level.getMinBuildHeight()} and
 * {@code getMaxBuildHeight()}. On a cubic dimension that range is replaced by Y 63 to Y 10063.
 *
 * <p>Off a cubic dimension both redirects call through untouched.
 */
@Pseudo
@Mixin(targets = {
        "dev.simulated_team.simulated.content.blocks.altitude_sensor.AltitudeSensorBlockEntity",
        "dev.simulated_team.simulated.content.blocks.altitude_sensor.AltitudeSensorMovementBehaviour"
}, remap = false)
abstract class SimulatedAltitudeMixin {

    /** Pulls the bottom landmark to Y 63 on a cubic dimension. */
    @WrapOperation(method = {"toWorldHeight", "toNormalHeight", "renderInContraption"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMinBuildHeight()I"), require = 0)
    private int lordalix$sensorBottom(class_1937 level, Operation<Integer> original) {
        // Keep this value and the top value below together. The sensor spans 10063 - 63 = 10000
        // blocks, and the same pair applies in toWorldHeight, toNormalHeight and
        // renderInContraption, so conversions in both directions and rendering agree.
        return Cubic.isCubic(level.method_27983()) ? 63 : original.call(level);
    }

    /** Pulls the top landmark to 10000 blocks above that (Y 10063) on a cubic dimension. */
    @WrapOperation(method = {"toWorldHeight", "toNormalHeight", "renderInContraption"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMaxBuildHeight()I"), require = 0)
    private int lordalix$sensorTop(class_1937 level, Operation<Integer> original) {
        // Must stay 10000 above the bottom value of 63, or the sensor's cubic span changes.
        return Cubic.isCubic(level.method_27983()) ? 10063 : original.call(level);
    }
}
