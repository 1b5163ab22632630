package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1297;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the void check in a cubic level down below the cubic range.
 */
@Mixin(class_1297.class)
abstract class CubicEntityMixin {

    /**
     * In a cubic level the below-world check only runs for entities below
     * Y -16448.
     */
    @Inject(method = "checkBelowWorld()V", at = @At("HEAD"), cancellable = true)
    private void lordalix$noCarrierVoid(CallbackInfo ci) {
        // -16448 is 64 below the cubic floor of -16384 used elsewhere. An entity exactly at -16448
        // or lower gets the vanilla check.
        if (CubicLevel.of(this.method_37908()) != null && this.method_23318() > -16448.0D) {
            ci.cancel();
        }
    }

    @Shadow
    public abstract class_1937 method_37908();

    @Shadow
    public abstract double method_23318();
}
