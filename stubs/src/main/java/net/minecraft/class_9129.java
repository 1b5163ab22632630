// Placeholder for Minecraft's RegistryByteBuf (intermediary class_9129), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_9129 {
}
