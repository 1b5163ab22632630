package io.lordalix.minecraft.fabric.mixin;

import io.lordalix.minecraft.cubic.client.CubicClient;

import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Client world load, hooked at the end of the client level's constructor. */
@Mixin(class_638.class)
abstract class ClientLevelLoadMixin {

    /**
     * TAIL runs after the constructor body, so CubicClient gets a fully built level. The double
     * cast is needed because this class is not the target type at compile time.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void lordalix$load(CallbackInfo ci) {
        CubicClient.load((class_638) (Object) this);
    }
}
