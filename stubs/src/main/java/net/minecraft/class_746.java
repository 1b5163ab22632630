// Placeholder for Minecraft's ClientPlayerEntity (intermediary class_746), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_746 {
}
