// Stand-in for Minecraft's data component types (intermediary class_9334): the component keys the mod sets on items.
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = new class_9331<>("custom_data");
    public static final class_9331<class_2561> field_50239 = new class_9331<>("item_name");
    public static final class_9331<class_9290> field_49632 = new class_9331<>("lore");
    public static final class_9331<class_9291> field_49614 = new class_9331<>("lodestone_tracker");

    private class_9334() {
    }
}
