// Stand-in for Minecraft's BlockColors (intermediary class_324): tint providers by block; none registered gives -1 (no tint).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_324 {
    private final Map<class_2248, class_322> providers = new ConcurrentHashMap<>();

    public int method_1697(class_2680 state, class_1920 world, class_2338 pos, int tintIndex) {
        class_322 provider = providers.get(state.method_26204());
        return provider == null ? -1 : provider.getColor(state, world, pos, tintIndex);
    }
}
