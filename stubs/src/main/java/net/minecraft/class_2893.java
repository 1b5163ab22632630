// Stand-in for Minecraft's generation steps (intermediary class_2893): the carver and feature steps, in order.
package net.minecraft;

public final class class_2893 {
    private class_2893() {
    }

    // a carver step (GenerationStep.Carver)
    public enum class_2894 {
        field_13169,
        field_13166
    }

    // a feature step (GenerationStep.Feature)
    public enum class_2895 {
        field_13174,
        field_13171,
        field_25186,
        field_13172,
        field_13173,
        field_25187,
        field_13176,
        field_13177,
        field_13175,
        field_13178,
        field_13179
    }
}
