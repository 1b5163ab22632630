// Stand-in for Fabric API's server block-entity events (not served by any registry): block entities entering and leaving a world.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2586;
import net.minecraft.class_3218;

/** Block entities loaded into and unloaded from a server world. */
public final class ServerBlockEntityEvents {
    private ServerBlockEntityEvents() {
    }

    public static final Event<Load> BLOCK_ENTITY_LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (blockEntity, world) -> {
                for (Load listener : listeners) {
                    listener.onLoad(blockEntity, world);
                }
            });

    public static final Event<Unload> BLOCK_ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            listeners -> (blockEntity, world) -> {
                for (Unload listener : listeners) {
                    listener.onUnload(blockEntity, world);
                }
            });

    @FunctionalInterface
    public interface Load {
        void onLoad(class_2586 blockEntity, class_3218 world);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(class_2586 blockEntity, class_3218 world);
    }
}
