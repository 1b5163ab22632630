package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.compat.PortalReturn;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_5454;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts Twilight Forest's {@code TFPortalBlock.getPortalDestination}: a crossing out of a cubic dimension is
 * remembered, a crossing back is sent to the remembered spot when there is one, and the teleport scale is
 * {@code 1.0} when the level is cubic.
 *
 * <p>Otherwise the original destination and scale are used. {@code require = 0} keeps loading when the target
 * is missing.
 *
 * @see PortalReturn
 */
@Pseudo
@Mixin(targets = "twilightforest.block.TFPortalBlock", remap = false)
abstract class TwilightPortalReturnMixin {

    /**
     * The remember and return calls share this key. If they use different strings, the remembered
     * spot is never found.
     */
    private static final String LORDALIX$RETURN = "lordalix:twilight_return";

    /** Remembers a crossing from a cubic dimension, or returns the remembered destination on the way back. */
    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true, require = 0)
    private void lordalix$earthReturn(class_3218 level, class_1297 entity, class_2338 portalPos,
            CallbackInfoReturnable<class_5454> result) {
        // A true result means the crossing leaves a cubic dimension. The spot is then remembered,
        // and Twilight Forest computes the destination as usual.
        if (PortalReturn.rememberIfEarth(LORDALIX$RETURN, level, entity, portalPos)) {
            return;
        }
        // On other crossings, a remembered spot for this entity cancels the original and becomes
        // the destination. Null lets the original lookup run.
        class_5454 back = PortalReturn.back(LORDALIX$RETURN, level, entity);
        if (back != null) {
            result.setReturnValue(back);
        }
    }

    /** The vanilla {@code getTeleportationScale(source, destination)} read in {@code getPortalDestination}. */
    @WrapOperation(method = "getPortalDestination",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/dimension/DimensionType;getTeleportationScale("
                    + "Lnet/minecraft/world/level/dimension/DimensionType;Lnet/minecraft/world/level/dimension/DimensionType;)D"),
            require = 0)
    private double lordalix$earthScale(class_2874 from, class_2874 to, Operation<Double> original,
                                            class_3218 level, class_1297 entity, class_2338 portalPos) {
        // This only matters when the HEAD injection did not already return. A scale of 1.0 keeps
        // coordinates unchanged across the crossing, so X 1000 stays X 1000.
        return Cubic.isCubic(level.method_27983()) ? 1.0 : original.call(from, to);
    }
}
