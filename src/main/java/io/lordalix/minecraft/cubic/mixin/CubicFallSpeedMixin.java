package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.jet.OceanCurrent;

import net.minecraft.class_2828;
import net.minecraft.class_2833;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In a cubic level the movement check in {@code handleMovePlayer} excuses the
 * part of a downward move that falling can explain: up to a fixed drop per
 * packet received since the last check. Only the remaining drop still counts.
 * A vehicle move that the ocean current could have made is let through, and recorded.
 */
@Mixin(class_3244.class)
abstract class CubicFallSpeedMixin {

    @Unique
    private static final double FALL_PER_PACKET = 3.92;

    @Unique
    private static final int MOST_PACKETS = 20;

    @Shadow
    public class_3222 field_14140;

    @Shadow
    private double field_14146;

    @Shadow
    private int field_14117;

    @Shadow
    private int field_14135;

    /**
     * ordinal 0 picks the first lengthSqr call in handleMovePlayer, so the value is a squared
     * length.
     */
    @ModifyExpressionValue(method = "handleMovePlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/phys/Vec3;lengthSqr()D", ordinal = 0))
    private double lordalix$excuseFalling(double known, @Local(argsOnly = true) class_2828 packet) {
        if (CubicLevel.of(this.field_14140.method_37908()) == null) {
            return known;
        }

        // A positive drop means the packet moves the player down from field_14146.
        double drop = this.field_14146 - packet.method_12268(this.field_14140.method_23318());

        if (drop <= 0.0d) {
            return known; // rising or level: nothing to excuse
        }

        // Example: field_14117 10 and field_14135 8 give 3 packets. The count is at least 1 and at
        // most 20, so at most 78.4 blocks are excused.
        int packets = Math.clamp(this.field_14117 + 1 - this.field_14135, 1, MOST_PACKETS);
        double unexplained = Math.max(0.0d, drop - packets * FALL_PER_PACKET);

        // Swaps drop² for unexplained². Example: a drop of 10 over 2 packets excuses 7.84 and
        // leaves 2.16, lowering the value by 100 - 4.67 = 95.33.
        return known + drop * drop - unexplained * unexplained;
    }

    /** Whether the ocean current could have made the move of the player's vehicle that the packet asks for. */
    @Unique
    private boolean lordalix$currentMove(class_2833 packet) {
        return OceanCurrent.currentMove(this.field_14140.method_5668(), packet.method_12279(), packet.method_12280(),
                packet.method_12276());
    }

    /** A vehicle move the current could have made is not refused as moved too quickly. */
    @ModifyExpressionValue(method = "handleMoveVehicle", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;isSingleplayerOwner()Z"))
    private boolean lordalix$currentNotTooQuick(boolean owner, @Local(argsOnly = true) class_2833 packet) {
        return owner || lordalix$currentMove(packet);
    }

    /**
     * Nor as moved wrongly or into a block: vanilla refuses those only for a vehicle that started free of blocks,
     * so the current's vehicle counts as not free.
     */
    @ModifyExpressionValue(method = "handleMoveVehicle", at = @At(value = "INVOKE", ordinal = 0,
            target = "Lnet/minecraft/server/level/ServerLevel;noCollision(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Z"))
    private boolean lordalix$currentNotWrong(boolean free, @Local(argsOnly = true) class_2833 packet) {
        return free && !lordalix$currentMove(packet);
    }

    /** Each vehicle move taken is recorded with where the vehicle was before it: the first and third double locals. */
    @Inject(method = "handleMoveVehicle", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerChunkCache;move(Lnet/minecraft/server/level/ServerPlayer;)V"))
    private void lordalix$currentStep(class_2833 packet, CallbackInfo info, @Local(ordinal = 0) double fromX,
            @Local(ordinal = 2) double fromZ) {
        OceanCurrent.moved(this.field_14140.method_5668(), fromX, fromZ);
    }
}
