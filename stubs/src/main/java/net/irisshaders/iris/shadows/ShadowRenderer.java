// Stand-in for Iris (an absent mod, not served by any registry): the shadow pass; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.shadows;

import net.minecraft.class_4604;

/** The shadow pass. */
public final class ShadowRenderer {
    /** The frustum of the shadow pass being drawn; none here. */
    public static class_4604 FRUSTUM;

    private ShadowRenderer() {
    }
}
