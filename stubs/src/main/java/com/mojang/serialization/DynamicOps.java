// Stand-in for Mojang's DataFixerUpper (not served by any registry): how codecs read and build one data format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * Builds and takes apart values of one format {@code T} (JSON trees, NBT tags): numbers, booleans,
 * strings, lists and maps. Typed number makers default to {@link #createNumeric}; a format that
 * keeps number types overrides them.
 */
public interface DynamicOps<T> {

    /** The format's "nothing", the prefix a top-level encode starts from. */
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    T createString(String value);

    T createList(Stream<T> input);

    /** A map; keys are made with {@link #createString}. */
    T createMap(Map<T, T> map);

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    default T createLongList(LongStream input) {
        return createList(input.mapToObj(this::createLong));
    }

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    /** The elements of a list. */
    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map, keys first. */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(stream -> {
            var values = stream.map(this::getNumberValue).toList();
            for (DataResult<Number> value : values) {
                if (value.isError()) {
                    return DataResult.error(() -> "Some elements are not ints: " + input);
                }
            }
            return DataResult.success(values.stream().mapToInt(value -> value.getOrThrow().intValue()));
        });
    }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(stream -> {
            var values = stream.map(this::getNumberValue).toList();
            for (DataResult<Number> value : values) {
                if (value.isError()) {
                    return DataResult.error(() -> "Some elements are not longs: " + input);
                }
            }
            return DataResult.success(values.stream().mapToLong(value -> value.getOrThrow().longValue()));
        });
    }
}
