// Placeholder for Minecraft's BlockEntity (intermediary class_2586), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_2586 {
}
