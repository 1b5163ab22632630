// Stand-in for Minecraft's portal (intermediary class_9797): a block that sends an entity standing in it to another world.
package net.minecraft;

public interface class_9797 {
    /** Where an entity in the portal at that spot goes, or null when nowhere. */
    class_5454 method_60770(class_3218 world, class_1297 entity, class_2338 pos);
}
