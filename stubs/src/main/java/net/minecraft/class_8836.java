// Stand-in for Minecraft's vehicle entity (intermediary class_8836): an entity that can be ridden and broken (boats, minecarts).
package net.minecraft;

public abstract class class_8836 extends class_1297 {
    protected class_8836(class_1299<?> type, class_1937 world) {
        super(type, world);
    }
}
