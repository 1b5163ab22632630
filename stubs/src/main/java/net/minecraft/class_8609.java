// Stand-in for Minecraft's server-side network handler base (intermediary class_8609): holds the connection, the server
// and the player's profile.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_8609 {
    /**
     * This handler makes its own connection, while the game's handler is given the player's
     * connection.
     */
    protected final class_2535 field_45013 = new class_2535();
    private final MinecraftServer server;
    private final GameProfile profile;

    protected class_8609(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    /** Whether the player is the owner of an integrated server: never on a dedicated one. */
    protected boolean method_52402() {
        return server.method_19466(profile);
    }
}
