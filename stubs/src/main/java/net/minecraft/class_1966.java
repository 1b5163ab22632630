// Stand-in for Minecraft's biome source (intermediary class_1966): the biome at a quarter cell and the biomes it may give.
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class class_1966 {
    protected abstract MapCodec<? extends class_1966> method_28442();

    protected abstract Stream<class_6880<class_1959>> method_49494();

    public abstract class_6880<class_1959> method_38109(int qx, int qy, int qz, class_6544.class_6552 sampler);

}
