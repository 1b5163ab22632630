// Stand-in for Minecraft's NBT byte (intermediary class_2481): keeps one byte.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class class_2481 extends class_2514 {
    private final byte value;

    private class_2481(byte value) {
        this.value = value;
    }

    public static class_2481 method_23233(byte value) {
        // Makes a new tag on every call, while Minecraft's returns shared cached instances, so
        // code tested here must compare tags with equals rather than ==.
        return new class_2481(value);
    }

    public static class_2481 method_23234(boolean value) {
        return new class_2481((byte) (value ? 1 : 0));
    }

    static class_2481 read(DataInput in) throws IOException {
        return new class_2481(in.readByte());
    }

    @Override
    public byte method_10711() {
        return 1;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public class_2481 method_10707() {
        return this;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2481 other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
