// Stand-in for Minecraft's block view with light (intermediary class_1920): plain shading and a light engine.
package net.minecraft;

public interface class_1920 extends class_1922 {
    /**
     * Full brightness for every face; Minecraft shades faces by direction.
     */
    default float method_24852(class_2350 direction, boolean shade) {
        return 1.0F;
    }

    class_3568 method_22336();

    /** A biome colour at a position; worlds with biomes override it (client addition). */
    default int method_23752(class_2338 pos, class_6539 resolver) {
        return -1;
    }

    /** Light of a type: block light from the block; sky light full, or none in a world where a block is above. */
    default int method_8314(class_1944 type, class_2338 pos) {
        if (type == class_1944.field_9282) return method_8320(pos).method_26213();
        return this instanceof class_4538 world && pos.method_10264() < world.method_8624(class_2902.class_2903.field_13197,
                pos.method_10263(), pos.method_10260()) ? 0 : 15;
    }

    /** The brighter of sky light less the darkness and block light (client addition). */
    default int method_22335(class_2338 pos, int ambientDarkness) {
        return Math.max(method_8314(class_1944.field_9284, pos) - ambientDarkness,
                method_8314(class_1944.field_9282, pos));
    }
}
