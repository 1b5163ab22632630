// Stand-in for Minecraft's mob category (intermediary class_1311): monsters, creatures and the rest.
package net.minecraft;

public enum class_1311 {
    field_6302("monster"),
    field_6294("creature"),
    field_17715("misc");

    private final String name;

    class_1311(String name) {
        this.name = name;
    }
}
