// Placeholder for Minecraft's BlockState (intermediary class_2680), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_2680 {
}
