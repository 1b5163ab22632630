// Placeholder for Minecraft's Screen (intermediary class_437), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_437 {
    protected class_437(class_2561 title) {
    }
}
