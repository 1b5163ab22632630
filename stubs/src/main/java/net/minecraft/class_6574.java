// Stand-in for Minecraft's random splitter (intermediary class_6574): makes randoms for positions and names from one seed.
package net.minecraft;

public interface class_6574 {
    class_5819 method_38418(int x, int y, int z);

    class_5819 method_38419(long seed);

    /**
     * Hashes the name with String.hashCode; the game's splitters hash it with MD5, so randoms made
     * from a name differ from the game's.
     */
    default class_5819 method_38995(String name) {
        return method_38419(name.hashCode());
    }

    /** A splitter seeded with one long. */
    record Seeded(long seed) implements class_6574 {
        @Override
        public class_5819 method_38418(int x, int y, int z) {
            long h = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
            h = h * h * 42317861L + h * 11L;
            return new class_6677((h >> 16) ^ seed);
        }

        @Override
        public class_5819 method_38419(long other) {
            return new class_6677(other ^ seed);
        }
    }
}
