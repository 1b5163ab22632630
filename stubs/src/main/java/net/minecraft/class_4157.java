// Stand-in for Minecraft's points of interest of one section (intermediary class_4157): the records by spot and by kind.
package net.minecraft;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class class_4157 {
    private final Map<class_2338, class_4156> field_18497 = new ConcurrentHashMap<>();
    private final Map<class_6880<class_4158>, Set<class_4156>> field_18498 = new ConcurrentHashMap<>();
    private final Runnable field_18499;

    public class_4157(Runnable setDirty) {
        this.field_18499 = setDirty;
    }

    /** The records of matching kinds that pass the occupancy test. */
    public Stream<class_4156> method_19150(Predicate<class_6880<class_4158>> types, class_4153.class_4155 occupancy) {
        return field_18498.entrySet().stream()
                .filter(e -> types.test(e.getKey()))
                .flatMap(e -> e.getValue().stream())
                .filter(occupancy.method_19135());
    }

    public void method_19146(class_2338 pos, class_6880<class_4158> type) {
        class_4156 record = new class_4156(pos, type, field_18499);
        // A second record of the same kind at a held spot replaces the first here, resetting its
        // tickets and marking dirty; Minecraft keeps the old record untouched.
        class_4156 old = field_18497.put(record.method_19141(), record);
        if (old != null) field_18498.get(old.method_19142()).remove(old);
        field_18498.computeIfAbsent(type, t -> ConcurrentHashMap.newKeySet()).add(record);
        field_18499.run();
    }

    public void method_19145(class_2338 pos) {
        class_4156 record = field_18497.remove(pos);
        if (record == null) return;
        field_18498.getOrDefault(record.method_19142(), new HashSet<>()).remove(record);
        field_18499.run();
    }
}
