package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.play.EarthCompass;

import org.spongepowered.asm.mixin.Mixin;

/** The item change plays no re-equip animation while the slot is unchanged and {@link EarthCompass#sameFollower}
 * treats both stacks as the same; otherwise the stacks are compared with {@code equals}.
 */
@Mixin(net.minecraft.class_1759.class)
abstract class EarthCompassReequipMixin {
    /**
     * A plain public method with no injector annotation. It takes effect only where a method of
     * this signature is looked up on the class.
     */
    public boolean shouldCauseReequipAnimation(net.minecraft.class_1799 oldStack, net.minecraft.class_1799 newStack, boolean slotChanged) {
        // A slot change always skips the follower check and falls to equals.
        if (!slotChanged && EarthCompass.sameFollower(oldStack, newStack)) return false;
        return !oldStack.equals(newStack);
    }
}
