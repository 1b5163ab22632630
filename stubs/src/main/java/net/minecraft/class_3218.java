// Placeholder for Minecraft's ServerWorld (intermediary class_3218), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_3218 {
}
