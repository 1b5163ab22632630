// Stand-in for Minecraft's id-indexed collection (intermediary class_2359): values by raw id.
package net.minecraft;

public interface class_2359<T> extends Iterable<T> {
    int method_10206(T value);

    T method_10200(int id);

    int method_10204();

    default T method_39974(int id) {
        T value = method_10200(id);
        if (value == null) throw new IllegalArgumentException("No value with id " + id);
        return value;
    }
}
