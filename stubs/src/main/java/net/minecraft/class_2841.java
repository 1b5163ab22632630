// Stand-in for Minecraft's a paletted block/biome container (intermediary class_2841): TODO.
package net.minecraft;

public class class_2841<T> implements class_7522<T> {

    // a palette size rule (PalettedContainer.PaletteProvider)
    public static abstract class class_6563 {
    }
}
