// Stand-in for Minecraft's SpriteContents (intermediary class_7764): an id and its image.
package net.minecraft;

public class class_7764 implements AutoCloseable {
    private final class_2960 field_40537;
    private final class_1011 field_40539;

    public class_7764(class_2960 id, class_1011 image) {
        this.field_40537 = id;
        this.field_40539 = image;
    }

    public int method_45807() {
        return field_40539.method_4307();
    }

    /**
     * The full image height; the game gives one frame's height, which is less for an animated
     * strip.
     */
    public int method_45815() {
        return field_40539.method_4323();
    }

    @Override
    public void close() {
        field_40539.close();
    }
}
