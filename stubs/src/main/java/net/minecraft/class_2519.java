// Stand-in for Minecraft's NBT string (intermediary class_2519): keeps one string.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class class_2519 implements class_2520 {
    private final String value;

    private class_2519(String value) {
        this.value = value;
    }

    public static class_2519 method_23256(String value) {
        return new class_2519(value);
    }

    static class_2519 read(DataInput in) throws IOException {
        return new class_2519(in.readUTF());
    }

    @Override
    public byte method_10711() {
        return 8;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public class_2519 method_10707() {
        return this;
    }

    @Override
    public String method_10714() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2519 other && other.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Always wraps the text in double quotes, escaping backslashes and double quotes, unlike
        // Minecraft, which can use single quotes when the text holds double quotes.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
