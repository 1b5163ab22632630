// Placeholder for Minecraft's PacketCodec (intermediary class_9139), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public interface class_9139<B, V> {
}
