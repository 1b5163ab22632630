// Stand-in for Minecraft's block view with light (intermediary class_1920): plain shading and a light engine.
package net.minecraft;

public interface class_1920 extends class_1922 {
    default float method_24852(class_2350 direction, boolean shade) {
        return 1.0F;
    }

    class_3568 method_22336();
}
