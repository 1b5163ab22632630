/*
 * Client-side handlers for the server-to-client cube payloads. Each handler looks up
 * ClientCubeWorld.current() and drops the payload when it is null. Otherwise it forwards the
 * payload to the world, or to the world's far() manager for far columns and the earth scale.
 * Receiving payloads when no cube world is active therefore has no effect.
 */
package io.lordalix.minecraft.cubic.net;

import io.lordalix.minecraft.cubic.client.ClientCubeWorld;

/**
 * Client-only handlers for {@link CubePayloads}, kept out of the common payload
 * declarations; dispatch guards them behind {@code Loader.INSTANCE.isClient()}.
 */
final class CubicClientReceiver {
    /**
     * Only static handlers live here, so the class is never instantiated.
     */
    private CubicClientReceiver() {}

    static void cube(CubePayloads.CubeData payload) {
        ClientCubeWorld world = ClientCubeWorld.current();
        if (world != null) world.receive(payload);
    }

    static void unload(CubePayloads.CubeUnload payload) {
        ClientCubeWorld world = ClientCubeWorld.current();
        if (world != null) world.unload(payload.keys());
    }

    static void changes(CubePayloads.BlockChanges payload) {
        ClientCubeWorld world = ClientCubeWorld.current();
        if (world != null) world.apply(payload);
    }

    static void far(CubePayloads.FarColumnData payload) {
        ClientCubeWorld world = ClientCubeWorld.current();
        if (world != null) world.far().receive(payload);
    }

    static void scale(CubePayloads.EarthScale payload) {
        ClientCubeWorld world = ClientCubeWorld.current();
        // Only the scale and the preview flag are passed on, not the payload record itself.
        if (world != null) world.far().scale(payload.metresPerBlock(), payload.previews());
    }

    static void tops(CubePayloads.ColumnTops payload) {
        ClientCubeWorld world = ClientCubeWorld.current();
        if (world != null) world.tops(payload);
    }
}
