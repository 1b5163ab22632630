// Stand-in for Minecraft's block state property (intermediary class_2769): a name and its allowed values.
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * There is no equals or hashCode here, so properties compare by identity. Minecraft compares their
 * name and type.
 */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String method_11899() {
        return name;
    }

    public Class<T> method_11902() {
        return type;
    }

    public abstract Collection<T> method_11898();

    public abstract String method_11901(T value);

    public abstract Optional<T> method_11900(String text);

    /** The value's name, for an unchecked value. */
    @SuppressWarnings("unchecked")
    public String nameOf(Comparable<?> value) {
        return method_11901((T) value);
    }

    @Override
    public String toString() {
        return name;
    }

    static <T> List<T> listOf(Collection<T> values) {
        return List.copyOf(values);
    }
}
