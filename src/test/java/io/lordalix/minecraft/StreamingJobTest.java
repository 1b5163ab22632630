/*
 * Runs the example host with its client over the served sample data and checks, from the client's
 * side, that cubes arrive, follow an edit and go as the player moves. Each Until lambda runs on
 * the client thread and reaches the client's classes only by name through host.loader(); world,
 * feet and cube wrap those reflective calls. An AtomicReference carries the landing position from
 * the first condition to the later ones in the same script. The second test runs the host twice in
 * one game folder, so the second run rejoins a world the first one left.
 */
package io.lordalix.minecraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lordalix.minecraft.EarthRuns.Host;
import io.lordalix.minecraft.EarthRuns.Until;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;

/**
 * Server job 5 of the scope: the cubes stream to the player's client as the player moves. The host runs with its
 * client, so this runs in a JVM of its own (the build's {@code host-client} group): Mixin serves one side per JVM.
 */
@Tag("host-client")
class StreamingJobTest {
    @TempDir
    static Path data;
    private static DataServer served;

    @TempDir
    Path game;

    @BeforeAll
    static void serve() throws IOException {
        served = EarthRuns.serve(data);
    }

    @AfterAll
    static void close() {
        served.close();
    }

    @Test
    void cubesStreamToThePlayerAsTheyMove() throws Exception {
        // Where the client's player stood on arrival, as a block position.
        AtomicReference<int[]> start = new AtomicReference<>();
        List<String> messages = EarthRuns.run(served, game, true, "await Welcome to the Earth",
                new Until("the cube and column tops where the player landed, on the client", host -> host.onClient(() -> {
                    int[] at = feet(host);
                    Object world = world(host);
                    // All parts must be there before the start is kept: a player, a client cube
                    // world, the cube at the feet and the column tops; columnTops takes column
                    // coordinates, so block x and z are shifted right by 4 (37 gives 2, -1 gives
                    // -1).
                    if (at == null || world == null || cube(world, at[0], at[1], at[2]) == null
                            || world.getClass().getMethod("columnTops", int.class, int.class)
                                    .invoke(world, at[0] >> 4, at[2] >> 4) == null) {
                        return false;
                    }
                    // Kept only once the condition holds, so the later conditions read a position
                    // whose cube the client had loaded.
                    start.set(at);
                    return true;
                })),
                "setblock ~2 ~ ~ minecraft:obsidian",
                new Until("the changed block on the client", host -> host.onClient(() -> {
                    int[] at = start.get();
                    // Two blocks east of the landing, matching the ~2 of the setblock only if the
                    // player has not moved since landing.
                    return host.block(world(host), at[0] + 2, at[1], at[2]).equals("minecraft:obsidian");
                })),
                "cubes goto 37.8025 -119.4975", "await ^Earth 37.80",
                new Until("the cubes left behind unloaded from the client, the new ones there", host -> host.onClient(() -> {
                    // Passes only when the cube at the old feet is gone and the one at the new
                    // feet is there, so the goto must carry the player beyond what the client
                    // keeps around the start.
                    int[] at = start.get(), now = feet(host);
                    Object world = world(host);
                    return cube(world, at[0], at[1], at[2]) == null && cube(world, now[0], now[1], now[2]) != null
                            && (int) world.getClass().getMethod("loadedCubes").invoke(world) > 0;
                })),
                "stop");

        // The server's reply to the setblock shows the edit was applied there, not only seen on
        // the client.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("Changed the block at")), messages::toString);
    }

    /**
     * A player who left in the Earth comes back into it: the client's world is the client thread's, so a block set
     * right after arrival shows there.
     */
    @Test
    void aBlockSetOnReturnShowsOnTheClient() throws Exception {
        // The first run only joins and stops, leaving a player in the Earth in this game folder
        // for the second run.
        EarthRuns.run(served, game, true, "await Welcome to the Earth", "stop");
        AtomicReference<int[]> start = new AtomicReference<>();
        // No welcome await here: the first condition starts polling the client as soon as the run
        // begins.
        EarthRuns.run(served, game, true,
                new Until("the cube under the player where they came back, on the client", host -> host.onClient(() -> {
                    int[] at = feet(host);
                    Object world = world(host);
                    // Looks one block below the feet, where the sand goes, and waits until that
                    // cube is on the client.
                    if (at == null || world == null || cube(world, at[0], at[1] - 1, at[2]) == null) return false;
                    start.set(at);
                    return true;
                })),
                "setblock ~ ~-1 ~ minecraft:sand",
                new Until("the changed block on the client", host -> host.onClient(() -> {
                    int[] at = start.get();
                    // Same place as the setblock's ~ ~-1 ~, taken from the position kept when the
                    // cube below was found.
                    return host.block(world(host), at[0], at[1] - 1, at[2]).equals("minecraft:sand");
                })),
                "stop");
    }

    /** The client's cube world, if the client is in the cubic level. */
    private static Object world(Host host) throws ReflectiveOperationException {
        // Returns null while the client is not in the cubic level, which the callers treat as not
        // ready yet.
        return host.loader().loadClass("io.lordalix.minecraft.cubic.client.ClientCubeWorld").getMethod("current")
                .invoke(null);
    }

    /** The client's player's block position. */
    private static int[] feet(Host host) throws ReflectiveOperationException {
        Class<?> minecraft = host.loader().loadClass("net.minecraft.class_310");
        // field_1724 is read from the object that method_1551 returns; while it is null there is
        // no player yet, and feet returns null.
        Object player = minecraft.getField("field_1724").get(minecraft.getMethod("method_1551").invoke(null));
        if (player == null) return null;
        Class<?> entity = host.loader().loadClass("net.minecraft.class_1297");
        // Each coordinate is floored so negative positions round down to the block they lie in:
        // -0.3 becomes -1.
        return new int[] {(int) Math.floor((double) entity.getMethod("method_23317").invoke(player)),
                (int) Math.floor((double) entity.getMethod("method_23318").invoke(player)),
                (int) Math.floor((double) entity.getMethod("method_23321").invoke(player))};
    }

    private static Object cube(Object world, int x, int y, int z) throws ReflectiveOperationException {
        // The method is looked up on the world object's own class, so this test needs no
        // compile-time link to the host's copy of that class.
        return world.getClass().getMethod("cubeAtBlock", int.class, int.class, int.class).invoke(world, x, y, z);
    }
}
