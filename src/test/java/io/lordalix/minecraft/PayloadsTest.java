/*
 * Checks that a cube and a far column sent by the server arrive decoded on the client, in a host
 * run that EarthRuns drives over a served data folder. The test passes EarthRuns a script of
 * console lines and Until conditions, and each condition calls step. step re-invokes one of this
 * class's public static methods inside the host's class loader, on the client or the server
 * thread. send fills the static fields in the host's copy of this class, and decoded reads them
 * from that same copy, so the order farColumns, send, decoded is required.
 */
package io.lordalix.minecraft;

import io.lordalix.minecraft.EarthRuns.Host;
import io.lordalix.minecraft.EarthRuns.Until;
import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeCodec;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.far.Far;
import io.lordalix.minecraft.cubic.net.CubePayloads;
import io.lordalix.minecraft.platform.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;

/**
 * Payloads cross as bytes: a cube and a far column the server sends its player are written with their codecs and
 * read back on the client, which holds what it decoded. The steps run inside the example host's class loader.
 */
@Tag("host-client")
public class PayloadsTest {
    @TempDir
    static Path data;
    private static DataServer served;

    @TempDir
    Path game;

    /** What was sent (in the host's class loader): the cube's position and section, the far column's place. */
    private static int[] cube;
    private static byte[] section;
    private static int[] far;

    @BeforeAll
    static void serve() throws IOException {
        served = EarthRuns.serve(data);
    }

    @AfterAll
    static void close() {
        served.close();
    }

    @Test
    void aCubeAndAFarColumnCrossThroughTheirCodecs() throws Exception {
        // Waiting first for far columns on the client means the far terrain is running before
        // anything is sent; decoded runs only after send has filled the fields it reads.
        EarthRuns.run(served, game, true, "await Welcome to the Earth",
                new Until("far columns held on the client", host -> host.onClient(() -> step(host, "farColumns"))),
                new Until("a copy of the player's cube and a far column sent", host -> host.onServer(() -> step(host, "send", host.server()))),
                new Until("both decoded on the client", host -> host.onClient(() -> step(host, "decoded"))),
                "stop");
    }

    private static boolean step(Host host, String name, Object... arguments) throws ReflectiveOperationException {
        // Every parameter type is Object, so a target method must declare only Object parameters;
        // this is why send takes the server as Object and casts it.
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, Object.class);
        // Loads this class a second time through the host's loader, whose static fields are
        // separate from the test's own copy; the boolean returned is the Until's answer.
        return (boolean) host.loader().loadClass(PayloadsTest.class.getName()).getMethod(name, types).invoke(null, arguments);
    }

    /** Whether the client's far terrain holds columns, so that it takes in one sent near its camera. */
    public static boolean farColumns() {
        ClientCubeWorld world = ClientCubeWorld.current();
        return world != null && world.far().columnCount() > 0;
    }

    /** Sends the player a copy of its cube 1000 cubes east, and a far column of level 7 100 columns east of it. */
    public static boolean send(Object running) {
        // Takes the first entry of the list from method_3760().method_14571(); an empty list
        // throws here instead of returning false.
        class_3222 player = ((MinecraftServer) running).method_3760().method_14571().get(0);
        // Floored, not just cast, so negative positions round down: -0.5 gives block -1, where a
        // cast would give 0.
        int x = (int) Math.floor(player.method_23317()), y = (int) Math.floor(player.method_23318()), z = (int) Math.floor(player.method_23321());
        // A cube is found only when the player's level has a ServerCubeWorld; any other level
        // leaves at null and the step returns false.
        Cube at = CubicLevel.of(player.method_51469()) instanceof ServerCubeWorld world ? world.cubeAtBlock(x, y, z) : null;
        if (at == null) return false;
        // Cube coordinates, not blocks: decoded multiplies them by 16, so 1000 cubes east is 16000
        // blocks east.
        cube = new int[] {at.x + 1000, at.y, at.z};
        section = CubeCodec.sectionBytes(at.section);
        // far holds block coordinates: the player's x moved by 100 times the level-7 column width,
        // and the player's z.
        far = new int[] {x + 100 * Far.width(7), z};
        Platform.INSTANCE.sendToPlayer(player, new CubePayloads.CubeData(cube[0], cube[1], cube[2], section, List.of()));
        // Far.column turns each block coordinate into its level-7 column for Far.key; the column
        // carries the same section bytes and a short array of 256 zeros.
        Platform.INSTANCE.sendToPlayer(player, new CubePayloads.FarColumnData(
                Far.key(7, Far.column(far[0], 7), Far.column(far[1], 7)), 0, List.of(section), new short[256]));
        return true;
    }

    /** Whether the client holds the cube with the same section, and a far column over the far place. */
    public static boolean decoded() {
        ClientCubeWorld world = ClientCubeWorld.current();
        // Multiplying by 16 turns the sent cube position back into a block position inside that
        // cube.
        Cube got = world == null ? null : world.cubeAtBlock(cube[0] * 16, cube[1] * 16, cube[2] * 16);
        // Compares encoded bytes, not section objects, so a freshly decoded section with equal
        // content passes; a sea value other than -1 at far's x and z is taken as a held column.
        return got != null && Arrays.equals(CubeCodec.sectionBytes(got.section), section)
                && world.far().sea(far[0], far[1], 63) != -1;
    }
}
