// Stand-in for Fabric API's server networking (not served by any registry): sends payloads to the host's client and runs server receivers.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.Encoded;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Server side of play networking. {@link #send} writes a payload with its type's codec and hands the
 * bytes to the client sink the host set ({@link #setClientSink}); the host hands payloads from its
 * client to {@link #receive}, which reads them back and runs the receiver registered for their type.
 */
public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /**
     * Until the host sets a sink, everything sent is silently dropped, where Fabric API hands the
     * packet to the player's network connection.
     */
    private static volatile BiConsumer<class_3222, Encoded> clientSink = (player, payload) -> { };

    private ServerPlayNetworking() {
    }

    /**
     * Registers the receiver of a client-to-server payload type; false when one is already there.
     *
     * @throws IllegalArgumentException when the type is not registered in {@link PayloadTypeRegistry#playC2S()}
     */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
                                                                        PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playC2S().isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.comp_2242() + "\" for client to server");
        }
        return RECEIVERS.putIfAbsent(type, Objects.requireNonNull(handler, "handler")) == null;
    }

    /**
     * Sends a payload to a player's client.
     *
     * @throws IllegalArgumentException when its type is not registered in {@link PayloadTypeRegistry#playS2C()}
     */
    public static void send(class_3222 player, class_8710 payload) {
        if (!PayloadTypeRegistry.playS2C().isRegistered(payload.method_56479())) {
            throw new IllegalArgumentException("Payload type " + payload.method_56479().comp_2242()
                    + " is not registered for server to client");
        }
        clientSink.accept(player, PayloadTypeRegistry.playS2C().encode(payload, player.field_13995.method_30611()));
    }

    /** Host: where {@link #send} delivers payloads, usually its client's {@code ClientPlayNetworking.receive}; drops them until set. */
    public static void setClientSink(BiConsumer<class_3222, Encoded> sink) {
        clientSink = Objects.requireNonNull(sink, "sink");
    }

    /**
     * Host: runs the server receiver of a payload that {@code player}'s client sent; false when
     * no receiver is registered for its type.
     */
    public static boolean receive(Encoded payload, MinecraftServer server, class_3222 player) {
        @SuppressWarnings("unchecked")
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.type());
        if (handler == null) {
            return false;
        }
        // The receiver runs at once on whatever thread called receive, whereas Fabric API runs
        // play payload receivers on the server thread.
        handler.receive(PayloadTypeRegistry.playC2S().decode(payload, server.method_30611()), new Context() {
            @Override
            public MinecraftServer server() {
                return server;
            }

            @Override
            public class_3222 player() {
                return player;
            }

            @Override
            public PacketSender responseSender() {
                return reply -> send(player, reply);
            }
        });
        return true;
    }

    /** Receives one payload type on the server thread. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** Where a payload came from. */
    public interface Context {
        MinecraftServer server();

        class_3222 player();

        PacketSender responseSender();
    }
}
