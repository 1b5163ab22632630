// Stand-in for Minecraft's spawn reason (intermediary class_3730): why a mob appears.
package net.minecraft;

/**
 * Four reasons only; Minecraft's has many more.
 */
public enum class_3730 {
    field_16459,
    field_16472,
    field_16471,
    field_16469
}
