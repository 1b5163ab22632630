// Stand-in for Minecraft's bee nest (intermediary class_4481): a block with its state properties.
package net.minecraft;

public class class_4481 extends class_2248 implements class_2343 {
    public static final class_2753 field_20419 = class_2753.method_11845("facing", class_2350.field_11043, class_2350.field_11035,
            class_2350.field_11039, class_2350.field_11034);

    public class_4481(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return class_2591.field_20431.method_11032(pos, state);
    }
}
