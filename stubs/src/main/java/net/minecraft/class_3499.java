// Stand-in for Minecraft's structure template (intermediary class_3499): a saved box of blocks and its size; placing its
// blocks is vanilla logic and not rebuilt.
package net.minecraft;

public class class_3499 {
    /**
     * Always 0,0,0 here; Minecraft sets it when a template is loaded or saved.
     */
    private class_2382 size = new class_2382(0, 0, 0);

    public class_2382 method_15160() {
        return size;
    }
}
