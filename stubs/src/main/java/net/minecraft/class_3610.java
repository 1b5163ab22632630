// Placeholder for Minecraft's FluidState (intermediary class_3610), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_3610 {
}
