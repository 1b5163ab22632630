// Stand-in for Minecraft's fire block base (intermediary class_4770): fire, and whether fire may light a portal in a world.
package net.minecraft;

public abstract class class_4770 extends class_2248 {
    protected class_4770(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }

    /** Portals light in the overworld and the nether. */
    private static boolean method_30366(class_1937 world) {
        return world.method_27983() == class_1937.field_25179 || world.method_27983() == class_1937.field_25180;
    }
}
