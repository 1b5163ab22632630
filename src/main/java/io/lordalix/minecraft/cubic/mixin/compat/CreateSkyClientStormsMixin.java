package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.lordalix.minecraft.cubic.compat.CreateSkyCompat;

import net.minecraft.class_310;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Create Skys compares the view height with its storm deck. The view height is shifted by the
 * same cloud offset as in {@link CreateSkyFrameMixin}, so both stay relative to the deck.
 */
@Pseudo
@Mixin(targets = "com.createskys.weather.Storms", remap = false)
abstract class CreateSkyClientStormsMixin {
    @ModifyExpressionValue(
            method = "atViewHeight",
            at = @At(value = "FIELD", opcode = Opcodes.GETSTATIC,
                    target = "Lcom/createskys/weather/Storms;viewY:D"),
            require = 0
    )
    private static double lordalix$relativeViewHeight(double y) {
        // The offset is subtracted here because the storm deck handed to Storms is lowered by the
        // same amount. Both sides of the comparison then stay relative to the deck. For example, a
        // view at 300 with offset 100 is compared as 200.
        return y - CreateSkyCompat.cloudOffset(class_310.method_1551().field_1687);
    }
}
