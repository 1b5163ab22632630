// Stand-in for Minecraft's player advancement progress (intermediary class_2985): the criteria granted, per advancement;
// an advancement made whole is announced in chat when it says so.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class class_2985 {
    private final Map<class_2960, Set<String>> granted = new LinkedHashMap<>();
    private final class_3222 owner;

    public class_2985(class_3222 owner) {
        this.owner = owner;
    }

    /** Grants a criterion; true when it was not granted before. */
    public synchronized boolean method_12878(class_8779 advancement, String criterion) {
        Set<String> done = granted.computeIfAbsent(advancement.comp_1919(), k -> new LinkedHashSet<>());
        boolean added = done.add(criterion);
        // This stub neither checks the announceAdvancements game rule nor gives rewards, where the
        // game grants an advancement's rewards when it is complete and announces it only when that
        // rule is on.
        if (added && advancement.announcement() != null && !advancement.criteria().isEmpty()
                && done.containsAll(advancement.criteria()) && owner != null) {
            owner.field_13995.method_3760().method_43514(
                    class_2561.method_43470(owner.method_5820() + " " + advancement.announcement()), false);
        }
        return added;
    }

    public synchronized Set<String> granted(class_2960 advancement) {
        return Set.copyOf(granted.getOrDefault(advancement, Set.of()));
    }
}
