// Stand-in for Minecraft's static registries (intermediary class_7923): the block, item, block entity type and feature registries.
package net.minecraft;

public final class class_7923 {
    public static final class_2370<class_2248> field_41175 = new class_2370<>(
            class_5321.method_29180(class_2960.method_60656("block")), class_2960.method_60656("air"));
    public static final class_2370<class_1792> field_41178 = new class_2370<>(
            class_5321.method_29180(class_2960.method_60656("item")), class_2960.method_60656("air"));
    public static final class_2370<class_2591<?>> field_41181 = new class_2370<>(
            class_5321.method_29180(class_2960.method_60656("block_entity_type")));
    public static final class_2370<class_3031<?>> field_41144 = new class_2370<>(
            class_5321.method_29180(class_2960.method_60656("worldgen/feature")));

    private class_7923() {
    }
}
