// Stand-in for Minecraft's SimpleOption (intermediary class_7172): one option value, kept.
package net.minecraft;

public final class class_7172<T> {
    private T value;

    public class_7172(T value) {
        this.value = value;
    }

    public T method_41753() {
        return value;
    }

    /**
     * Stores any value as given; the game's setter also validates it and runs the option's change
     * callback.
     */
    public void method_41748(T value) {
        this.value = value;
    }
}
