// Placeholder for Minecraft's CommandSource (intermediary class_2172), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public interface class_2172 {
}
