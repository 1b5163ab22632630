// Stand-in for Minecraft's small dripleaf (intermediary class_5808): a block with its state properties.
package net.minecraft;

public class class_5808 extends class_2320 {
    public static final class_2753 field_29563 = class_2383.field_11177;

    public class_5808(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
