// Stand-in for Minecraft's flat world settings (intermediary class_3232): the layers, bottom first, and the structure sets.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public class class_3232 {
    private final Optional<class_6885<class_7059>> structures;
    private final List<class_2680> layers;

    public class_3232(Optional<class_6885<class_7059>> structures, List<class_2680> layers) {
        this.structures = structures;
        this.layers = List.copyOf(layers);
    }

    public Optional<class_6885<class_7059>> method_41139() {
        return structures;
    }

    public List<class_2680> layers() {
        return layers;
    }
}
