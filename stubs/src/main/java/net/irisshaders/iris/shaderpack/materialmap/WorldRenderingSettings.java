// Stand-in for Iris (an absent mod, not served by any registry): per-world render settings; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.class_2680;

/** Render settings a pack sets for the world. */
public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    /** The pack's block ids by block state; none here. */
    public Object2IntMap<class_2680> getBlockStateIds() {
        // Null; Iris returns the pack's block id map.
        return null;
    }
}
