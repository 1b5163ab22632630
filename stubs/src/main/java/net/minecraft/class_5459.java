// Stand-in for Minecraft's portal frame search (intermediary class_5459): TODO.
package net.minecraft;

public class class_5459 {

    // a found portal frame (BlockLocating.Rectangle)
    public static class class_5460 {
    }
}
