// Stand-in for Minecraft's chunk provider for lighting (intermediary class_2823): the world and its chunks' light views.
package net.minecraft;

public interface class_2823 {
    class_8527 method_12246(int x, int z);

    class_1922 method_16399();
}
