// Stand-in for Minecraft's chunk generator (intermediary class_2794): a biome source and a sea level; generation itself is
// vanilla logic (not rebuilt) unless a subclass does it.
package net.minecraft;

public abstract class class_2794 {
    protected final class_1966 field_12761;

    protected class_2794(class_1966 biomeSource) {
        this.field_12761 = biomeSource;
    }

    public class_1966 method_12098() {
        return field_12761;
    }

    public int method_16398() {
        return 63;
    }
}
