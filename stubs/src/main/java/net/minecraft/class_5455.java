// Stand-in for Minecraft's dynamic registries (intermediary class_5455): a map of registries by key; worldgen registries
// start with the vanilla biome keys and give a neutral entry for any noise or density function asked for.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface class_5455 extends class_7225.class_7874 {
    /** No registries: every registry asked for is empty. */
    class_5455 field_40585 = new Simple(false);

    <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key);

    @Override
    @SuppressWarnings("unchecked")
    default <T> class_7871<T> method_46762(class_5321<? extends class_2378<? extends T>> key) {
        class_2378<T> registry = (class_2378<T>) method_30530(key);
        return registry.method_46771();
    }

    /** A plain set of registries. */
    final class Simple implements class_5455 {
        private final Map<class_5321<?>, class_2370<?>> registries = new ConcurrentHashMap<>();
        private final boolean vanilla;

        /** vanilla: whether the biome registry starts with the vanilla biome keys. */
        public Simple(boolean vanilla) {
            this.vanilla = vanilla;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
            return (class_2378<E>) registries.computeIfAbsent(key, k -> {
                class_2370 registry = new class_2370((class_5321) k);
                if (vanilla && k == class_7924.field_41236) class_1972.fill(registry);
                return registry;
            });
        }
    }
}
