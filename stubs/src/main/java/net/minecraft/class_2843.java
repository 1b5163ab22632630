// Stand-in for Minecraft's chunk upgrade data (intermediary class_2843): none.
package net.minecraft;

public class class_2843 {
    public static final class_2843 field_12950 = new class_2843();
}
