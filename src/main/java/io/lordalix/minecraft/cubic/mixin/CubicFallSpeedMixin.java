package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_2828;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * In a cubic level the movement check in {@code handleMovePlayer} excuses the
 * part of a downward move that falling can explain: up to a fixed drop per
 * packet received since the last check. Only the remaining drop still counts.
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
}
