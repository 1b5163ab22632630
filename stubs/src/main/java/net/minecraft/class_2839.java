// Stand-in for Minecraft's chunk being generated (intermediary class_2839): a chunk outside any world.
package net.minecraft;

public class class_2839 extends class_2791 {
    public class_2839(class_1923 pos, class_2843 upgrade, class_5539 heights, class_2378<class_1959> biomes, Object blending) {
        // The upgrade data and blending arguments are ignored in this stub; Minecraft's ProtoChunk
        // keeps both.
        super(pos, heights, biomes);
    }
}
