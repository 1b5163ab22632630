// Placeholder for Minecraft's CommandRegistryAccess (intermediary class_7157), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public interface class_7157 {
}
