// Stand-in for Minecraft's villager (intermediary class_1646): a mob with a brain of remembered places.
package net.minecraft;

/**
 * Extends the mob class directly; Minecraft's villager extends the merchant class.
 */
public class class_1646 extends class_1308 {
    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world);
    }

    private final class_4095<class_1646> brain = new class_4095<>();

    public class_4095<class_1646> method_18868() {
        return brain;
    }
}
