// Stand-in for Minecraft's NBT data format (intermediary class_2509): codecs read and write NBT tags through it.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    protected class_2509() {
    }

    @Override
    public class_2520 empty() {
        return class_2491.field_21033;
    }

    @Override
    public class_2520 createNumeric(Number value) {
        return class_2489.method_23241(value.doubleValue());
    }

    @Override
    public class_2520 createByte(byte value) {
        return class_2481.method_23233(value);
    }

    @Override
    public class_2520 createShort(short value) {
        return class_2516.method_23254(value);
    }

    @Override
    public class_2520 createInt(int value) {
        return class_2497.method_23247(value);
    }

    @Override
    public class_2520 createLong(long value) {
        return class_2503.method_23251(value);
    }

    @Override
    public class_2520 createFloat(float value) {
        return class_2494.method_23244(value);
    }

    @Override
    public class_2520 createDouble(double value) {
        return class_2489.method_23241(value);
    }

    @Override
    public class_2520 createBoolean(boolean value) {
        return class_2481.method_23234(value);
    }

    @Override
    public class_2520 createString(String value) {
        return class_2519.method_23256(value);
    }

    /** A list tag; elements of one type become that type's list, int and long lists their array tags. */
    @Override
    public class_2520 createList(Stream<class_2520> input) {
        // Elements are added as they are, so a mixed stream makes the list's type check throw
        // UnsupportedOperationException, and ints or longs stay a list tag, unlike Minecraft,
        // which packs such streams into int or long array tags.
        class_2499 list = new class_2499();
        input.forEach(list::add);
        return list;
    }

    @Override
    public class_2520 createIntList(IntStream input) {
        return new class_2495(input.toArray());
    }

    @Override
    public class_2520 createLongList(LongStream input) {
        return new class_2501(input.toArray());
    }

    @Override
    public class_2520 createMap(Map<class_2520, class_2520> map) {
        class_2487 tag = new class_2487();
        map.forEach((k, v) -> tag.method_10566(k.method_10714(), v));
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof class_2514 n ? DataResult.success(n.method_10702())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(class_2520 input) {
        return input instanceof class_2519 s ? DataResult.success(s.method_10714())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<class_2520>> getStream(class_2520 input) {
        if (input instanceof class_2499 list) return DataResult.success(list.stream());
        if (input instanceof class_2495 a) return DataResult.success(IntStream.of(a.method_10588()).mapToObj(this::createInt));
        if (input instanceof class_2501 a) return DataResult.success(LongStream.of(a.method_10615()).mapToObj(this::createLong));
        if (input instanceof class_2479 a) {
            byte[] bytes = a.method_10521();
            return DataResult.success(IntStream.range(0, bytes.length).mapToObj(i -> createByte(bytes[i])));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<IntStream> getIntStream(class_2520 input) {
        return input instanceof class_2495 a ? DataResult.success(IntStream.of(a.method_10588()))
                : DynamicOps.super.getIntStream(input);
    }

    @Override
    public DataResult<LongStream> getLongStream(class_2520 input) {
        return input instanceof class_2501 a ? DataResult.success(LongStream.of(a.method_10615()))
                : DynamicOps.super.getLongStream(input);
    }

    @Override
    public DataResult<Stream<Pair<class_2520, class_2520>>> getMapValues(class_2520 input) {
        if (!(input instanceof class_2487 tag)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(tag.method_10541().stream()
                .map(k -> Pair.of((class_2520) class_2519.method_23256(k), tag.method_10580(k))));
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
