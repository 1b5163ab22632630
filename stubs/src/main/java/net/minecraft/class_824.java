// Stand-in for Minecraft's BlockEntityRenderDispatcher (intermediary class_824): renderers by block entity type (none unless added); a render calls the renderer.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_824 {
    /** The renderer of each block entity type. */
    public final Map<class_2591<?>, class_827<?>> renderers = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends class_2586> class_827<E> method_3550(E blockEntity) {
        return (class_827<E>) renderers.get(blockEntity.method_11017());
    }

    public <E extends class_2586> void method_3555(E blockEntity, float tickDelta, class_4587 matrices,
            class_4597 vertexConsumers) {
        class_827<E> renderer = method_3550(blockEntity);
        if (renderer != null) {
            // A fixed light value; the game reads the light at the block entity's position
            // instead.
            renderer.method_3569(blockEntity, tickDelta, matrices, vertexConsumers, 0xF000F0, 0xA0000);
        }
    }
}
