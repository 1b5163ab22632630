// Stand-in for Minecraft's flat world settings (intermediary class_3232): the structure sets it asks for.
package net.minecraft;

import java.util.Optional;

public class class_3232 {
    private final Optional<class_6885<class_7059>> structures;

    public class_3232(Optional<class_6885<class_7059>> structures) {
        this.structures = structures;
    }

    public Optional<class_6885<class_7059>> method_41139() {
        return structures;
    }
}
