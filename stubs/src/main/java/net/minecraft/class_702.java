// Stand-in for Minecraft's ParticleManager (intermediary class_702): no particles; drawing does nothing.
package net.minecraft;

public class class_702 {
    public void method_3049(class_765 lightmapTextureManager, class_4184 camera, float tickDelta) {
    }
}
