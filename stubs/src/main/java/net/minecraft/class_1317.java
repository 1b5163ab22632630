// Stand-in for Minecraft's spawn rules per entity type (intermediary class_1317): the rule an entity type must pass.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_1317 {
    private static final Map<class_1299<?>, class_4306<?>> RULES = new ConcurrentHashMap<>();

    private class_1317() {
    }

    /** Whether a mob of the type may spawn there: its rule, or yes when it has none. */
    @SuppressWarnings("unchecked")
    public static <T extends class_1297> boolean method_20638(class_1299<T> type, class_5425 world, class_3730 reason,
            class_2338 pos, class_5819 random) {
        class_4306<T> rule = (class_4306<T>) RULES.get(type);
        return rule == null || rule.test(type, world, reason, pos, random);
    }

    // a spawn rule (SpawnRestriction.SpawnPredicate)
    @FunctionalInterface
    public interface class_4306<T extends class_1297> {
        boolean test(class_1299<T> type, class_5425 world, class_3730 reason, class_2338 pos, class_5819 random);
    }
}
