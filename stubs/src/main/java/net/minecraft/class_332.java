// Placeholder for Minecraft's DrawContext (intermediary class_332), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_332 {
}
