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

    public class_8779 method_12896(class_2960 id) {
        return byId.get(id);
    }
}
