// Stand-in for Minecraft's WorldCreator (intermediary class_8100): the chosen world type among the offered ones, and the seed typed.
package net.minecraft;

import java.util.List;

public class class_8100 {
    private final List<class_8101> normalWorldTypes;
    private class_8101 worldType;
    private String seed = "";

    /** The offered world types, the first selected. */
    public class_8100(List<class_8101> normalWorldTypes) {
        this.normalWorldTypes = List.copyOf(normalWorldTypes);
        this.worldType = normalWorldTypes.isEmpty() ? new class_8101(null) : normalWorldTypes.get(0);
    }

    public class_8101 method_48730() {
        return worldType;
    }

    public void method_48705(class_8101 worldType) {
        this.worldType = worldType;
    }

    public List<class_8101> method_48732() {
        return normalWorldTypes;
    }

    public String method_48725() {
        return seed;
    }

    /** The selected preset's editor: none in vanilla for the presets the stand-in knows. */
    public class_5293 method_48731() {
        // Always null; the game gives an editor for the flat and single-biome presets.
        return null;
    }

    /** A world type: a world preset (null for none). */
    public record class_8101(class_6880<class_7145> comp_1238) {
    }
}
