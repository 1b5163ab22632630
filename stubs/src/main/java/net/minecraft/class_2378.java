// Stand-in for Minecraft's registry (intermediary class_2378): values by id, key and raw id, with their holders and tags.
package net.minecraft;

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

    default Stream<T> method_10220() {
        return method_40270().map(class_6880::comp_349);
    }

    static <T> T method_10230(class_2378<? super T> registry, class_2960 id, T value) {
        ((class_2370<? super T>) registry).register(id, value);
        return value;
    }
}
