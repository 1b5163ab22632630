package io.lordalix.minecraft.cubic.net;

import io.lordalix.minecraft.platform.Platform;
import io.netty.channel.Channel;

import net.minecraft.class_3222;

/**
 * Back-pressure for cube streaming, based on whether the player's Netty
 * channel is currently writable.
 */
public final class Throttle {
    /** Bytes worth of cube submissions per server tick, per player. */
    private static final int BYTES_PER_TICK = Integer.getInteger("lordalix.cubic.bytesPerTick", 256 * 1024);

    private Throttle() {
    }

    /**
     * Bytes the server may submit to this player this tick, or zero while the
     * channel is not writable. A player without an exposed channel is not limited.
     */
    public static int allowance(class_3222 player) {
        Channel channel = Platform.INSTANCE.channel(player);
        // With no exposed channel, no limit applies.
        if (channel == null) return Integer.MAX_VALUE;
        // The budget is all or nothing: the full allowance while writable, otherwise zero. The
        // default is 256 × 1024 = 262,144 bytes, set by the system property.
        return channel.isWritable() ? BYTES_PER_TICK : 0;
    }
}
