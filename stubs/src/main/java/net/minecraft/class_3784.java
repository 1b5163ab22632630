// Stand-in for Minecraft's jigsaw pool element (intermediary class_3784): how it follows the ground.
package net.minecraft;

/**
 * Concrete here; Minecraft's element is abstract, with placement methods.
 */
public class class_3784 {
    private final class_3785.class_3786 projection;

    public class_3784(class_3785.class_3786 projection) {
        this.projection = projection;
    }

    public class_3785.class_3786 method_16624() {
        return projection;
    }
}
