// Placeholder for Minecraft's MutableText (intermediary class_5250), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final String text;

    class_5250(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }
}
