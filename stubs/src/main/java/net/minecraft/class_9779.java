// Placeholder for Minecraft's RenderTickCounter (intermediary class_9779), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public interface class_9779 {
}
