// Stand-in for Mojang's DataFixerUpper (not served by any registry): a codec for some fields of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads and writes a value as named fields of a map; {@link #codec()} turns it into a codec for
 * the whole map.
 */
public abstract class MapCodec<A> {

    /** Reads the value from the map's fields, keyed by name. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds the value's fields to {@code output} and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output);

    /** A codec for a map holding these fields. */
    public Codec<A> codec() {
        MapCodec<A> fields = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<String, T> output = new LinkedHashMap<>();
                if (!ops.empty().equals(prefix)) {
                    DataResult<Map<String, T>> existing = read(ops, prefix);
                    if (existing.isError()) {
                        return DataResult.error(() -> "Cannot add fields to " + prefix);
                    }
                    output.putAll(existing.getOrThrow());
                }
                return fields.encode(input, ops, output).map(map -> write(ops, map));
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return read(ops, input).flatMap(map -> fields.decode(ops, map)).map(value -> Pair.of(value, input));
            }

            @Override
            public String toString() {
                return fields.toString();
            }
        };
    }

    /** The same fields, read and written through {@code to} and {@code from}. */
    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> fields = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return fields.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> output) {
                return fields.encode(from.apply(input), ops, output);
            }
        };
    }

    /** This field of a record {@code O}, read from the record with {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** A map value's entries by key, or an error when {@code input} is no map. */
    public static <T> DataResult<Map<String, T>> read(DynamicOps<T> ops, T input) {
        return ops.getMapValues(input).flatMap(entries -> {
            Map<String, T> map = new LinkedHashMap<>();
            List<Pair<T, T>> pairs = entries.toList();
            for (Pair<T, T> pair : pairs) {
                DataResult<String> key = ops.getStringValue(pair.getFirst());
                if (key.isError()) {
                    return DataResult.error(() -> "Map key is not a string: " + pair.getFirst());
                }
                map.put(key.getOrThrow(), pair.getSecond());
            }
            return DataResult.success(map);
        });
    }

    /** The map value with these entries. */
    public static <T> T write(DynamicOps<T> ops, Map<String, T> fields) {
        Map<T, T> map = new LinkedHashMap<>();
        fields.forEach((key, value) -> map.put(ops.createString(key), value));
        return ops.createMap(map);
    }
}
