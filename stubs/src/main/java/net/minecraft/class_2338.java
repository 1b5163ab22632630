// Placeholder for Minecraft's BlockPos (intermediary class_2338), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_2338 {
}
