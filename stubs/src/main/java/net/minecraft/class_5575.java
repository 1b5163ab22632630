// Stand-in for Minecraft's entity type filter (intermediary class_5575): casts an entity when it is of the type.
package net.minecraft;

public interface class_5575<B, T extends B> {
    T method_31796(B value);

    static <B, T extends B> class_5575<B, T> method_31795(Class<T> type) {
        return new class_5575<>() {
            @Override
            public T method_31796(B value) {
                return type.isInstance(value) ? type.cast(value) : null;
            }
        };
    }
}
