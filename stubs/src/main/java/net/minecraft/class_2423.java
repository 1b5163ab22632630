// Stand-in for Minecraft's nether portal block (intermediary class_2423): a block with its state properties.
package net.minecraft;

public class class_2423 extends class_2248 {
    public static final class_2754<class_2350.class_2351> field_11310 = class_2754.method_11849("axis", class_2350.class_2351.class,
            class_2350.class_2351.field_11048, class_2350.class_2351.field_11051);

    public class_2423(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
