// Stand-in for Minecraft's jigsaw structure pool (intermediary class_3785): the projection kinds.
package net.minecraft;

public class class_3785 {
    // how a pool's pieces follow the ground (StructurePool.Projection)
    public enum class_3786 {
        field_16687,
        field_16686
    }
}
