// Stand-in for Minecraft's AbstractClientPlayerEntity (intermediary class_742): a player in the client world, never a spectator or creative unless set.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    public final class_638 field_17892;
    private boolean spectator;
    private boolean creative;

    protected class_742(class_638 world, GameProfile profile) {
        super(world, profile);
        this.field_17892 = world;
    }

    /** Host: the game mode the server gave the player. */
    public void setGameMode(boolean spectator, boolean creative) {
        this.spectator = spectator;
        this.creative = creative;
    }

    /**
     * The game reads the game mode from the player-list entry; here only setGameMode sets it.
     */
    @Override
    public boolean method_7325() {
        return spectator;
    }

    @Override
    public boolean method_7337() {
        return creative;
    }
}
