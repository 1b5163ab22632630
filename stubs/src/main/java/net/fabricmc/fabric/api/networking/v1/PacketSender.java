// Stand-in for Fabric API's networking (not served by any registry): sends payloads back the way a payload came.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_8710;

/** Sends payloads to the other side of one connection. */
@FunctionalInterface
public interface PacketSender {

    void sendPacket(class_8710 payload);
}
