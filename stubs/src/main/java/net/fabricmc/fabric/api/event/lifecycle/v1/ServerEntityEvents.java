// Stand-in for Fabric API's server entity events (not served by any registry): fired by the host as entities enter a world.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

/** Entities loaded into a server world. */
public final class ServerEntityEvents {
    private ServerEntityEvents() {
    }

    /** When an entity is loaded into, or spawned in, a server world. */
    public static final Event<Load> ENTITY_LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (entity, world) -> {
                for (Load listener : listeners) {
                    listener.onLoad(entity, world);
                }
            });

    @FunctionalInterface
    public interface Load {
        void onLoad(class_1297 entity, class_3218 world);
    }
}
