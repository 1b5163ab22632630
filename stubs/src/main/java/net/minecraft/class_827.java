// Stand-in for Minecraft's BlockEntityRenderer (intermediary class_827): draws a block entity.
package net.minecraft;

public interface class_827<T extends class_2586> {
    void method_3569(T entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light,
            int overlay);

    default boolean method_3563(T entity) {
        return false;
    }
}
