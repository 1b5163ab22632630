/*
 * Generated getter for the levelHeightAccessor field of class_3568, read by casting an instance to
 * this interface.
 */
package io.lordalix.minecraft.fabric.axiom.mixin;

import net.minecraft.class_3568;
import net.minecraft.class_5539;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3568.class)
public interface LightEngineAccess {
    @Accessor("levelHeightAccessor")
    class_5539 lordalix$heightAccessor();
}
