// Stand-in for Minecraft's dynamic registries (intermediary class_5455): a map of registries by key; worldgen registries
// start with the vanilla biome keys and give a neutral entry for any noise or density function asked for.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.Optional;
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

        /**
         * Lookups; the density function and noise registries give a neutral entry (a constant 0 function, a one-octave
         * noise) for any key asked for, since the vanilla worldgen data is not rebuilt.
         */
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> class_7871<T> method_46762(class_5321<? extends class_2378<? extends T>> key) {
            class_2370 registry = (class_2370) method_30530(key);
            if ((Object) key == class_7924.field_41240) {
                return k -> Optional.of(registry.register(k.method_29177(), class_6910.constant(0.0)));
            }
            if ((Object) key == class_7924.field_41244) {
                return k -> Optional.of(registry.register(k.method_29177(), new class_5216.class_5487(-7, List.of(1.0))));
            }
            return registry.method_46771();
        }
    }
}
