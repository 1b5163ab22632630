// Stand-in for Minecraft's BlockRenderType (intermediary class_2464): invisible, animated block entity, or model.
package net.minecraft;

public enum class_2464 {
    field_11455,
    field_11456,
    field_11458
}
