// Stand-in for Minecraft's BlockRenderManager (intermediary class_776): a model per block state (no quads, a sprite from the block atlas named after the block); drawing does nothing.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_776 {
    /** The model of each block state; an unset state gets an empty model. */
    public final Map<class_2680, class_1087> models = new ConcurrentHashMap<>();

    /**
     * The game reads the baked block models loaded with resources; this builds a model on first
     * request and keeps it.
     */
    public class_1087 method_3349(class_2680 state) {
        return models.computeIfAbsent(state, key -> {
            class_2960 id = class_7923.field_41175.method_10221(key.method_26204());
            class_1058 sprite = class_310.method_1551().method_1554().method_24153(class_1723.field_21668)
                    .method_4608(class_2960.method_60655(id.method_12836(), "block/" + id.method_12832()));
            return new class_1093(List.of(), Map.of(), sprite);
        });
    }

    public void method_3355(class_2680 state, class_2338 pos, class_1920 world, class_4587 matrices,
            class_4588 vertexConsumer, boolean cull, class_5819 random) {
    }

    public void method_3352(class_2338 pos, class_1920 world, class_4588 vertexConsumer, class_2680 blockState,
            class_3610 fluidState) {
    }
}
