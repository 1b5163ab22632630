// Stand-in for Minecraft's NBT int array (intermediary class_2495): keeps a int[].
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class class_2495 implements class_2520 {
    private final int[] value;

    public class_2495(int[] value) {
        this.value = value;
    }

    static class_2495 read(DataInput in) throws IOException {
        int[] v = new int[in.readInt()];
        for (int i = 0; i < v.length; i++) v[i] = in.readInt();
        return new class_2495(v);
    }

    public int[] method_10588() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 11;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }

    @Override
    public class_2495 method_10707() {
        return new class_2495(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2495 other && Arrays.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Ints 1, 2, 3 print as [I;1, 2, 3], while Minecraft's SNBT text joins them without
        // spaces, giving [I;1,2,3].
        return "[I;" + Arrays.toString(value).replaceAll("[\\[\\]]", "") + "]";
    }
}
