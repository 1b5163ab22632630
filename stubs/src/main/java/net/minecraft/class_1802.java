// Stand-in for Minecraft's items (intermediary class_1802): air, the compass and a few plain items, registered under their ids.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = new class_1792("air", class_2246.field_10124);
    public static final class_1792 field_8251 = new class_1792("compass", null);
    public static final class_1792 field_38747 = new class_1792("recovery_compass", null);
    public static final class_1792 field_8477 = new class_1792("diamond", null);
    public static final class_1792 field_8687 = new class_1792("emerald", null);
    public static final class_1792 field_8695 = new class_1792("gold_ingot", null);
    public static final class_1792 field_8620 = new class_1792("iron_ingot", null);

    static {
        // Each block has its item, under the block's id.
        for (class_2960 id : class_7923.field_41175.method_10235()) {
            // Gives every registered block an item; in Minecraft some blocks, such as water, have
            // none.
            if (!class_7923.field_41178.method_10250(id)) {
                new class_1792(id.method_12832(), class_7923.field_41175.method_10223(id));
            }
        }
    }

    private class_1802() {
    }
}
