// Stand-in for Minecraft's OrderedText (intermediary class_5481): a line of text, kept as its plain characters.
package net.minecraft;

public interface class_5481 {
    /** The plain characters of the line (the stand-in's view of vanilla's character visitor). */
    String chars();
}
