// Stand-in for Minecraft's data component type (intermediary class_9331): a named key for an item stack's data.
package net.minecraft;

public final class class_9331<T> {
    private final String name;

    class_9331(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
