// Stand-in for Minecraft's amethyst cluster or bud (intermediary class_5542): a block with its state properties.
package net.minecraft;

public class class_5542 extends class_2248 {
    public static final class_2753 field_27087 = class_2753.method_11845("facing", class_2350.values());

    public class_5542(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
