// Stand-in for Minecraft's local difficulty (intermediary class_1266): the global difficulty and the inputs.
package net.minecraft;

public class class_1266 {
    private final class_1267 difficulty;

    public class_1266(class_1267 difficulty, long timeOfDay, long inhabitedTime, float moonSize) {
        // The time of day, inhabited time and moon size are ignored here, whereas vanilla computes
        // a local difficulty from them.
        this.difficulty = difficulty;
    }

}
