// Stand-in for Mojang's DataFixerUpper (not served by any registry): builds a codec for a record from codecs for its fields.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One field {@code F} of a record {@code O}: how to read it from the record and its map codec.
 * {@code RecordCodecBuilder.create(i -> i.group(a.fieldOf("a").forGetter(R::a), ...).apply(i, R::new))}
 * makes a codec for the whole record.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    /** The field read from the record with {@code getter} and coded by {@code codec}. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /** A codec for the record the builder describes. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    /** A map codec for the record the builder describes. */
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return record.codec;
    }

    /** Groups the fields of one record. */
    public static final class Instance<O> {
        private Instance() {
        }

        /** A field that is always {@code value} and is not written. */
        public <F> RecordCodecBuilder<O, F> point(F value) {
            return of(record -> value, new MapCodec<>() {
                @Override
                public <T> DataResult<F> decode(DynamicOps<T> ops, Map<String, T> input) {
                    return DataResult.success(value);
                }

                @Override
                public <T> DataResult<Map<String, T>> encode(F input, DynamicOps<T> ops, Map<String, T> output) {
                    return DataResult.success(output);
                }
            });
        }

        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new P1<>(f1);
        }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                    RecordCodecBuilder<O, F3> f3) {
            return new P3<>(f1, f2, f3);
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            return new P5<>(f1, f2, f3, f4, f5);
        }

        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
            return new P6<>(f1, f2, f3, f4, f5, f6);
        }
    }

    /** One field, ready to be turned into the record. */
    public record P1<O, F1>(RecordCodecBuilder<O, F1> f1) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> function) {
            return combine(List.of(f1), values -> function.apply(cast(values[0])));
        }
    }

    /** Two fields, ready to be turned into the record. */
    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> function) {
            return combine(List.of(f1, f2), values -> function.apply(cast(values[0]), cast(values[1])));
        }
    }

    /** Three fields, ready to be turned into the record. */
    public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                    RecordCodecBuilder<O, F3> f3) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> function) {
            return combine(List.of(f1, f2, f3),
                    values -> function.apply(cast(values[0]), cast(values[1]), cast(values[2])));
        }
    }

    /** Four fields, ready to be turned into the record. */
    public record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                        RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> function) {
            return combine(List.of(f1, f2, f3, f4), values -> function.apply(
                    cast(values[0]), cast(values[1]), cast(values[2]), cast(values[3])));
        }
    }

    /** Five fields, ready to be turned into the record. */
    public record P5<O, F1, F2, F3, F4, F5>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4,
                                            RecordCodecBuilder<O, F5> f5) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> function) {
            return combine(List.of(f1, f2, f3, f4, f5), values -> function.apply(
                    cast(values[0]), cast(values[1]), cast(values[2]), cast(values[3]), cast(values[4])));
        }
    }

    /** Six fields, ready to be turned into the record. */
    public record P6<O, F1, F2, F3, F4, F5, F6>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4,
                                                RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<F1, F2, F3, F4, F5, F6, O> function) {
            return combine(List.of(f1, f2, f3, f4, f5, f6), values -> function.apply(cast(values[0]),
                    cast(values[1]), cast(values[2]), cast(values[3]), cast(values[4]), cast(values[5])));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    /** The record's own builder: reads every field, then makes the record; writes every field. */
    private static <O> RecordCodecBuilder<O, O> combine(List<RecordCodecBuilder<O, ?>> fields,
                                                        Function<Object[], O> make) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                List<String> errors = new ArrayList<>();
                boolean complete = true;
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> value = fields.get(i).codec.decode(ops, input);
                    value.error().ifPresent(error -> errors.add(error.message()));
                    var read = value.resultOrPartial(message -> { });
                    if (read.isPresent()) {
                        values[i] = read.get();
                    } else {
                        complete = false;
                    }
                }
                if (errors.isEmpty()) {
                    return DataResult.success(make.apply(values));
                }
                String message = String.join("; ", errors);
                return complete ? DataResult.error(() -> message, make.apply(values)) : DataResult.error(() -> message);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> output) {
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<Map<String, T>> written = field.encodeFrom(input, ops, output);
                    if (written.isError()) {
                        // The first field that fails to encode ends the whole encode with only
                        // that field's error. Fields written before it stay in the shared output
                        // map, and later fields are not tried. The real builder keeps adding every
                        // field and joins all their errors.
                        return written;
                    }
                }
                return DataResult.success(output);
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    private <T> DataResult<Map<String, T>> encodeFrom(O record, DynamicOps<T> ops, Map<String, T> output) {
        return codec.encode(getter.apply(record), ops, output);
    }
}
