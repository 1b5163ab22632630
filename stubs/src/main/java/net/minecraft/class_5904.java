// Stand-in for Minecraft's title packet (intermediary class_5904): the title text.
package net.minecraft;

public record class_5904(class_2561 comp_2940) implements class_2596<Object>, class_3244.Shown {
    @Override
    public String shown() {
        return comp_2940.getString().isEmpty() ? null : "[title] " + comp_2940.getString();
    }
}
