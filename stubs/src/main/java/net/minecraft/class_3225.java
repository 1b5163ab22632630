// Stand-in for Minecraft's player interaction manager (intermediary class_3225): the player's game mode.
package net.minecraft;

public class class_3225 {
    private class_1934 gameMode = class_1934.field_9215;

    public class_1934 method_14257() {
        return gameMode;
    }

    public void setGameMode(class_1934 gameMode, class_1656 abilities) {
        this.gameMode = gameMode;
        gameMode.method_8382(abilities);
    }
}
