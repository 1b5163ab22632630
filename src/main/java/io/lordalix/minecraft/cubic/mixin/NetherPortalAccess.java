package io.lordalix.minecraft.cubic.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Calls the portal block's static transition builder for a found exit portal.
 */
@Mixin(net.minecraft.class_2423.class)
public interface NetherPortalAccess {
    /**
     * The body never runs once the invoker is applied; Mixin swaps it for a call to the static
     * portal method.
     */
    @Invoker("getDimensionTransitionFromExit")
    static net.minecraft.class_5454 lordalix$exit(net.minecraft.class_1297 entity, net.minecraft.class_2338 pos,
            net.minecraft.class_5459.class_5460 exitPortal, net.minecraft.class_3218 level,
            net.minecraft.class_5454.class_9823 exitVisualization) { throw new AssertionError(); }
}
