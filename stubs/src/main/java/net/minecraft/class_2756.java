// Stand-in for Minecraft's lower or upper half of a tall block (intermediary class_2756): two named halves.
package net.minecraft;

public enum class_2756 implements class_3542 {
    field_12609("lower"),
    field_12607("upper");

    private final String name;

    class_2756(String name) {
        this.name = name;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
