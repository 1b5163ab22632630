// Stand-in for Minecraft's loot table keys (intermediary class_39): the spawn bonus chest's table.
package net.minecraft;

public final class class_39 {
    /**
     * Only one of Minecraft's loot table keys.
     */
    public static final class_5321<class_52> field_850 = class_5321.method_29179(
            class_5321.method_29180(class_2960.method_60656("loot_table")), class_2960.method_60656("chests/spawn_bonus_chest"));

    private class_39() {
    }
}
