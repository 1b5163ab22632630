/*
 * Generated getter for the channel field of class_2535, read by casting a class_2535 instance to
 * this interface.
 */
package io.lordalix.minecraft.fabric.mixin;

import io.netty.channel.Channel;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a connection's Netty channel.
 */
@Mixin(class_2535.class)
public interface ConnectionAccess {

    @Accessor("channel")
    Channel lordalix$channel();
}
