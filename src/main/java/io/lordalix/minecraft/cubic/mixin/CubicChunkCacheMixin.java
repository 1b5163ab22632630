/*
 * Intercepts block-change notifications on the server chunk cache. Positions in a column that
 * CubicLevel maps to a cube world are forwarded there and the vanilla handling is cancelled, while
 * other positions fall through.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_2338;
import net.minecraft.class_3215;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Block changes in a cubic column are passed to the cube world instead of the
 * server chunk cache.
 */
@Mixin(class_3215.class)
abstract class CubicChunkCacheMixin {

    /**
     * The server level this cache belongs to, used to look up the cube world for a column.
     */
    @Shadow
    @Final
    class_3218 field_13945;

    @Inject(method = "blockChanged(Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeChanged(class_2338 pos, CallbackInfo ci) {
        // The lookup uses only X and Z, so every Y in a column takes the same path.
        CubeWorld world = CubicLevel.at(this.field_13945, pos.method_10263(), pos.method_10260());

        if (world == null) {
            return;
        }

        world.blockChanged(pos);

        // Cancelling after forwarding means vanilla blockChanged never runs for cubic columns.
        ci.cancel();
    }
}
