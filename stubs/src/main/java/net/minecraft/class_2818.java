// Stand-in for Minecraft's a loaded chunk (intermediary class_2818): TODO.
package net.minecraft;

public class class_2818 extends class_2791 {

    // how a block entity is looked up (WorldChunk.CreationType)
    public enum class_2819 {
        ;
    }
}
