// Stand-in for Minecraft's mover type (intermediary class_1313): what moves an entity (only the entity itself is used here).
package net.minecraft;

public enum class_1313 {
    field_6308
}
