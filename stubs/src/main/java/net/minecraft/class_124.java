// Stand-in for Minecraft's text colours and formats (intermediary class_124): each with its code character and name.
package net.minecraft;

public enum class_124 {
    field_1074("black", '0', true),
    field_1058("dark_blue", '1', true),
    field_1077("dark_green", '2', true),
    field_1062("dark_aqua", '3', true),
    field_1079("dark_red", '4', true),
    field_1064("dark_purple", '5', true),
    field_1065("gold", '6', true),
    field_1080("gray", '7', true),
    field_1063("dark_gray", '8', true),
    field_1078("blue", '9', true),
    field_1060("green", 'a', true),
    field_1075("aqua", 'b', true),
    field_1061("red", 'c', true),
    field_1076("light_purple", 'd', true),
    field_1054("yellow", 'e', true),
    field_1068("white", 'f', true),
    field_1051("obfuscated", 'k', false),
    field_1067("bold", 'l', false),
    field_1055("strikethrough", 'm', false),
    field_1073("underline", 'n', false),
    field_1056("italic", 'o', false),
    field_1070("reset", 'r', false);

    /**
     * Unlike Minecraft's Formatting, the entries here carry no colour index or RGB value, only
     * name, code and colour flag.
     */
    private final String id;
    private final char code;
    private final boolean color;

    class_124(String id, char code, boolean color) {
        this.id = id;
        this.code = code;
        this.color = color;
    }

    public boolean method_543() {
        return color;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
