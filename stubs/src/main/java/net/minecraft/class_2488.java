// Stand-in for Minecraft's snow layer block (intermediary class_2488): a block with its state properties.
package net.minecraft;

public class class_2488 extends class_2248 {
    public static final class_2758 field_11518 = class_2758.method_11867("layers", 1, 8);

    public class_2488(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
