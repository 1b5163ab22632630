// Placeholder for Minecraft's ClientPlayNetworkHandler (intermediary class_634), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_634 {
}
