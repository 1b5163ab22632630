// Stand-in for Minecraft's sea pickle (intermediary class_2472): a block with its state properties.
package net.minecraft;

public class class_2472 extends class_2248 {
    public static final class_2758 field_11472 = class_2758.method_11867("pickles", 1, 4);

    public class_2472(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
