/*
 * Exposes the private chunk field of class_2902 through a generated getter that callers reach by
 * casting to this interface.
 */
package io.lordalix.minecraft.fabric.axiom.mixin;

import net.minecraft.class_2791;
import net.minecraft.class_2902;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2902.class)
public interface HeightmapAccess {
    @Accessor("chunk")
    class_2791 lordalix$chunk();
}
