// Stand-in for Minecraft's snowy-topped block (intermediary class_2493): a block with its state properties.
package net.minecraft;

public class class_2493 extends class_2248 {
    public static final class_2746 field_11522 = class_2746.method_11825("snowy");

    public class_2493(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
