// Stand-in for Minecraft's points of interest of a world (intermediary class_4153): positions with their kind and free tickets.
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class class_4153 {
    private final Map<class_2338, int[]> tickets = new ConcurrentHashMap<>();
    private final Map<class_2338, class_6880<class_4158>> kinds = new ConcurrentHashMap<>();

    /** Adds a point of interest with its number of free tickets. */
    public void method_19115(class_2338 pos, class_6880<class_4158> kind) {
        kinds.put(pos.method_10062(), kind);
        tickets.put(pos.method_10062(), new int[] {kind.comp_349().comp_815()});
    }

    public void method_19112(class_2338 pos) {
        kinds.remove(pos);
        tickets.remove(pos);
    }

    /** Takes a ticket of the nearest matching point within radius; gives its position. */
    public Optional<class_2338> method_19126(Predicate<class_6880<class_4158>> kind,
            BiPredicate<class_6880<class_4158>, class_2338> at, class_2338 center, int radius) {
        class_2338 best = null;
        double bestSq = Double.MAX_VALUE;
        for (Map.Entry<class_2338, class_6880<class_4158>> e : kinds.entrySet()) {
            class_2338 pos = e.getKey();
            int[] free = tickets.get(pos);
            double dx = pos.method_10263() - center.method_10263(), dy = pos.method_10264() - center.method_10264(),
                    dz = pos.method_10260() - center.method_10260();
            double sq = dx * dx + dy * dy + dz * dz;
            if (free != null && free[0] > 0 && sq <= (double) radius * radius && sq < bestSq
                    && kind.test(e.getValue()) && at.test(e.getValue(), pos)) {
                best = pos;
                bestSq = sq;
            }
        }
        if (best == null) return Optional.empty();
        tickets.get(best)[0]--;
        return Optional.of(best);
    }

    /** Reads the points of interest of a loaded section from its blocks: no vanilla kinds are kept, so none are added. */
    public void method_19510(class_4076 pos, class_2826 section) {
    }
}
