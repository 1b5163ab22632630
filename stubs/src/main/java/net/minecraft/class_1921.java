// Stand-in for Minecraft's RenderLayer (intermediary class_1921): the named block layers, each with a vertex format; drawing does nothing.
package net.minecraft;

import java.util.List;

public abstract class class_1921 {
    private static final class_1921 SOLID = new Layer("solid");
    private static final class_1921 CUTOUT_MIPPED = new Layer("cutout_mipped");
    private static final class_1921 CUTOUT = new Layer("cutout");
    private static final class_1921 TRANSLUCENT = new Layer("translucent");
    private static final class_1921 TRIPWIRE = new Layer("tripwire");
    private static final List<class_1921> BLOCK_LAYERS = List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);

    private final String name;

    protected class_1921(String name) {
        this.name = name;
    }

    public static class_1921 method_23577() {
        return SOLID;
    }

    public static class_1921 method_23579() {
        return CUTOUT_MIPPED;
    }

    public static class_1921 method_23581() {
        return CUTOUT;
    }

    public static class_1921 method_23583() {
        return TRANSLUCENT;
    }

    public static class_1921 method_29997() {
        return TRIPWIRE;
    }

    public static List<class_1921> method_22720() {
        return BLOCK_LAYERS;
    }

    /** Sets up the layer's GL state: nothing without GL. */
    public void method_23516() {
    }

    /**
     * No GL state to restore, unlike Minecraft's layer.
     */
    public void method_23518() {
    }

    public class_293 method_23031() {
        return class_290.field_1590;
    }

    @Override
    public String toString() {
        return "RenderLayer[" + name + "]";
    }

    private static final class Layer extends class_1921 {
        Layer(String name) {
            super(name);
        }
    }
}
