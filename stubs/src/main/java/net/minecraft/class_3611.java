// Stand-in for Minecraft's fluid (intermediary class_3611): empty, water or lava, with its one state.
package net.minecraft;

public class class_3611 {
    private final String name;
    private final class_3610 state;

    class_3611(String name, boolean still) {
        this.name = name;
        this.state = new class_3610(this, still);
    }

    public class_3610 method_15785() {
        return state;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
