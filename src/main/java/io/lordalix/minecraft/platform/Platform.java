package io.lordalix.minecraft.platform;

import io.netty.channel.Channel;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

/**
 * Loader-specific hooks shared by both sides: networking, block snapshots, block entity lifecycle
 * and per-level tick times.
 */
public interface Platform {

    /**
     * Resolved the same way as ClientPlatform.INSTANCE. The first service provider wins, and if
     * none exists, the first access to this interface fails.
     */
    Platform INSTANCE = Loader.load(Platform.class);

    /**
     * Returns null when no server is available, so callers must check the result before using it.
     */
    @Nullable MinecraftServer currentServer();

    /**
     * Sends the given payload to the given player.
     * @param player the player
     * @param payload the payload
     */
    void sendToPlayer(class_3222 player, class_8710 payload);

    /**
     * Sends the given payload to the server.
     * @param payload the payload
     */
    void sendToServer(class_8710 payload);

    /**
     * Returns the channel for the given player.
     * @param player the player
     * @return the channel
     */
    @Nullable Channel channel(class_3222 player);

    /**
     * Returns whether the level is capturing snapshots
     * @param level the level
     * @return true if snapshots are being captured
     */
    boolean capturingSnapshots(class_1937 level);

    /**
     * Captures a block snapshot.
     *
     * @param level the level
     * @param pos the position
     * @param updateFlag the update flag
     * @return the captured block snapshot or {@literal null}
     */
    @Nullable Object captureSnapshot(class_1937 level, class_2338 pos, int updateFlag);

    /**
     * Accepts a snapshot captured by captureSnapshot, which stays opaque here. captureSnapshot may
     * return null, but this parameter is not nullable, so only non-null results should be passed
     * in.
     */
    void dropSnapshot(class_1937 level, Object snapshot);

    /**
     * Called whenever a block is set.
     * @param oldState the old block state
     * @param level the level
     * @param pos the position
     * @param newState the new block state
     */
    void onBlockStateChange(class_2680 oldState, class_1937 level, class_2338 pos, class_2680 newState);

    /**
     * Adds fresh block entities to the level.
     * @param level the level
     * @param blockEntities the block entities
     */
    void addFreshBlockEntities(class_1937 level, Collection<class_2586> blockEntities);

    /**
     * Called when a chunk is unloaded.
     * @param blockEntity the block entity
     */
    void onChunkUnloaded(class_2586 blockEntity);

    /**
     * Called when a block entity is removed.
     * @param blockEntity the block entity
     */
    void removedBlockEntity(class_2586 blockEntity);

    /**
     * Called when the client receives the block entity update tag.
     * @param blockEntity the block entity
     * @param tag the update tag
     * @param holderLookup the HolderLookup
     */
    void handleUpdateTag(class_2586 blockEntity, class_2487 tag, class_7225.class_7874 holderLookup);

    /**
     * Returns the persistent data of the given entity.
     * @param entity the entity
     * @return the persistent data
     */
    class_2487 persistentData(class_1297 entity);

    /**
     * Gets a level's tickTimes array from the server.
     *
     * @param server current server
     * @param dimension level's resource key
     * @return level's tickTimes array, or null
     */
    @Nullable long[] tickTimes(MinecraftServer server, class_5321<class_1937> dimension);

}
