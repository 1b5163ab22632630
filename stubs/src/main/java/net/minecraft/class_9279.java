// Stand-in for Minecraft's custom item NBT (intermediary class_9279): an NBT compound kept as a copy.
package net.minecraft;

import java.util.function.Consumer;

public final class class_9279 {

    private final class_2487 nbt;

    private class_9279(class_2487 nbt) {
        this.nbt = nbt;
    }

    /** Changes a stack's custom NBT through a copy; an empty result removes the component. */
    public static void method_57452(class_9331<class_9279> type, class_1799 stack, Consumer<class_2487> change) {
        class_9279 old = stack.method_57824(type);
        class_2487 copy = old == null ? new class_2487() : old.method_57461();
        change.accept(copy);
        if (copy.method_33133()) stack.method_57381(type);
        else stack.method_57379(type, new class_9279(copy));
    }

    public class_2487 method_57461() {
        return nbt.method_10553();
    }

    public boolean method_57450(String key) {
        return nbt.method_10545(key);
    }

    @Override
    public String toString() {
        return nbt.toString();
    }
}
