// Stand-in for Minecraft's game event (intermediary class_5712): a notification radius; vibrations are not simulated here.
package net.minecraft;

public class class_5712 {
    private final int range;

    public class_5712(int range) {
        this.range = range;
    }

    // who caused a game event (GameEvent.Emitter)
    public record class_7397(class_1297 comp_713, class_2680 comp_714) {
    }
}
