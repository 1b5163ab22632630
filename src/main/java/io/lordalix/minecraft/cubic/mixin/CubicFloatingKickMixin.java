package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In cube worlds, keeps the flying kick from counting a player as floating while the cubes around him
 * have not been sent yet, and stops counting him as floating once he is actually falling.
 */
@Mixin(class_3244.class)
abstract class CubicFloatingKickMixin {

    @Shadow public class_3222 field_14140;
    @Shadow private boolean field_14131;
    /** The player's Y at the previous tick, to notice a fall. */
    @Unique private double lordalix$lastY = Double.NaN;

    /** Until the cubes at the entity's feet and two blocks below have been sent, it is not floating. */
    @Inject(method = "noBlocksAround", at = @At("HEAD"), cancellable = true)
    private void lordalix$waitingForCubes(final class_1297 entity, final CallbackInfoReturnable<Boolean> result) {
        // Vanilla's check runs untouched unless the level is a server cube world. The pattern
        // match also binds cubes for the two lookups below.
        if (!(CubicLevel.of(entity.method_37908()) instanceof final ServerCubeWorld cubes)) return;
        final int x = entity.method_31477();
        final int y = entity.method_31478();
        final int z = entity.method_31479();
        // A false result tells the kick check that the entity is not floating. If either cube has
        // not yet been sent to field_14140, the answer is false. The spot two blocks down can lie
        // in a different cube from the feet.
        if (!cubes.sentTo(field_14140, x, y, z) || !cubes.sentTo(field_14140, x, y - 2, z)) result.setReturnValue(false);
    }

    /** A player who is descending in a cube world is not floating. */
    @Inject(method = "tick", at = @At("HEAD"))
    private void lordalix$falling(final CallbackInfo info) {
        final double y = field_14140.method_23318();
        // lordalix$lastY starts as NaN. Comparing with NaN is always false, so the first tick
        // never clears field_14131.
        final double last = lordalix$lastY;
        // This is stored every tick, even outside cube worlds, so the next comparison always uses
        // the previous tick's Y.
        lordalix$lastY = y;
        // Only a drop of more than 0.05 counts as falling, e.g. 70.00 to 69.90.
        if (y < last - 0.05 && CubicLevel.of(field_14140.method_37908()) != null) field_14131 = false;
    }
}
