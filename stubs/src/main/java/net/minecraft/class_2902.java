// Stand-in for Minecraft's column height map (intermediary class_2902): the kinds, each with the blocks it counts.
package net.minecraft;

import java.util.function.Predicate;

public class class_2902 {
    private final class_2791 field_13191;
    private final class_2903 type;

    public class_2902(class_2791 chunk, class_2903 type) {
        this.field_13191 = chunk;
        this.type = type;
    }

    public class_2902(class_2903 type) {
        this(null, type);
    }

    /** Would track the top of a column: the stand-in keeps no height map, so no change is reported. */
    public boolean method_12597(int x, int y, int z, class_2680 state) {
        return false;
    }

    // a height map kind (Heightmap.Type)
    public enum class_2903 {
        field_13194(s -> !s.method_26215()),
        field_13202(s -> !s.method_26215()),
        field_13195(class_2680::method_51367),
        field_13200(class_2680::method_51367),
        field_13197(s -> s.method_51367() || !s.method_26227().method_15769()),
        field_13203(s -> (s.method_51367() || !s.method_26227().method_15769())
                && s.method_26204().kind() != class_2248.Kind.LEAVES);

        private final Predicate<class_2680> counts;

        class_2903(Predicate<class_2680> counts) {
            this.counts = counts;
        }

        public Predicate<class_2680> method_16402() {
            return counts;
        }
    }
}
