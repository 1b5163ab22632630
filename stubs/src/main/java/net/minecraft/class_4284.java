// Stand-in for Minecraft's data fixer kinds (intermediary class_4284): the saved-data kind (no fixing is done).
package net.minecraft;

public enum class_4284 {
    field_19212
}
