// Stand-in for Minecraft's structure (intermediary class_3195): its biomes, step and terrain adaptation; vanilla structure
// generation is not rebuilt, so starting one gives the empty start.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.function.Predicate;

public abstract class class_3195 {
    /** Vanilla structure configs are not rebuilt: writing or reading one fails. */
    public static final Codec<class_3195> field_37744 = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(class_3195 input, DynamicOps<T> ops, T prefix) {
            return DataResult.error(() -> "Structure configs are not written by the stand-in: " + input);
        }

        @Override
        public <T> DataResult<Pair<class_3195, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Structure configs are not read by the stand-in");
        }
    };

    private final class_6885<class_1959> biomes;
    private final class_2893.class_2895 step;
    private final class_5847 adaptation;

    protected class_3195(class_6885<class_1959> biomes, class_2893.class_2895 step, class_5847 adaptation) {
        this.biomes = biomes;
        this.step = step;
        this.adaptation = adaptation;
    }

    public class_6885<class_1959> method_41607() {
        return biomes;
    }

    public class_2893.class_2895 method_41616() {
        return step;
    }

    public class_5847 method_42701() {
        return adaptation;
    }

    public class_3449 method_41614(class_5455 registries, class_2794 generator, class_1966 biomeSource, class_7138 noise,
            class_3485 templates, long seed, class_1923 chunk, int references, class_5539 world,
            Predicate<class_6880<class_1959>> validBiome) {
        // This stub always gives the empty start, so no structure is ever placed, where the game
        // builds the pieces once its position search and biome test pass.
        return class_3449.field_16713;
    }
}
