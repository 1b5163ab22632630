// Stand-in for Minecraft's world border (intermediary class_2784): a centre and a size.
package net.minecraft;

public class class_2784 {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    /** The block nearest a spot that is inside the border. */
    public class_2338 method_39538(double x, double y, double z) {
        double half = size / 2;
        return class_2338.method_49637(class_3532.method_15350(x, centerX - half, centerX + half - 1.0E-5), y,
                class_3532.method_15350(z, centerZ - half, centerZ + half - 1.0E-5));
    }
}
