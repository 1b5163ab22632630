// Stand-in for Minecraft's big dripleaf stem (intermediary class_5802): a block with its state properties.
package net.minecraft;

public class class_5802 extends class_2383 {
    public class_5802(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
