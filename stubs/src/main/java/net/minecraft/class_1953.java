// Stand-in for Minecraft's scheduled tick priority (intermediary class_1953): the priorities.
package net.minecraft;

/**
 * Bare constants, without the integer value vanilla gives each priority.
 */
public enum class_1953 {
    field_9315,
    field_9313,
    field_9310,
    field_9314,
    field_9309,
    field_9311,
    field_9316
}
