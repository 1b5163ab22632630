// Stand-in for Minecraft's lootable container (intermediary class_8934): sets the loot table of the container at a spot.
package net.minecraft;

public interface class_8934 {
    void method_11285(class_5321<class_52> lootTable, long seed);

    static void method_54868(class_1922 world, class_5819 random, class_2338 pos, class_5321<class_52> lootTable) {
        if (world.method_8321(pos) instanceof class_8934 container) {
            container.method_11285(lootTable, random.method_43055());
        }
    }
}
