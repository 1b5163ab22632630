// Stand-in for Minecraft's concentric rings placement (intermediary class_6871): ring positions are vanilla logic, none here.
package net.minecraft;

public class class_6871 extends class_6874 {
    @Override
    public boolean method_41639(class_7869 calculator, int chunkX, int chunkZ) {
        return false;
    }
}
