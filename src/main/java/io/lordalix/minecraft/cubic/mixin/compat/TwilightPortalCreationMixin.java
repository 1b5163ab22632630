package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.Cubic;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Twilight Forest's {@code TFTickHandler.checkForPortalCreation} compares the level's dimension against its
 * allowed origin. On a cubic dimension that first comparison passes; elsewhere it is unchanged.
 */
@Pseudo
@Mixin(targets = "twilightforest.events.TFTickHandler", remap = false)
abstract class TwilightPortalCreationMixin {

    /**
     * Treats a cubic dimension as a valid portal origin. Only the first {@code ResourceLocation.equals} call in
     * {@code checkForPortalCreation} is wrapped.
     */
    @WrapOperation(method = "checkForPortalCreation",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/resources/ResourceLocation;equals(Ljava/lang/Object;)Z", ordinal = 0),
            require = 0)
    private static boolean lordalix$earthIsOrigin(class_2960 dimension, Object origin,
                                                        Operation<Boolean> original, class_3222 player, class_1937 level, float ticksInUse) {
        // The short-circuit skips the original equals on a cubic dimension. The test uses the
        // handler's level argument, not the dimension being compared. Only ordinal 0 is wrapped,
        // so later equals calls in the method keep their original result.
        return Cubic.isCubic(level.method_27983()) || original.call(dimension, origin);
    }
}
