// Stand-in for Minecraft's pink petals (intermediary class_8169): a block with its state properties.
package net.minecraft;

public class class_8169 extends class_2248 {
    public static final class_2753 field_42764 = class_2383.field_11177;
    public static final class_2758 field_42765 = class_2758.method_11867("flower_amount", 1, 4);

    public class_8169(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
