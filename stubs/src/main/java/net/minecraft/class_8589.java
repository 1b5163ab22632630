// Stand-in for Minecraft's player spawn info of the join and respawn packets (intermediary class_8589): the world, its
// seed, the game modes, the last death spot and the portal cooldown, and how they are written.
package net.minecraft;

import java.util.Optional;

public record class_8589(class_6880<class_2874> comp_1553, class_5321<class_1937> comp_1554, long comp_1555,
        class_1934 comp_1556, class_1934 comp_1557, boolean comp_1558, boolean comp_1559, Optional<class_4208> comp_1560,
        int comp_1561) {
    public void method_52274(class_9129 buf) {
        // The dimension type is written as its key in text, empty when it has no key; the game
        // writes it as a registry entry id.
        buf.method_10788(comp_1553.method_40230().map(key -> key.method_29177().toString()).orElse(""), 32767);
        buf.method_10788(comp_1554.method_29177().toString(), 32767);
        buf.method_52974(comp_1555);
        buf.method_52997(comp_1556.ordinal());
        buf.method_52997(comp_1557 == null ? -1 : comp_1557.ordinal());
        buf.method_52964(comp_1558);
        buf.method_52964(comp_1559);
        Optional<class_4208> death = this.comp_1560;
        buf.method_52964(death.isPresent());
        death.ifPresent(pos -> {
            buf.method_10788(pos.comp_2207().method_29177().toString(), 32767);
            buf.method_10807(pos.comp_2208());
        });
        buf.method_10804(comp_1561);
    }
}
