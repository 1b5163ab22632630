// Stand-in for Fabric API's client networking (not served by any registry): runs client receivers for payloads the host delivers, sends payloads to its server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.Encoded;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Client side of play networking. The host delivers server payloads to {@link #receive}, which
 * reads them back with their type's codec and runs the receiver registered for their type;
 * {@link #send} writes payloads with their type's codec and hands the bytes to the server sink the
 * host set ({@link #setServerSink}).
 */
public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Consumer<Encoded> serverSink;

    private ClientPlayNetworking() {
    }

    /**
     * Registers the receiver of a server-to-client payload type; false when one is already there.
     *
     * @throws IllegalArgumentException when the type is not registered in {@link PayloadTypeRegistry#playS2C()}
     */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
                                                                        PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.comp_2242() + "\" for server to client");
        }
        return RECEIVERS.putIfAbsent(type, Objects.requireNonNull(handler, "handler")) == null;
    }

    /**
     * Sends a payload to the server.
     *
     * @throws IllegalArgumentException when its type is not registered in {@link PayloadTypeRegistry#playC2S()}
     * @throws IllegalStateException when the client is not connected (no server sink set)
     */
    public static void send(class_8710 payload) {
        if (!PayloadTypeRegistry.playC2S().isRegistered(payload.method_56479())) {
            throw new IllegalArgumentException("Payload type " + payload.method_56479().comp_2242()
                    + " is not registered for client to server");
        }
        Consumer<Encoded> sink = serverSink;
        // Here the client counts as connected only when the host has set a sink, whereas Fabric
        // API checks the client's own network handler.
        if (sink == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        sink.accept(PayloadTypeRegistry.playC2S().encode(payload, class_310.method_1551().field_1724.field_3944.method_29091()));
    }

    /** Host: where {@link #send} delivers payloads, usually its server's {@code ServerPlayNetworking.receive}; null when disconnected. */
    public static void setServerSink(Consumer<Encoded> sink) {
        serverSink = sink;
    }

    /** Host: runs the client receiver of a payload from the server; false when none is registered for its type. */
    public static boolean receive(Encoded payload, class_310 client, class_746 player) {
        @SuppressWarnings("unchecked")
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.type());
        if (handler == null) {
            return false;
        }
        // The handler runs at once on the thread that calls receive, while Fabric API runs payload
        // handlers on the client thread, so a host needs to call this from there.
        handler.receive(PayloadTypeRegistry.playS2C().decode(payload, player.field_3944.method_29091()), new Context() {
            @Override
            public class_310 client() {
                return client;
            }

            @Override
            public class_746 player() {
                return player;
            }

            @Override
            public PacketSender responseSender() {
                return ClientPlayNetworking::send;
            }
        });
        return true;
    }

    /** Receives one payload type on the client thread. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** The client a payload arrived at. */
    public interface Context {
        class_310 client();

        class_746 player();

        PacketSender responseSender();
    }
}
