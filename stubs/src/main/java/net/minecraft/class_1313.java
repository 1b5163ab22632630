// Stand-in for Minecraft's mover type (intermediary class_1313): what moves an entity (the entity itself, or a player's packet).
package net.minecraft;

public enum class_1313 {
    field_6308,
    field_6305
}
