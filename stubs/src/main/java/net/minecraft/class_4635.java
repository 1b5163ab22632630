// Stand-in for Minecraft's huge mushroom configuration (intermediary class_4635): how wide the cap grows.
package net.minecraft;

public class class_4635 implements class_3037 {
    public final int foliageRadius;

    public class_4635(int foliageRadius) {
        this.foliageRadius = foliageRadius;
    }
}
