package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1937;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The wireless modem's range grows with altitude relative to the level's build height. For a
 * sender in a cubic level the top is the overworld's top, or just above the sender when it is
 * higher than that.
 */
@Pseudo
@Mixin(targets = "dan200.computercraft.shared.peripheral.modem.wireless.WirelessModemPeripheral", remap = false)
abstract class ComputerCraftModemRangeMixin {
    /**
     * This is the floor for the top of a cubic sender, so a sender below it gets the same range as
     * in the overworld.
     */
    @Unique private static final int OVERWORLD_TOP = 320;

    @WrapOperation(
            method = "getRange",
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/world/level/Level;getMaxBuildHeight()I"),
            require = 0
    )
    private int lordalix$top(class_1937 level, Operation<Integer> original, @Local class_243 position) {
        // The sender's own column decides, using the floored X and Z of its position. A non-cubic
        // column in the same level keeps the level's build height.
        if (CubicLevel.at(level,
                (int) Math.floor(position.field_1352),
                (int) Math.floor(position.field_1350)) == null) return original.call(level);
        // The top always stays at least one block above the sender. For example, Y 1000.2 gives
        // ceil 1001 + 1 = 1002. At Y 100 the top stays 320.
        return Math.max(OVERWORLD_TOP, (int) Math.ceil(position.field_1351) + 1);
    }
}
