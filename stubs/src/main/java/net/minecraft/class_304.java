// Placeholder for Minecraft's KeyBinding (intermediary class_304), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_304 {
}
