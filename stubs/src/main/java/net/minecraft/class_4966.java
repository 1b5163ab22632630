// Stand-in for Minecraft's column of block states (intermediary class_4966): the states from a start height up.
package net.minecraft;

public final class class_4966 {
    private final int startY;
    private final class_2680[] states;

    public class_4966(int startY, class_2680[] states) {
        this.startY = startY;
        this.states = states;
    }
}
