// Stand-in for Minecraft's registry holder (intermediary class_6880): a value with, when registered, its key and tags.
package net.minecraft;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> method_40230();

    boolean method_40220(class_6862<T> tag);

    default boolean method_40225(class_5321<T> key) {
        // Matches on equality as well; the game's registered holder compares keys by identity
        // alone, which works there because registry keys are interned.
        return method_40230().map(k -> k == key || k.equals(key)).orElse(false);
    }

    default String method_55840() {
        return method_40230().map(k -> k.method_29177().toString()).orElse("[unregistered]");
    }

    static <T> class_6880<T> method_40223(T value) {
        return new class_6880<>() {
            @Override
            public T comp_349() {
                return value;
            }

            @Override
            public Optional<class_5321<T>> method_40230() {
                return Optional.empty();
            }

            @Override
            public boolean method_40220(class_6862<T> tag) {
                return false;
            }

            @Override
            public String toString() {
                return "Direct{" + value + "}";
            }
        };
    }

    // a registered holder (RegistryEntry.Reference)
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;
        final Set<class_6862<T>> tags = ConcurrentHashMap.newKeySet();

        class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public class_5321<T> method_40237() {
            return key;
        }

        @Override
        public T comp_349() {
            // Returns the value as given, even null; the game's registered holder throws when its
            // value is not yet bound.
            return value;
        }

        @Override
        public Optional<class_5321<T>> method_40230() {
            return Optional.of(key);
        }

        @Override
        public boolean method_40220(class_6862<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
