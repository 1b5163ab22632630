// Stand-in for Minecraft's paletted container (intermediary class_2841): a cube of values (16³ blocks or 4³ biomes) in an
// array, with an id list for writing them to packets.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.function.Predicate;
import java.util.stream.LongStream;

public class class_2841<T> implements class_7522<T> {
    private final class_2359<T> ids;
    private final class_6563 provider;
    /**
     * Values are held one per cell in a plain array, with no palette or packed storage as in
     * Minecraft's PalettedContainer; a palette is built only when writing.
     */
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
        // Minecraft's PalettedContainer writes a bits-per-entry byte, its palette and a packed
        // long array to packets; this stub writes a palette count, raw ids and one var-int per
        // value instead, so only method_12322 reads it back.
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

    /** A codec writing {palette: [values], data: packed palette indices} (data left out for a one-value palette). */
    public static <T> Codec<class_2841<T>> method_44343(class_2359<T> ids, Codec<T> values, class_6563 provider, T fallback) {
        return new Codec<>() {
            @Override
            public <F> DataResult<F> encode(class_2841<T> input, DynamicOps<F> ops, F prefix) {
                return write(input, values, ops);
            }

            @Override
            public <F> DataResult<Pair<class_2841<T>, F>> decode(DynamicOps<F> ops, F input) {
                return read(ids, values, provider, fallback, ops, input).map(c -> Pair.of(c, input));
            }
        };
    }

    /** The same format, read as a readable container. */
    public static <T> Codec<class_7522<T>> method_44347(class_2359<T> ids, Codec<T> values, class_6563 provider, T fallback) {
        return new Codec<>() {
            @Override
            public <F> DataResult<F> encode(class_7522<T> input, DynamicOps<F> ops, F prefix) {
                return write(input.method_39957(), values, ops);
            }

            @Override
            public <F> DataResult<Pair<class_7522<T>, F>> decode(DynamicOps<F> ops, F input) {
                return read(ids, values, provider, fallback, ops, input).map(c -> Pair.of(c, input));
            }
        };
    }

    private static int bits(int paletteSize) {
        return Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1)));
    }

    @SuppressWarnings("unchecked")
    private static <T, F> DataResult<F> write(class_2841<T> container, Codec<T> values, DynamicOps<F> ops) {
        Map<Object, Integer> palette = new IdentityHashMap<>();
        List<F> encoded = new ArrayList<>();
        int[] indices = new int[container.values.length];
        for (int i = 0; i < indices.length; i++) {
            Object v = container.values[i];
            Integer at = palette.get(v);
            if (at == null) {
                DataResult<F> one = values.encodeStart(ops, (T) v);
                if (one.result().isEmpty()) return DataResult.error(() -> "Cannot write palette entry " + v);
                at = encoded.size();
                palette.put(v, at);
                encoded.add(one.getOrThrow());
            }
            indices[i] = at;
        }
        Map<F, F> map = new HashMap<>();
        map.put(ops.createString("palette"), ops.createList(encoded.stream()));
        if (encoded.size() > 1) {
            int bits = bits(encoded.size());
            int perLong = 64 / bits;
            long[] data = new long[(indices.length + perLong - 1) / perLong];
            for (int i = 0; i < indices.length; i++) data[i / perLong] |= (long) indices[i] << (i % perLong * bits);
            map.put(ops.createString("data"), ops.createLongList(LongStream.of(data)));
        }
        return DataResult.success(ops.createMap(map));
    }

    private static <T, F> DataResult<class_2841<T>> read(class_2359<T> ids, Codec<T> values, class_6563 provider, T fallback,
            DynamicOps<F> ops, F input) {
        DataResult<java.util.stream.Stream<Pair<F, F>>> entries = ops.getMapValues(input);
        if (entries.result().isEmpty()) return DataResult.error(() -> "Not a paletted container: " + input);
        F paletteIn = null;
        F dataIn = null;
        for (Pair<F, F> e : entries.getOrThrow().toList()) {
            String key = ops.getStringValue(e.getFirst()).result().orElse("");
            if (key.equals("palette")) paletteIn = e.getSecond();
            if (key.equals("data")) dataIn = e.getSecond();
        }
        if (paletteIn == null) return DataResult.error(() -> "No palette in " + input);
        List<T> palette = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (F one : ops.getStream(paletteIn).result().orElse(java.util.stream.Stream.empty()).toList()) {
            DataResult<T> value = values.parse(ops, one);
            if (value.result().isPresent()) palette.add(value.getOrThrow());
            else {
                errors.add("Unknown palette entry " + one);
                palette.add(fallback);
            }
        }
        if (palette.isEmpty()) return DataResult.error(() -> "Empty palette in " + input);
        class_2841<T> container = new class_2841<>(ids, palette.get(0), provider);
        if (palette.size() > 1) {
            if (dataIn == null) return DataResult.error(() -> "No data in " + input);
            long[] data = ops.getLongStream(dataIn).result().map(LongStream::toArray).orElse(new long[0]);
            int bits = bits(palette.size());
            int perLong = 64 / bits;
            long mask = (1L << bits) - 1;
            if (data.length < (container.values.length + perLong - 1) / perLong) {
                return DataResult.error(() -> "Too little data in " + input);
            }
            for (int i = 0; i < container.values.length; i++) {
                int at = (int) (data[i / perLong] >>> (i % perLong * bits) & mask);
                container.values[i] = at < palette.size() ? palette.get(at) : fallback;
            }
        }
        if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors), container);
        return DataResult.success(container);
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

    }
}
