// Stand-in for Minecraft's beehive tree decorator (intermediary class_4659): a chance of a bee nest; its codec writes
// {"probability": p}.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public class class_4659 extends class_4662 {
    /**
     * Any float decodes here, unlike vanilla's codec, which limits probability to the range 0 to
     * 1.
     */
    public static final MapCodec<class_4659> field_24958 = Codec.FLOAT.fieldOf("probability")
            .xmap(class_4659::new, d -> d.probability);

    private final float probability;

    public class_4659(float probability) {
        this.probability = probability;
    }
}
