/*
 * Starts the example host as a server without its client, feeds it a console script and checks its
 * answer and the files it writes. A local DataServer serves one elevation tile of flat 100 m
 * ground. The system property lordalix.data.base points the mod at it before the host launches.
 * The finally clears the property and puts back the thread's context loader, whether the run
 * passes or throws.
 */
package io.lordalix.minecraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lordalix.geography.globe.TerrariumTileSource;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;
import stubs.host.launch.HostClassLoader;
import stubs.host.launch.Launch;

/** The mod started the way the README starts it: the example host, its server, one command. */
class StartTest {

    @TempDir
    Path folder;

    @Test
    void serverStartsAndAnswersACommand() throws Exception {
        // The data hosts: one Terrarium tile, the world at 100 m.
        float[] metres = new float[TerrariumTileSource.TILE_SIZE * TerrariumTileSource.TILE_SIZE];
        // Every pixel is 100, and TILE_SIZE squared values cover the whole tile, so the tile
        // encodes a single height.
        Arrays.fill(metres, 100);
        Path tile = folder.resolve("data/s3.amazonaws.com/elevation-tiles-prod/terrarium/0/0/0.png");
        // Files.write creates no parent folders, so the tile's folders are made first.
        Files.createDirectories(tile.getParent());
        Files.write(tile, TerrariumTileSource.encode(metres));
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        try (DataServer data = DataServer.start(folder.resolve("data"), 0)) {
            // Set before Launch.start so the mod inside the host can read it when it starts; the
            // DataServer closes when the try ends.
            System.setProperty("lordalix.data.base", data.base().toString());
            HostClassLoader loader = Launch.start(false);
            @SuppressWarnings("unchecked")
            List<String> messages = (List<String>) loader.loadClass("stubs.host.EarthHost")
                    .getMethod("run", Path.class, boolean.class, BufferedReader.class)
                    .invoke(null, folder.resolve("game"), false, new BufferedReader(new StringReader("cubes status\nstop\n")));

            // The supplier gives the full message list only when the assertion fails.
            assertTrue(messages.stream().anyMatch(line -> line.startsWith("Cubic world: ")), messages::toString);
            // These two files show that the world and the config were written under the game
            // folder.
            assertTrue(Files.isRegularFile(folder.resolve("game/world/dimensions/lordalix/cubic/generator.properties")));
            assertTrue(Files.isRegularFile(folder.resolve("game/config/lordalix-common.toml")));
        } finally {
            System.clearProperty("lordalix.data.base");
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}
