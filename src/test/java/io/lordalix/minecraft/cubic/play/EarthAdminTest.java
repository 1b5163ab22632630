package io.lordalix.minecraft.cubic.play;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The web map's players.json carries any text as a JSON string that cannot become markup. */
class EarthAdminTest {

    @RegisterExtension
    final EarthServer earth = new EarthServer();

    @Test
    void namesAndTheMotdComeBackWholeAndWithoutMarkup() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            EarthConfig.WEB_MAP_PORT.set(free.getLocalPort());
        }
        EarthConfig.WEB_MAP.set(true);
        EarthConfig.WEB_MAP_ADDRESS.set("127.0.0.1");
        EarthAdmin.started(earth.server);
        String motd = "A \"quoted\" <b>bold</b> & back\\slash\nnew\tline \u0001";
        earth.server.setMotd(motd);
        EarthSpawns.of(earth.server).setWarp("camp\"</script>", EarthSpawns.Spot.at(1, 2));
        earth.player("<Ann&Bob>", 3, 4);
        earth.second();

        String json;
        try (InputStream in = URI.create("http://127.0.0.1:" + EarthConfig.WEB_MAP_PORT.get() + "/players.json")
                .toURL().openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertFalse(json.matches("(?s).*[<>&\n\t].*"), json);
        JsonObject map = JsonParser.parseString(json).getAsJsonObject();
        assertEquals(motd, map.get("motd").getAsString());
        assertEquals("camp\"</script>", map.getAsJsonArray("warps").get(0).getAsJsonObject().get("name").getAsString());
        JsonObject ann = map.getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("<Ann&Bob>", ann.get("name").getAsString());
        assertEquals(3, ann.get("lat").getAsDouble(), 1e-5);
        assertEquals(4, ann.get("lon").getAsDouble(), 1e-5);
    }
}
