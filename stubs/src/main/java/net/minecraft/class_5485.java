// Stand-in for Minecraft's biome generation settings (intermediary class_5485): no vanilla features (not rebuilt here).
package net.minecraft;

import java.util.List;

public class class_5485 {
    static final class_5485 EMPTY = new class_5485();

    /**
     * Always an empty list here, where vanilla returns the placed features for each generation
     * step.
     */
    public List<class_6885<class_6796>> method_30983() {
        return List.of();
    }
}
