// Stand-in for Minecraft's sculk shrieker (intermediary class_7268): a block with its state properties.
package net.minecraft;

public class class_7268 extends class_2248 {
    public static final class_2746 field_38422 = class_2746.method_11825("can_summon");

    public class_7268(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }
}
