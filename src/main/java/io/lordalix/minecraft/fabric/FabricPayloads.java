/*
 * Registers network payload types and handlers with Fabric API behind the Payloads interface,
 * returning this so calls can be chained. Server-bound registration completes at once.
 * Client-bound calls leave a deferred Runnable in a static list that registerClient replays, so
 * toClient calls made after registerClient has run are only stored unless registerClient runs
 * again.
 */
package io.lordalix.minecraft.fabric;

import io.lordalix.minecraft.platform.Payloads;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Fabric payload registration. Both directions register their type at once; server-bound
 * handlers get a global receiver at once too, while client-bound handlers are kept until the
 * client entrypoint calls {@link #registerClient()}, since a dedicated server has no client
 * networking.
 */
public final class FabricPayloads implements Payloads {

    /** Registers the kept client handlers; filled by every instance, in registration order. */
    private static final List<Runnable> CLIENT_RECEIVERS = new ArrayList<>();

    @Override
    public <T extends class_8710> Payloads toClient(class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec, Consumer<T> handler) {
        PayloadTypeRegistry.playS2C().register(type, codec);
        // The list is static and shared by every instance, so adding and replaying both lock on
        // it, and registerClient holds the lock while it runs every receiver.
        synchronized (CLIENT_RECEIVERS) {
            CLIENT_RECEIVERS.add(() -> ClientPlayNetworking.registerGlobalReceiver(type,
                    (payload, context) -> handler.accept(payload)));
        }
        return this;
    }

    @Override
    public <T extends class_8710> Payloads toServer(class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec, BiConsumer<T, class_3222> handler) {
        PayloadTypeRegistry.playC2S().register(type, codec);
        // Only the payload and the sending player reach the handler; the rest of the context is
        // dropped.
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(payload, context.player()));
        return this;
    }

    /** Registers the client-bound handlers with Fabric's client networking. */
    public static void registerClient() {
        synchronized (CLIENT_RECEIVERS) {
            CLIENT_RECEIVERS.forEach(Runnable::run);
        }
    }
}
