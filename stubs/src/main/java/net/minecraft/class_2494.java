// Stand-in for Minecraft's NBT float (intermediary class_2494): keeps one float.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class class_2494 extends class_2514 {
    private final float value;

    private class_2494(float value) {
        this.value = value;
    }

    public static class_2494 method_23244(float value) {
        // Always makes a new tag, while Minecraft's returns one shared tag for 0.0f.
        return new class_2494(value);
    }

    static class_2494 read(DataInput in) throws IOException {
        return new class_2494(in.readFloat());
    }

    @Override
    public byte method_10711() {
        return 5;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public class_2494 method_10707() {
        return this;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2494 other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
