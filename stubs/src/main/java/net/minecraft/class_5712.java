// Stand-in for Minecraft's a game event (intermediary class_5712): TODO.
package net.minecraft;

public class class_5712 {

    // who caused a game event (GameEvent.Emitter)
    public static final class class_7397 {
    }
}
