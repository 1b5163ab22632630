// Stand-in for Minecraft's NBT list (intermediary class_2499): an ArrayList of tags of one type.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();
    private byte type;

    public class_2499() {
    }

    /**
     * The depth is passed on but never checked and no bytes are counted, unlike Minecraft, which
     * rejects nesting deeper than 512 levels and charges each read to its size tracker.
     */
    static class_2499 read(DataInput in, int depth) throws IOException {
        class_2499 list = new class_2499();
        byte type = in.readByte();
        int n = in.readInt();
        list.type = n == 0 ? 0 : type;
        for (int i = 0; i < n; i++) list.items.add(class_2507.readPayload(type, in, depth + 1));
        return list;
    }

    @Override
    public class_2520 get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public class_2520 set(int index, class_2520 value) {
        check(value);
        return items.set(index, value);
    }

    @Override
    public void add(int index, class_2520 value) {
        check(value);
        items.add(index, value);
    }

    @Override
    public class_2520 remove(int index) {
        class_2520 old = items.remove(index);
        if (items.isEmpty()) type = 0;
        return old;
    }

    private void check(class_2520 value) {
        if (type != 0 && value.method_10711() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + value.method_10711()
                    + " to list of " + type);
        }
        type = value.method_10711();
    }

    /** The element type (0 while empty). */
    public byte method_10601() {
        return type;
    }

    public double method_10611(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof class_2489 n ? n.method_10697() : 0.0;
    }

    @Override
    public byte method_10711() {
        return 9;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeByte(items.isEmpty() ? 0 : type);
        out.writeInt(items.size());
        for (class_2520 tag : items) tag.method_10713(out);
    }

    @Override
    public class_2499 method_10707() {
        class_2499 copy = new class_2499();
        copy.type = type;
        for (class_2520 tag : items) copy.items.add(tag.method_10707());
        return copy;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
