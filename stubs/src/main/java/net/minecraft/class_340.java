// Stand-in for Minecraft's DebugHud (intermediary class_340): whether F3 is shown, and the game information lines.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_340 {
    private final class_310 client;
    private boolean showDebugHud;

    public class_340(class_310 client) {
        this.client = client;
    }

    public boolean method_53536() {
        return showDebugHud;
    }

    /** F3 pressed: the debug HUD shows or hides. */
    public void method_53537() {
        showDebugHud = !showDebugHud;
    }

    /** Host: the left column as the screen shows it now. */
    public List<String> leftColumn() {
        return method_1835();
    }

    /** The left column's lines: the frame rate, then what mods add. */
    protected List<String> method_1835() {
        List<String> lines = new ArrayList<>();
        // One line here, the version and frame rate; Minecraft's left column also lists position,
        // chunks, entities and more.
        lines.add("Minecraft 1.21.1 (" + client.method_47599() + " fps)");
        return lines;
    }
}
