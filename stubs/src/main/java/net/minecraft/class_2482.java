// Stand-in for Minecraft's slab (intermediary class_2482): a block with its state properties.
package net.minecraft;

public class class_2482 extends class_2248 {
    public class_2482(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
