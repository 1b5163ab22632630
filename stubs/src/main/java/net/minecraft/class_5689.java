// Stand-in for Minecraft's pointed dripstone (intermediary class_5689): a block with its state properties.
package net.minecraft;

public class class_5689 extends class_2248 {
    public static final class_2753 field_28050 = class_2753.method_11845("vertical_direction", class_2350.field_11036,
            class_2350.field_11033);
    public static final class_2754<class_5691> field_28051 = class_2754.method_11850("thickness", class_5691.class);

    public class_5689(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
