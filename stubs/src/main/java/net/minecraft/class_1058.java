// Placeholder for Minecraft's Sprite (intermediary class_1058), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_1058 {
}
