// Stand-in for Minecraft's structure piece (intermediary class_3443): a box that can be moved.
package net.minecraft;

public abstract class class_3443 {
    protected class_3341 field_15315;

    protected class_3443(class_3341 box) {
        this.field_15315 = box;
    }

    public class_3341 method_14935() {
        return field_15315;
    }

    public void method_14922(int dx, int dy, int dz) {
        field_15315 = field_15315.method_19311(dx, dy, dz);
    }
}
