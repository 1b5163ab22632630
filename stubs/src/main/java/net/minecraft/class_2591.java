// Stand-in for Minecraft's block entity type (intermediary class_2591): a factory and the blocks it fits, registered by id.
package net.minecraft;

import java.util.Set;

public final class class_2591<T extends class_2586> {
    public static final class_2591<class_4482> field_20431 = register("beehive", class_4482::new, class_2246.field_20421);
    public static final class_2591<class_2595> field_11914 = register("chest", class_2595::new, class_2246.field_10034);
    /**
     * This spawner is a Plain entity that saves nothing of its own, unlike Minecraft's spawner
     * block entity, which keeps its spawn data.
     */
    public static final class_2591<class_2586> field_11889 = register("mob_spawner", Plain::new, class_2246.field_10260);

    private final Factory<? extends T> factory;
    private final Set<class_2248> blocks;

    private class_2591(Factory<? extends T> factory, Set<class_2248> blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    private static <T extends class_2586> class_2591<T> register(String id, Factory<? extends T> factory, class_2248... blocks) {
        class_2591<T> type = new class_2591<>(factory, Set.of(blocks));
        class_7923.field_41181.register(class_2960.method_60656(id), type);
        return type;
    }

    public static class_2960 method_11033(class_2591<?> type) {
        return class_7923.field_41181.method_10221(type);
    }

    public boolean method_20526(class_2680 state) {
        return blocks.contains(state.method_26204());
    }

    public T method_11032(class_2338 pos, class_2680 state) {
        return factory.create(this, pos, state);
    }

    /** A block entity with nothing of its own to keep. */
    static final class Plain extends class_2586 {
        Plain(class_2591<?> type, class_2338 pos, class_2680 state) {
            super(type, pos, state);
        }
    }

    @FunctionalInterface
    interface Factory<T extends class_2586> {
        T create(class_2591<?> type, class_2338 pos, class_2680 state);
    }
}
