// Stand-in for Fabric API's fluid rendering (not served by any registry): a fluid's sprites and tint.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.class_1058;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_3610;

/** How a fluid is drawn. */
public interface FluidRenderHandler {

    /** Still, flowing and (optionally) overlay sprites. */
    class_1058[] getFluidSprites(class_1920 view, class_2338 pos, class_3610 state);

    /** The tint as 0xRRGGBB; -1 for none. */
    default int getFluidColor(class_1920 view, class_2338 pos, class_3610 state) {
        return -1;
    }
}
