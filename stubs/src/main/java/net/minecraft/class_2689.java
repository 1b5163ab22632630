// Stand-in for Minecraft's block state manager (intermediary class_2689): names a block's properties.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_2689 {
    private final class_2248 owner;
    private final List<class_2769<?>> properties;

    class_2689(class_2248 owner, List<class_2769<?>> properties) {
        this.owner = owner;
        this.properties = properties;
    }

    /** Every state of the block: one per combination of property values. */
    public List<class_2680> method_11662() {
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (class_2769<?> property : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> more = new HashMap<>(combo);
                    more.put(property, value);
                    next.add(more);
                }
            }
            combos = next;
        }
        List<class_2680> states = new ArrayList<>();
        for (Map<class_2769<?>, Comparable<?>> combo : combos) states.add(owner.state(combo));
        return states;
    }

    public class_2769<?> method_11663(String name) {
        for (class_2769<?> property : properties) {
            if (property.method_11899().equals(name)) return property;
        }
        return null;
    }
}
