// Stand-in for Minecraft's NBT compound (intermediary class_2487): a map of names to tags that really puts, gets and writes.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    /**
     * Keeps insertion order, so writing and text follow put order, while Minecraft's compound uses
     * a HashMap, whose iteration order is not the insertion order.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2487() {
    }

    static class_2487 read(DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        class_2487 tag = new class_2487();
        byte type;
        while ((type = in.readByte()) != 0) {
            String key = in.readUTF();
            tag.entries.put(key, class_2507.readPayload(type, in, depth + 1));
        }
        return tag;
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> e : entries.entrySet()) {
            out.writeByte(e.getValue().method_10711());
            out.writeUTF(e.getKey());
            e.getValue().method_10713(out);
        }
        out.writeByte(0);
    }

    @Override
    public class_2487 method_10707() {
        return method_10553();
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    public class_2520 method_10566(String key, class_2520 value) {
        return entries.put(key, value);
    }

    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public void method_10569(String key, int value) {
        entries.put(key, class_2497.method_23247(value));
    }

    public void method_10544(String key, long value) {
        entries.put(key, class_2503.method_23251(value));
    }

    public void method_10549(String key, double value) {
        entries.put(key, class_2489.method_23241(value));
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, class_2481.method_23234(value));
    }

    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    public void method_10570(String key, byte[] value) {
        entries.put(key, new class_2479(value));
    }

    public void method_10539(String key, int[] value) {
        entries.put(key, new class_2495(value));
    }

    public void method_25927(String key, UUID value) {
        entries.put(key, new class_2495(new int[] {(int) (value.getMostSignificantBits() >> 32),
                (int) value.getMostSignificantBits(), (int) (value.getLeastSignificantBits() >> 32),
                (int) value.getLeastSignificantBits()}));
    }

    private class_2514 number(String key) {
        return entries.get(key) instanceof class_2514 n ? n : null;
    }

    public byte method_10571(String key) {
        class_2514 n = number(key);
        return n == null ? 0 : n.method_10698();
    }

    public int method_10550(String key) {
        class_2514 n = number(key);
        return n == null ? 0 : n.method_10701();
    }

    public long method_10537(String key) {
        class_2514 n = number(key);
        return n == null ? 0L : n.method_10699();
    }

    public double method_10574(String key) {
        class_2514 n = number(key);
        return n == null ? 0.0 : n.method_10697();
    }

    public boolean method_10577(String key) {
        return method_10571(key) != 0;
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 s ? s.method_10714() : "";
    }

    public byte[] method_10547(String key) {
        return entries.get(key) instanceof class_2479 a ? a.method_10521() : new byte[0];
    }

    public int[] method_10561(String key) {
        return entries.get(key) instanceof class_2495 a ? a.method_10588() : new int[0];
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** The list under key if its elements have the given type (or it is empty), else a new empty list. */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list
                && (list.isEmpty() || list.method_10601() == type)) {
            return list;
        }
        return new class_2499();
    }

    public boolean method_25928(String key) {
        return entries.get(key) instanceof class_2495 a && a.method_10588().length == 4;
    }

    public UUID method_25926(String key) {
        int[] a = method_10561(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public class_2487 method_10543(class_2487 other) {
        other.entries.forEach((k, v) -> {
            if (v instanceof class_2487 c && entries.get(k) instanceof class_2487 mine) {
                mine.method_10543(c);
            } else {
                entries.put(k, v.method_10707());
            }
        });
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 other && other.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        // Keys are written as they are, in insertion order, while Minecraft's SNBT text quotes
        // keys that are not plain names, so text from this stub need not parse back the same.
        StringBuilder out = new StringBuilder("{");
        entries.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':').append(v));
        return out.append('}').toString();
    }
}
