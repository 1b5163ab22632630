// Stand-in for Minecraft's biome source (intermediary class_1966): the biome at a quarter cell.
package net.minecraft;

public abstract class class_1966 {
    public abstract class_6880<class_1959> method_38109(int qx, int qy, int qz, class_6544.class_6552 sampler);
}
