// Stand-in for Minecraft's feature flags (intermediary class_7701): the vanilla set.
package net.minecraft;

public final class class_7701 {
    public static final class_7699 field_40182 = class_7699.VANILLA;

    private class_7701() {
    }
}
