// Stand-in for Minecraft's jigsaw pool piece (intermediary class_3790): a piece with its pool element and ground offset.
package net.minecraft;

/**
 * Minecraft's piece also keeps its position, rotation and junctions.
 */
public class class_3790 extends class_3443 {
    private final class_3784 element;
    private final int groundLevelDelta;

    public class_3790(class_3784 element, class_3341 box, int groundLevelDelta) {
        super(box);
        this.element = element;
        this.groundLevelDelta = groundLevelDelta;
    }

    public class_3784 method_16644() {
        return element;
    }

    public int method_16646() {
        return groundLevelDelta;
    }
}
