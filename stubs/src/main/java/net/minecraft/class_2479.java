// Stand-in for Minecraft's NBT byte array (intermediary class_2479): keeps a byte[].
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class class_2479 implements class_2520 {
    private final byte[] value;

    public class_2479(byte[] value) {
        this.value = value;
    }

    static class_2479 read(DataInput in) throws IOException {
        byte[] v = new byte[in.readInt()];
        for (int i = 0; i < v.length; i++) v[i] = in.readByte();
        return new class_2479(v);
    }

    public byte[] method_10521() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 7;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (byte v : value) out.writeByte(v);
    }

    @Override
    public class_2479 method_10707() {
        return new class_2479(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2479 other && Arrays.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Bytes 1, 2, 3 print as [B;1, 2, 3], while Minecraft's SNBT text suffixes each value with
        // B and joins without spaces, giving [B;1B,2B,3B].
        return "[B;" + Arrays.toString(value).replaceAll("[\\[\\]]", "") + "]";
    }
}
