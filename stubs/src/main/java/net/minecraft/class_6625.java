// Stand-in for Minecraft's structure context (intermediary class_6625): the registries and templates a start is read with.
package net.minecraft;

public record class_6625(class_5455 comp_1420, class_3485 comp_1421) {
    public static class_6625 method_38713(class_3218 world) {
        return new class_6625(world.method_30349(), world.method_14183());
    }
}
