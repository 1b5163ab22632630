// Stand-in for Minecraft's FogShape (intermediary class_6854): sphere or cylinder, with its shader id.
package net.minecraft;

public enum class_6854 {
    field_36350(0),
    field_36351(1);

    private final int id;

    class_6854(int id) {
        this.id = id;
    }

    public int method_40036() {
        return id;
    }
}
