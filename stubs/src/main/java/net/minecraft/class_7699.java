// Stand-in for Minecraft's feature flag set (intermediary class_7699): the vanilla flags, all on.
package net.minecraft;

public final class class_7699 {
    static final class_7699 VANILLA = new class_7699();
}
