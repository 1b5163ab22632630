// Stand-in for Fabric API's server world events (not served by any registry): fired by the host as worlds load and unload.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** A server world loading and unloading. */
public final class ServerWorldEvents {
    private ServerWorldEvents() {
    }

    /** After a world is loaded. */
    public static final Event<Load> LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (server, world) -> {
                for (Load listener : listeners) {
                    listener.onWorldLoad(server, world);
                }
            });

    /** Before a world is unloaded. */
    public static final Event<Unload> UNLOAD = EventFactory.createArrayBacked(Unload.class,
            listeners -> (server, world) -> {
                for (Unload listener : listeners) {
                    listener.onWorldUnload(server, world);
                }
            });

    @FunctionalInterface
    public interface Load {
        void onWorldLoad(MinecraftServer server, class_3218 world);
    }

    @FunctionalInterface
    public interface Unload {
        void onWorldUnload(MinecraftServer server, class_3218 world);
    }
}
