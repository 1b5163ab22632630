/*
 * Reads the GUI's current overlay message text and its remaining display time.
 */
package io.lordalix.minecraft.cubic.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(net.minecraft.class_329.class)
public interface GuiOverlayAccess {
    @Accessor("overlayMessageString") net.minecraft.class_2561 lordalix$overlay();
    @Accessor("overlayMessageTime") int lordalix$overlayTime();
}
