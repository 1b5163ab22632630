package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1671;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds entities in a cubic level whose cube, or the cube below them, is
 * missing.
 */
@Mixin(class_3218.class)
abstract class CubicEntityHoldMixin {

    /**
     * Skips the tick of a held entity. Players, fireworks and entities carrying
     * a player are never held.
     */
    @Inject(method = "tickNonPassenger(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void lordalix$hold(class_1297 entity, CallbackInfo ci) {
        // Checked before any cube lookup, so players and rockets always tick.
        if (entity instanceof class_1657 || entity instanceof class_1671) {
            return;
        }

        if (!(CubicLevel.of((class_3218) (Object) this) instanceof CubeWorld world)) {
            return;
        }

        // Whole block coordinates are used, so y - 1 is the block directly below.
        int x = entity.method_31477();
        int y = entity.method_31478();
        int z = entity.method_31479();

        // Entities outside CubeWorld.inRange are never held and tick as usual.
        if (!CubeWorld.inRange(y)) {
            return;
        }

        // Only held where the cube it is in or the one below is missing.
        if (world.cubeAtBlock(x, y, z) != null && world.cubeAtBlock(x, y - 1, z) != null) {
            return;
        }

        // An entity carrying a player keeps ticking.
        for (class_1297 passenger : entity.method_5736()) {
            if (passenger instanceof class_1657) {
                return;
            }
        }

        // Only this tick is skipped. The check runs again on the next one, so the entity resumes
        // once both cubes exist.
        ci.cancel();
    }
}
