// Stand-in for Minecraft's NBT long array (intermediary class_2501): keeps a long[].
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class class_2501 implements class_2520 {
    private final long[] value;

    public class_2501(long[] value) {
        this.value = value;
    }

    static class_2501 read(DataInput in) throws IOException {
        long[] v = new long[in.readInt()];
        for (int i = 0; i < v.length; i++) v[i] = in.readLong();
        return new class_2501(v);
    }

    public long[] method_10615() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 12;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (long v : value) out.writeLong(v);
    }

    @Override
    public class_2501 method_10707() {
        return new class_2501(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2501 other && Arrays.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints the elements as Arrays.toString does, so {1, 2} shows as [L;1, 2], unlike
        // Minecraft, whose text form puts L after each element: [L;1L,2L].
        return "[L;" + Arrays.toString(value).replaceAll("[\\[\\]]", "") + "]";
    }
}
