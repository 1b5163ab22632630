// Stand-in for Minecraft's structure placement calculator (intermediary class_7869): the seed and the structure sets.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

public class class_7869 {
    private final long seed;
    private final List<class_6880<class_7059>> sets;

    private class_7869(long seed, List<class_6880<class_7059>> sets) {
        this.seed = seed;
        this.sets = sets;
    }

    public static class_7869 method_46703(class_7138 noise, long seed, class_1966 biomes,
            Stream<class_6880<class_7059>> sets) {
        // Keeps every set; the game drops sets none of whose structures can spawn in the biome
        // source's biomes.
        return new class_7869(seed, sets.toList());
    }

    public long method_46705() {
        return seed;
    }

    public List<class_6880<class_7059>> method_46697() {
        return sets;
    }
}
