// Placeholder for Minecraft's CommandManager (intermediary class_2170), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_2170 {
    /** Which servers a command is registered on. */
    public enum class_5364 {
        field_25419,
        field_25420,
        field_25421
    }
}
