// Stand-in for Minecraft's block that makes a block entity (intermediary class_2343): creates the entity for a spot.
package net.minecraft;

public interface class_2343 {
    class_2586 method_10123(class_2338 pos, class_2680 state);
}
