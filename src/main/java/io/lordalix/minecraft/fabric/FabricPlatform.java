/*
 * Answers the server-side platform queries on Fabric: sends payloads through Fabric networking,
 * reaches a player's network channel through mixin accessors, and forwards block-entity load and
 * unload to Fabric API events. Snapshot capture and block-state change hooks do nothing, and
 * persistent entity data and per-dimension tick times are not provided. The server field is shared
 * with LordaLixFabric, whose lifecycle hooks set it while the server starts and clear it after it
 * stops; currentServer reads it.
 */
package io.lordalix.minecraft.fabric;

import io.lordalix.minecraft.fabric.mixin.ConnectionAccess;
import io.lordalix.minecraft.fabric.mixin.PacketListenerAccess;
import io.lordalix.minecraft.platform.Platform;
import io.netty.channel.Channel;

import java.util.Collection;

import javax.annotation.Nullable;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2535;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric server answers. Fabric has no block-state change hook or snapshot
 * capture, so those members are no-ops here; block-entity load and unload are
 * forwarded to Fabric API's server block-entity events.
 */
public final class FabricPlatform implements Platform {

    /** The running server, set while it is starting and cleared once it has stopped. */
    @Nullable
    static volatile MinecraftServer server;

    @Override
    @Nullable
    public MinecraftServer currentServer() {
        // The field is volatile, so a thread other than the one that wrote it still sees the
        // latest set or cleared value.
        return server;
    }

    @Override
    public void sendToPlayer(class_3222 player, class_8710 payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToServer(class_8710 payload) {
        ClientPlayNetworking.send(payload);
    }

    @Override
    @Nullable
    public Channel channel(class_3222 player) {
        // A player without field_13987 has no connection to walk, so null is returned before the
        // accessor cast.
        if (player.field_13987 == null) {
            return null;
        }
        class_2535 connection = ((PacketListenerAccess) player.field_13987).lordalix$connection();
        // A channel is returned only when a connection exists and method_10756 reports false;
        // otherwise the answer is null.
        return connection != null && !connection.method_10756()
                ? ((ConnectionAccess) connection).lordalix$channel() : null;
    }

    @Override
    public boolean capturingSnapshots(class_1937 level) {
        // Always false, consistent with captureSnapshot returning null and dropSnapshot doing
        // nothing.
        return false;
    }

    @Override
    @Nullable
    public Object captureSnapshot(class_1937 level, class_2338 pos, int flags) {
        return null;
    }

    @Override
    public void dropSnapshot(class_1937 level, Object snapshot) {
        // No structured capture to restore.
    }

    @Override
    public void onBlockStateChange(class_2680 state, class_1937 level, class_2338 pos, class_2680 old) {
        // No-op on Fabric.
    }

    @Override
    public void addFreshBlockEntities(class_1937 level, Collection<class_2586> entities) {
        // The Fabric load event takes a class_3218, so entities in any other level type fire
        // nothing.
        if (!(level instanceof class_3218 serverLevel)) {
            return;
        }
        for (class_2586 entity : entities) {
            // One load event per entity, in the collection's iteration order; an empty collection
            // fires none.
            ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(entity, serverLevel);
        }
    }

    @Override
    public void onChunkUnloaded(class_2586 entity) {
        // Chunk unload and removal share the same unload event path.
        unloaded(entity);
    }

    @Override
    public void removedBlockEntity(class_2586 entity) {
        unloaded(entity);
    }

    private static void unloaded(class_2586 entity) {
        // instanceof is false for a null level too, so an entity with no level or a non-class_3218
        // level fires no unload event.
        if (entity.method_10997() instanceof class_3218 level) {
            ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.invoker().onUnload(entity, level);
        }
    }

    @Override
    public void handleUpdateTag(class_2586 entity, class_2487 tag, class_7225.class_7874 lookup) {
        // The update tag is applied directly through method_58690 with the given registry lookup.
        entity.method_58690(tag, lookup);
    }

    @Override
    public class_2487 persistentData(class_1297 entity) {
        // Fabric has no NeoForge persistent data on entities; a fresh empty tag is returned.
        return new class_2487();
    }

    @Override
    @Nullable
    public long[] tickTimes(MinecraftServer server, class_5321<class_1937> level) {
        // No per-dimension tick times on Fabric.
        return null;
    }
}
