// Stand-in for Minecraft's a jigsaw structure pool (intermediary class_3785): TODO.
package net.minecraft;

public class class_3785 {

    // how a pool's pieces follow the ground (StructurePool.Projection)
    public enum class_3786 {
        ;
    }
}
