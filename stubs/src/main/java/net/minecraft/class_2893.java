// Stand-in for Minecraft's generation steps (intermediary class_2893): TODO.
package net.minecraft;

public final class class_2893 {

    // a carver step (GenerationStep.Carver)
    public enum class_2894 {
        ;
    }

    // a feature step (GenerationStep.Feature)
    public enum class_2895 {
        ;
    }
}
