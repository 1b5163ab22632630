// Stand-in for Minecraft's voxel shape (intermediary class_265): only whether it is empty or a full cube.
package net.minecraft;

public class class_265 {
    static final class_265 EMPTY = new class_265(false, true);
    static final class_265 FULL = new class_265(true, false);

    private final boolean full;
    private final boolean empty;

    private class_265(boolean full, boolean empty) {
        this.full = full;
        this.empty = empty;
    }

    boolean isFull() {
        return full;
    }

    public boolean method_1110() {
        return empty;
    }
}
