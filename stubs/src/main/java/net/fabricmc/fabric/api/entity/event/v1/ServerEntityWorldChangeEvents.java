// Stand-in for Fabric API's world-change events (not served by any registry): fired by the host when a player changes dimension.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Entities moving between server worlds. */
public final class ServerEntityWorldChangeEvents {
    private ServerEntityWorldChangeEvents() {
    }

    /** After a player moved from {@code origin} to {@code destination}. */
    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_WORLD = EventFactory.createArrayBacked(
            AfterPlayerChange.class, listeners -> (player, origin, destination) -> {
                for (AfterPlayerChange listener : listeners) {
                    listener.afterChangeWorld(player, origin, destination);
                }
            });

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeWorld(class_3222 player, class_3218 origin, class_3218 destination);
    }
}
