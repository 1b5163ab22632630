// Stand-in for Minecraft's chunk generator (intermediary class_2794): a biome source and the generation steps a subclass
// does; vanilla generation is not rebuilt.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class class_2794 {
    protected final class_1966 field_12761;

    protected class_2794(class_1966 biomeSource) {
        this.field_12761 = biomeSource;
    }

    public class_1966 method_12098() {
        return field_12761;
    }

    protected abstract MapCodec<? extends class_2794> method_28506();

    public abstract void method_12108(class_3233 region, long seed, class_7138 noise, class_4543 biomes,
            class_5138 structures, class_2791 chunk, class_2893.class_2894 step);

    public abstract void method_12110(class_3233 region, class_5138 structures, class_7138 noise, class_2791 chunk);

    public abstract void method_12107(class_3233 region);

    public abstract void method_40450(List<String> info, class_7138 noise, class_2338 pos);

    public abstract CompletableFuture<class_2791> method_12088(class_6748 blender, class_7138 noise,
            class_5138 structures, class_2791 chunk);

    public abstract int method_16398();

    public abstract int method_33730();

    public abstract int method_12104();

    public abstract int method_16397(int x, int z, class_2902.class_2903 type, class_5539 world, class_7138 noise);

    public abstract class_4966 method_26261(int x, int z, class_5539 world, class_7138 noise);

    /** The nearest of the structures near the origin: vanilla structure placement is not rebuilt, so none is found. */
    public Pair<class_2338, class_6880<class_3195>> method_12103(class_3218 world, class_6885<class_3195> structures,
            class_2338 origin, int radius, boolean skipKnown) {
        return null;
    }
}
