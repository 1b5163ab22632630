// Stand-in for Minecraft's mangrove roots (intermediary class_7116): a block with its state properties.
package net.minecraft;

public class class_7116 extends class_2248 {
    public class_7116(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
