// Stand-in for Minecraft's a column height map (intermediary class_2902): TODO.
package net.minecraft;

public class class_2902 {

    // a height map kind (Heightmap.Type)
    public enum class_2903 {
        ;
    }
}
