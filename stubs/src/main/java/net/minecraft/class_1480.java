// Stand-in for Minecraft's water creature (intermediary class_1480): a mob.
package net.minecraft;

/**
 * Extends the mob class directly; Minecraft's water creature extends the pathfinding mob class.
 */
public abstract class class_1480 extends class_1308 {
    public class_1480(class_1299<? extends class_1480> type, class_1937 world) {
        super(type, world);
    }
}
