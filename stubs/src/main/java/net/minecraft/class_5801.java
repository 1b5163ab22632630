// Stand-in for Minecraft's big dripleaf (intermediary class_5801): a block with its state properties, placed where the
// build height and the block there allow.
package net.minecraft;

public class class_5801 extends class_2383 {
    public class_5801(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }

    /** Whether a dripleaf may go at the spot: inside the build height, into air or water (vanilla
     * also into a small dripleaf). */
    private static boolean method_33725(class_5539 world, class_2338 pos, class_2680 state) {
        return !world.method_31606(pos) && method_34270(state);
    }

    private static boolean method_34270(class_2680 state) {
        return state.method_26215() || state.method_27852(class_2246.field_10382);
    }
}
