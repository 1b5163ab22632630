// Stand-in for Minecraft's player inventory (intermediary class_1661): 41 stack slots.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    private final class_1799[] slots = new class_1799[41];
    public int field_7545;

    public class_1661() {
        Arrays.fill(slots, class_1799.field_8037);
    }

    public int method_5439() {
        return slots.length;
    }

    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : class_1799.field_8037;
    }

    /** Puts a stack in the first empty main slot (0-35); false when there is none. */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        // Never merges into a partial stack of the same item, which Minecraft's inventory fills
        // first.
        for (int i = 0; i < 36; i++) {
            if (slots[i].method_7960()) {
                slots[i] = stack.method_7972();
                stack.method_7939(0);
                return true;
            }
        }
        return false;
    }

    /** Whether any slot holds a stack that passes (client addition). */
    public boolean method_55753(java.util.function.Predicate<class_1799> test) {
        for (class_1799 stack : slots) {
            if (!stack.method_7960() && test.test(stack)) return true;
        }
        return false;
    }

    public class_1799 method_7391() {
        return slots[field_7545];
    }
}
