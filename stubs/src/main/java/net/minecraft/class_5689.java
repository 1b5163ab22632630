// Stand-in for Minecraft's pointed dripstone (intermediary class_5689): a block with its state properties, and the search up
// or down a column for a matching block.
package net.minecraft;

import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class class_5689 extends class_2248 {
    public static final class_2753 field_28050 = class_2753.method_11845("vertical_direction", class_2350.field_11036,
            class_2350.field_11033);
    public static final class_2754<class_5691> field_28051 = class_2754.method_11850("thickness", class_5691.class);

    public class_5689(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }

    /** The first matching block up or down the column within the distance, while the blocks passed let the search go on. */
    private static Optional<class_2338> method_33272(class_1936 world, class_2338 pos, class_2350.class_2352 direction,
            BiPredicate<class_2338, class_2680> goOn, Predicate<class_2680> matches, int maxDistance) {
        int step = direction.method_10181();
        class_2338.class_2339 at = new class_2338.class_2339(pos.method_10263(), pos.method_10264(), pos.method_10260());
        for (int i = 1; i < maxDistance; i++) {
            at.method_33098(at.method_10264() + step);
            class_2680 state = world.method_8320(at);
            if (matches.test(state)) {
                return Optional.of(at.method_10062());
            }
            if (world.method_31601(at.method_10264()) || !goOn.test(at, state)) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
