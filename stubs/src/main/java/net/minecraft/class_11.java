// Stand-in for Minecraft's path (intermediary class_11): where a path leads and whether it reaches its target.
package net.minecraft;

public class class_11 {
    private final class_2338 target;
    private final boolean reached;

    public class_11(class_2338 target, boolean reached) {
        this.target = target;
        this.reached = reached;
    }
}
