// Stand-in for Minecraft's chunk map (intermediary class_3898): the chunks of a world that players load round them.
package net.minecraft;

public class class_3898 {
    private final class_3218 level;

    public class_3898(class_3218 level) {
        this.level = level;
    }

    /** Whether a player loads no chunks: spectators when the game rule says so (the stand-in's spectators always do). */
    boolean method_18722(class_3222 player) {
        return false;
    }
}
