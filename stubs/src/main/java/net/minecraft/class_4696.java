// Stand-in for Minecraft's RenderLayers (intermediary class_4696): the layer of a block (solid unless set) or fluid (water translucent).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_4696 {
    /** The layer of each block drawn outside the solid layer (vanilla keeps the same kind of map). */
    public static final Map<class_2248, class_1921> BLOCKS = new ConcurrentHashMap<>();

    private class_4696() {
    }

    public static class_1921 method_23679(class_2680 state) {
        return BLOCKS.getOrDefault(state.method_26204(), class_1921.method_23577());
    }

    public static class_1921 method_23680(class_3610 state) {
        return state.method_15767(class_3486.field_15517) ? class_1921.method_23583() : class_1921.method_23577();
    }
}
