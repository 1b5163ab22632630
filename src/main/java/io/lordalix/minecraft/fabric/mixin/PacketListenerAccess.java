/*
 * Generated getter for class_8609's connection field, read by casting a class_8609 instance to
 * this interface.
 */
package io.lordalix.minecraft.fabric.mixin;

import net.minecraft.class_2535;
import net.minecraft.class_8609;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the connection behind a packet listener.
 */
@Mixin(class_8609.class)
public interface PacketListenerAccess {

    @Accessor("connection")
    class_2535 lordalix$connection();
}
