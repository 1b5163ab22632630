// Stand-in for Minecraft's NBT long (intermediary class_2503): keeps one long.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class class_2503 extends class_2514 {
    private final long value;

    private class_2503(long value) {
        this.value = value;
    }

    /**
     * Always allocates a new tag, unlike Minecraft, whose factory hands back shared cached
     * instances for values from -128 to 1024.
     */
    public static class_2503 method_23251(long value) {
        return new class_2503(value);
    }

    static class_2503 read(DataInput in) throws IOException {
        return new class_2503(in.readLong());
    }

    @Override
    public byte method_10711() {
        return 4;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public class_2503 method_10707() {
        return this;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2503 other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
