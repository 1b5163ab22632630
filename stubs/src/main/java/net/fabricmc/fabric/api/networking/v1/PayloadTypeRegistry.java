// Stand-in for Fabric API's payload type registry (not served by any registry): the payload types each direction may carry,
// and the host's wire: each payload written with its type's codec and read back.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.class_5455;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The payload types, with their codecs, that may go server to client ({@link #playS2C()}) or
 * client to server ({@link #playC2S()}). A type must be registered before it is sent or received.
 */
public final class PayloadTypeRegistry<B> {
    /**
     * Only the play-phase directions exist here; Fabric API also has configuration-phase
     * registries, configurationS2C and configurationC2S.
     */
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>("server-to-client");
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>("client-to-server");

    private final String direction;
    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    /** Payloads the server sends to clients while playing. */
    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    /** Payloads clients send to the server while playing. */
    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    /**
     * Registers a payload type with its codec.
     *
     * @throws IllegalArgumentException when the type is already registered in this direction
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        // A duplicate throws IllegalArgumentException here as in Fabric API, but this register
        // returns nothing, where Fabric API's returns the registered type paired with its codec.
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Packet type " + id + " is already registered " + direction);
        }
    }

    /** Host: the codec of a registered type, or null. */
    public class_9139<? super B, ?> get(class_8710.class_9154<?> id) {
        return codecs.get(id);
    }

    /** Host: a payload written with the codec its type was registered with, as it crosses the connection. */
    public Encoded encode(class_8710 payload, class_5455 registries) {
        ByteBuf bytes = Unpooled.buffer();
        codec(payload.method_56479()).encode(new class_9129(bytes, registries), payload);
        return new Encoded(payload.method_56479(), bytes);
    }

    /** Host: the payload read back from its bytes with its type's codec, which must read them all. */
    public class_8710 decode(Encoded encoded, class_5455 registries) {
        class_8710 payload = codec(encoded.type()).decode(new class_9129(encoded.bytes(), registries));
        if (encoded.bytes().isReadable()) {
            throw new IllegalStateException("Payload " + encoded.type().comp_2242() + " was larger than I expected, found "
                    + encoded.bytes().readableBytes() + " bytes extra whilst reading it");
        }
        return payload;
    }

    @SuppressWarnings("unchecked")
    private class_9139<class_9129, class_8710> codec(class_8710.class_9154<?> id) {
        return (class_9139<class_9129, class_8710>) get(id);
    }

    /** Whether {@code id} is registered in this direction. */
    public boolean isRegistered(class_8710.class_9154<?> id) {
        return codecs.containsKey(id);
    }

    @Override
    public String toString() {
        return "PayloadTypeRegistry[" + direction + "]";
    }

    /** Host: a payload on the wire, its type and its bytes. */
    public record Encoded(class_8710.class_9154<?> type, ByteBuf bytes) implements class_8710 {
        @Override
        public class_8710.class_9154<?> method_56479() {
            return type;
        }
    }
}
