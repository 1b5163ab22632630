// Stand-in for Minecraft's player advancement progress (intermediary class_2985): the criteria granted, per advancement.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class class_2985 {
    private final Map<class_2960, Set<String>> granted = new LinkedHashMap<>();

    /** Grants a criterion; true when it was not granted before. */
    public synchronized boolean method_12878(class_8779 advancement, String criterion) {
        return granted.computeIfAbsent(advancement.comp_1919(), k -> new LinkedHashSet<>()).add(criterion);
    }

    public synchronized Set<String> granted(class_2960 advancement) {
        return Set.copyOf(granted.getOrDefault(advancement, Set.of()));
    }
}
