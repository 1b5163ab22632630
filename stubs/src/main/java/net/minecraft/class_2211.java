// Stand-in for Minecraft's bamboo (intermediary class_2211): a block with its state properties.
package net.minecraft;

public class class_2211 extends class_2248 {
    public static final class_2758 field_9914 = class_2758.method_11867("age", 0, 1);
    public static final class_2754<class_2737> field_9917 = class_2754.method_11850("leaves", class_2737.class);

    public class_2211(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
