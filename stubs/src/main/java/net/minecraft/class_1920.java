// Placeholder for Minecraft's BlockRenderView (intermediary class_1920), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public interface class_1920 {
}
