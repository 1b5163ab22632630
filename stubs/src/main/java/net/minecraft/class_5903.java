// Stand-in for Minecraft's subtitle packet (intermediary class_5903): the subtitle text.
package net.minecraft;

public record class_5903(class_2561 comp_2939) implements class_2596<Object>, class_3244.Shown {
    @Override
    public String shown() {
        return comp_2939.getString().isEmpty() ? null : "[subtitle] " + comp_2939.getString();
    }
}
