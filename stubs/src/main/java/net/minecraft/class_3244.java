// Placeholder for Minecraft's ServerPlayNetworkHandler (intermediary class_3244), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_3244 {
}
