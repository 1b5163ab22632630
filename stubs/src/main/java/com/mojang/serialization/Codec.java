// Stand-in for Mojang's DataFixerUpper (not served by any registry): encodes values to, and decodes them from, any DynamicOps format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Turns an {@code A} into a value of a format and back. Besides {@link #encodeStart} and
 * {@link #parse}, it offers the primitives and the few combinators codecs are built from.
 */
public interface Codec<A> {

    /** Writes {@code input}, adding to {@code prefix} ({@link DynamicOps#empty()} for none). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    /** Reads a value; the pair's second part is what of the input was read. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** Writes {@code input} on its own. */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    /** Reads a value from {@code input}. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    /** Writes a value in a format the caller picks. */
    @FunctionalInterface
    interface Writer<A> {
        <T> DataResult<T> write(A input, DynamicOps<T> ops);
    }

    /** Reads and writes a {@code S} as an {@code A}. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    /** Like {@link #xmap}, but reading may fail. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    /** Like {@link #xmap}, but both ways may fail. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(value -> self.encode(value, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(pair -> to.apply(pair.getFirst())
                        .map(value -> Pair.<S, T>of(value, pair.getSecond())));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    /** A list of these values. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                // Ignores prefix and stops at the first failing element, unlike DataFixerUpper,
                // whose list codec merges into prefix and gathers every element's error alongside
                // a partial result.
                List<T> out = new ArrayList<>(input.size());
                for (A value : input) {
                    DataResult<T> encoded = element.encodeStart(ops, value);
                    if (encoded.isError()) {
                        return encoded;
                    }
                    out.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    for (T each : stream.toList()) {
                        DataResult<A> value = element.parse(ops, each);
                        value.error().ifPresent(error -> errors.add(error.message()));
                        value.resultOrPartial(message -> { }).ifPresent(out::add);
                    }
                    // The pair's second part is the whole input, unlike DataFixerUpper, where it
                    // is a list of the elements that failed to read.
                    Pair<List<A>, T> result = Pair.of(out, input);
                    return errors.isEmpty() ? DataResult.success(result)
                            : DataResult.error(() -> String.join("; ", errors), result);
                });
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    /** The field {@code name} of a map, required. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                }
                return self.parse(ops, value).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                return self.encodeStart(ops, input).map(value -> {
                    output.put(name, value);
                    return output;
                });
            }

            @Override
            public String toString() {
                return name + ": " + self;
            }
        };
    }

    /** The field {@code name} of a map, which may be absent. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.success(Optional.empty());
                }
                return self.parse(ops, value).map(Optional::of).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> output) {
                if (input.isEmpty()) {
                    return DataResult.success(output);
                }
                return self.encodeStart(ops, input.get()).map(value -> {
                    output.put(name, value);
                    return output;
                });
            }
        };
    }

    /** The field {@code name} of a map, {@code defaultValue} when absent and left out when equal to it. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(
                value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    /**
     * A value whose type, written by this codec in the field {@code typeKey}, picks the map codec
     * for the rest of its fields.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> typeCodec = this;
        return new MapCodec<E>() {
            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, Map<String, T> input) {
                T typeValue = input.get(typeKey);
                if (typeValue == null) {
                    return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input.keySet());
                }
                return typeCodec.parse(ops, typeValue).flatMap(kind -> {
                    Map<String, T> rest = new LinkedHashMap<>(input);
                    rest.remove(typeKey);
                    return codec.apply(kind).decode(ops, rest).map(value -> (E) value);
                });
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(E input, DynamicOps<T> ops, Map<String, T> output) {
                A kind = type.apply(input);
                @SuppressWarnings("unchecked")
                MapCodec<E> fields = (MapCodec<E>) codec.apply(kind);
                return typeCodec.encodeStart(ops, kind).flatMap(typeValue -> {
                    output.put(typeKey, typeValue);
                    return fields.encode(input, ops, output);
                });
            }
        }.codec();
    }

    /** A map with keys of {@code keyCodec} (written as strings) and values of {@code elementCodec}. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                // Ignores prefix, unlike DataFixerUpper, whose map codec merges the entries into
                // it; encoding here also stops at the first bad key or value instead of collecting
                // every error.
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<T> key = keyCodec.encodeStart(ops, entry.getKey());
                    DataResult<T> value = elementCodec.encodeStart(ops, entry.getValue());
                    if (key.isError()) {
                        return key;
                    }
                    if (value.isError()) {
                        return value;
                    }
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    for (Pair<T, T> entry : entries.toList()) {
                        DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        DataResult<V> value = elementCodec.parse(ops, entry.getSecond());
                        key.error().ifPresent(error -> errors.add(error.message()));
                        value.error().ifPresent(error -> errors.add(error.message()));
                        if (key.isSuccess() && value.isSuccess()) {
                            out.put(key.getOrThrow(), value.getOrThrow());
                        }
                    }
                    Pair<Map<K, V>, T> result = Pair.of(out, input);
                    return errors.isEmpty() ? DataResult.success(result)
                            : DataResult.error(() -> String.join("; ", errors), result);
                });
            }
        };
    }

    /** Always {@code value}; writes nothing. */
    static <A> Codec<A> unit(A value) {
        // Accepts any input and returns prefix untouched, unlike DataFixerUpper, where unit is
        // built from a map codec, so reading needs a map and writing yields an empty map merged
        // into prefix.
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(Pair.of(value, input));
            }
        };
    }

    private static <A> Codec<A> primitive(String name, Writer<A> writer, Reader<A> reader) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // Ignores prefix, unlike DataFixerUpper's primitive codecs, which merge the value
                // into prefix and fail when prefix is not empty.
                return writer.write(input, ops);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return reader.read(ops, input).map(value -> Pair.of(value, ops.empty()));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** Reads a primitive from a format. */
    @FunctionalInterface
    interface Reader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    Codec<Boolean> BOOL = primitive("Bool", new Writer<>() {
        @Override
        public <T> DataResult<T> write(Boolean input, DynamicOps<T> ops) {
            return DataResult.success(ops.createBoolean(input));
        }
    }, new Reader<>() {
        @Override
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    });

    Codec<Byte> BYTE = primitive("Byte", new Writer<>() {
        @Override
        public <T> DataResult<T> write(Byte input, DynamicOps<T> ops) {
            return DataResult.success(ops.createByte(input));
        }
    }, new Reader<>() {
        @Override
        public <T> DataResult<Byte> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::byteValue);
        }
    });

    Codec<Short> SHORT = primitive("Short", new Writer<>() {
        @Override
        public <T> DataResult<T> write(Short input, DynamicOps<T> ops) {
            return DataResult.success(ops.createShort(input));
        }
    }, new Reader<>() {
        @Override
        public <T> DataResult<Short> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::shortValue);
        }
    });

    Codec<Integer> INT = primitive("Int", new Writer<>() {
        @Override
        public <T> DataResult<T> write(Integer input, DynamicOps<T> ops) {
            return DataResult.success(ops.createInt(input));
        }
    }, new Reader<>() {
        @Override
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    });

    Codec<Long> LONG = primitive("Long", new Writer<>() {
        @Override
        public <T> DataResult<T> write(Long input, DynamicOps<T> ops) {
            return DataResult.success(ops.createLong(input));
        }
    }, new Reader<>() {
        @Override
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    });

    Codec<Float> FLOAT = primitive("Float", new Writer<>() {
        @Override
        public <T> DataResult<T> write(Float input, DynamicOps<T> ops) {
            return DataResult.success(ops.createFloat(input));
        }
    }, new Reader<>() {
        @Override
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    });

    Codec<Double> DOUBLE = primitive("Double", new Writer<>() {
        @Override
        public <T> DataResult<T> write(Double input, DynamicOps<T> ops) {
            return DataResult.success(ops.createDouble(input));
        }
    }, new Reader<>() {
        @Override
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    });

    Codec<String> STRING = primitive("String", new Writer<>() {
        @Override
        public <T> DataResult<T> write(String input, DynamicOps<T> ops) {
            return DataResult.success(ops.createString(input));
        }
    }, new Reader<>() {
        @Override
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    });
}
