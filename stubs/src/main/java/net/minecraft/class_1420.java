// Stand-in for Minecraft's bat (intermediary class_1420): a mob.
package net.minecraft;

/**
 * Extends the mob class directly; Minecraft's bat sits under an ambient-creature class.
 */
public class class_1420 extends class_1308 {
    public class_1420(class_1299<? extends class_1420> type, class_1937 world) {
        super(type, world);
    }
}
