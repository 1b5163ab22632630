// Stand-in for Minecraft's BlockModelRenderer (intermediary class_778): the brightness cache switch; drawing does nothing.
package net.minecraft;

public class class_778 {
    /**
     * Empty here, as is the method below; in the game the pair turns a per-thread brightness cache
     * on and off.
     */
    public static void method_20544() {
    }

    public static void method_20545() {
    }
}
