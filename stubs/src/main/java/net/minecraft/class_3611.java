// Placeholder for Minecraft's Fluid (intermediary class_3611), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_3611 {
}
