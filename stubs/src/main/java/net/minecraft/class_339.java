// Placeholder for Minecraft's ClickableWidget (intermediary class_339), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public abstract class class_339 implements class_364 {
}
