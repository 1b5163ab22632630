// Stand-in for Minecraft's chunk ticket type (intermediary class_3230): a name, an order and an expiry.
package net.minecraft;

import java.util.Comparator;

public class class_3230<T> {
    private final String name;
    private final Comparator<T> order;
    private final long expiryTicks;

    private class_3230(String name, Comparator<T> order, long expiryTicks) {
        this.name = name;
        this.order = order;
        this.expiryTicks = expiryTicks;
    }

    public static <T> class_3230<T> method_20628(String name, Comparator<T> order, int expiryTicks) {
        return new class_3230<>(name, order, expiryTicks);
    }

    @Override
    public String toString() {
        return name;
    }
}
