// Stand-in for Minecraft's enum block property (intermediary class_2754): the listed constants, named in lower case.
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class class_2754<T extends Enum<T>> extends class_2769<T> {
    private final List<T> values;

    protected class_2754(String name, Class<T> type, List<T> values) {
        super(name, type);
        this.values = values;
    }

    public static <T extends Enum<T>> class_2754<T> method_11850(String name, Class<T> type) {
        return new class_2754<>(name, type, List.of(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T>> class_2754<T> method_11849(String name, Class<T> type, T... values) {
        return new class_2754<>(name, type, List.of(values));
    }

    @Override
    public Collection<T> method_11898() {
        return values;
    }

    @Override
    public String method_11901(T value) {
        // Enums that are not class_3542 fall back to the lower-cased constant name in this stub,
        // while Minecraft's enum property takes only class_3542 enums.
        return value instanceof class_3542 named ? named.method_15434() : value.name().toLowerCase();
    }

    @Override
    public Optional<T> method_11900(String text) {
        return values.stream().filter(v -> method_11901(v).equals(text)).findFirst();
    }
}
