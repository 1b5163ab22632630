// Stand-in for Fabric API's fluid render registry (not served by any registry): fluid to render handler.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.class_3611;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Render handlers by fluid; a host or Minecraft stand-in registers the vanilla ones. */
public final class FluidRenderHandlerRegistry {
    public static final FluidRenderHandlerRegistry INSTANCE = new FluidRenderHandlerRegistry();

    private final Map<class_3611, FluidRenderHandler> handlers = new ConcurrentHashMap<>();

    private FluidRenderHandlerRegistry() {
    }

    /** The fluid's handler, or null. */
    public FluidRenderHandler get(class_3611 fluid) {
        return handlers.get(fluid);
    }

    public void register(class_3611 fluid, FluidRenderHandler handler) {
        handlers.put(fluid, handler);
    }
}
