// Stand-in for Minecraft's mangrove leaves (intermediary class_2381): a block with its state properties.
package net.minecraft;

/**
 * Unlike Minecraft's mangrove leaves, this stub is not fertilizable, so bone meal grows no
 * propagule below it.
 */
public class class_2381 extends class_2397 {
    public class_2381(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
