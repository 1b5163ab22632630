// Placeholder for Minecraft's MinecraftClient (intermediary class_310), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_310 {
}
