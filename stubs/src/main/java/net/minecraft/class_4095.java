// Stand-in for Minecraft's mob brain (intermediary class_4095): a map of memory slots to values.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_4095<E extends class_1309> {
    private final Map<class_4140<?>, Object> memories = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> method_46873(class_4140<U> slot) {
        // Nothing in this stub ever stores a memory, so this always gives an empty Optional,
        // unlike a real brain.
        return Optional.ofNullable((U) memories.get(slot));
    }
}
