// Stand-in for Minecraft's structure placement (intermediary class_6874): whether a structure set may start in a chunk.
package net.minecraft;

public abstract class class_6874 {
    public abstract boolean method_41639(class_7869 calculator, int chunkX, int chunkZ);
}
