// Stand-in for Minecraft's NBT double (intermediary class_2489): keeps one double.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class class_2489 extends class_2514 {
    private final double value;

    private class_2489(double value) {
        this.value = value;
    }

    public static class_2489 method_23241(double value) {
        // Always makes a new tag, while Minecraft's returns one shared tag for 0.0.
        return new class_2489(value);
    }

    static class_2489 read(DataInput in) throws IOException {
        return new class_2489(in.readDouble());
    }

    @Override
    public byte method_10711() {
        return 6;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public class_2489 method_10707() {
        return this;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2489 other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
