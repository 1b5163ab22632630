// Stand-in for Minecraft's paletted container (intermediary class_2841): a cube of values (16³ blocks or 4³ biomes) in an
// array, with an id list for writing them to packets.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class class_2841<T> implements class_7522<T> {
    private final class_2359<T> ids;
    private final class_6563 provider;
    private final Object[] values;

    public class_2841(class_2359<T> ids, T defaultValue, class_6563 provider) {
        this.ids = ids;
        this.provider = provider;
        this.values = new Object[provider.edge * provider.edge * provider.edge];
        Arrays.fill(values, defaultValue);
    }

    private class_2841(class_2359<T> ids, class_6563 provider, Object[] values) {
        this.ids = ids;
        this.provider = provider;
        this.values = values;
    }

    private int index(int x, int y, int z) {
        int e = provider.edge;
        return (y * e + z) * e + x;
    }

    public class_2359<T> ids() {
        return ids;
    }

    public class_6563 provider() {
        return provider;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T method_12321(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    /** All values in index order ((y * edge + z) * edge + x). */
    @SuppressWarnings("unchecked")
    public List<T> values() {
        return (List<T>) Arrays.asList(values.clone());
    }

    public synchronized void method_35321(int x, int y, int z, T value) {
        values[index(x, y, z)] = value;
    }

    @SuppressWarnings("unchecked")
    public synchronized T method_12336(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    public T method_12334(int x, int y, int z, T value) {
        return method_12336(x, y, z, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean method_19526(Predicate<T> test) {
        for (Object v : values) {
            if (test.test((T) v)) return true;
        }
        return false;
    }

    @Override
    public class_2841<T> method_39957() {
        return new class_2841<>(ids, provider, values.clone());
    }

    /** Writes a palette of raw ids and each value's palette index, as var-ints. */
    @SuppressWarnings("unchecked")
    public void method_12326(class_2540 buf) {
        Map<Object, Integer> palette = new IdentityHashMap<>();
        List<Object> order = new ArrayList<>();
        for (Object v : values) {
            if (!palette.containsKey(v)) {
                palette.put(v, order.size());
                order.add(v);
            }
        }
        buf.method_10804(order.size());
        for (Object v : order) buf.method_10804(ids.method_10206((T) v));
        for (Object v : values) buf.method_10804(palette.get(v));
    }

    /** Reads what method_12326 wrote. */
    public void method_12322(class_2540 buf) {
        int n = buf.method_10816();
        List<T> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) order.add(ids.method_10200(buf.method_10816()));
        for (int i = 0; i < values.length; i++) values[i] = order.get(buf.method_10816());
    }

    // a palette size rule (PalettedContainer.PaletteProvider)
    public abstract static class class_6563 {
        public static final class_6563 field_34569 = new class_6563(16) {
        };
        public static final class_6563 field_34570 = new class_6563(4) {
        };

        final int edge;

        class_6563(int edge) {
            this.edge = edge;
        }

        public int method_38314() {
            return edge * edge * edge;
        }
    }
}
