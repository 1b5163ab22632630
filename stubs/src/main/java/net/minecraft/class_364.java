// Placeholder for Minecraft's Element (intermediary class_364), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public interface class_364 {
}
