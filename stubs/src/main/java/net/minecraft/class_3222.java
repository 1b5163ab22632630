// Placeholder for Minecraft's ServerPlayerEntity (intermediary class_3222), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_3222 {
}
