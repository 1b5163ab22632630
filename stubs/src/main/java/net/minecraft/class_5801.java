// Stand-in for Minecraft's big dripleaf (intermediary class_5801): a block with its state properties.
package net.minecraft;

public class class_5801 extends class_2383 {
    public class_5801(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
