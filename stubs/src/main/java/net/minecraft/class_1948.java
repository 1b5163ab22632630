// Stand-in for Minecraft's natural mob spawning (intermediary class_1948): picks a spot in a chunk for a category; vanilla
// spawn lists are not rebuilt, so no mob is chosen there and nothing spawns.
package net.minecraft;

public final class class_1948 {
    private class_1948() {
    }

    /**
     * Empty: nothing spawns when a chunk is populated, where vanilla places the biome's creatures
     * there.
     */
    public static void method_8661(class_5425 world, class_6880<class_1959> biome, class_1923 chunk, class_5819 random) {
    }

    /** Tries a category at a random spot of the chunk, between the bottom and the column's top. */
    private static void method_8663(class_1311 category, class_3218 world, class_2818 chunk, class_5261 filter,
            class_5259 callback) {
        class_2338 pos = method_8657(world, chunk);
        if (pos.method_10264() >= world.method_31607() + 1) {
            method_24930(category, world, chunk, pos, filter, callback);
        }
    }

    /** A random spot of the chunk below the top of its column. */
    private static class_2338 method_8657(class_1937 world, class_2818 chunk) {
        class_1923 at = chunk.method_12004();
        int x = at.method_8326() + world.field_9229.method_43048(16);
        int z = at.method_8328() + world.field_9229.method_43048(16);
        int top = world.method_8624(class_2902.class_2903.field_13194, x, z) + 1;
        // Y runs from the bottom to top minus one, where vanilla also allows top itself.
        int y = world.field_9229.method_43048(Math.max(1, top - world.method_31607())) + world.method_31607();
        return new class_2338(x, y, z);
    }

    /** Tries a category at the spot: no spawn entries are kept, so no mob is made. */
    public static void method_24930(class_1311 category, class_3218 world, class_2791 chunk, class_2338 pos,
            class_5261 filter, class_5259 callback) {
    }

    // whether a mob may spawn at a spot (SpawnHelper.Checker)
    @FunctionalInterface
    public interface class_5261 {
        boolean test(class_1299<?> type, class_2338 pos, class_2791 chunk);
    }

    // what runs after a mob spawns (SpawnHelper.Runner)
    @FunctionalInterface
    public interface class_5259 {
        void run(class_1308 mob, class_2791 chunk);
    }
}
