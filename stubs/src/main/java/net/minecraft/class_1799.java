// Stand-in for Minecraft's item stack (intermediary class_1799): an item, a count and data components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_7960() {
        return item == null || item == class_1802.field_8162 || count <= 0;
    }

    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int count) {
        this.count = count;
    }

    /** Takes up to n off this stack into a new stack. */
    public class_1799 method_7971(int n) {
        int taken = Math.min(n, count);
        class_1799 split = method_46651(taken);
        count -= taken;
        return split;
    }

    public class_1799 method_46651(int count) {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public class_1799 method_7972() {
        return method_46651(count);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        // Looks only at components set on this stack; Minecraft's stack also answers from the
        // item's default components, as does its contains check.
        return (T) components.get(type);
    }

    public <T> T method_57379(class_9331<? super T> type, T value) {
        if (this == field_8037) return null;
        @SuppressWarnings("unchecked")
        T old = (T) components.put(type, value);
        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57381(class_9331<? extends T> type) {
        return (T) components.remove(type);
    }

    /** The item name component if set, else the item's own name. */
    public class_2561 method_7964() {
        Object named = components.get(class_9334.field_50239);
        return named instanceof class_2561 text ? text : method_7909().method_7848();
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }

    public boolean method_57826(class_9331<?> type) {
        return components.containsKey(type);
    }
}
