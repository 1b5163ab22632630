// Stand-in for Minecraft's NBT short (intermediary class_2516): keeps one short.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class class_2516 extends class_2514 {
    private final short value;

    private class_2516(short value) {
        this.value = value;
    }

    /**
     * Always allocates a new tag, unlike Minecraft, whose factory hands back shared cached
     * instances for values from -128 to 1024.
     */
    public static class_2516 method_23254(short value) {
        return new class_2516(value);
    }

    static class_2516 read(DataInput in) throws IOException {
        return new class_2516(in.readShort());
    }

    @Override
    public byte method_10711() {
        return 2;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public class_2516 method_10707() {
        return this;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2516 other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
