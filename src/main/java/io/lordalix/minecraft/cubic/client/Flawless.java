package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.platform.Loader;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_310;

/**
 * Tracks flawless-frame requests from other mods.
 */
public final class Flawless {
    /**
     * One token per provider call. Frames stay flawless while any token is present.
     */
    private static final Set<Object> ACTIVE = ConcurrentHashMap.newKeySet();

    private Flawless() {
    }

    /** Whether any mod currently requests flawless frames. */
    public static boolean active() {
        return !ACTIVE.isEmpty();
    }

    /** Hands each requesting mod a switch that turns flawless frames on and off. */
    public static void offer() {
        Function<String, Consumer<Boolean>> provider = layer -> {
            var token = new Object();
            // Each switch has its own token, so switching one off leaves other requests in place.
            // Repeated calls with the same value change nothing.
            return on -> {
                if (on) ACTIVE.add(token);
                else ACTIVE.remove(token);
            };
        };
        for (var mod : Loader.INSTANCE.flawlessFrameRequesters()) {
            try {
                mod.accept().accept(provider);
                LordaLixMod.LOGGER.info("Earth terrain renders flawless frames for {}", mod.modId());
            } catch (Throwable e) {
                LordaLixMod.LOGGER.warn("Could not offer flawless frames to {} ({})", mod.modId(), e.toString());
            }
        }
    }

    /** Game time in fifths of a tick, masked positive and never zero. */
    static int clock() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 == null)
            return 1;
        // Ticks plus the partial tick. For example, 100.4 ticks give 502 fifths.
        var time = (double) minecraft.field_1687.method_8510() + minecraft.method_60646().method_60637(true);
        var clock = (int) (time * 5);
        // Keeps 27 bits so the value is non-negative, and maps 0 to 1.
        return (clock & 0x7FFFFFF) != 0 ? clock & 0x7FFFFFF : 1;
    }

    /**
     * Waits up to 20 seconds for the terrain around the camera to finish loading.
     */
    static void settle(ClientCubeWorld world) {
        class_1297 camera = class_310.method_1551().method_1560();
        if (camera == null)
            return;
        // 20 seconds in nanoseconds. The loop polls every 2 ms and stops once nothing is loading.
        var deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            var loading = world.renderer().settle(camera.method_33571(), camera.method_36454())
                    + world.far().settle(camera.method_31477(), camera.method_31479());
            if (loading == 0)
                return;
            LockSupport.parkNanos(2_000_000L);
        }
        LordaLixMod.LOGGER.warn("Flawless frame drawn before terrain finished");
    }
}
