// Placeholder for Minecraft's Entity (intermediary class_1297), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_1297 {
}
