// Stand-in for Minecraft's chunk sky light sources (intermediary class_8528): lighting is not rebuilt; no change is reported.
package net.minecraft;

public class class_8528 {
    public boolean method_51536(class_1922 world, int x, int y, int z) {
        // This always returns false, while the game's class recomputes the column and can return
        // true.
        return false;
    }
}
