// Stand-in for Minecraft's NBT number (intermediary class_2514): a number tag read as any width.
package net.minecraft;

public abstract class class_2514 implements class_2520 {
    public abstract Number method_10702();

    public long method_10699() {
        return method_10702().longValue();
    }

    public int method_10701() {
        return method_10702().intValue();
    }

    public byte method_10698() {
        return method_10702().byteValue();
    }

    public double method_10697() {
        return method_10702().doubleValue();
    }
}
