// Placeholder for Minecraft's ServerCommandSource (intermediary class_2168), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_2168 {
}
