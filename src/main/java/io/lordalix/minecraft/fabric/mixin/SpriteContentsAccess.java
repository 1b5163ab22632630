/*
 * Generated getter returning class_7764's originalImage field as a class_1011, read by casting to
 * this interface.
 */
package io.lordalix.minecraft.fabric.mixin;

import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7764.class)
public interface SpriteContentsAccess {
    @Accessor("originalImage")
    class_1011 lordalix$originalImage();
}
