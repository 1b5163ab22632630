// Stand-in for Minecraft's bamboo leaves size (intermediary class_2737): none, small, large.
package net.minecraft;

public enum class_2737 implements class_3542 {
    field_12469("none"),
    field_12466("small"),
    field_12468("large");

    private final String name;

    class_2737(String name) {
        this.name = name;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
