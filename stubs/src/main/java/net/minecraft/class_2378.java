// Stand-in for Minecraft's registry (intermediary class_2378): values by id, key and raw id, with their holders and tags.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface class_2378<T> extends class_2359<T> {
    class_5321<? extends class_2378<T>> method_30517();

    class_2960 method_10221(T value);

    Optional<class_5321<T>> method_29113(T value);

    T method_10223(class_2960 id);

    T method_29107(class_5321<T> key);

    boolean method_10250(class_2960 id);

    Set<class_2960> method_10235();

    Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key);

    Stream<class_6880.class_6883<T>> method_40270();

    class_2359<class_6880<T>> method_40295();

    class_7871<T> method_46771();

    Iterable<class_6880<T>> method_40286(class_6862<T> tag);

    default class_6880.class_6883<T> method_40290(class_5321<T> key) {
        return method_40264(key).orElseThrow(() -> new IllegalStateException("Missing key in "
                + method_30517() + ": " + key));
    }

    /** The registered holder of the value, or a direct holder when it is not registered. */
    default class_6880<T> method_47983(T value) {
        Optional<class_6880.class_6883<T>> holder = method_29113(value).flatMap(this::method_40264);
        return holder.<class_6880<T>>map(h -> h).orElseGet(() -> class_6880.method_40223(value));
    }

    /** Holders written as their id string. */
    default Codec<class_6880<T>> method_40294() {
        class_2378<T> registry = this;
        return new Codec<>() {
            @Override
            public <F> DataResult<F> encode(class_6880<T> holder, DynamicOps<F> ops, F prefix) {
                return holder.method_40230().<DataResult<F>>map(k -> DataResult.success(ops.createString(k.method_29177().toString())))
                        .orElseGet(() -> DataResult.error(() -> "Unregistered holder in " + registry.method_30517() + ": " + holder));
            }

            @Override
            public <F> DataResult<Pair<class_6880<T>, F>> decode(DynamicOps<F> ops, F input) {
                return ops.getStringValue(input).flatMap(name -> {
                    class_2960 id = class_2960.method_12829(name);
                    Optional<class_6880.class_6883<T>> holder = id == null ? Optional.empty()
                            : registry.method_40264(class_5321.method_29179(registry.method_30517(), id));
                    return holder.<DataResult<Pair<class_6880<T>, F>>>map(h -> DataResult.success(Pair.of(h, input)))
                            .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + registry.method_30517() + ": " + name));
                });
            }
        };
    }
}
