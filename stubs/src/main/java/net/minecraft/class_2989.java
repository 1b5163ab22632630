// Stand-in for Minecraft's advancement list (intermediary class_2989): advancements by id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2989 {
    private final Map<class_2960, class_8779> byId = new ConcurrentHashMap<>();

    /** Adds an advancement (the host does this for each one in the data packs). */
    public class_8779 add(class_2960 id) {
        return byId.computeIfAbsent(id, class_8779::new);
    }

    /** Adds an advancement with its criteria and its chat announcement (null for none), as a data load does. */
    public class_8779 add(class_2960 id, java.util.Set<String> criteria, String announcement) {
        class_8779 advancement = new class_8779(id, java.util.Set.copyOf(criteria), announcement);
        byId.put(id, advancement);
        return advancement;
    }

    public class_8779 method_12896(class_2960 id) {
        return byId.get(id);
    }
}
