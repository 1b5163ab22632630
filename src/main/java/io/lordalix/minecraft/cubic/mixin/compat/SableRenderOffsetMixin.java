/*
 * Changes two helpers of Sable's render offset code whenever the client's current level is one
 * that CubicLevel.of recognises. Outside such levels both helpers behave exactly as before, and
 * require = 0 lets either hook be left out if its target is absent.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * In a cubic level, {@code posePlotToProjected} skips its second translation and
 * {@code translation} is returned relative to the camera position instead.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.util.SublevelRenderOffsetHelper", remap = false)
abstract class SableRenderOffsetMixin {

    /**
     * False when the client has no current level, so CubicLevel.of is never asked about null.
     */
    private static boolean lordalix$earth() {
        class_310 mc = class_310.method_1551();
        return mc.field_1687 != null && CubicLevel.of(mc.field_1687) != null;
    }

    /**
     * ordinal = 1 selects only the second translate call in posePlotToProjected; any other
     * translate call there is untouched.
     */
    @WrapOperation(method = "posePlotToProjected", at = @At(value = "INVOKE",
        target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(DDD)V", ordinal = 1),
        require = 0)
    private static void lordalix$keepCamera(class_4587 poseStack, double x, double y, double z,
            Operation<Void> translate) {
        // Outside cubic levels the translation is applied as usual.
        if (!lordalix$earth()) translate.call(poseStack, x, y, z);
    }

    @ModifyReturnValue(method = "translation", at = @At("RETURN"), require = 0)
    private static class_243 lordalix$relativeTranslation(class_243 offset) {
        // The constant is compared by reference, so only that exact instance is returned early; an
        // equal but distinct vector is still made relative.
        if (offset == class_243.field_1353 || !lordalix$earth()) return offset;
        return offset.method_1020(class_310.method_1551().field_1773.method_19418().method_19326());
    }
}
