// Stand-in for Minecraft's VertexConsumerProvider (intermediary class_4597): a buffer per layer; drawing them does nothing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** Buffers per layer, drawn (here: dropped) at once. */
    class class_4598 implements class_4597 {
        private final Map<class_1921, class_287> builders = new HashMap<>();
        private final class_9799 allocator = new class_9799(256);

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return builders.computeIfAbsent(layer,
                    key -> new class_287(allocator, class_293.class_5596.field_27382, key.method_23031()));
        }

        public void method_22993() {
            for (class_287 builder : builders.values()) {
                class_9801 built = builder.method_60794();
                if (built != null) {
                    // Hands the built buffer straight to drawing; vanilla wraps this in the
                    // layer's own setup and teardown, which this stub skips.
                    class_286.method_43433(built);
                }
            }
            builders.clear();
        }
    }
}
